/*
 * Tests ZipZapPhoto end to end under Robolectric, with native graphics so real images are encoded
 * and decoded. Each pick test builds an input file in a temporary folder and runs it through
 * PickExample.pick, which calls pick on a bridge thread and feeds the trampoline a picker result.
 * It then checks the state code (2 opened, 3 cancelled, 4 failed), the message and the written
 * PNG's size. Other tests call supported directly, once with SDK_INT lowered to 29.
 */
package com.altavel.zipzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZipZapPhotoTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private final Activity engine = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes a blank bitmap as a quality-90 JPEG into a new temporary file; only its dimensions
     * matter to the tests.
     */
    private File jpeg(int width, int height) throws Exception {
        File f = dir.newFile();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    /**
     * PickExample.pick returns only once state leaves 1, so the result can be checked as soon as
     * this returns.
     */
    private String pick(File photo) throws Exception {
        String out = new File(dir.getRoot(), "out.png").getPath();
        PickExample.pick(engine, out, photo);
        return out;
    }

    @Test
    public void photoPickerIsSupportedOnSdk35() {
        assertEquals(2, ZipZapPhoto.supported(engine));
    }

    @Test
    public void pickFromBridgeThreadWritesPngWithLongerSide512() throws Exception {
        // A 3000 x 1500 input is scaled so its longer side is 512, and keeping the 2:1 ratio gives
        // 512 x 256.
        String out = pick(jpeg(3000, 1500));
        assertEquals(2, ZipZapPhoto.state());
        assertEquals("Photo opened", ZipZapPhoto.message());
        assertEquals("512 x 256", PickExample.size(out));
    }

    @Test
    public void cancelledPickLeavesFileUntouched() throws Exception {
        File out = new File(dir.getRoot(), "out.png");
        // Filling the output beforehand shows whether a cancel writes to it or leaves it alone.
        Files.write(out.toPath(), "earlier".getBytes());
        pick(null);
        assertEquals(3, ZipZapPhoto.state());
        assertEquals("Cancelled", ZipZapPhoto.message());
        assertEquals("earlier", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void fileThatIsNotAnImageFails() throws Exception {
        File text = dir.newFile();
        Files.write(text.toPath(), "not a photo".getBytes());
        pick(text);
        assertEquals(4, ZipZapPhoto.state());
        assertEquals("Could not open it: not an image", ZipZapPhoto.message());
    }

    @Test
    public void pickerThatCannotBeLaunchedFails() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // trampoline cannot launch the picker and the failure message names the action.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pick(jpeg(10, 10));
        assertEquals(4, ZipZapPhoto.state());
        assertTrue(ZipZapPhoto.message(), ZipZapPhoto.message().startsWith("Picker unavailable: ")
            && ZipZapPhoto.message().contains(MediaStore.ACTION_PICK_IMAGES));
    }

    @Test
    public void smallPhotoIsTurnedByExifButNotEnlarged() throws Exception {
        // Orientation 6 swaps width and height, so 300 x 100 comes out as 100 x 300; its longer
        // side of 300 is under 512 and stays unscaled.
        File photo = jpeg(300, 100);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        assertEquals("100 x 300", PickExample.size(pick(photo)));
    }

    @Test
    public void supportBeforeApi30DependsOnDocumentPicker() {
        // With SDK_INT at 29, supported returns 0 until something resolves pickIntent and 1 once a
        // resolver is registered.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        assertEquals(0, ZipZapPhoto.supported(engine));
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "documents";
        picker.activityInfo.name = "Picker";
        shadowOf(engine.getPackageManager()).addResolveInfoForIntent(ZipZapPhoto.pickIntent(), picker);
        assertEquals(1, ZipZapPhoto.supported(engine));
    }
}
