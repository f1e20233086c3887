package nl.dalsatra.android.core.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.concurrent.thread

/** The state of work that answers later; an ERROR may carry the code and message of a refusal. */
data class Result<out T>(val status: Status, val data: T? = null, val message: String? = null, val code: Int? = null) {
    enum class Status { LOADING, SUCCESS, ERROR }
}

/** A refusal, such as an HTTP status, with the message to show for it. */
class ResultException(val code: Int, message: String?) : Exception(message)

/** LOADING until the work, run off the main thread, ends in SUCCESS or ERROR. */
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
