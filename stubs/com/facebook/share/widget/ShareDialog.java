// Stand-in for Facebook's share dialog: opens the share screen with the content; its result goes through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

import java.util.ArrayList;

public class ShareDialog {
    static final int REQUEST_CODE = 64207;
    private final Activity activity;

    /**
     * Only AUTOMATIC exists here, while Facebook's ShareDialog.Mode also has NATIVE, WEB and FEED.
     */
    public enum Mode { AUTOMATIC }

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(SharePhotoContent content, Mode mode) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) {
            bitmaps.add(photo.getBitmap());
        }
        start(new Intent("com.facebook.SHARE").putExtra("mode", mode.name()).putParcelableArrayListExtra("photos", bitmaps));
    }

    public void show(ShareVideoContent content) {
        start(new Intent("com.facebook.SHARE").setDataAndType(content.getVideo().getLocalUrl(), "video/*"));
    }

    private void start(Intent screen) {
        activity.startActivityForResult(screen, REQUEST_CODE);
    }
}
