package app.reactive

import io.reactivex.disposables.Disposable

class CallbackObserver(
    private val errorHandler: (Throwable) -> Unit,
    private val nextHandler: (Any?) -> Unit
) : BaseObserver<Any?>() {

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {
        errorHandler(e)
    }

    override fun onNext(t: Any?) {
        nextHandler(t)
    }

    /**
     * The Disposable is not kept, so this observer cannot cancel its own subscription.
     */
    override fun onSubscribe(d: Disposable) {
    }
}
