/*
 * Launches the picker intent once on first creation and hands the returned uri to a background
 * thread that runs ZipZapPhoto.picked. It then closes itself at once with no transition. A failed
 * launch is reported directly as state 4.
 */
package com.altavel.zipzap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Trampoline that hosts the picker's result, because a bridge thread cannot. It
 * finishes as soon as the choice is made and reports through {@link ZipZapPhoto}.
 */
public class ZipZapPhotoActivity extends Activity {

    /**
     * Request code for the single picker launch made here.
     */
    static final int REQUEST = 71;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) return; // do not re-launch the picker after a recreate
        try {
            startActivityForResult(ZipZapPhoto.pickIntent(), REQUEST);
        } catch (Throwable t) {
            ZipZapPhoto.msg   = "Picker unavailable: " + t.getMessage();
            ZipZapPhoto.state = 4;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or a result without data leaves uri null, which picked reports as
        // cancelled.
        final Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
        // The application context outlives this activity, which finishes before the decode thread
        // is done.
        final Context app = getApplicationContext();
        // Decode off the UI thread.
        new Thread(new Runnable() { public void run() { ZipZapPhoto.picked(app, uri); } }).start();
        finish();
        overridePendingTransition(0, 0);
    }
}
