/*
 * Base for the pay requests. Subclasses create the order, either through PayAPI.placeOrder or with
 * a local UUID order number, cache it with cacheUnFinishOrder, and later call checkPayResult. Each
 * check runs on a pool thread and asks PayAPI.checkPayResult. An rt of 0 removes the order from
 * the SharedPreferences cache. Every outcome is posted to mHandler, so IPayCallback runs on the
 * main thread. checkUnFinishOrder runs the same check for every cached order, so an order whose
 * check failed is checked again later.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.utils.PayAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各支付方式请求的基类：下单、缓存未完成订单、向服务器核对支付结果，并在主线程回调结果。
 */
public abstract class BasePayReq {
    /**
     * Name of the SharedPreferences file that maps each unfinished order number to a JSON string
     * with its pay way, product id and amount.
     */
    private static final String UNFINISHED_ORDERS = "mob_pay_unfinished_orders";

    protected Activity mActivity;
    protected ProductInfo mProductInfo;
    /**
     * true: 客户端下单；false: 服务器下单。
     */
    protected boolean mClientOnly;
    protected boolean sandBox;
    /**
     * 子线程发来的消息在主线程交给 {@link #handPayMessage(Message)}。
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handPayMessage(msg);
        }
    };
    /**
     * A cached pool starts a new thread whenever none is idle, so the checks started by
     * checkUnFinishOrder can run at the same time.
     */
    protected ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private IPayCallback mCallback;

    public BasePayReq(Activity activity) {
        this(activity, null);
    }

    public BasePayReq(Activity activity, ProductInfo productInfo) {
        this(activity, productInfo, null);
    }

    public BasePayReq(Activity activity, ProductInfo productInfo, IPayCallback callback) {
        this(activity, productInfo, callback, false);
    }

    /**
     * The shorter constructors chain here, with a null callback and clientOnly false by default.
     */
    public BasePayReq(Activity activity, ProductInfo productInfo, IPayCallback callback, boolean clientOnly) {
        mActivity = activity;
        mProductInfo = productInfo;
        mCallback = callback;
        mClientOnly = clientOnly;
    }

    public void setSandBox(boolean sandBox) {
        this.sandBox = sandBox;
    }

    public boolean isSandBox() {
        return sandBox;
    }

    public void setClientOnly(boolean clientOnly) {
        mClientOnly = clientOnly;
    }

    public abstract int getPayWay();

    protected abstract void createOrderAndSendPayReq(Object data);

    protected abstract void handPayMessage(Message message);

    /**
     * 服务器下单，阻塞方法。
     */
    protected String getOrderInfoByServer() {
        return PayAPI.placeOrder(mActivity, getPayWay(), mProductInfo);
    }

    /**
     * 客户端下单时使用的订单号，每次调用都不同。
     */
    protected String getPayOrderId() {
        // A random UUID with its dashes removed, which leaves 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 订单在确认支付成功之前一直保存在本地，用于补单。
     */
    protected void cacheUnFinishOrder(String orderNo, String productId, int amount) {
        try {
            JSONObject order = new JSONObject();
            order.put("pay_way", getPayWay());
            order.put("product_id", productId);
            order.put("amount", amount);
            // putString under the order number replaces any entry with the same number; apply
            // writes to disk asynchronously.
            getUnFinishOrders().edit().putString(orderNo, order.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在子线程向服务器核对订单，结果在主线程回调。
     */
    protected void checkPayResult(String orderNo) {
        checkOrder(getPayWay(), orderNo, mProductInfo);
    }

    /**
     * 逐个核对本地缓存的订单，每个订单回调一次。
     */
    protected void checkUnFinishOrder() {
        // An entry whose JSON cannot be read is printed and skipped, and the loop goes on with the
        // next entry.
        for (Map.Entry<String, ?> entry : getUnFinishOrders().getAll().entrySet()) {
            try {
                JSONObject order = new JSONObject((String) entry.getValue());
                // The rebuilt product has only an id and an amount; subject and body stay null.
                ProductInfo productInfo = new ProductInfo();
                productInfo.setPId(order.getString("product_id"));
                productInfo.setAmount(order.getInt("amount"));
                checkOrder(order.getInt("pay_way"), entry.getKey(), productInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onFailed(PayError error) {
        onFailed(new PayResultInfo(getPayWay(), null, mProductInfo), error);
    }

    private void checkOrder(final int payWay, final String orderNo, final ProductInfo productInfo) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                PayResultInfo resultInfo = new PayResultInfo(payWay, orderNo, productInfo);
                String result = PayAPI.checkPayResult(mActivity, payWay, productInfo.getPId(), orderNo);
                try {
                    // Only an answer that parses and has rt equal to 0 counts as paid. A null
                    // answer, a parse error, a missing rt or any other rt falls through to the
                    // -100 failure, and the order stays cached.
                    if (result != null && new JSONObject(result).getInt("rt") == 0) {
                        // The entry is removed before success is posted, so a later
                        // checkUnFinishOrder does not deliver the same order again.
                        getUnFinishOrders().edit().remove(orderNo).apply();
                        onSuccess(resultInfo);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("mob_pay", "check pay result failed. " + orderNo + " " + result);
                onFailed(resultInfo, new PayError(-100, "order check failed."));
            }
        });
    }

    private void onSuccess(final PayResultInfo resultInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSuccess(resultInfo);
            }
        });
    }

    private void onFailed(final PayResultInfo resultInfo, final PayError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFailed(resultInfo, error);
            }
        });
    }

    private SharedPreferences getUnFinishOrders() {
        return mActivity.getSharedPreferences(UNFINISHED_ORDERS, Context.MODE_PRIVATE);
    }
}
