/*
 * Runs one image import for Unity. onCreate reads the request extras and opens the gallery or the
 * camera. onActivityResult decodes the result with a power-of-two subsample, scales it, writes a
 * JPEG to the cache folder and reports it. The two steps share fromCamera, the output size and the
 * picked URI, so the extras are read on every creation, even a recreation while the picker is
 * open. finishWith is the one exit that reports and closes.
 */
package com.lorlabex.tools.image_picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.unity.UnityBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Started by {@link UnityBridge#selectPicture}: picks an image from the gallery
 * (image_from_type != 1) or takes a photo (image_from_type 1), scales it to output_width x
 * output_height, saves it as a JPEG in the app's cache and reports
 * {"code":0,"message":"success","path":...} through UnityBridge.notifyUnity; code 1 on cancel,
 * 2 on failure. Finishes either way.
 */
public class ImageImportActivity extends Activity {
    private static final String TAG = "[sdk-log-tools]";
    public static final int FROM_CAMERA = 1;
    /**
     * Tags the picker launch; onActivityResult ignores results with any other request code.
     */
    private static final int REQUEST_CODE = 1006;
    private static final String CACHE_DIR = "kg_image_picker";

    private int outputWidth;
    private int outputHeight;
    private boolean fromCamera;
    private Uri picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before the recreation check so that a recreated instance still knows the source and
        // size when the result arrives.
        fromCamera = intent.getIntExtra("image_from_type", 0) == FROM_CAMERA;
        outputWidth = intent.getIntExtra("output_width", 0);
        outputHeight = intent.getIntExtra("output_height", 0);
        // After a recreation the picker is already open; its result comes to this instance.
        if (savedInstanceState != null) return;

        Intent pick;
        if (fromCamera) {
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Removes an earlier photo, so a capture that writes nothing fails to decode instead
            // of reusing the old image.
            cameraFile().delete();
            pick.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUriForFile(this, cameraFile()));
            // Lets the camera app write the photo to the file's URI and read it.
            pick.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
        }
        try {
            startActivityForResult(pick, REQUEST_CODE);
        } catch (Exception e) {
            KGLog.w(TAG, "[ImageImportActivity|onCreate]==> no picker", e);
            finishWith(2, "no picker", null);
        }
    }

    private File cameraFile() {
        return new File(FileUtil.getAppCacheDir(this, CACHE_DIR), "camera.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) return;
        // A camera result may carry no data because the photo goes to the EXTRA_OUTPUT file; a
        // gallery result needs the chosen URI.
        if (resultCode != RESULT_OK || (!fromCamera && (data == null || data.getData() == null))) {
            finishWith(1, "cancel", null);
            return;
        }
        picked = data == null ? null : data.getData();
        Bitmap bitmap = decode();
        if (bitmap == null) {
            finishWith(2, "decode failed", null);
            return;
        }
        if (outputWidth > 0 && outputHeight > 0) {
            // Stretches to the exact size without keeping the aspect ratio: a 2000x1500 decode
            // with output 1000x1000 becomes 1000x1000.
            bitmap = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
        }
        File file = new File(FileUtil.getAppCacheDir(this, CACHE_DIR), FileUtil.buildPictureName());
        FileUtil.saveBitmap2File(bitmap, file);
        // Success is judged by a non-empty file on disk, not by the save call.
        if (FileUtil.isExistsFile(file) && file.length() > 0) {
            finishWith(0, "success", file.getAbsolutePath());
        } else {
            finishWith(2, "save failed", null);
        }
    }

    /**
     * Decodes the picked image, subsampled by powers of two while it stays at least the output
     * size.
     */
    private Bitmap decode() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            int sample = 1;
            // Doubles the sample while the halved image still covers the output size. For
            // 4000x3000 with output 1000x1000 it goes to 2 (2000x1500); 4 would give 1000x750,
            // which is under 1000, so it stays at 2.
            while (outputWidth > 0 && outputHeight > 0
                    && options.outWidth / (sample * 2) >= outputWidth
                    && options.outHeight / (sample * 2) >= outputHeight) {
                sample *= 2;
            }
            // Fresh options, so the bounds-only flag is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return decode(options);
        } catch (Exception e) {
            KGLog.w(TAG, "[ImageImportActivity|decode]==> failed", e);
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws Exception {
        // Each call opens a new stream, because the bounds pass has already consumed the first
        // one.
        InputStream in = fromCamera ? new FileInputStream(cameraFile())
                : getContentResolver().openInputStream(picked);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            KGTools.closeIO(in);
        }
    }

    private void finishWith(int code, String message, String path) {
        JSONObject result = JsonUtil.put("code", code);
        JsonUtil.put(result, "message", message);
        if (path != null) JsonUtil.put(result, "path", path);
        UnityBridge.notifyUnity(result.toString());
        finish();
    }
}
