/*
 * Tests FileUtil's file copying, its cache-file naming from URLs, and saving an image to the
 * system album through MediaStore. Each test works inside a "fileutil" folder in the app cache,
 * which FileUtil creates for the current activity. The album test puts the recording MediaStub
 * provider in place of the media provider, and gives a byte stream for the URI its first insert
 * returns. The test can then check the bytes written, the pending-flag steps, and the cleanup
 * after a failed save.
 */
package com.lorlabex.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowContentResolver;

/** FileUtil's file and album helpers, as the game's Java code calls them. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private File dir;

    @Before
    public void setUp() {
        KGTools.setCurrentActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // Every test file lives under this folder from the app cache directory.
        dir = FileUtil.getAppCacheDir(KGTools.getActivity(), "fileutil");
    }

    @Test
    public void copyCreatesParentsAndRefusesADirectory() throws Exception {
        File src = new File(dir, "src.bin");
        Files.write(src.toPath(), "payload".getBytes());
        // The destination's parent folders a and b do not exist yet, and copyFile creates them.
        assertTrue(FileUtil.copyFile(src, new File(dir, "a/b/dst.bin")));
        assertEquals("payload", new String(FileUtil.toByteArray(new File(dir, "a/b/dst.bin"))));
        // The destination "a" is now a folder, so the copy is refused. A missing source is refused
        // as well.
        assertFalse(FileUtil.copyFile(src, new File(dir, "a")));
        assertFalse(FileUtil.copyFile(new File(dir, "none"), new File(dir, "x.bin")));
    }

    @Test
    public void fileNameFromUrlTakesTheExtensionOfTheLastPathSegmentOnly() {
        String url = "https://cdn.example.com/a/b.png?v=2.1";
        // The name is the MD5 of the whole URL, query included, plus the extension of the last
        // path segment, ".png". The ".1" inside "?v=2.1" is not used.
        assertEquals(KGTools.md5(url) + ".png", FileUtil.buildFileNameFromUrl(url));
        url = "https://cdn.example.com/avatar";
        // With no dot in the last path segment, the name is the MD5 alone with no extension.
        assertEquals(KGTools.md5(url), FileUtil.buildFileNameFromUrl(url));
    }

    /** The media provider, recording calls (Robolectric's own refuses the MIME type "image/*"). */
    private static class MediaStub extends ContentProvider {
        /**
         * Copies of the values are stored, so later changes to the caller's ContentValues cannot
         * change what was recorded.
         */
        final List<ContentValues> inserted = new ArrayList<>(), updated = new ArrayList<>();
        final List<Uri> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns the insert URI with the insert count appended: the first insert gets id 1 and
         * the second gets id 2.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { inserted.add(new ContentValues(v)); return ContentUris.withAppendedId(uri, inserted.size()); }
        @Override public int delete(Uri uri, String s, String[] a) { deleted.add(uri); return 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { updated.add(new ContentValues(v)); return 1; }
    }

    @Test
    public void savesToAlbumThroughMediaStore() throws Exception {
        MediaStub media = new MediaStub();
        // Registers the stub under the "media" authority, so the MediaStore calls the helper makes
        // reach it.
        ShadowContentResolver.registerProviderInternal("media", media);
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The output stream exists only for the internal images URI with id 1, the URI the first
        // insert returns. The image bytes reach it only through that entry.
        shadowOf(KGTools.getActivity().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(Media.INTERNAL_CONTENT_URI, 1), album);
        File image = new File(dir, "shot.jpg");
        Files.write(image.toPath(), "jpeg-bytes".getBytes());
        assertTrue(FileUtil.saveImageToSystemAlbum(image));
        assertEquals("jpeg-bytes", album.toString());
        ContentValues in = media.inserted.get(0);
        assertTrue(in.getAsString(Media.DISPLAY_NAME).startsWith("com.lorlabex.ww2_"));
        // The entry is filed under DCIM in a folder named for the package, and it starts with
        // IS_PENDING set to 1.
        assertEquals("DCIM/com.lorlabex.ww2 1", in.getAsString(Media.RELATIVE_PATH) + " " + in.get(Media.IS_PENDING));
        // Once the bytes are written, an update sets IS_PENDING back to 0.
        assertEquals(0, (int) media.updated.get(0).getAsInteger(Media.IS_PENDING));
        assertTrue(media.deleted.isEmpty());

        // A source that cannot be read leaves no half-written album entry.
        assertFalse(FileUtil.saveImageToSystemAlbum(new File(dir, "missing.jpg")));
        // The second insert got id 2, and that entry is the one deleted when the source cannot be
        // read.
        assertEquals(ContentUris.withAppendedId(Media.INTERNAL_CONTENT_URI, 2), media.deleted.get(0));
    }
}
