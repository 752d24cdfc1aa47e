package com.syrivik.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Headless platform Fragment that opens the system image picker from inside the current
 * Activity, copies the chosen image into the app cache and reports the result to Unity.
 *
 * Delivery contract:
 *   com.syrivik.picker.ImagePicker.pick(Activity activity, String gameObject, String method)
 * then the copied image path — or "" on cancel / failure — is sent back with
 *   UnitySendMessage(gameObject, method, path)
 */
public class ImagePicker extends Fragment {

    private static final String TAG = "NoomiImagePicker";
    private static final int REQUEST = 7412;

    /**
     * Static so the fragment instance created in pick can reach them; a second pick before the
     * first finishes overwrites both, and only the newer receiver is called.
     */
    private static String receiver;   // Unity GameObject name
    private static String method;     // its C# callback method

    /** Launches the system gallery/document picker. Called from Unity C#. */
    public static void pick(Activity activity, String gameObject, String callback) {
        receiver = gameObject;
        method = callback;
        // pick may be called off the UI thread, so the fragment transaction is posted onto it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getFragmentManager().beginTransaction()
                        .add(new ImagePicker(), TAG)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // OS restored us; wait for onActivityResult

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Pick a picture"), REQUEST);
        } catch (Exception e) { // e.g. no gallery app installed
            done("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left alone and send nothing.
        if (requestCode != REQUEST) return;
        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            path = copy(data.getData());
        }
        done(path);
    }

    /** Copies the picked content URI into the app cache and returns its file path. */
    private String copy(Uri uri) {
        Activity a = getActivity();
        String mime = a.getContentResolver().getType(uri);
        // Only MIME types ending in "png" keep .png; null and every other type, such as image/gif,
        // get .jpg.
        String ext = (mime != null && mime.endsWith("png")) ? ".png" : ".jpg";
        // Fixed name, so each pick overwrites the previous copy at that path.
        File out = new File(a.getCacheDir(), "picked_image" + ext);
        try (InputStream in = a.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) os.write(buf, 0, read);
        } catch (Exception e) {
            return "";
        }
        return out.getAbsolutePath();
    }

    /** Tears this fragment down and reports the path back through Unity. */
    private void done(String path) {
        // Failure to remove is swallowed so the Unity callback is still sent.
        try { getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss(); }
        catch (Exception ignore) { }
        // If pick was never called in this process, nothing is sent.
        if (receiver != null) UnityPlayer.UnitySendMessage(receiver, method, path);
    }
}
