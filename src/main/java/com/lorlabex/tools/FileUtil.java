/*
 * Static file helpers for an Android app: finding internal, external and cache folders, creating
 * files and folders, reading a file into bytes, copying, deleting, and saving bitmaps or images.
 * Image export picks its path by API level. Below Q it copies into the public DCIM folder and asks
 * the media scanner to index the copy. From Q on it inserts a pending MediaStore row, streams the
 * bytes in, then clears the pending flag. Copies use a 512 KiB buffer, and many failures are
 * logged and turned into a false, empty or null result rather than thrown.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorlabex.tools.support.KGFileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {

    /**
     * The copy buffer, 512 KiB.
     */
    private static final int sBufferSize = 512 * 1024;

    /**
     * Only builds the File under the app's internal files folder; the folder itself is not created
     * here.
     */
    public static File getAppFilesDir(Context context, String dirName) {
        return new File(context.getFilesDir(), dirName);
    }

    /**
     * Returns the app-specific external files folder for dirName. It returns null with a warning
     * when external storage is not mounted or the platform gives no folder.
     */
    public static File getSdCardDir(Context context, String dirName) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = context.getExternalFilesDir(dirName);
            if (path != null) {
                return path;
            }
        }

        KGLog.w("[sdk-log-tools]", "[FileUtil|getSdCardDir]==> not found sdcard");
        return null;
    }

    @Deprecated
    public static String getSystemDcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }

    public static void scanFileToSystemDcim(Context context, File file, MediaScannerConnection.MediaScannerConnectionClient client) {
        // The scan runs asynchronously and reports to client; the MIME type is fixed to JPEG
        // whatever the file holds.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, client);
    }

    public static boolean isExistsFile(File srcFile) {
        // False both for a missing path and for a directory at that path.
        return srcFile.exists() && srcFile.isFile();
    }

    public static String buildPictureName() {
        // Example: with pkgName "x" and time 1000 this gives "x_1000.jpg"; two calls in the same
        // millisecond yield the same name.
        return KGTools.pkgName + "_" + System.currentTimeMillis() + ".jpg";
    }

    public interface FileWriteCallback {

        void onFail(String reason);

        void onSuccess();

    }

    public static String buildFileNameFromUrl(String url) {
        try {
            String md5 = KGTools.md5(url);

            // Query and fragment are cut first, so a dot inside them never supplies the extension;
            // lastIndexOf('/') + 1 is 0 when there is no slash, keeping the whole string.
            String name = url.split("[?#]")[0];
            name = name.substring(name.lastIndexOf('/') + 1);
            int last = name.lastIndexOf('.');
            // Keeps the last path segment's text from its last dot onward, so "a/b.png?v=2" becomes
            // the md5 plus ".png"; with no dot there, the md5 alone is returned.
            return new StringBuilder(md5).append(name, last < 0 ? name.length() : last, name.length()).toString();
        } catch (Exception e) {
            // Any exception, such as a null url reaching split, yields an empty name instead of a
            // thrown error.
            KGLog.w("[sdk-log]", "[FileUtil|buildFileNameFromUrl]==> url: " + url, e);
            return "";
        }
    }

    /**
     * Makes missing parent folders, then an empty file; an existing regular file is left as it is.
     * Failures are only logged, so the caller gets no signal whether the file now exists.
     */
    public static void createFile(File file) {
        if (file.exists()) {
            if (!file.isFile()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    KGLog.e("[sdk-log-tools]", "[FileUtil|createFile-1]==> create new file failed: " + file.getPath(), e);
                }
            }
        } else {
            File parent = file.getParentFile();
            if (null != parent && !parent.exists()) {
                parent.mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                KGLog.e("[sdk-log-tools]", "[FileUtil|createFile-2]==> create new file failed: " + file.getPath(), e);
            }
        }
    }

    public static boolean createOrExistsDir(final File file) {
        // True only when the path ends up as a directory: an existing regular file gives false, a
        // null file gives false, and mkdirs creates any missing parents.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * True only when the path is a regular file afterward: an existing directory gives false,
     * missing parents are made first, and an I/O error is printed and gives false.
     */
    public static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The parent is taken as given rather than derived from file, so the two must point to the
     * same folder for the created file to land in it.
     */
    public static void createFile(File parent, File file) {
        try {
            if (!file.isFile() || !file.exists()) {
                if (parent.isFile() || !parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }
        } catch (Exception e) {
            KGLog.e_F("[sdk-log]", "[FileUtil|createFile]==> create new file failed: parent={0} file={1}", parent, file);
        }
    }

    public static void createFolder(File file) {
        if (!file.exists())
            file.mkdirs();
    }

    public static Uri getUriForFile(Context context, File file) {
        KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> file: ", file.getPath());

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            uri = KGFileProvider.getUriForFile(appContext, packageName + ".kg.tools.fileprovider", file);
            KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> uri: ", uri);
        } else {
            uri = Uri.fromFile(file);
            KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> uri: ", uri);
        }
        return uri;
    }

    /**
     * Always writes JPEG at quality 100, whatever extension the file has; the opened stream is
     * closed in finally on every path.
     */
    public static void saveBitmap2File(Bitmap bitmap, File file) {
        OutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            KGLog.i("[sdk-log-tools]", "[FileUtil|saveBitmap2File]==> save file path: ", file);
        } catch (IOException e) {
            KGLog.e("[sdk-log-tools]", "[FileUtil|saveBitmap2File]==> save bitmap to local failed", e);
        } finally {
            KGTools.closeIO(fileStream);
        }
    }

    /**
     * Deletes only the regular files directly inside folder, so subfolders and their content stay.
     * Null, unreadable or empty folders return silently, and a file that can't be deleted does not
     * stop the loop.
     */
    public static void clearFolder(File folder) {
        if (folder == null) {
            return;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        try {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
            KGLog.i("[sdk-log-tools]", "[FileUtil|clearFolder]==> clear folder succeed: ", folder);
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[FileUtil|clearFolder]==> clear folder failed: " + folder, e);
        }
    }

    public static void clearFolder(File folder, int maxCacheSize) {
    }

    /**
     * Works depth first: children go before their directory, since a non-empty directory can't be
     * removed. A missing path gets null from listFiles and its delete does nothing.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            file.delete();
            return;
        }

        for (File child : files) {
            delete(child);
        }
        file.delete();
    }

    /**
     * Prefers the external cache folder when storage is mounted and the platform provides one,
     * otherwise uses the internal cache. The dirName folder is created if missing, and the File is
     * returned whether or not mkdirs succeeded.
     */
    public static File getAppCacheDir(Context context, String dirName) {
        String dirPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorageDir = context.getExternalCacheDir();
            if (externalStorageDir == null) {
                dirPath = context.getCacheDir().getPath();
            } else {
                dirPath = externalStorageDir.getPath();
            }
        } else {
            dirPath = context.getCacheDir().getPath();
        }

        File appDir = new File(dirPath, dirName);
        if (!appDir.exists() || !appDir.isDirectory()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * Unlike getAppCacheDir, there is no internal fallback while storage is mounted, so a null
     * from getExternalFilesDir is returned as is.
     */
    public static File getFilesCacheDir(Context context, String dirName) {
        File appDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appDir = context.getExternalFilesDir(dirName);
        } else {
            File filesDir = context.getFilesDir();
            appDir = new File(filesDir, dirName);
        }

        if (appDir != null && (!appDir.exists() || !appDir.isDirectory())) {
            appDir.mkdirs();
        }
        return appDir;
    }

    public static byte[] toByteArray(File file) {
        long length = file.length();
        // Longer than Integer.MAX_VALUE bytes can't fit one array, so an empty array is returned;
        // a missing file has length 0 and reaches the catch through FileInputStream.
        if (length > Integer.MAX_VALUE) {
            KGLog.e("[sdk-log]", "[FileUtil|toByteArray]==> file too big, unable to read: " + file.getAbsolutePath());
            return new byte[0];
        }

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            byte[] buffer = new byte[(int) length];
            // One read call fills the buffer; a negative result is only logged and the buffer is
            // still returned.
            int size = stream.read(buffer, 0, (int) length);
            if (size < 0) {
                KGLog.e_F("[sdk-log]", "[FileUtil|toByteArray]==> read file failed, size:{0}, path:{1}", size, file.getAbsoluteFile());
            }
            return buffer;
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[FileUtil|toByteArray]==> read file failed: " + file.getAbsolutePath(), e);
            return new byte[0];
        } finally {
            KGTools.closeIO(stream);
        }
    }

    /**
     * The current activity serves as context, and each saved copy gets a fresh name from
     * buildPictureName.
     */
    public static boolean saveImageToSystemAlbum(File sourceFile) {
        Activity context = KGTools.getActivity();
        String fileName = buildPictureName();

        // The scan callbacks do nothing, so the result reflects only whether the copy into DCIM
        // succeeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File dstFile = new File(dcim, fileName);

            boolean ret = copyFile(sourceFile, dstFile);
            if (ret) {
                scanFileToSystemDcim(context, dstFile, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {

                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
            return ret;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Targets external media when mounted, else the internal image collection; RELATIVE_PATH
        // places the image under DCIM/pkgName.
        Uri external = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + KGTools.pkgName);
        // IS_PENDING = 1 keeps the row from other apps until the bytes are in. It is set back to 0
        // after the copy, and on any failure the row is deleted so no empty entry stays.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);/* 独占 */
        Uri insert = context.getContentResolver().insert(external, values);
        // A null insert means the row couldn't be created, so nothing is written and false is
        // returned.
        if (null == insert) return false;

        FileInputStream fin = null;
        OutputStream fou = null;
        boolean ret = true;
        try {
            fin = new FileInputStream(sourceFile);
            fou = context.getContentResolver().openOutputStream(insert);
            byte[] buff = new byte[sBufferSize];
            int len;
            while ((len = fin.read(buff)) != -1) {
                fou.write(buff, 0, len);
            }
            fou.flush();

            // Clearing first makes the update carry only IS_PENDING, leaving name, type and path
            // as inserted.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(insert, values, null, null);
        } catch (Exception e) {
            context.getContentResolver().delete(insert, null, null);
            ret = false;
        } finally {
            KGTools.closeIO(fin, fou);
        }
        return ret;
    }

    public static boolean copyFile(File from, File to) {
        // The destination, with its parent folders, must exist as a regular file first. An
        // existing file is overwritten from its start because FileOutputStream truncates it.
        if (!createOrExistsFile(to)) return false;

        BufferedInputStream bufIn = null;
        BufferedOutputStream bufOut = null;
        try {
            bufIn = new BufferedInputStream(new FileInputStream(from));
            bufOut = new BufferedOutputStream(new FileOutputStream(to), sBufferSize);
            byte[] buff = new byte[sBufferSize];
            int len;
            while ((len = bufIn.read(buff)) != -1) {
                bufOut.write(buff, 0, len);
            }
            bufOut.flush();
        } catch (Exception e) {
            // Any open, read or write failure returns false; finally still closes both streams.
            return false;
        } finally {
            KGTools.closeIO(bufIn, bufOut);
        }
        return true;
    }
}
