package com.obrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What Android and the engine do around the tests: launch, background, a server on 127.0.0.1. */
public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the app from the launcher, so the engine's current activity is set. */
    public static void launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
    }

    /** The app's process is no longer in front. */
    public static void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), 1, new String[] {app().getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    public static StatusBarNotification[] shown() {
        return app().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    public static int id(String name, String type) {
        return app().getResources().getIdentifier(name, type, app().getPackageName());
    }

    /** The custom layout as Android inflates it, or null without one. */
    public static View customView(Notification notification) {
        return notification.contentView == null ? null
                : notification.contentView.apply(app(), new FrameLayout(app()));
    }

    public static String text(View view, String id) {
        return ((TextView) view.findViewById(id(id, "id"))).getText().toString();
    }

    /** Answers every request with the given bytes (204 for null), then records "METHOD path" in hits. */
    public static HttpServer server(List<String> hits, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
