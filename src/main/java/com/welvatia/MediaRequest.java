/*
 * Loads one image or video from a URL through a file in the app cache directory. The constructor
 * normalizes the URL and picks the cache file. into hands the request to MainThread.execute, and
 * execute either uses a cached file or posts a background download. Image downloads are decoded
 * and saved to the cache as PNG. Each bitmap is posted to the main thread for a soft-referenced
 * ImageView and also passed to the callback. Video downloads are streamed straight into the cache
 * file, and nothing is delivered for them.
 */
package com.welvatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welvatia.ImageLoader.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaRequest extends BaseTask {

    public File cacheFile;

    public SoftReference<ImageView> imageView;

    public Callback callback;

    public final String url;

    public boolean image;

    public final String normalizeUrl(String url) {
        return url.replaceAll(" ", "").replaceFirst("http://", "https://");
    }

    /**
     * ImageView may only be touched on the main thread, so the bitmap is posted there; a null
     * bitmap is posted too and clears the view's image.
     */
    public final void deliver(final Bitmap bitmap) {
        MainThread.postMain(new Runnable() {
            @Override
            public void run() {
                showBitmap(bitmap);
            }
        });
    }

    /**
     * Only a live view gets the bitmap here; the callback is told where the bitmap is loaded.
     */
    private void showBitmap(Bitmap bitmap) {
        if (imageView != null && imageView.get() != null) {
            imageView.get().setImageBitmap(bitmap);
        }
    }

    private void downloadImage() {
        Logger2.logInfoMessage("load image by network");
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Any status other than 200 leaves bitmap null, so the view and the callback both
            // receive null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap == null) {
                    Logger2.logErrorMessage("cache bitmap is failure,reason: bitmap is null");
                } else {
                    // A failed cache write is only logged, and the decoded bitmap is still
                    // delivered.
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                        Logger2.logInfoException(e);
                    }
                }
            }
        } catch (Throwable e) {
            // any failure ends the request without a bitmap
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger2.logInfoException(e);
                }
            }
        }
        // The view update is posted to the main thread, but the callback runs directly on the
        // thread that ran downloadImage.
        deliver(bitmap);
        if (callback != null) {
            callback.onResult(bitmap);
        }
    }

    private void downloadVideo() {
        Logger2.logInfoMessage("load video by network");
        InputStream is = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            // The read timeout here is 30 s, against 8 s for images; the connect timeout stays 8
            // s.
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int total;
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((total = is.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, total);
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial file is removed because execute treats any existing file as a full
                    // cache hit and would never download again.
                    cacheFile.delete();
                }
            }
        } catch (Throwable e) {
            Logger2.logErrorException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger2.logInfoException(e);
                }
            }
        }
    }

    // cache file is named after the url's hash and keeps the extension of the url's last segment
    public File buildCacheFile(Context context) {
        int dot = url.lastIndexOf(".");
        String extension = dot <= url.lastIndexOf("/") ? null : url.substring(dot + 1);
        // Uses the url field, which the constructor has already normalized, so URLs that differ
        // only by spaces or by http versus https share one file.
        return new File(context.getCacheDir(), url.hashCode() + "." + extension);
    }

    public MediaRequest(Context context, String url, boolean image) {
        this.url = normalizeUrl(url);
        this.image = image;
        Logger2.logInfoMessage("requestCreator: " + url);
        // The empty check uses the raw argument; with an empty url no cache file is built, and
        // execute takes its empty-url branch.
        if (!TextUtils.isEmpty(url)) {
            cacheFile = buildCacheFile(context);
        }
    }

    public void into(ImageView imageView) {
        // Clears any earlier callback, so only the view is updated.
        this.callback = null;
        this.imageView = new SoftReference<>(imageView);
        MainThread.execute(this);
    }

    @Override
    public void execute() {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else if (!image) {
            // An existing video file is taken as complete and nothing is delivered; only a missing
            // file starts a download.
            if (cacheFile.exists()) {
                Logger2.logInfoMessage("load video by cache");
            } else {
                MainThread.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        downloadVideo();
                    }
                });
            }
        } else {
            Bitmap bitmap = null;
            try {
                // decodeFile returns null for a missing or undecodable file, which sends the
                // request to the network; an OutOfMemoryError is caught and leads to the same
                // path.
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                Logger2.logInfoException(e);
            }
            if (bitmap == null) {
                MainThread.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        downloadImage();
                    }
                });
            } else {
                Logger2.logInfoMessage("load image by cache");
                deliver(bitmap);
                if (callback != null) {
                    callback.onResult(bitmap);
                }
            }
        }
    }

    @Override
    public void onComplete() {

    }

    /**
     * Reports the failure to the callback as a null bitmap, the same signal a failed download
     * gives.
     */
    @Override
    public void onError(Throwable e) {
        if (callback != null) {
            callback.onResult(null);
        }
    }

}
