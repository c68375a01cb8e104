/*
 * Manual example that plays the React Native host. It makes a resumed host Activity and context,
 * gets the module from the package, calls openShuffleCode with values from example.* system
 * properties, and builds the screen from the recorded intent. It then polls every 100 ms and
 * prints the code text and the overlay visibility whenever they change. The loop ends when the
 * screen finishes or when the time limit presses back. Finally it hands the result to the context,
 * so the printed promise call settles.
 */
package com.cyneto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Example of the React Native host's part, under Robolectric; the normal test run leaves it out.
 * Run: mvn test -Dtest=HostExample [-Dexample.url=ws://127.0.0.1:8765 -Dexample.seconds=120 ...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Reads the system property example.NAME; for instance -Dexample.channel=shop gives "shop",
     * and an unset property gives the fallback.
     */
    private static String setting(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeReactContext context = new BridgeReactContext(host.getApplication());
        // Without this resume the module has no current Activity, and the module test shows that
        // nothing starts then.
        context.onHostResume(host);
        ShuffleCodeExtensionModule module = null;
        for (NativeModule found : new ShuffleCodeExtensionPackage().createNativeModules(context)) {
            if (found.getName().equals("ShuffleCodeExtensionModule")) {
                module = (ShuffleCodeExtensionModule) found;
            }
        }
        // Every Promise call is printed rather than stored; resolve or reject appears only after
        // the final onActivityResult.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    System.out.println("promise: " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        module.openShuffleCode(setting("url", "ws://127.0.0.1:8765"), setting("channel", "demo"),
                setting("clientId", "phone-1"), setting("token", "demo-token"), setting("version", "1.0.0"),
                setting("instruction1", "Show this code to the reviewer"), setting("instruction2", "Keep the phone still"),
                Boolean.parseBoolean(setting("secondaryScreen", "false")), promise);

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ShuffleCodeActivity screen = Robolectric.buildActivity(ShuffleCodeActivity.class, intent).setup().get();
        TextView code = screen.findViewById(R.id.lbl_unique_code);
        String shownCode = "";
        int shownOverlay = -1;
        // seconds defaults to 120, so the loop presses back about 120 s after this point at the
        // latest.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(setting("seconds", "120"));
        while (!screen.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                System.out.println("time limit: pressing back");
                screen.onBackPressed();
                break;
            }
            // Runs tasks that socket threads posted to the main looper, such as showing a new
            // code, before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            if (!code.getText().toString().equals(shownCode)) {
                shownCode = code.getText().toString();
                System.out.println("code: " + shownCode);
            }
            int overlay = screen.findViewById(R.id.lay_prevention).getVisibility();
            if (overlay != shownOverlay) {
                shownOverlay = overlay;
                // Visibility 0 is View.VISIBLE; GONE and INVISIBLE both print as hidden.
                System.out.println("overlay: " + (overlay == 0 ? "shown" : "hidden"));
            }
            Thread.sleep(100);
        }
        System.out.println("screen finished with result " + shadowOf(screen).getResultCode());
        // Request code 1 matches the one the module started the screen with, so this settles the
        // promise.
        context.onActivityResult(host, 1, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
