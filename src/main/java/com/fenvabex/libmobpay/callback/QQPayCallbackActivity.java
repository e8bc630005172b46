/*
 * Receives the QQ wallet payment result. The launching intent, or any later one, goes to the QQ
 * pay client, which calls onOpenResponse; that method passes the BaseResponse to the handler kept
 * in a static field and closes the page. A handler must be registered before the result arrives,
 * and onDestroy clears it.
 */
package com.fenvabex.libmobpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.libmobpay.IPayResultHandler;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayApi;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;

/**
 * <p>
 * QQ支付回调页面。
 */

public class QQPayCallbackActivity extends Activity implements IOpenApiListener {

    /**
     * 处理支付结果的处理器。
     */
    private static IPayResultHandler<BaseResponse> mPayResultHandler;
    /**
     * QQ支付接口对象。
     */
    private IOpenApi mQQPayClient;

    /**
     * 注册支付结果处理器。
     */
    public static void registerPayResultHandler(IPayResultHandler<BaseResponse> handler) {
        // Replaces any earlier handler, since only one is held at a time.
        mPayResultHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQQPayClient = QQPayApi.getInstance(this).getQQPayClient();
        mQQPayClient.handleIntent(getIntent(), this);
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
        // An instance that is already running gets the new intent here, because onCreate does not
        // run again for it.
        mQQPayClient.handleIntent(intent, this);
    }

    @Override
    public void onOpenResponse(BaseResponse resp) {
        // With no handler registered, the result is dropped but the page still closes.
        if (mPayResultHandler != null) {
            mPayResultHandler.handlePayResult(resp);
        }
        finish();
    }

}
