package com.welvatia;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Entry to image loading: with(context).load(url) gives a MediaRequest for an image.
 */
public class ImageLoader {

    public interface Callback {
        void onResult(Bitmap bitmap);
    }

    public final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public MediaRequest load(String url) {
        return new MediaRequest(context, url, true);
    }
}
