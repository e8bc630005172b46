/*
 * Pay request used to re-check stored unfinished orders. It creates no order and handles no pay
 * messages, so both of those overrides are empty.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.os.Message;

import com.fenvabex.libmobpay.model.ProductInfo;

/**
 * 检查本地未完成订单的辅助类
 */
public class UnFinishOrderPayReq extends BasePayReq {

    public UnFinishOrderPayReq(Activity context) {
        super(context);
    }

    public UnFinishOrderPayReq(Activity context, ProductInfo productInfo) {
        super(context, productInfo);
    }

    public UnFinishOrderPayReq(Activity context, ProductInfo productInfo, IPayCallback mCallback) {
        super(context, productInfo, mCallback);
    }

    public UnFinishOrderPayReq(Activity mContext, ProductInfo productInfo, IPayCallback callback, boolean isClient) {
        super(mContext, productInfo, callback, isClient);
    }

    @Override
    protected void createOrderAndSendPayReq(Object data) {

    }

    @Override
    protected void handPayMessage(Message message) {

    }

    /**
     * 核对本地订单
     */
    void checkUnFinishOrders() {
        checkUnFinishOrder();
    }

    @Override
    public int getPayWay() {
        return 4;
    }
}
