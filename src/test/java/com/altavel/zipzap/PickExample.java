/*
 * The start: plays the engine's part and the system picker's, under Robolectric, around the
 * library's own classes as the manifest declares them. Not part of the normal test run:
 *   mvn -q test -Dtest=PickExample -Dphoto=<a photo> -Dout=<a png path>
 * Without -Dphoto the picker hands back a cancel.
 */
package com.altavel.zipzap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickExample {

    @Test
    public void run() throws Exception {
        String photo = System.getProperty("photo"), out = System.getProperty("out", "zipzap.png");
        Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("supported: " + ZipZapPhoto.supported(engine));
        pick(engine, out, photo == null ? null : new File(photo));
        System.out.println("state " + ZipZapPhoto.state() + ": " + ZipZapPhoto.message());
        if (ZipZapPhoto.state() == 2) {
            System.out.println(out + ": " + size(out) + ", " + new File(out).length() + " bytes");
        }
    }

    /** Width x height of the image at path. */
    static String size(String path) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        return o.outWidth + " x " + o.outHeight;
    }

    /**
     * Calls pick from a bridge thread, lets the trampoline start, hands it the photo as the
     * picker's result (a cancel where photo is null) and waits until the work ends.
     */
    static void pick(final Activity engine, final String out, File photo) throws Exception {
        Thread bridge = new Thread(new Runnable() { public void run() {
            ZipZapPhoto.pick(engine, out);
            System.out.println("after pick: state " + ZipZapPhoto.state() + ": " + ZipZapPhoto.message());
        }});
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(engine).getNextStartedActivity();
        if (started == null) return;
        Activity trampoline =
            Robolectric.buildActivity(ZipZapPhotoActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request =
            shadowOf(trampoline).getNextStartedActivityForResult();
        if (request == null) return;
        shadowOf(trampoline).receiveResult(request.intent,
            photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            photo == null ? null : new Intent().setData(Uri.fromFile(photo)));
        while (ZipZapPhoto.state() == 1) Thread.sleep(10);
    }
}
