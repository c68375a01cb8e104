/*
 * Registers one native module, ShuffleCodeExtensionModule built on the given React context, and no
 * view managers, so React Native gets no native UI components from this package.
 */
package com.cyneto;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app adds in MainApplication.getPackages() to get ShuffleCodeExtensionModule.
 */
public class ShuffleCodeExtensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is made on each call, and it comes back in an immutable single-element
        // list.
        return Collections.singletonList(new ShuffleCodeExtensionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
