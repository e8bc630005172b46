/*
 * Main activity: it gives the device and meta-data helpers and tracking their context, registers
 * itself and a ChuanGameIapModule with ModuleProvider, and forwards its activity results and its
 * destruction to that module.
 */
package com.fenvabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;

import come.fenvabex.libtoutiaoiap.ChuanGameIapModule;

/**
 * The game's main activity: starts tracking and the purchase module.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both helpers store the application context, and their getters use it, so these calls
        // must come before anything reads them.
        DeviceUtils.init(this);
        MetaDataUtils.init(this);
        // Before super.onCreate, so that tracking sees this activity's own creation.
        FenvabexTracking.init(this);
        super.onCreate(savedInstanceState);
        ModuleProvider.get().onActivityCreate(this, new ChuanGameIapModule());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ModuleProvider.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The module is told before super.onDestroy, while ModuleProvider still holds this
        // activity.
        ModuleProvider.get().onActivityDestroy();
        super.onDestroy();
    }
}
