package nl.dalsatra.android.core.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.concurrent.thread

/**
 * The state of work that answers later. An ERROR may carry the code and message of whoever refused.
 */
data class Result<out T>(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
    val code: Int? = null
) {
    enum class Status { LOADING, SUCCESS, ERROR }
}

/**
 * Thrown by work that was refused with a code, such as an HTTP status, and a message to show.
 */
class ResultException(val code: Int, message: String?) : Exception(message)

/**
 * Runs the work off the main thread. The answer is LOADING until it ends in SUCCESS or ERROR; only a
 * ResultException hands its code and message on, other failures carry neither.
 */
fun <T> resultOf(work: () -> T): LiveData<Result<T>> {
    val answer = MutableLiveData(Result<T>(Result.Status.LOADING))
    thread {
        answer.postValue(
            try {
                Result(Result.Status.SUCCESS, work())
            } catch (ex: ResultException) {
                Result(Result.Status.ERROR, message = ex.message, code = ex.code)
            } catch (ex: Exception) {
                Result(Result.Status.ERROR)
            }
        )
    }
    return answer
}
