/*
 * Shows a code pushed over a websocket on a full-screen, secured screen, and covers the content
 * with a black layer whenever it could be seen elsewhere. onCreate reads the launch extras, builds
 * the client and views, restores or detects multi-window state, then connects and subscribes to
 * photo_step and review_status. Incoming codes fill the text view, each photo step re-runs
 * applyDisplayLayout, and a "reviewed" status finishes with RESULT_OK. The overlay's visibility is
 * shared state set from the display listener, the multi-window callbacks, saved state and
 * applyDisplayLayout, and each of these checks multiWindowed and extraDisplays before hiding it.
 * Between onResume and onPause a light sensor maps ambient light to window brightness, and the
 * system bars are hidden again half a second after a resume, a focus change or a touch.
 */
package com.cyneto;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ShuffleCodeActivity extends AppCompatActivity implements  SensorEventListener {

    /**
     * Launch extras read in onCreate; each keeps its empty default when its extra is absent.
     */
    private String wsUrl = "", channel = "", clientId = "", token = "", version = "", instruction1 = "", instruction2 = "";
    /**
     * secondaryScreen comes from the launch extra; multiWindowed, secondaryScreenActive and
     * wsConnected also survive recreation through the saved-instance bundle.
     */
    private boolean secondaryScreen = false, multiWindowed = false, secondaryScreenActive = false, wsConnected = false;
    private boolean displayChanged;
    // Ids of the displays other than 0 that are known to be on; each keeps the overlay shown.
    private final Set<Integer> extraDisplays = new HashSet<>();
    /**
     * Registered in initViews and unregistered in onDestroy.
     */
    private DisplayManager.DisplayListener displayListener;
    private final String tag = ShuffleCodeActivity.class.getCanonicalName();
    private WsClient client;
    private TextView codeText;
    private ProgressBar progressBar;
    private LinearLayout layoutPrevention;
    private RelativeLayout rootLayout;

    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Created with the activity on the main thread, so it binds to the main looper and
     * hideUiRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Below API 19 only the fullscreen flag hides the status bar. From 19 on, sticky immersive
     * mode hides both bars and lets them reappear only briefly after a swipe, and the layout flags
     * keep the content from shifting when they do.
     */
    private final Runnable hideUiRunnable = () -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Gives the root swapped dimensions and rotates it about its centre, so a portrait-sized
     * layout fills a landscape screen. Rotating a height-by-width box about its centre leaves it
     * off by half the size difference, and the translation puts it back: a 2000x1000 screen gives
     * a 1000x2000 box shifted 500 px right and 500 px up. A zero angle restores the plain
     * full-size, unrotated layout.
     */
    private void rotateLayout(float rotatedDegree) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system-bar areas, so the size is the whole screen and not only
        // the area left beside the bars.
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (rotatedDegree != 0) {
            int paddingSpace = (width - height) / 2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(height, width);
            this.rootLayout.setLayoutParams(layoutParams);
            this.rootLayout.setRotation(rotatedDegree);
            this.rootLayout.setTranslationX(paddingSpace);
            this.rootLayout.setTranslationY(-paddingSpace);
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            this.rootLayout.setLayoutParams(layoutParams);
            this.rootLayout.setRotation(0);
            this.rootLayout.setTranslationX(0);
            this.rootLayout.setTranslationY(0);
        }
    }

    /**
     * Turns the first light reading (lux) into a stepped window brightness; readings of 100 or
     * more keep full brightness. The reading is divided by 100 and checked against band limits: 20
     * lux gives 0.20, which falls in the band above 0.15 and up to 0.25, so the brightness is
     * 0.30.
     */
    private void adjustBrightness(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            float luminance = event.values[0];
            try {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                float brightness = 1.0f;
                if (luminance < 100.0f) {
                    double proportion = luminance / 100.0f;
                    if (proportion <= 0.025) {
                        // At or below 2.5 lux the window asks for the lowest brightness.
                        brightness = 0.0f; // 0%
                    } else if (proportion <= 0.05) {
                        brightness = 0.05f; // 5%
                    } else if (proportion <= 0.10) {
                        brightness = 0.10f; // 10%
                    } else if (proportion <= 0.15) {
                        brightness = 0.15f; // 15%
                    } else if (proportion <= 0.25) {
                        brightness = 0.30f; // 30%
                    } else if (proportion <= 0.45) {
                        brightness = 0.40f; // 40%
                    } else if (proportion <= 0.55) {
                        brightness = 0.50f; // 50%
                    } else if (proportion <= 0.65) {
                        brightness = 0.60f; // 60%
                    } else if (proportion <= 0.70) {
                        brightness = 0.70f; // 70%
                    } else if (proportion <= 0.80) {
                        brightness = 0.80f; // 80%
                    } else if (proportion <= 0.90) {
                        brightness = 0.90f; // 90%
                    } else {
                        brightness = 1.00f; // 100%
                    }
                }
                // Only this window's brightness override changes; the system brightness setting is
                // left as it is.
                attributes.screenBrightness = brightness;
                // runOnUiThread runs the update at once on the UI thread and posts it from any
                // other thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setAttributes(attributes);
                    }
                });
            } catch (Exception e) {
                Log.e(tag, "Can't set brightness with error:" + e.getMessage());
            }
        }
    }

    /**
     * Decides FLAG_SECURE and the overlay from the window's aspect ratio and the current photo
     * step, then moves the cutout shapes on some models. Multi-window and extra displays keep the
     * overlay shown whatever the step. Runs from onCreate, on every photo_step, and when display 0
     * changes in secondary-screen mode.
     */
    private void applyDisplayLayout() {
        // Millimetre margins for the cutout shapes on the listed models: dx goes to the two left
        // shapes and dy to the top-right one.
        float dx = 9, dy = 7;
        String[] device_list = new String[]{"SM-F731B", "SM-F707B", "SM-F707N", "SM-F707U", "SM-F707U1", "SM-F707W", "SM-F7310", "SM-F731N", "SM-F731W",  "SM-F9460", "SM-F946B", "SM-F946N", "SM-F946W"};

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        // Fallback for a display that reports zero width.
        if (width == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // Width over height, for example 2400x1080 gives about 2.22.
        float whRatio = (float) width / height;
        // true keeps the black prevention layer over the content
        boolean smallCover = true;
        // With secondary-screen mode on, a wide, short window (ratio above 2, height under 1000
        // px) or a nearly square one (ratio between 1.14 and 1.2) is uncovered and secured only
        // during the front_secondary step. Other shapes are always secured, and uncovered only
        // outside that step. With the mode off, the window is always secured and uncovered.
        if (secondaryScreen) {
            // For example 2100x900 gives about 2.33 with a height under 1000, so it takes this
            // branch.
            if (whRatio > 2 && height < 1000) {
                if (secondaryScreenActive) {
                    smallCover = false;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            } else if (whRatio > 1.14f && whRatio < 1.2f) {
                if (secondaryScreenActive) {
                    smallCover = false;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                if (!secondaryScreenActive) {
                    smallCover = false;
                }
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            smallCover = false;
        }
        if (smallCover || multiWindowed || !extraDisplays.isEmpty()) {
            layoutPrevention.setVisibility(View.VISIBLE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        } else {
            layoutPrevention.setVisibility(View.GONE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
        }

        // On models whose name contains either string, the top-right shape gets a 7 mm top margin
        // when the ratio is 2 or less.
        if ((Build.MODEL.contains("SM-F900") || Build.MODEL.contains("SM-F907"))) {
            if (whRatio <= 2) {
                RelativeLayout cameraShape = findViewById(R.id.lay_shape_top_right);
                ViewGroup.MarginLayoutParams shapeParam = (ViewGroup.MarginLayoutParams) cameraShape.getLayoutParams();
                // Millimetres become pixels through the horizontal dpi: at 420 dpi, 7 mm is 7 ×
                // 420 / 25.4 ≈ 115.75, which rounds to 116 px.
                float scaleValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dy, getResources().getDisplayMetrics());
                shapeParam.topMargin = Math.round(scaleValue);
            }
        } else if ((Arrays.asList(device_list).contains(Build.MODEL) && whRatio > 1.14f && whRatio < 1.2f)) {
            RelativeLayout shapeTopLeft  = findViewById(R.id.lay_shape_top_left);
            RelativeLayout shapeBottomLeft  = findViewById(R.id.lay_shape_bottom_left);
            ViewGroup.MarginLayoutParams shapeTopLayout = (ViewGroup.MarginLayoutParams) shapeTopLeft.getLayoutParams();
            ViewGroup.MarginLayoutParams shapeBottomLayout = (ViewGroup.MarginLayoutParams) shapeBottomLeft.getLayoutParams();

            float scaleValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dx, getResources().getDisplayMetrics());
            shapeTopLayout.leftMargin = Math.round(scaleValue);
            shapeBottomLayout.leftMargin = Math.round(scaleValue);
        }
    }

    /**
     * Sets half brightness in onCreate, which holds until the first light reading arrives.
     */
    private void resetBrightness() {
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = 0.5f;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setAttributes(attributes);
                }
            });
        } catch (Exception e) {
            Log.d(tag, "Can't set brightness with error:" + e.getMessage());
        }
    }

    /**
     * Must run before setContentView, because requestWindowFeature throws once content has been
     * set.
     */
    private void setupWindow(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // Hide title
        setCutoutMode();
    }

    /**
     * From API 28, lets the content extend into the display cutout along the short edges.
     */
    private void setCutoutMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
            attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Each call adds another delayed run rather than replacing the pending one, and every run
     * applies the same flags.
     */
    private void scheduleHideUi(){
        handler.postDelayed(hideUiRunnable, 500);
    }

    /**
     * lightSensor stays null when the service or a light sensor is absent.
     */
    private void initSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
    }

    /**
     * Runs after setContentView: finds the views, fills the texts from the launch extras, and
     * starts tracking extra displays.
     */
    private void initViews(){
        rootLayout = findViewById(R.id.lay_main);
        // Waits for the first layout pass so the root has a size before it is rotated; the
        // listener removes itself, so this happens once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Only a requested landscape orientation triggers the -90 degree rotation.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    rotateLayout(-90);
                }
            }
        });

        layoutPrevention = findViewById(R.id.lay_prevention);
        progressBar = findViewById(R.id.pgb_loading);
        codeText  = findViewById(R.id.lbl_unique_code);
        codeText.setText("");

        // Collects displays other than id 0 that are not off. getState needs API 20, so below that
        // none are collected and the overlay stays as laid out.
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (display.getState() != Display.STATE_OFF && display.getDisplayId() != 0) {
                    extraDisplays.add(display.getDisplayId());
                }
            }
        }
        if (!extraDisplays.isEmpty()) {
            layoutPrevention.setVisibility(View.VISIBLE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        }

        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // Any new display other than 0 is recorded and covered at once.
                if (displayId != 0) {
                    extraDisplays.add(displayId);
                    layoutPrevention.setVisibility(View.VISIBLE);
                    layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // A change on any display other than 0 records it and shows the overlay, the same
                // as an addition.
                if (displayId != 0) {
                    extraDisplays.add(displayId);
                    layoutPrevention.setVisibility(View.VISIBLE);
                    layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
                }else{
                    // A change on display 0 matters only in secondary-screen mode, where a new
                    // size can change the ratio that applyDisplayLayout reads.
                    if (!secondaryScreen) {
                        return;
                    }
                    applyDisplayLayout();
                }
                displayChanged = true;
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                extraDisplays.remove(displayId);
                // The overlay stays while another display is on or in multi-window.
                if (displayId != 0 && extraDisplays.isEmpty() && !multiWindowed) {
                    layoutPrevention.setVisibility(View.GONE);
                    layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
                }
            }
        };
        // With a null handler, callbacks arrive on the calling thread's looper, here the main
        // thread, so the listener can touch views directly.
        displayManager.registerDisplayListener(displayListener, null);

        // The locals shadow the fields; this.version and the instruction fields hold the launch
        // extras.
        TextView version  = findViewById(R.id.lbl_current_version);
        version.setText(this.version);
        TextView instruction1 = findViewById(R.id.lbl_photo_upload_top_title);
        instruction1.setText(this.instruction1);
        TextView instruction2  = findViewById(R.id.lbl_instruction_below);
        instruction2.setText(this.instruction2);
        version.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        instruction1.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        instruction2.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Disconnects the socket so no further messages arrive once the screen is left.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (client != null) {
            client.disconnect();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is read only when present, so a missing one leaves the field's default.
        if(getIntent().hasExtra("WsUrl"))wsUrl = getIntent().getStringExtra("WsUrl");
        if(getIntent().hasExtra("Channel"))channel = getIntent().getStringExtra("Channel");
        if(getIntent().hasExtra("ClientId"))clientId = getIntent().getStringExtra("ClientId");
        if(getIntent().hasExtra("Token"))token = getIntent().getStringExtra("Token");
        if(getIntent().hasExtra("Version"))version = getIntent().getStringExtra("Version");
        if(getIntent().hasExtra("Instruction1"))instruction1 = getIntent().getStringExtra("Instruction1");
        if(getIntent().hasExtra("Instruction2"))instruction2 = getIntent().getStringExtra("Instruction2");
        if(getIntent().hasExtra("SecondaryScreen"))secondaryScreen = getIntent().getBooleanExtra("SecondaryScreen", false);

        setupWindow();
        setContentView(R.layout.activity_shuffle_code);
        // The client is built from the extras before initViews and before the connect below.
        client = WsClient.create(wsUrl, channel, clientId, "app", token);
        initViews();

        // After recreation, the multi-window flag and the current step come from the bundle
        // written in onSaveInstanceState, not from the system.
        if (savedInstanceState != null) {
            multiWindowed = savedInstanceState.getBoolean("isMultiWindowed", false);
            secondaryScreenActive = savedInstanceState.getBoolean("isSecondaryScreen", false);
            wsConnected = savedInstanceState.getBoolean("isWsStateConnected", false);

            if (multiWindowed) {
                layoutPrevention.setVisibility(View.VISIBLE);
                layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
            }
        } else {
            // isInMultiWindowMode needs API 24; below that multiWindowed stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                multiWindowed = isInMultiWindowMode();
                if (multiWindowed) {
                    layoutPrevention.setVisibility(View.VISIBLE);
                    layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
                }
            }
        }

        // The last argument is !wsConnected: true on a fresh start, and false when the saved state
        // recorded a connected socket.
        client.connect(new WsClient.ClientCallback() {
            @Override
            public void onConnected() {
                if (client!=null) {
                    // Only messages on these two channels drive the callbacks below.
                    client.subscribe(new String[]{"photo_step", "review_status"});
                }
            }

            @Override
            public void onCodeReceived(String code) {
                // View updates go through runOnUiThread, so they run on the UI thread whichever
                // thread the callback uses.
                runOnUiThread( () -> {
                    // An empty code still clears the text but leaves the spinner running.
                    if(!code.isEmpty()) {
                        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    if(codeText != null) {
                        codeText.setText(code);
                    }
                });
            }

            @Override
            public void onPhotoStep(String type) {
                // Any other step clears the flag, so the next applyDisplayLayout covers or secures
                // as in the inactive case.
                secondaryScreenActive = type.equals("front_secondary");
                runOnUiThread(() -> applyDisplayLayout());
            }

            @Override
            public void onReviewStatus(String status) {
                // Other statuses are ignored. "reviewed" returns RESULT_OK, which the bridge
                // module turns into a resolved promise.
                if (status.equals("reviewed")) {
                    runOnUiThread(() -> {
                        setResult(RESULT_OK);
                        finish();
                    });
                }
            }
        }, !wsConnected);

        // Brightness starts at 0.5, and the layout is applied once now, before any photo_step,
        // using secondaryScreenActive from the bundle or false.
        resetBrightness();
        initSensor();
        applyDisplayLayout();
    }

    @Override
    public void onDestroy() {
        // When the saved state recorded a connected socket, the client is left connected across
        // recreation; a finishing screen always disconnects.
        if (!wsConnected || isFinishing()) {
            if (client != null) {
                client.disconnect();
            }
        }
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.d(tag, isInMultiWindowMode ? "isInMultiWindowMode" : "isNotInMultiWindowMode");
        multiWindowed = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            layoutPrevention.setVisibility(View.VISIBLE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        } else if (extraDisplays.isEmpty()) {
            layoutPrevention.setVisibility(View.GONE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        multiWindowed = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            layoutPrevention.setVisibility(View.VISIBLE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        } else if (extraDisplays.isEmpty()) {
            layoutPrevention.setVisibility(View.GONE);
            layoutPrevention.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The light listener is active only while the activity is resumed, so readings stop once
        // it is paused.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleHideUi();
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isMultiWindowed", multiWindowed);
        savedInstanceState.putBoolean("isSecondaryScreen", secondaryScreenActive);
        // state 1 means the socket is connected
        wsConnected = client.getState() == 1;
        savedInstanceState.putBoolean("isWsStateConnected", wsConnected);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        adjustBrightness(event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        scheduleHideUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        scheduleHideUi();
    }

}
