/*
 * Mutable holder grouping an image URI, a photograph flag and a bitmap.
 */
package me.alnerix.imaging;

import android.graphics.Bitmap;

public class EditPhotoEvent {

    public String imageUri;
    public boolean isPhotograph;
    public Bitmap bitmap;
}
