/*
 * Robolectric tests of the module and of the screen's local behaviour, each run with a fresh
 * Harness whose host is resumed and whose server is running. They check the intent the module
 * starts and how results settle the promise. They also check what the screen does with its window:
 * brightness from the light sensor, the overlay for extra displays and multi-window mode, rotation
 * for a landscape request, system UI flags set after a delay, and leaving on back press. Timing
 * relies on the paused main looper's virtual clock.
 */
package com.cyneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShuffleCodeModuleTest {
    @Rule
    public final Harness harness = new Harness(true);

    /**
     * Moves the main looper's virtual clock forward by millis and runs whatever falls due, so
     * delayed posts can be checked at an exact moment.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void packageGivesTheModuleByName() {
        assertEquals("ShuffleCodeExtensionModule", harness.module.getName());
    }

    @Test
    public void openStartsTheScreenForResultWithTheEightExtras() {
        // secondaryScreen is true here; getBooleanExtra defaults to false below, so a missing
        // extra would fail the check.
        harness.open(Harness.TOKEN, true);
        ShadowActivity.IntentForResult started = shadowOf(harness.host).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent intent = started.intent;
        assertEquals(ShuffleCodeActivity.class.getName(), intent.getComponent().getClassName());
        // The seven string extras plus SecondaryScreen make the eight extras in the test's name.
        String[][] extras = {{"WsUrl", harness.url}, {"Channel", Harness.CHANNEL}, {"ClientId", "phone-1"}, {"Token", Harness.TOKEN},
                {"Version", "v2.4.1"}, {"Instruction1", "Hold up your phone"}, {"Instruction2", "Keep this code visible"}};
        for (String[] extra : extras) {
            assertEquals(extra[1], intent.getStringExtra(extra[0]));
        }
        assertTrue(intent.getBooleanExtra("SecondaryScreen", false));
    }

    @Test
    public void withoutCurrentActivityNothingStarts() {
        // This second Harness is never resumed, so the module has no current Activity, and no
        // activity is started through the application either.
        new Harness(false).open(Harness.TOKEN, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void resultOkResolvesOtherResultsRejectAndOtherRequestsAreIgnored() {
        harness.open(Harness.TOKEN, false);
        // Request code 2 is not the module's, so nothing settles.
        harness.context.onActivityResult(harness.host, 2, Activity.RESULT_OK, null);
        assertTrue(harness.settled.isEmpty());
        harness.context.onActivityResult(harness.host, 1, Activity.RESULT_OK, null);
        // Both results on request 1 reach the promise: OK resolves with true, and CANCELED is
        // recorded as a reject.
        harness.context.onActivityResult(harness.host, 1, Activity.RESULT_CANCELED, null);
        assertEquals("resolve[true]", harness.settled.get(0));
        assertTrue(harness.settled.get(1).startsWith("reject"));
    }

    @Test
    public void screenShowsVersionAndInstructions() {
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        assertEquals("v2.4.1", ((TextView) screen.findViewById(R.id.lbl_current_version)).getText().toString());
        assertEquals("Hold up your phone", ((TextView) screen.findViewById(R.id.lbl_photo_upload_top_title)).getText().toString());
        assertEquals("Keep this code visible", ((TextView) screen.findViewById(R.id.lbl_instruction_below)).getText().toString());
    }

    @Test
    public void brightnessStartsAtHalfThenFollowsTheLightSensorSteps() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The light sensor is added before launch, so the screen can find it when it starts.
        shadowOf(sensors).addSensor(light);
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        // 0.5 is the brightness before any sensor event arrives.
        assertEquals(0.5f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        // Pairs of lux and expected brightness: 2 gives 0, 4 gives 0.05, 20 gives 0.3, 30 gives
        // 0.4, 60 gives 0.6, and both 95 and 150 give the maximum of 1. Starting with 30 checks
        // that the first reading already replaces the initial 0.5.
        float[][] luxToBrightness = {{30, 0.4f}, {2, 0}, {4, 0.05f}, {20, 0.3f}, {60, 0.6f}, {95, 1}, {150, 1}};
        for (float[] step : luxToBrightness) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{step[0]}).build());
            // idle(0) runs anything the sensor listener posted before the brightness is read.
            idle(0);
            assertEquals("lux " + step[0], step[1], screen.getWindow().getAttributes().screenBrightness, 0.001f);
        }
    }

    @Test
    public void extraDisplaysAndMultiWindowShowTheOverlay() {
        // One extra display already exists before launch, so the overlay is expected from the
        // start.
        int first = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        ActivityController<ShuffleCodeActivity> controller = harness.launch(Harness.TOKEN, false).setup();
        ShuffleCodeActivity screen = controller.get();
        View overlay = screen.findViewById(R.id.lay_prevention);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Adding a second display before removing the first keeps at least one extra display, so
        // the overlay stays.
        int second = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        ShadowDisplayManager.removeDisplay(first);
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Leaving multi-window does not hide the overlay while an extra display remains.
        screen.onMultiWindowModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        screen.onMultiWindowModeChanged(true, new Configuration());
        ShadowDisplayManager.removeDisplay(second);
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Only when there is no extra display and no multi-window mode does the overlay become
        // GONE.
        screen.onMultiWindowModeChanged(false, new Configuration());
        assertEquals(View.GONE, overlay.getVisibility());
        screen.onMultiWindowModeChanged(true, new Configuration());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        screen.onMultiWindowModeChanged(false, new Configuration());
        controller.destroy();
        // After destroy, a new display leaves the overlay GONE, so display changes no longer reach
        // the destroyed screen.
        ShadowDisplayManager.addDisplay("w400dp-h300dp");
        idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void landscapeRequestRotatesAndRecentresOnFirstLayout() {
        ActivityController<ShuffleCodeActivity> controller = harness.launch(Harness.TOKEN, false).create();
        // The orientation is requested between create and start, so the first layout already sees
        // the landscape request.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.start().postCreate(null).resume().visible();
        idle(0);
        View root = controller.get().findViewById(R.id.lay_main);
        // On Robolectric's default 320 by 470 screen the root is rotated -90 degrees and shifted
        // by (320 - 470) / 2 = -75 in x and +75 in y, which keeps its centre in place. Its height
        // is set to 320, the screen width.
        assertEquals(-90f, root.getRotation(), 0f);
        assertEquals((320 - 470) / 2, root.getTranslationX(), 0f);
        assertEquals((470 - 320) / 2, root.getTranslationY(), 0f);
        assertEquals(320, root.getLayoutParams().height);
    }

    @Test
    public void systemUiIsHidden500msAfterResumeAndInteraction() {
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        View decor = screen.getWindow().getDecorView();
        idle(500);
        // The screen sets the decor's system UI flags 500 ms after resume; the test compares the
        // whole flag value.
        assertEquals(4871, decor.getSystemUiVisibility());
        // Clearing the flags and then interacting restarts the delay: at 499 ms nothing has been
        // set yet, and at 500 ms the flags are back.
        decor.setSystemUiVisibility(0);
        screen.onUserInteraction();
        idle(499);
        assertEquals(0, decor.getSystemUiVisibility());
        idle(1);
        assertEquals(4871, decor.getSystemUiVisibility());
    }

    @Test
    public void backPressDisconnectsFinishesAndRejects() throws Exception {
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        // Waits for the screen's socket to be open on the server, so the back press has a
        // connection to close.
        Harness.await(() -> harness.service.getConnections().size() == 1);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Closing is asynchronous, so the test polls until the server drops the connection.
        Harness.await(() -> harness.service.getConnections().isEmpty());
        // The screen did not finish with RESULT_OK, so passing its result rejects the promise.
        harness.finished(screen);
        assertTrue(harness.settled.get(0).startsWith("reject"));
    }
}
