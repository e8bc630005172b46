/*
 * Turns payment screen events into named events, each sent with string values to FenvabexTracking.
 * Pay-way codes, amounts and error details are converted to strings before they are forwarded.
 */
package com.fenvabex.libmobpay;

import android.text.TextUtils;

import com.fenvabex.statistics.FenvabexTracking;

final class PaymentTrack {
    static void trackEnterProductDetailsPage() {
        track("enter_product_details_page");
    }

    static void trackExitProductDetailsPage() {
        track("exit_product_details_page");
    }

    static void trackPlaceOrder(@PayWays int payWay) {
        track("place_order", String.valueOf(payWay));
    }

    static void trackPaymentSuccess(@PayWays int payWay, String productId, int amount) {
        // The amount is forwarded as given, in the cents used by ProductInfo, with the currency
        // fixed to CNY.
        track("payment_success", String.valueOf(payWay), productId, String.valueOf(amount), "CNY");
    }

    static void trackPaymentFailed(@PayWays int payWay, PayError error) {
        if (error != null) {
            int code = error.getCode();
            String msg = error.getMsg();
            String reason = "";
            // Only codes -100, -3, -2 and -1 have a reason. Any other code, such as the -5 a user
            // cancel uses, sends no event, and neither does a null error.
            switch (code) {
                case -100:
                    reason = "order_check_error";
                    break;
                case -3:
                    reason = "param_error";
                    break;
                case -2:
                    reason = "payment_cancel";
                    break;
                case -1:
                    reason = "unknow";
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(reason)) {
                track("payment_failed", String.valueOf(payWay), reason, msg);
            }
        }
    }

    private static void track(String event, String... value) {
        FenvabexTracking.trackThirdPlatformPayEvent(event, value);
    }

}
