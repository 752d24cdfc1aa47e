/*
 * Tests ImagePicker.pick under Robolectric by capturing standard output, where
 * UnityPlayer.UnitySendMessage prints what the game would receive. Each round calls pick, idles
 * the main looper, takes the chooser the activity started and feeds a result back to it, then
 * checks the printed message and the cached copy.
 */
package com.syrivik.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** Types content://picker.test/image/png as image/png. */
    public static class TypeProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getPath().substring(1); }
        /**
         * The other operations do nothing; image bytes come from streams registered on the shadow
         * resolver in typed.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * An empty message shows as SENT followed by the newline that println adds.
     */
    private static final String SENT = "UnitySendMessage Canvas OnImagePicked ";
    private static final byte[] IMAGE = {1, 2, 3};
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Activity activity;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(out, true));
        // Registers the provider for the authority picker.test, so getType on the URIs built in
        // typed reaches TypeProvider.
        Robolectric.setupContentProvider(TypeProvider.class, "picker.test");
        activity = Robolectric.setupActivity(Activity.class);
    }

    private IntentForResult pick() {
        // Cleared first so that answer returns only what this round printed.
        out.reset();
        ImagePicker.pick(activity, "Canvas", "OnImagePicked");
        // Runs whatever pick queued on the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String answer(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(pick().intent, resultCode, data);
        return out.toString();
    }

    private Intent typed(String type) {
        Uri uri = Uri.parse("content://picker.test/" + type);
        // Opening this URI then yields the bytes of IMAGE.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(IMAGE));
        return new Intent().setData(uri);
    }

    @Test
    public void pickCopiesChosenImageAndSendsItsPath() throws Exception {
        IntentForResult chooser = pick();
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(7412, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        assertTrue(inner.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, typed("image/png"));
        File copy = new File(activity.getCacheDir(), "picked_image.png");
        assertEquals(SENT + copy + "\n", out.toString());
        assertArrayEquals(IMAGE, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void otherOutcomesSendJpgPathEmptyOrNothing() {
        File jpg = new File(activity.getCacheDir(), "picked_image.jpg");
        // A type other than png, here gif, gives the .jpg name.
        assertEquals(SENT + jpg + "\n", answer(Activity.RESULT_OK, typed("image/gif")));
        assertEquals(SENT + "\n", answer(Activity.RESULT_CANCELED, typed("image/png")));
        assertEquals(SENT + "\n", answer(Activity.RESULT_OK, null));
        // A file URI with no registered stream is not readable here, so the message is empty.
        assertEquals(SENT + "\n", answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none"))));
        pick();
        // Request code 1 differs from the 7412 that pick used, so the fragment tagged
        // NoomiImagePicker ignores this result.
        activity.getFragmentManager().findFragmentByTag("NoomiImagePicker")
                .onActivityResult(1, Activity.RESULT_OK, typed("image/png"));
        assertEquals("", out.toString()); // another request code
        // With checkActivities on, starting an intent that no activity resolves throws, so pick
        // starts nothing and sends an empty message at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no picker app
        assertNull(pick());
        assertEquals(SENT + "\n", out.toString());
    }
}
