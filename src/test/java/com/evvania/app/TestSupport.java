package com.evvania.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evvania.app.entity.ConfigKey;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.view.TouchImageView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The stub server on the port of the app's base_url, once per JVM, and waiting for replies.
 */
public class TestSupport {
    public static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(18080).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A new default EventBus for each test: the activities of earlier tests are never destroyed and
     * would stay subscribed.
     */
    public static void freshEventBus() {
        try {
            java.lang.reflect.Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds (replies arrive on OkHttp's threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Signs a new user in through the server's SMS code, as the login screen would, and hands the
     * reply to the app.
     */
    public static UserInfo signIn(String phone) {
        StubServer server = server();
        server.api("user/code", Map.of("mobile", phone));
        Object reply = server.api("user/smsLogin", Map.of("mobile", phone, "code", server.codes.get(phone)));
        UserInfo info = new Gson().fromJson(new Gson().toJsonTree(((Map<?, ?>) reply).get("data")), UserInfo.class);
        EventBus.getDefault().post(new UserLoginOK(info));
        idle();
        return info;
    }

    /**
     * A tap (the release that WorkActivity acts on) on bitmap pixel x, y of the colouring view.
     */
    public static void tapBitmapPoint(WorkActivity work, int x, int y) {
        TouchImageView view = work.imageView;
        float scale = view.baseScale() * view.zoom;
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.transX + (x + 0.5f) * scale, view.transY + (y + 0.5f) * scale, 0);
        view.dispatchTouchEvent(up);
        idle();
    }

    /**
     * Lets the replies in flight arrive.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * An expiration the given seconds from now, as config/keys writes it (UTC).
     */
    public static String utc(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    /**
     * An upload key that expires the given seconds from now and points at a closed port of this
     * machine, so every put with it fails.
     */
    public static ConfigKey closedPortKey(long seconds) {
        String endPoint = "http://127.0.0.1:1";
        return new ConfigKey("closed", "closed", "closed", utc(seconds), endPoint, StubServer.BUCKET,
                endPoint + "/" + StubServer.BUCKET + "/");
    }

    public static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
