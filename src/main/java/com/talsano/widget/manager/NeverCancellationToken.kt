/*
 * A CancellationToken that never reports cancellation and never registers listeners, for calls
 * that require a token.
 */
package com.talsano.widget.manager

import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.OnTokenCanceledListener

class NeverCancellationToken : CancellationToken() {
    override fun onCanceledRequested(p0: OnTokenCanceledListener): CancellationToken {
        return this
    }

    override fun isCancellationRequested(): Boolean {
        return false
    }
}
