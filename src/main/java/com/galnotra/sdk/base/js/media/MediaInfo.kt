package com.galnotra.sdk.base.js.media

/**
 * Size, name and orientation of a media item, as sent to the page. The suffix is ".png" when read
 * from a content Uri and "png" when read from a File.
 */
data class MediaInfo(
    val width: Int,
    val height: Int,
    val suffix: String?,
    val fileName: String?,
    val orientation: String?
)
