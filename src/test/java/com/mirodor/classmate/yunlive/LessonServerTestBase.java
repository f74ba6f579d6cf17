/*
 * Base for the server-backed tests. Before each test it starts LessonServer on
 * stubs/server/lessons.json and saves the server name yx100 and that server's url under the app's
 * preference keys. After each test it stops that server and every fixed-reply server made with
 * replying. Helpers poll real time while idling Robolectric's paused main looper, so OkHttp
 * replies on other threads can post back. Others drive the login screen, allowing for its 0.3 s
 * tap throttle.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import lessonserver.LessonServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the lesson server stand-in on the sample data and saves its url as the app's server. */
public abstract class LessonServerTestBase {
    /**
     * Not final, so a test can swap in another LessonServer; stopServer stops whichever is
     * current.
     */
    protected LessonServer server;
    protected Application app;
    private final List<HttpServer> replying = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new LessonServer(new File("stubs/server/lessons.json"));
        app = RuntimeEnvironment.getApplication();
        // server_name and server_url are the keys the app reads its server from.
        CommonUtils.putValue(app, "server_name", "yx100");
        CommonUtils.putValue(app, "server_url", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        replying.forEach(fixed -> fixed.stop(0));
    }

    /** Starts a server that answers every call with this status and body; returns its url. */
    protected String replying(int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 takes a free port on the loopback interface only; backlog 0 uses the system
        // default.
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            // With the HttpServer API a length of -1 means no body, while 0 would mean chunked. An
            // empty body therefore sends -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        replying.add(fixed);
        return "http://127.0.0.1:" + fixed.getAddress().getPort();
    }

    /** Lets OkHttp's threads answer, idling the paused main looper, until done holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s of real time, before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs the messages and callbacks posted to the main looper so far, on the test
            // thread.
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    protected static ListView loadedList(Activity home, int id, int count) throws InterruptedException {
        ListView list = (ListView) home.findViewById(id);
        // Waits for exactly count rows.
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** Waits until the activity starts the given one, passing over the permission requests. */
    protected static Intent awaitStarted(Activity activity, Class<?> started) throws InterruptedException {
        // A one-element array, because the lambda can only capture an effectively final local.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains started intents until the wanted one is found; the others, including those
            // with no component, are discarded and can no longer be read by later
            // getNextStartedActivity calls.
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static MainActivity startLogin() throws InterruptedException {
        // MainActivity lets one login through per 0.3 s of real time
        Thread.sleep(310);
        // Builds a new login screen on each call.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected MainActivity logIn(String account, String password) throws InterruptedException {
        MainActivity login = startLogin();
        ((EditText) login.findViewById(R.id.et_al_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_al_password)).setText(password);
        // The click returns at once; the login's result arrives later on an OkHttp thread.
        login.findViewById(R.id.btn_al_login).performClick();
        return login;
    }

    protected HomeActivity logInToHome() throws InterruptedException {
        // Home is built from the intent the login screen started, so it carries the login's
        // extras.
        Intent home = awaitStarted(logIn("student1", "secret1"), HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }
}
