/*
 * Receives the WeChat payment result. The client from WXPayAPI reads the launching intent, or a
 * later one, and calls onResp; onResp passes the BaseResp to the handler held in a static field
 * and finishes the page. A handler must be registered before the response arrives, and onDestroy
 * clears it, so one registration lasts a single page lifetime.
 */
package com.fenvabex.libmobpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.libmobpay.IPayResultHandler;
import com.fenvabex.libmobpay.R;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * <p>
 * 微信支付回调页面。
 */

public class WXPayCallBackActivity extends Activity implements IWXAPIEventHandler {

    private final static String TAG = "WXPayCallBackActivity";

    /**
     * 微信支付接口对象。
     */
    private IWXAPI mWXPayClient;
    /**
     * 处理支付结果的处理器。
     */
    private static IPayResultHandler<BaseResp> mPayResultHandler;

    /**
     * 注册支付结果处理器。
     */
    public static void registerPayResultHandler(IPayResultHandler<BaseResp> handler) {
        mPayResultHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the pay_result layout while the intent is handled; the page finishes once onResp
        // runs.
        setContentView(R.layout.pay_result);
        mWXPayClient = WXPayAPI.getInstance(this).getWXPayClient();
        mWXPayClient.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPayResultHandler = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance receives the new intent here instead of in onCreate.
        mWXPayClient.handleIntent(intent, this);
    }

    /**
     * Requests sent to the app are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Without a handler the response is discarded, but the page still closes.
        if (mPayResultHandler != null) {
            mPayResultHandler.handlePayResult(baseResp);
        }
        finish();
    }

}
