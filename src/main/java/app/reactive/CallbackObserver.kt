/*
 * Adapts two lambdas into an RxJava Observer: errors and items go to them, while completion and
 * the Disposable are ignored.
 */
package app.reactive

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class CallbackObserver<T : Any>(
    private val errorHandler: (Throwable) -> Unit,
    private val nextHandler: (T?) -> Unit
) : Observer<T> {

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {
        errorHandler(e)
    }

    override fun onNext(t: T) {
        nextHandler(t)
    }

    override fun onSubscribe(d: Disposable) {
    }
}
