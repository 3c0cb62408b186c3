package com.galnotra.sdk.base.js.media

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * 编码解码器
 */
object Codec {

    /**
     * Bridge URLs handed to pages by encodeContentUri, i.e. the media the user picked; only these
     * are decoded back, so a page cannot reach other local content through the bridge scheme.
     */
    private val encodedUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun encodeContentUri(url: String?): String {
        if (url.isNullOrBlank()) {
            return ""
        }
        var reUrl = url
        if (url.startsWith("content://")) {
            reUrl = url.replace("content://", "parkjsbridge://")
            encodedUrls.add(reUrl)
        }
        return reUrl
    }

    @JvmStatic
    fun decodeContentUri(url: String?): String {
        if (url.isNullOrBlank()) {
            return ""
        }
        var reUrl = url
        if (url.startsWith("parkjsbridge://") && encodedUrls.contains(url)) {
            reUrl = url.replace("parkjsbridge://", "content://")
        }
        return reUrl
    }

    /**
     * 将URL解析为本地文件路径，非本地资源先下载
     */
    @JvmStatic
    fun decodeUrl2Path(context: Context?, url: String?, callback: (String) -> Unit) {
        // The callback always receives a string, and "" means no local file could be produced.
        if (context == null || url.isNullOrBlank()) {
            callback("")
            return
        }
        // Bridge-encoded content URIs are resolved through the content resolver. Any other URL is
        // downloaded first.
        if (url.startsWith("parkjsbridge://")) {
            // content://
            val contentUri = decodeContentUri(url)
            uriToFile(context, Uri.parse(contentUri))
                ?.let { file ->
                    callback(file.absolutePath)
                } ?: kotlin.run {
                callback("")
            }
        } else {
            // http
            MediaDownloader.download(context, url, object : MediaDownloadCallback {
                override fun onResult(
                    success: Boolean,
                    errCode: Int,
                    file: File?
                ) {
                    if (success && file != null) {
                        callback(file.absolutePath)
                    } else {
                        callback("")
                    }
                }
            })
        }
    }

    /**
     * Returns null if context or uri is null, if the query returns no cursor, if the DATA value is
     * null, or if anything throws. An empty cursor makes getString throw, which is caught here.
     */
    @JvmStatic
    fun uriToFile(context: Context?, uri: Uri?): File? {
        var file: File? = null
        if (context == null || uri == null) {
            return file
        }
        try {
            val mediaType = MediaHelper.getMediaType(context, uri)
            val proj = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATA
            )
            context.contentResolver.query(uri, proj, null, null, null)
                ?.use { cursor ->
                    var columnIndex = 0
                    if (mediaType == MediaType.IMAGE) {
                        columnIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    } else if (mediaType == MediaType.VIDEO) {
                        columnIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    }
                    cursor.moveToFirst()
                    // A null DATA value leaves file null.
                    file = cursor.getString(columnIndex)?.let { File(it) }
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

}
