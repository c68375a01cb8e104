/*
 * Exposes to React Native a call that launches ShuffleCodeActivity with the given connection
 * settings and texts as intent extras, then settles a promise from that activity's result. The
 * promise is stored when the call is made and settled in onActivityResult: RESULT_OK resolves it
 * with true, and any other result rejects it. A later call replaces the stored promise.
 */
package com.cyneto;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ShuffleCodeExtensionModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Lets onActivityResult ignore results meant for other requests.
     */
    private static final int REQUEST_SHUFFLE_CODE = 1;
    private ReactApplicationContext reactContext;
    private Promise promise;

    ShuffleCodeExtensionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here routes the host activity's results to onActivityResult.
        this.reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module.
        return "ShuffleCodeExtensionModule";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHUFFLE_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                if (promise != null) {
                    promise.resolve(true);
                }
            }
            else {
                // A cancel, such as a back press, or any other non-OK result rejects.
                if (promise != null) {
                    promise.reject("", "");
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @ReactMethod
    public void openShuffleCode(String wsUrl, String channel, String clientId, String token, String version, String ins1, String ins2, Boolean secondaryScreen, Promise promise) {
        // With no current activity nothing launches and the promise is rejected.
        this.promise = promise;
        Activity currentActivity = reactContext.getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("", "");
            return;
        }
        Intent intent = new Intent(currentActivity, ShuffleCodeActivity.class);
        intent.putExtra("WsUrl", wsUrl);
        intent.putExtra("Channel", channel);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("Token", token);
        intent.putExtra("Version", version);
        intent.putExtra("Instruction1", ins1);
        intent.putExtra("Instruction2", ins2);
        intent.putExtra("SecondaryScreen", secondaryScreen);
        currentActivity.startActivityForResult(intent, REQUEST_SHUFFLE_CODE);
    }

}
