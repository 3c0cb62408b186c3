package com.galnotra.sdk.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response models read with Gson.
 */
public class JsonRsp {

    /** The answer to a login of an account in its cancellation period (error 11030). */
    public static class JsonCancelAccount {
        @SerializedName("app_uid")
        private Long appUid;
        @SerializedName("app_token")
        private String appToken;
        @SerializedName("cancellation")
        private Cancellation cancellation;

        public Long getAppUid() { return appUid; }
        public String getAppToken() { return appToken; }
        public Cancellation getCancellation() { return cancellation; }
    }

    public static class Cancellation {
        @SerializedName("end_time")
        private String endTime;

        public String getEndTime() { return endTime; }
    }
}
