/* Stand-in for the Facebook SDK's ShareDialog: the real SDK can't be had here; show() starts a
   share screen (an Intent with ACTION_SHARE and the content as string extras) for a result, and
   the result goes to the callback registered with the CallbackManager. The screen answers
   RESULT_OK (with an optional post id in EXTRA_POST_ID) or RESULT_CANCELED. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_POST_ID = "post_id";
    public static final int REQUEST_CODE_SHARE = 0xfacf;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Only link content can be shared. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    /** A null callback is allowed: share results are then ignored. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE_SHARE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (callback == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    String postId = data != null ? data.getStringExtra(EXTRA_POST_ID) : null;
                    callback.onSuccess(new Sharer.Result(postId));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed, result code " + resultCode));
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_TITLE, content.getContentTitle());
        intent.putExtra(EXTRA_DESCRIPTION, content.getContentDescription());
        intent.putExtra(EXTRA_LINK, content.getContentUrl() != null ? content.getContentUrl().toString() : null);
        activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
    }
}
