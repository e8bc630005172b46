/*
 * Runs one WeChat payment from order to result. sendPay stores the IWXAPI client and calls
 * createOrderAndSendPayReq, which builds a PayReq on a pool thread and posts it to mHandler as
 * message 16. The PayReq comes either from a unified order the app signs and posts itself,
 * optionally against the sandbox with a fetched sandbox key, or from getOrderInfoByServer.
 * handPayMessage checks the PayReq, registers this object with WXPayCallBackActivity, caches the
 * order as unfinished and sends it to WeChat. The reply arrives in handlePayResult, which checks
 * the order kept in extData or reports an error.
 */
package com.fenvabex.libmobpay.tencent.wxpay;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.libmobpay.BasePayReq;
import com.fenvabex.libmobpay.IPayCallback;
import com.fenvabex.libmobpay.IPayResultHandler;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.callback.WXPayCallBackActivity;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.TencentOrderInfoUtils;
import com.fenvabex.libmobpay.utils.HttpUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WXPayReq extends BasePayReq
    implements IPayResultHandler<BaseResp> {
  /**
   * The base URL can be overridden with the fenvabex.wxpay.url system property; the three
   * endpoints below are appended without a leading slash, so an override must end with one.
   */
  private final String WX_PAY_SERVER = System.getProperty("fenvabex.wxpay.url", "https://api.mch.weixin.qq.com/");
  private final String WX_PLACE_ORDER_SERVER = WX_PAY_SERVER + "pay/unifiedorder";
  private final String WX_PLACE_ORDER_SANDBOX_SERVER = WX_PAY_SERVER + "sandboxnew/pay/unifiedorder";
  private final String WX_SANDBOX_SECRET_KEY = WX_PAY_SERVER + "sandboxnew/pay/getsignkey";

  /**
   * Set by sendPay before the order is placed; handPayMessage sends the request through it.
   */
  private IWXAPI mWXPayClient;

  @Override
  protected void handPayMessage(Message msg) {
    // 16: the pay request has been created
    if (msg.what == 16) {
      PayReq payReq = (PayReq) msg.obj;
      if (payReq == null) {
        onFailed(new PayError(-3, "payReq is null."));
        return;
      }
      // checkArgs is the SDK's own validation; a PayReq failing it is reported as -3 and never
      // sent.
      boolean isValid = payReq.checkArgs();
      if (!isValid) {
        onFailed(new PayError(-3, "payReq args check not pass."));
        return;
      }
      WXPayCallBackActivity.registerPayResultHandler(this);
      // extData carries the order number: the client-only path sets it explicitly, and
      // handlePayResult reads it back from the response to check the result.
      cacheUnFinishOrder(payReq.extData/* orderNo */, mProductInfo.getPId(), mProductInfo.getAmount());
      // A false return from sendReq is reported through onFailed, unlike the QQ flow, which only
      // logs its send status.
      if (!mWXPayClient.sendReq(payReq)) {
        onFailed(new PayError(-3, "send request return false, please see log."));
      }
    }
  }

  public WXPayReq(Activity activity) {
    super(activity);
  }

  public WXPayReq(Activity activity, ProductInfo productInfo) {
    super(activity, productInfo);
  }

  public WXPayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback) {
    super(activity, productInfo, payCallback);
  }

  public WXPayReq(Activity activity, ProductInfo productInfo,
                  IPayCallback payCallback, boolean clientOnly) {
    super(activity, productInfo, payCallback, clientOnly);
  }

  @Override
  protected void createOrderAndSendPayReq(Object arg) {
    final WXPayAPI.Config wxPayConfig = (WXPayAPI.Config) arg;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        PayReq payReq;
        if (mClientOnly) {
          Log.d("mob_pay", "place order with client.");
          String secretKey = wxPayConfig.getMchSecretKey();
          String wxPlaceOrderURL;
          // In sandbox mode the merchant key is first exchanged for a sandbox signing key, and the
          // order goes to the sandbox endpoint. That key is then used both to sign the order and
          // in getPayReqWithClient.
          if (sandBox) {
            Log.d("mob_pay", "place order with sandbox model.");
            final String sandboxResp = HttpUtils
                .doPost(WX_SANDBOX_SECRET_KEY,
                    TencentOrderInfoUtils.getSandboxKeyReq(wxPayConfig, secretKey));
            secretKey = TencentOrderInfoUtils.parserXml(sandboxResp).get("sandbox_signkey");
            wxPlaceOrderURL = WX_PLACE_ORDER_SANDBOX_SERVER;
          } else {
            wxPlaceOrderURL = WX_PLACE_ORDER_SERVER;
          }
          // An empty key, for example when the sandbox reply has no sandbox_signkey, ends the
          // attempt with onFailed(-3) before any order is placed; this call runs on the pool
          // thread, not through mHandler.
          if (TextUtils.isEmpty(secretKey)) {
            Log.w("mob_pay", "do place order( only client ) failed. secret key is null.");
            onFailed(new PayError(-3, "secret key is null."));
            return;
          }
          String orderNo = getPayOrderId();
          String resp = HttpUtils.doPost(
              wxPlaceOrderURL,
              TencentOrderInfoUtils.getOrderInfo(wxPayConfig, mProductInfo, orderNo, secretKey));
          payReq = TencentOrderInfoUtils.getPayReqWithClient(resp, secretKey);
          // anyway we should set the orderNo to extData.
          payReq.extData = orderNo;
        } else {
          Log.d("mob_pay", "place order with server.");
          payReq = TencentOrderInfoUtils.getPayReqWithServer(getOrderInfoByServer());
        }
        Message message = new Message();
        message.what = 16;
        message.obj = payReq;
        mHandler.sendMessage(message);
      }
    };
    mThreadPool.execute(runnable);
  }

  void sendPay(IWXAPI wechatApi, WXPayAPI.Config wxPayConfig) {
    mWXPayClient = wechatApi;
    createOrderAndSendPayReq(wxPayConfig);
  }

  @Override
  public void handlePayResult(BaseResp response) {
    if (response instanceof PayResp) {
      PayResp payResponse = (PayResp) response;
      // Only COMMAND_PAY_BY_WX responses are handled; any other type is logged and ignored.
      if (payResponse.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
        // ERR_OK leads to checkPayResult with the order number from extData. ERR_COMM maps to -3,
        // ERR_USER_CANCEL to -2, and any other code to -1 with the code in the message.
        if (payResponse.errCode == BaseResp.ErrCode.ERR_OK) {
          checkPayResult(payResponse.extData);
        } else if (payResponse.errCode == BaseResp.ErrCode.ERR_COMM) {
          onFailed(new PayError(-3, "process error " + payResponse.errCode));
        } else if (payResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
          onFailed(new PayError(-2, "pay canceled."));
        } else {
          onFailed(new PayError(-1, "pay unknow error ." + payResponse.errCode));
        }
      } else {
        Log.w("mob_pay", "on resp . not supported response type " + payResponse.getType());
      }
    }
  }

  @Override
  public int getPayWay() {
    // 1 identifies WeChat pay; QQPayReq returns 2.
    return 1;
  }
}
