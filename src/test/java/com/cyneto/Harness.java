/*
 * JUnit rule that, for each test, builds a resumed host Activity under Robolectric with a React
 * context and the module taken from the package, and before each test starts a CodeService
 * WebSocket server on a free local port, which it stops afterwards. Tests call open or launch to
 * act as the JS side, then finished to pass the screen's result back, and every promise call is
 * recorded as text in settled. await drives the main looper, so callbacks that socket threads post
 * to it actually run.
 */
package com.cyneto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import codeservice.CodeService;

/** The host's part for the tests: a React context, its module, and the code service stand-in on a free port. */
class Harness extends ExternalResource {
    static final String CHANNEL = "shop-7", TOKEN = "s3cret";

    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final BridgeReactContext context = new BridgeReactContext(host.getApplication());
    /**
     * Each promise call is stored as the method name followed by its arguments; resolve(true)
     * becomes "resolve[true]", which the tests compare as a string.
     */
    final List<String> settled = new ArrayList<>();
    /**
     * The proxy returns null for every method, which is enough because the Promise methods used
     * here return nothing.
     */
    final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
            (proxy, method, args) -> {
                settled.add(method.getName() + Arrays.toString(args));
                return null;
            });
    ShuffleCodeExtensionModule module;
    CodeService service;
    String url;

    /**
     * With resumed false, onHostResume is never called, so the context has no current Activity.
     */
    Harness(boolean resumed) {
        if (resumed) {
            context.onHostResume(host);
        }
        // module stays null if no native module has that name.
        for (NativeModule found : new ShuffleCodeExtensionPackage().createNativeModules(context)) {
            if (found.getName().equals("ShuffleCodeExtensionModule")) {
                module = (ShuffleCodeExtensionModule) found;
            }
        }
    }

    @Override
    protected void before() throws Exception {
        // Port 0 asks the OS for a free port. The probe is closed when the block ends, before the
        // server binds that port, and CodeService turns on address reuse.
        try (ServerSocket probe = new ServerSocket(0)) {
            url = "ws://127.0.0.1:" + probe.getLocalPort();
            service = new CodeService(probe.getLocalPort(), TOKEN);
        }
        service.start();
        // Blocks until onStart counts the latch down, so no test connects before the server is
        // listening.
        service.started.await();
    }

    @Override
    protected void after() {
        try {
            // stop waits up to 1000 ms for the server to shut down.
            service.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void open(String token, boolean secondaryScreen) {
        module.openShuffleCode(url, CHANNEL, "phone-1", token, "v2.4.1", "Hold up your phone", "Keep this code visible", secondaryScreen, promise);
    }

    /** Opens the screen as JS would, and builds the activity from the intent that the module started. */
    ActivityController<ShuffleCodeActivity> launch(String token, boolean secondaryScreen) {
        open(token, secondaryScreen);
        // Robolectric records the started intent instead of running it, and the screen is then
        // built from that recorded intent.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ShuffleCodeActivity.class, intent);
    }

    /** Hands the screen's result to React Native, as the host Activity does. */
    void finished(Activity screen) {
        // Request code 1 is the code that the module test shows the module uses when it starts the
        // screen.
        context.onActivityResult(host, 1, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s: each pass runs the main looper's pending tasks, returns if the
        // condition holds, fails with "timed out" once past the deadline, and otherwise sleeps 20
        // ms.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
