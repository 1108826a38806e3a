package com.mivivia.util;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivivia.R;

/**
 * The picture that goes with "share the app": stored in the shared picture store, where the
 * receiving app can read it.
 */
public final class ShareImage {
    /** Storing the picture in the shared store needs these. */
    public static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Throws when the picture cannot be stored. */
    public static Uri getImageUri(Context context) {
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_picture);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), picture,
                context.getString(R.string.app_name), null);
        return Uri.parse(path);
    }
}
