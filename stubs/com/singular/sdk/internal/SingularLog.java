// Stand-in for the Singular attribution SDK's SingularLog: its messages go to android.util.Log.
package com.singular.sdk.internal;

import android.util.Log;

public class SingularLog {
    private final String tag;

    public SingularLog(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
