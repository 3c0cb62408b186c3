package com.galnotra.sdk.common.constant;

import com.galnotra.sdk.base.SDKRuntime;

public final class ServerConstants {
    public static final int DEFAULT_PORT = 443;

    private ServerConstants() {
    }

    /** Port of every request built on the SDK host list (lilith_sdk_server_port). */
    public static int getPort() {
        int port = SDKRuntime.getInstance().getConfigParamsInfo().getServerPort();
        return port > 0 ? port : DEFAULT_PORT;
    }
}
