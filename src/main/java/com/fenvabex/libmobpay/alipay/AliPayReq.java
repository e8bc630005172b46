/*
 * Runs one payment through the SDK in three steps across threads. sendPay starts
 * createOrderAndSendPayReq, which builds the order on the thread pool, either signing it on the
 * client or taking it from the server reply, and posts it to mHandler as message 16.
 * handPayMessage checks the order, records it as unfinished and runs the blocking PayTask.payV2 on
 * the pool again. handlePayResult maps the returned status to success, cancel or error and, on
 * success, passes the response's order number to checkPayResult.
 */
package com.fenvabex.libmobpay.alipay;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.fenvabex.libmobpay.BasePayReq;
import com.fenvabex.libmobpay.IPayCallback;
import com.fenvabex.libmobpay.IPayResultHandler;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.model.ProductInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayReq extends BasePayReq implements IPayResultHandler<Map<String, String>> {

    public AliPayReq(Activity activity) {
        super(activity);
    }

    public AliPayReq(Activity activity, ProductInfo info) {
        super(activity, info);
    }

    public AliPayReq(Activity activity, ProductInfo info, IPayCallback callback) {
        super(activity, info, callback);
    }

    public AliPayReq(Activity activity, ProductInfo info, IPayCallback callback, boolean clientOnly) {
        super(activity, info, callback, clientOnly);
    }

    @Override
    protected void handPayMessage(Message msg) {
        // Only messages tagged 16, which createOrderAndSendPayReq posts, are handled here.
        if (msg.what == 16) {
            final AliPayOrderWrapper orderWrapper = (AliPayOrderWrapper) msg.obj;
            final String orderInfo = orderWrapper == null ? null : orderWrapper.getOrderInfo();
            // A null wrapper, from a failed local build or a rejected server reply, also ends here
            // and is reported as error -3.
            if (TextUtils.isEmpty(orderInfo)) {
                Log.w("mob_pay", "do pay error - param is null.");
                onFailed(new PayError(-3, "pay req param error."));
                return;
            }

            // The order is recorded as unfinished before payment starts, using the product id and
            // amount from mProductInfo.
            cacheUnFinishOrder(orderWrapper.getOrderNo(), mProductInfo.getPId(), mProductInfo.getAmount());

            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(mActivity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    handlePayResult(result);
                }
            };

            // payV2 returns its result directly, so it blocks; it runs on the pool, and
            // handlePayResult is called from that pool thread.
            mThreadPool.execute(payRunnable);
        }
    }

    @Override
    public void handlePayResult(Map<String, String> payResult) {
        AliPayResult resp = new AliPayResult(payResult);

        int errCode;
        String resultInfo = resp.getResult();
        String resultStatus = resp.getResultStatus();
        // Only status 9000 counts as success and 6001 as a cancel, reported as -2. Every other
        // status becomes error -1 and its result info is logged.
        switch (resultStatus) {
            case "9000":
                errCode = 0;
                break;
            case "6001":
                errCode = 1;
                break;
            default:
                errCode = -1;
        }

        switch (errCode) {
            case 0:
                try {
                    if (!TextUtils.isEmpty(resultInfo)) {
                        JSONObject jsonObject = new JSONObject(resultInfo);
                        JSONObject responseObject =
                                jsonObject.getJSONObject("alipay_trade_app_pay_response");

                        // The order number is read from alipay_trade_app_pay_response. Result info
                        // that is empty or fails to parse gives error -100 even though the status
                        // was success.
                        checkPayResult(responseObject.getString("out_trade_no"));
                    } else {
                        onFailed(new PayError(-100, "zfb result msg is null."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(new PayError(-100, "zfb result msg parser failed."));
                }

                break;
            case 1:
                onFailed(new PayError(-2, "pay canceled or pay params is not encode."));
                break;
            default:
                Log.w("mob_pay", "pay error log: " + resultInfo);
                onFailed(new PayError(-1, "other error code (" + resultStatus + "), please see log."));
                break;
        }
    }

    @Override
    public int getPayWay() {
        return 3;
    }

    @Override
    protected void createOrderAndSendPayReq(Object object) {
        final AliPayAPI.Config aliConfig = (AliPayAPI.Config) object;
        Runnable orderRunnable = new Runnable() {
            @Override
            public void run() {
                AliPayOrderWrapper orderWrapper;
                if (mClientOnly) {
                    //客户端下单
                    Log.d("mob_pay", "place order with client.");
                    // The client path uses getPayOrderId as the trade number and signs with the
                    // config's private key.
                    String outTradeNo = getPayOrderId();
                    orderWrapper = AliOrderInfoUtils.getOrderInfoSigned(aliConfig, mProductInfo, outTradeNo, aliConfig.getAppPrivateKey());
                } else {
                    //服务器下单
                    Log.d("mob_pay", "place order with server.");
                    // On the server path, any failure inside getOrderInfoWithServer yields null,
                    // which handPayMessage rejects.
                    orderWrapper = AliOrderInfoUtils.getOrderInfoWithServer(getOrderInfoByServer());
                }

                Message msg = new Message();
                msg.obj = orderWrapper;
                msg.what = 16;
                mHandler.sendMessage(msg);
            }
        };

        mThreadPool.execute(orderRunnable);
    }

    void sendPay(AliPayAPI.Config aliConfig) {
        createOrderAndSendPayReq(aliConfig);
    }
}
