// Stand-in for Facebook Login's FacebookCallback (facebook-common/facebook-login are not served here;
// facebook-core 16.3.0 is).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
