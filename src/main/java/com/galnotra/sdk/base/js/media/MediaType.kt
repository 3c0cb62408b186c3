package com.galnotra.sdk.base.js.media

/**
 * Media kinds the JS bridge handles. `type` is the name pages use; `mimeType` is a wildcard, so
 * MediaStore keeps the file's own extension on insert.
 */
enum class MediaType(val type: String, val mimeType: String) {
    IMAGE("image", "image/*"),
    VIDEO("video", "video/*"),
    UNKNOWN("unknown", "*/*")
}
