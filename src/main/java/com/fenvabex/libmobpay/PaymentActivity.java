/*
 * Hosts PaymentFragment as the payment screen and defines the extra keys it shares with callers.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenvabex.libmobpay.model.ProductInfo;

public class PaymentActivity extends SingleFragmentActivity {
    public final static String EXTRA_PRODUCT_INFO = "product.info";
    public final static String EXTRA_PAY_STATUS = "pay.status";
    public final static String EXTRA_RESULT_INFO = "result.info";
    public final static String EXTRA_ERROR_INFO = "error.info";

    @Override
    protected Fragment createFragment() {
        return PaymentFragment.newInstance();
    }

    /**
     * Stores the product under EXTRA_PRODUCT_INFO, where PaymentFragment reads it back with
     * getSerializableExtra. The screen is started for result, so the caller's onActivityResult
     * receives the given code with the status, result and error extras.
     */
    public static void start(Activity activity, ProductInfo productInfo, int code) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(EXTRA_PRODUCT_INFO, productInfo);
        activity.startActivityForResult(intent, code);
    }
}
