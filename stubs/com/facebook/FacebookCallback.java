/* Stand-in for the Facebook SDK's FacebookCallback: the real SDK can't be had here; this is the
   result callback for sign-in and sharing that CallbackManager calls. */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
