/*
 * Base Activity that inflates a container layout and keeps one fragment in it, which the subclass
 * supplies through createFragment. It also passes back presses to a visible PaymentFragment.
 */
package com.fenvabex.libmobpay;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public abstract class SingleFragmentActivity extends FragmentActivity {
    private Fragment fragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_base_payment);
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the FragmentManager has restored the fragment, so none is added.
        fragment = manager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null){
            fragment = createFragment();
            manager.beginTransaction().add(R.id.fragmentContainer,fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is redirected only while a PaymentFragment is visible; any other fragment, or one
        // that is not visible, gets the default FragmentActivity back handling.
        if (fragment != null && fragment.isVisible() && (fragment instanceof PaymentFragment)) {
            ((PaymentFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    protected abstract Fragment createFragment();
}
