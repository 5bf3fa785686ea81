package com.valtalio.systemmnet.mcpointcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApiStandIn;

/**
 * Moves through the app's screens as a user does, under Robolectric, against the API stand-in in
 * stubs/ (started anew for each test). The stand-in's output is kept, to read the SMS codes it
 * "sends".
 */
abstract class AppFlow {
    static final String MEMBER = "member@example.com";
    static final String PASSWORD = "member1234";
    static final String CONNECTION_ERROR = "異常が発生しました、WIFIの接続を確認の上ログインし直してください。";

    ApiStandIn server;
    private HttpServer failing;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startServer() throws IOException {
        stdout = System.out;
        // Autoflush, so each printed line reaches the buffer at once and lastSmsCode sees codes
        // right after a send.
        System.setOut(new PrintStream(printed, true));
        // Every test gets a fresh ApiStandIn on the default port that the app's api_url points to.
        server = new ApiStandIn(ApiStandIn.DEFAULT_PORT, ApiStandIn.DEFAULT_LIFETIME);
    }

    @After
    public void stopServer() {
        // Paused screens stop their timers.
        for (ActivityController<?> controller : opened) {
            controller.pause();
        }
        server.stop();
        // Set only by serverAnswersErrors.
        if (failing != null) {
            failing.stop(0);
        }
        // Restored last, so output printed while stopping is still captured.
        System.setOut(stdout);
    }

    /** A new stand-in with fresh memory: tokens that the app stored are unknown to it. */
    void restartServer(int lifetime) throws IOException {
        server.stop();
        server = new ApiStandIn(ApiStandIn.DEFAULT_PORT, lifetime);
    }

    /** In the stand-in's place, a server that answers every call with HTTP 500 and no body. */
    void serverAnswersErrors() throws IOException {
        server.stop();
        // Same port as ApiStandIn, so the app reaches this server without a change to api_url.
        // server.stop() must run first to free the port.
        failing = HttpServer.create(new InetSocketAddress("localhost", ApiStandIn.DEFAULT_PORT), 0);
        failing.createContext("/", exchange -> {
            // The request body is drained before replying. A length of -1 sends no body, so
            // Retrofit's response.body() is null.
            exchange.getRequestBody().close();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
    }

    <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup() takes the screen through create, start and resume. The controller is kept so
        // stopServer can pause it.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Waits until `from` starts another screen, checks that it is `expected`, and opens it. */
    <T extends Activity> T next(Activity from, Class<T> expected) {
        // Screens start the next one from network callbacks, so the test waits rather than
        // checking at once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    MainActivity start() {
        // SplashActivity decides where to go. With nothing stored it must choose MainActivity.
        return next(open(SplashActivity.class, null), MainActivity.class);
    }

    HomeActivity login(String email, String password) {
        MainActivity main = start();
        type(main, R.id.editTextLoginEmail, email);
        type(main, R.id.editTextLoginPassword, password);
        main.findViewById(R.id.buttonLogin).performClick();
        return next(main, HomeActivity.class);
    }

    /** The code of the last SMS that the stand-in "sent". */
    String lastSmsCode() {
        // The last match wins, so "SMS 09012345678 123456" followed by "SMS 09012345678 654321"
        // gives "654321". With no match the result is null.
        Matcher sms = Pattern.compile("SMS \\S+ (\\d+)").matcher(printed.toString());
        String code = null;
        while (sms.find()) {
            code = sms.group(1);
        }
        return code;
    }

    /** Runs what is due on the main thread until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idleFor moves the main looper's clock so posted timers and callbacks run. The sleep
            // gives network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        // Only the latest toast counts. Callers reset ShadowToast when an earlier toast could
        // match.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForDialog(String message) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && message.equals(
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        });
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
