package com.galnotra.sdk.base.js.media

import java.io.File

interface MediaDownloadCallback {
    /** errCode is the HTTP status, or -1 when no response arrived. */
    fun onResult(success: Boolean, errCode: Int, file: File?)
}
