/*
 * Runs ImagePicker.pick as a game would, then answers the chooser with the file named by the image
 * system property, as if a user had picked it.
 */
package com.syrivik.picker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start: does the game's part and its user's, who picks the file -Dimage=FILE. */
@RunWith(RobolectricTestRunner.class)
public class PickExample {
    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImagePicker.pick(activity, "Canvas", "OnImagePicked");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without -Dimage, getProperty returns null and the File constructor throws
        // NullPointerException.
        Uri image = Uri.fromFile(new File(System.getProperty("image")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }
}
