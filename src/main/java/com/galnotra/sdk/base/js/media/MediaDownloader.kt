/*
 * Starts an asynchronous GET on a shared client and reports through MediaDownloadCallback. A url
 * OkHttp cannot parse fails at once, on the calling thread, with -1. A network failure gives -1, a
 * non-success answer gives its HTTP status, and a success gives the written file. Downloads with
 * the same last path segment overwrite one another in the cache folder.
 */
package com.galnotra.sdk.base.js.media

import android.content.Context
import android.net.Uri
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Downloads a remote media file into the app cache (cacheDir/park_media/<last path segment>),
 * keeping its name because the gallery insert uses it as the display name. The callback runs on
 * the network thread.
 */
object MediaDownloader {

    /**
     * Built on the first download and reused, so all downloads share one client, with 10 s to
     * connect and 60 s per read.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun download(context: Context, url: String, cb: MediaDownloadCallback) {
        val request = try {
            Request.Builder().url(url).get().build()
        } catch (e: IllegalArgumentException) {
            cb.onResult(false, -1, null)
            return
        }
        val name = Uri.parse(url).lastPathSegment?.takeIf { it.isNotBlank() }
            ?: "media_${System.currentTimeMillis()}"
        val target = File(File(context.cacheDir, "park_media"), name)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb.onResult(false, -1, null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and with it the body, on every return path.
                response.use {
                    val body = it.body()
                    if (!it.isSuccessful || body == null) {
                        cb.onResult(false, it.code(), null)
                        return
                    }
                    try {
                        // Creates park_media on first use; if it cannot be created, opening the
                        // output stream fails with an IOException.
                        target.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                    } catch (e: IOException) {
                        // Deletes a partly written file, so a failed copy leaves no truncated
                        // media behind.
                        target.delete()
                        cb.onResult(false, -1, null)
                        return
                    }
                    cb.onResult(true, it.code(), target)
                }
            }
        })
    }
}
