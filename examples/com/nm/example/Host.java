package com.nm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import com.nm.ad.widget.video.NMVideoPlayer;
import com.nm.api.NMAdError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the examples' host does beside the SDK: starts the replacement ad server of stubs/adserver
 * once, runs the app's main looper until something has arrived, and reads what the server
 * recorded.
 */
public final class Host {

    private Host() {
    }

    public static synchronized void startAdServer() throws Exception {
        if (listening()) {
            return;
        }
        new File("target").mkdirs();
        Process server = new ProcessBuilder("python3", "stubs/adserver/server.py")
                .redirectErrorStream(true).redirectOutput(new File("target/adserver.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IllegalStateException("the ad server did not start: see target/adserver.log");
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper, and with it what background threads post there, until done is true;
     * fails after ten seconds.
     */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Starts an app activity and shows its window, as the window manager would tell the window's
     * root that the app is visible.
     */
    public static Activity showActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        advance(100);
        return activity;
    }

    /**
     * Lets the app's clock run on by millis, running what the main looper has due.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Plays what the player was given as the platform would: Robolectric's media player learns the
     * video's duration and first frame, and the renderer hands the view's surface over.
     */
    public static void playVideo(NMVideoPlayer player, int durationMillis) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.dataSource), info);
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    /**
     * A listener of the given type that prints each call with its arguments and notes its name,
     * with the code of an NMAdError it is given.
     */
    public static <L> L listener(Class<L> type, String name, List<String> events) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (int i = 0; args != null && i < args.length; i++) {
                call.append(i == 0 ? "(" : ", ").append(args[i] instanceof NMAdError
                        ? ((NMAdError) args[i]).getErrorCode() + " " + ((NMAdError) args[i]).getErrorMsg() : args[i]);
            }
            System.out.println(name + ": " + call + (args == null ? "" : ")"));
            events.add(method.getName() + (args != null && args[0] instanceof NMAdError
                    ? " " + ((NMAdError) args[0]).getErrorCode() : ""));
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    /**
     * The server's records of start reports and tracking hits, oldest first.
     */
    public static List<JSONObject> records() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://ads.example/records").openConnection();
            try (InputStream in = connection.getInputStream()) {
                JSONArray array = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
                List<JSONObject> records = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    records.add(array.getJSONObject(i));
                }
                return records;
            }
        } catch (Exception e) {
            throw new IllegalStateException("the ad server's records", e);
        }
    }

    /**
     * The tracking events recorded for placement from record number from on, as "event" strings.
     */
    public static List<String> events(String placement, int from) {
        List<String> events = new ArrayList<>();
        List<JSONObject> records = records();
        for (JSONObject record : records.subList(Math.min(from, records.size()), records.size())) {
            if (placement.equals(record.optString("pid"))) {
                events.add(record.optString("ev") + (record.has("offset") ? "@" + record.optString("offset") : ""));
            }
        }
        return events;
    }
}
