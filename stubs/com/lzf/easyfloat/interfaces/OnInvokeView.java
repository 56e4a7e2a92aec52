// Stand-in for EasyFloat's OnInvokeView (com.github.princekin-f:EasyFloat is not served here): sets up
// the content of a float window once it is inflated.
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
