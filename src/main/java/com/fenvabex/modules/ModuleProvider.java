/*
 * Process-wide singleton that keeps the current activity and the purchase module, and forwards the
 * activity's create, result and destroy calls to that module.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.content.Intent;

import com.fenvabex.iap.AbstractGameIapModule;

/**
 * Holds the main activity and the game's modules, and hands the activity's lifecycle to them.
 */
public final class ModuleProvider {
    private static final ModuleProvider INSTANCE = new ModuleProvider();

    private Activity mActivity;
    private AbstractGameIapModule mIapModule;

    public static ModuleProvider get() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public AbstractGameIapModule getIapModule() {
        return mIapModule;
    }

    /**
     * Must run first, because the result and destroy methods use mIapModule without a null check.
     */
    public void onActivityCreate(Activity activity, AbstractGameIapModule iapModule) {
        mActivity = activity;
        mIapModule = iapModule;
        mIapModule.onActivityCreate();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIapModule.onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityDestroy() {
        mIapModule.onActivityDestroy();
        // Only the activity reference is cleared; the module object stays held after destroy.
        mActivity = null;
    }
}
