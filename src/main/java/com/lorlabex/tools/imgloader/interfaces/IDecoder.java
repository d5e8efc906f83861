/*
 * Declares the decoding operations the image loader relies on: sized bitmap decoding from a file
 * descriptor, resource id or asset name, and building a nine-patch drawable from a bitmap.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.FileDescriptor;

public interface IDecoder {
    Bitmap decodeFD(FileDescriptor fd,  Bitmap.Config min, int w, int h);
    Bitmap decodeFromRes(int id, Bitmap.Config min, int w, int h);
    Bitmap decodeFromAssets(String name, Bitmap.Config min, int w, int h);
    Drawable to9Patch(Resources resources, Bitmap bitmap, int[] divx, int[] divy, Rect pads);
}
