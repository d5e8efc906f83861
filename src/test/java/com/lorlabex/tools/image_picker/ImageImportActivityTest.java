/*
 * Tests UnityBridge.selectPicture from start to end. The call starts ImageImportActivity, which
 * starts a gallery or camera picker; the test answers the picker, and the result reaches Unity as
 * a nativeKGToolsCallback JSON message. The select helper plays the picker's part: it writes an
 * asset image to the file the picker would fill and returns the result code. assertSavedJpeg
 * checks that the reported file is a JPEG scaled to the requested 50x30. Native graphics mode is
 * used so images are really decoded and encoded.
 */
package com.lorlabex.tools.image_picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.unity.UnityBridge;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** UnityBridge.selectPicture through ImageImportActivity to nativeKGToolsCallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageImportActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(game);
        // Unity messages go to "GO", and select checks this prefix on the callback.
        UnityBridge.setGameObject("GO");
    }

    /** Selects a picture, answers the picker with resultCode after writing (if write) an image where the URI points. */
    private JSONObject select(int type, String action, int resultCode, boolean write) throws Exception {
        // 50 and 30 are the target width and height that assertSavedJpeg expects in the saved
        // file.
        UnityBridge.selectPicture(type, 50, 30);
        ImageImportActivity activity = Robolectric.buildActivity(ImageImportActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Only the camera intent carries EXTRA_OUTPUT. For the gallery this is null, and the
        // answer returns a file URI.
        Uri out = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through the file provider's "cache" root; the gallery answers a file URI.
        File image = out == null ? new File(game.getCacheDir(), "picked.png") : new File(game.getCacheDir(), out.getPath().substring(7));
        if (write) {
            try (InputStream in = game.getAssets().open("kg-common-view/sdk__pop_window_bg.png")) {
                Files.copy(in, image.toPath());
            }
        }
        // The camera answer has no data intent because the camera writes to EXTRA_OUTPUT; the
        // gallery answer carries the file URI as its data.
        shadowOf(activity).receiveResult(picker, resultCode, out == null ? new Intent().setData(Uri.fromFile(image)) : null);
        assertTrue(activity.isFinishing());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The last message on the "Unity" tag is the one this selection produced.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("GO.nativeKGToolsCallback({"));
        // The JSON is the text between the first "(" and the final ")".
        return new JSONObject(msg.substring(msg.indexOf('('), msg.length() - 1).substring(1));
    }

    private static void assertSavedJpeg(JSONObject result) throws Exception {
        assertEquals(0, result.getInt("code"));
        byte[] bytes = Files.readAllBytes(new File(result.getString("path")).toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding only the bounds reads the MIME type and size without building the bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        assertEquals("image/jpeg 50x30", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
    }

    @Test
    public void galleryAndCameraPicturesAreScaledSavedAndReported() throws Exception {
        assertSavedJpeg(select(0, Intent.ACTION_PICK, Activity.RESULT_OK, true));
        assertSavedJpeg(select(ImageImportActivity.FROM_CAMERA, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, true));
        // A camera that answers OK without writing does not hand back the last photo.
        assertEquals(2, select(ImageImportActivity.FROM_CAMERA, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, false).getInt("code"));
    }

    @Test
    public void cancelReportsNonZeroCode() throws Exception {
        JSONObject result = select(0, Intent.ACTION_PICK, Activity.RESULT_CANCELED, true);
        assertNotEquals(0, result.getInt("code"));
        // A canceled picker reports no path at all, even though an image file was written.
        assertFalse(result.has("path"));
    }
}
