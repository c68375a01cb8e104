/*
 * End-to-end Robolectric tests of the screen talking to a local CodeService through WsClient. The
 * helpers wait until the server holds exactly one connection whose join recorded two subscribed
 * topics, push topic messages to the test channel through the server's command, and read the
 * overlay visibility and the window's FLAG_SECURE flag. The tests cover the first code and an
 * empty code, the join and subscription, a refused token, photo steps switching the overlay and
 * the secure flag, model-specific cutout margins, finishing on a reviewed status, and keeping one
 * socket across recreation.
 */
package com.cyneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.java_websocket.WebSocket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import codeservice.CodeService;

/** The screen against the code service stand-in, through the WsClient that the screen creates. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleCodeServiceTest {
    @Rule
    public final Harness harness = new Harness(true);

    private CodeService.Client subscribed() throws InterruptedException {
        // The subscribe frame follows the join, so client() can still be null just after
        // connecting; requiring two topics waits for the subscription as well.
        Harness.await(() -> harness.service.getConnections().size() == 1 && client() != null && client().topics.size() == 2);
        return client();
    }

    private CodeService.Client client() {
        // The server sets the attachment only on an accepted join, so this is null before the join
        // or after a refused one.
        return harness.service.getConnections().iterator().next().getAttachment();
    }

    private void send(String topicAndData) {
        // For example, send("photo_step front") issues the command "shop-7 photo_step front". A
        // bare "code" makes a two-part line, which sends a fresh code to the app clients.
        harness.service.command(Harness.CHANNEL + " " + topicAndData);
    }

    private static int overlay(Activity screen) {
        return screen.findViewById(R.id.lay_prevention).getVisibility();
    }

    private static boolean secure(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void codeReplacesTheSpinnerAndAnEmptyCodeLeavesIt() throws Exception {
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        TextView code = screen.findViewById(R.id.lbl_unique_code);
        View spinner = screen.findViewById(R.id.pgb_loading);
        // The server sends a six-character code as soon as an app client joins, so the first code
        // needs no command.
        Harness.await(() -> code.getText().length() == 6);
        assertEquals(View.GONE, spinner.getVisibility());
        // The spinner is made visible by hand, so the next check shows that an empty code clears
        // the text without hiding the spinner.
        spinner.setVisibility(View.VISIBLE);
        // broadcast reaches every open connection, whatever it subscribed to.
        harness.service.broadcast("{\"topic\":\"code\",\"data\":\"\"}");
        Harness.await(() -> code.getText().length() == 0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void joinsAsAppAndSubscribesOnceConnected() throws Exception {
        harness.launch(Harness.TOKEN, false).setup();
        CodeService.Client client = subscribed();
        // The screen joins with client type app.
        assertEquals(Harness.CHANNEL + " phone-1 app", client.channel + " " + client.clientId + " " + client.type);
        assertTrue(client.topics.contains("photo_step") && client.topics.contains("review_status"));
    }

    @Test
    public void wrongTokenLeavesTheScreenWithoutCode() throws Exception {
        ShuffleCodeActivity screen = harness.launch("wrong", false).setup().get();
        // On a wrong token the server closes the connection with code 4001.
        Harness.await(() -> harness.service.getConnections().isEmpty());
        // One more looper pass runs anything the close posted before the views are checked.
        Harness.await(() -> true);
        assertEquals("", ((TextView) screen.findViewById(R.id.lbl_unique_code)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pgb_loading).getVisibility());
    }

    @Test
    public void photoStepSetsTheSecondaryStepAndReappliesTheLayout() throws Exception {
        // With secondaryScreen true on the default-size screen, front_secondary shows the overlay
        // and sets FLAG_SECURE, and front hides the overlay again.
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, true).setup().get();
        subscribed();
        send("photo_step front_secondary");
        Harness.await(() -> overlay(screen) == View.VISIBLE);
        assertTrue(secure(screen));
        send("photo_step front");
        Harness.await(() -> overlay(screen) == View.GONE);
    }

    @Test
    @Config(qualifiers = "w880dp-h400dp")
    public void wideShortScreenIsCoveredUntilTheSecondaryStep() throws Exception {
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, true).setup().get();
        subscribed();
        assertEquals(View.VISIBLE, overlay(screen));
        assertFalse(secure(screen));
        send("photo_step front_secondary");
        Harness.await(() -> overlay(screen) == View.GONE);
        assertTrue(secure(screen));
    }

    @Test
    @Config(qualifiers = "w700dp-h600dp")
    public void listedModelsMoveTheCutoutShapes() {
        // For this model both left shapes are expected to move 9 mm, converted to px with the
        // display metrics; assertNotEquals makes sure the conversion is not zero, which would make
        // the margin checks prove nothing.
        ShadowBuild.setModel("SM-F731B");
        ShuffleCodeActivity screen = harness.launch(Harness.TOKEN, false).setup().get();
        int left = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 9, screen.getResources().getDisplayMetrics()));
        assertNotEquals(0, left);
        assertEquals(left, ((ViewGroup.MarginLayoutParams) screen.findViewById(R.id.lay_shape_top_left).getLayoutParams()).leftMargin);
        assertEquals(left, ((ViewGroup.MarginLayoutParams) screen.findViewById(R.id.lay_shape_bottom_left).getLayoutParams()).leftMargin);
        // A new screen is launched, so the second model is read when it is created, and its
        // top-right shape is expected 7 mm lower.
        ShadowBuild.setModel("SM-F907B");
        screen = harness.launch(Harness.TOKEN, false).setup().get();
        int top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 7, screen.getResources().getDisplayMetrics()));
        assertEquals(top, ((ViewGroup.MarginLayoutParams) screen.findViewById(R.id.lay_shape_top_right).getLayoutParams()).topMargin);
    }

    @Test
    public void reviewedFinishesWithOkAndResolves() throws Exception {
        ActivityController<ShuffleCodeActivity> controller = harness.launch(Harness.TOKEN, false).setup();
        ShuffleCodeActivity screen = controller.get();
        subscribed();
        // The screen is paused, stopped and has saved its state before the messages arrive, so
        // these checks run with the screen in the background.
        controller.pause().stop().saveInstanceState(new Bundle());
        TextView code = screen.findViewById(R.id.lbl_unique_code);
        String first = code.getText().toString();
        // A pending status does not finish the screen, and the changed code shows that messages
        // are still handled while the screen is stopped.
        send("review_status pending");
        send("code");
        Harness.await(() -> !code.getText().toString().equals(first));
        assertFalse(screen.isFinishing());
        send("review_status reviewed");
        Harness.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Destroying the screen closes its socket, which the server then drops.
        controller.destroy();
        Harness.await(() -> harness.service.getConnections().isEmpty());
        harness.finished(screen);
        // Exactly one promise call is made, a resolve with true.
        assertEquals("[resolve[true]]", harness.settled.toString());
    }

    @Test
    public void recreationKeepsTheOpenSocketAndRestoresState() throws Exception {
        ActivityController<ShuffleCodeActivity> controller = harness.launch(Harness.TOKEN, true).setup();
        subscribed();
        WebSocket socket = harness.service.getConnections().iterator().next();
        send("photo_step front_secondary");
        Harness.await(() -> overlay(controller.get()) == View.VISIBLE);
        // Multi-window is turned on before recreation; the saved keys isMultiWindowed and
        // isWsStateConnected carry it and the socket state into the new instance.
        controller.get().onMultiWindowModeChanged(true);
        // WsClient.create returns the open client for the same url, channel and client id, so the
        // recreated screen makes no second connection.
        controller.recreate();
        assertEquals(View.VISIBLE, overlay(controller.get()));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertTrue(saved.getBoolean("isMultiWindowed") && saved.getBoolean("isWsStateConnected"));
        send("photo_step front");
        send("review_status reviewed");
        Harness.await(controller.get()::isFinishing);
        // The overlay stays visible after front because multi-window mode is still on.
        assertEquals(View.VISIBLE, overlay(controller.get()));
        // The same server-side connection object shows the original socket survived recreation.
        assertSame(socket, harness.service.getConnections().iterator().next());
        assertEquals(1, harness.service.getConnections().size());
    }
}
