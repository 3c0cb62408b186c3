package com.galnotra.sdk.core.async

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Result of an SDK call: a value, or an error code with a message and optional extra data. */
sealed class CallResult<out T, out E> {
    data class Success<out T>(val value: T) : CallResult<T, Nothing>()
    data class Error<out E>(val code: Int, val message: String, val extra: E?) : CallResult<Nothing, E>()
}

fun interface ResultCallback<in T, in E> {
    fun onComplete(result: CallResult<T, E>)
}

/** A running SDK call. */
interface Task {
    fun cancel() {}
}

/** A call that had nothing to run. */
object EmptyTask : Task

/** A task that only keeps a value (e.g. the callback) alive while the call runs. */
class ValueHolderTask<T>(val value: T) : Task

/** An exception that carries the SDK error code to report. */
class GeneralException(val errCode: Int, msg: String?) : Exception(msg)

/** The same callback, delivered on the main thread. */
fun <T, E> ResultCallback<T, E>.onMainThread(): ResultCallback<T, E> {
    val target = this
    return ResultCallback { result ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.onComplete(result)
        } else {
            Handler(Looper.getMainLooper()).post { target.onComplete(result) }
        }
    }
}

private class JobTask(private val job: Job) : Task {
    override fun cancel() {
        job.cancel()
    }
}

/**
 * Runs [block] in this scope; its value becomes Success, an exception Error with the
 * GeneralException code (else -1). A cancelled task reports nothing.
 */
fun <T> CoroutineScope.launchAsTask(
    name: String,
    callback: ResultCallback<T, Unit>?,
    block: suspend CoroutineScope.() -> T
): Task {
    val job = launch {
        val result: CallResult<T, Unit> = try {
            CallResult.Success(block())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Error((e as? GeneralException)?.errCode ?: -1, "$name: ${e.message}", null)
        }
        callback?.onComplete(result)
    }
    return JobTask(job)
}
