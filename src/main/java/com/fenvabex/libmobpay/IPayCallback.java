/*
 * Receives one success or one failure for each order that a pay request checks.
 */
package com.fenvabex.libmobpay;

import com.fenvabex.libmobpay.model.PayResultInfo;

/**
 * 支付结果回调，总是在主线程调用。
 */
public interface IPayCallback {
    void onSuccess(PayResultInfo resultInfo);

    void onFailed(PayResultInfo resultInfo, PayError error);
}
