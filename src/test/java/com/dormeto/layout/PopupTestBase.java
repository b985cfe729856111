/*
 * The shared host side for the popup tests. Before each test it pauses Robolectric's frame clock,
 * inflates the popup layout and sets four distinct colours in a PopupConfig. build wires a
 * listener that appends one text line per callback to calls. serve starts a loopback HTTP server
 * that counts requests, and the @After step stops it. advance and idleUntil drive the main looper,
 * advance by a fixed amount of time and idleUntil by polling, for work posted from background
 * download threads.
 */
package com.dormeto.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.dormeto.R;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.Trip;
import com.dormeto.model.config.PopupConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Does the host app's part: inflates the popup, fills the config and records the listener calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class PopupTestBase {
    /**
     * Each listener call is recorded as "accept t1", "reject t1" or "expired t1", in call order.
     */
    protected final List<String> calls = new ArrayList<>();
    /**
     * Counts every request the server gets, on any path, so tests can tell a cache hit from a
     * second download.
     */
    protected final AtomicInteger requests = new AtomicInteger();
    protected Context context;
    protected View popupView;
    protected PopupConfig config;
    protected HttpServer server;

    @Before
    public void setUpHost() {
        // Frames run only as the clock moves, so running animations don't push the clock on.
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_trip, null);
        config = new PopupConfig();
        // The four colours differ from each other and from the PopupConfig defaults, so each
        // assertion shows which setting reached which view.
        config.backgroundColor = Color.rgb(250, 250, 250);
        config.primaryColor = Color.rgb(0, 100, 200);
        config.textColor = Color.rgb(30, 30, 30);
        config.buttonTextColor = Color.rgb(255, 255, 0);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected PopupManager build() {
        return new PopupManager.Builder()
                .popupConfig(config)
                .popupView(popupView)
                .context(context)
                .listener(new DormeToListener() {
                    @Override
                    public void onPopupAcceptTrip(Trip trip) {
                        // A null trip is recorded as "accept null".
                        calls.add("accept " + (trip == null ? null : trip.tripReference));
                    }

                    @Override
                    public void onPopupRejectTrip(Trip trip) {
                        calls.add("reject " + trip.tripReference);
                    }

                    @Override
                    public void onTimerExpired(Trip trip) {
                        calls.add("expired " + trip.tripReference);
                    }
                })
                .build();
    }

    protected static Trip trip(String reference) {
        Trip trip = new Trip();
        trip.tripReference = reference;
        return trip;
    }

    /** Serves body at /file, or 404 elsewhere, on loopback; returns the server's base address. */
    protected String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/file");
            // For the HttpServer API, -1 as the length means no body is sent with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Callers append a path: "file" gets the body and anything else gets 404.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Moves the clock, running what falls due on the main looper. */
    protected static void advance(long millis) {
        // Tasks posted for later times run as the clock passes them, for example the expiry timer
        // at 45 s.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms sleep bound the wait at about five seconds. It returns quietly if
        // the condition never holds, and the caller's assertions then fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
