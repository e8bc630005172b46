/*
 * Runs one QQ payment from order to result. sendPay stores the QQ client and starts
 * createOrderAndSendPayReq, which places the order on a pool thread and posts the resulting
 * QQPayApiWrapper to mHandler as message 16. The order is placed either directly against the
 * unified-order endpoint or through getOrderInfoByServer. handPayMessage then validates the
 * PayApi, registers this object with QQPayCallbackActivity, caches the order as unfinished and
 * sends the request to mobile QQ. The reply comes back through handlePayResult, which either
 * checks the order by its sp_billno or reports a failure through onFailed.
 */
package com.fenvabex.libmobpay.tencent.qqpay;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.fenvabex.libmobpay.BasePayReq;
import com.fenvabex.libmobpay.IPayCallback;
import com.fenvabex.libmobpay.IPayResultHandler;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.callback.QQPayCallbackActivity;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.TencentOrderInfoUtils;
import com.fenvabex.libmobpay.utils.HttpUtils;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class QQPayReq extends BasePayReq implements IPayResultHandler<BaseResponse> {
  /**
   * The base URL can be overridden with the fenvabex.qpay.url system property; the CGI path is
   * appended without a leading slash, so an override must end with one.
   */
  private final String QQ_PLACE_ORDER_SERVER = System.getProperty("fenvabex.qpay.url", "https://qpay.qq.com/") + "cgi-bin/pay/qpay_unified_order.cgi";
  /**
   * Set by sendPay before the order is placed; handPayMessage uses it to execute the request.
   */
  private IOpenApi            mQQPayClient;

  @Override
  protected void handPayMessage(Message msg) {
    // 16: the pay request has been created
    if (msg.what == 16) {
      final QQPayApiWrapper payApiWrapper = (QQPayApiWrapper) msg.obj;

      PayApi payApi = payApiWrapper.getPayApi();
      // A missing or invalid PayApi is reported as a parameter error (-3) and never sent to QQ.
      if (payApi == null) {
        Log.w("mob_pay", "do pay error - payApi is null.");
        onFailed(new PayError(-3, "pay req param error."));
        return;
      }
      boolean isValid = payApi.checkParams();
      if (!isValid) {
        Log.w("mob_pay", "do pay error - payApi args check not pass.");
        onFailed(new PayError(-3, "pay req param error."));
        return;
      }
      // The handler is registered and the order number, product id and amount are cached as
      // unfinished before the request leaves the app, so the reply can be routed back to
      // handlePayResult.
      QQPayCallbackActivity.registerPayResultHandler(this);
      cacheUnFinishOrder(payApiWrapper.getOrderNo(), mProductInfo.getPId(), mProductInfo.getAmount());
      // The status from execApi is only logged; a failed send does not call onFailed here.
      int sendStatus = mQQPayClient.execApi(payApi);
      Log.d("mob_pay", "send qq pay req status = " + sendStatus);
    }
  }

  public QQPayReq(Activity activity) {
    super(activity);
  }

  public QQPayReq(Activity activity, ProductInfo productInfo) {
    super(activity, productInfo);
  }

  public QQPayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback) {
    super(activity, productInfo, payCallback);
  }

  public QQPayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback, boolean clientOnly) {
    super(activity, productInfo, payCallback, clientOnly);
  }

  @Override
  protected void createOrderAndSendPayReq(Object arg) {
    // The argument must be a QQPayApi.Config; sendPay always passes one.
    final QQPayApi.Config qqPayConfig = (QQPayApi.Config) arg;
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        QQPayApiWrapper qqPayApiWrapper;
        // In client-only mode the app signs and posts the order itself with the merchant secret
        // key; otherwise getOrderInfoByServer supplies the order data the wrapper is built from.
        if (mClientOnly) {
          Log.d("mob_pay", "place order by client only.");
          String orderNo = getPayOrderId();
          String resp = HttpUtils.doPost(
              QQ_PLACE_ORDER_SERVER,
              TencentOrderInfoUtils.getOrderInfo(qqPayConfig,
                  mProductInfo, orderNo,
                  qqPayConfig.getMchSecretKey()));
          qqPayApiWrapper = TencentOrderInfoUtils.getPayApiWithClient(resp, qqPayConfig.getAppKey());
          // The order number generated here is attached so handPayMessage can cache it.
          qqPayApiWrapper.setOrderNo(orderNo);
        } else {
          Log.d("mob_pay", "place order with server.");
          qqPayApiWrapper = TencentOrderInfoUtils.getPayApiWithServer(getOrderInfoByServer());
        }
        Message message = new Message();
        message.what = 16;
        message.obj = qqPayApiWrapper;
        // Network work runs on mThreadPool, and the result is handed back through mHandler, so
        // handPayMessage runs on the handler's thread.
        mHandler.sendMessage(message);
      }
    };
    mThreadPool.execute(runnable);
  }

  void sendPay(IOpenApi qqPayClient, QQPayApi.Config qqPayConfig) {
    mQQPayClient = qqPayClient;
    createOrderAndSendPayReq(qqPayConfig);
  }

  @Override
  public void handlePayResult(BaseResponse response) {
    if (response instanceof PayResponse) {
      PayResponse payResponse = (PayResponse) response;
      if ("pay".equals(payResponse.apiName)) {
        if (payResponse.isSuccess()) {
          String orderNo = null;
          try {
            // spData is URL-decoded and parsed as parameters, and sp_billno is the merchant order
            // number passed to checkPayResult. If decoding throws, only the stack trace is
            // printed.
            orderNo = URLDecoder.decode(payResponse.spData, "UTF-8");
            Map<String, String> map = TencentOrderInfoUtils.decodeParam(orderNo);
            orderNo = map.get("sp_billno");
            checkPayResult(orderNo);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else {
          // QQ return codes map to library errors: -1 becomes cancellation (-2), -101 a parameter
          // error (-3), -100 a network error (-4), and any other code -1 with the code in the
          // message.
          switch (payResponse.retCode) {
            case -1:
              onFailed(new PayError(-2, "pay canceled."));
              break;
            case -101:
              onFailed(new PayError(-3, "param error."));
              break;
            case -100:
              onFailed(new PayError(-4, "network error."));
              break;
            default:
              onFailed(new PayError(-1, "qq pay error code (" + payResponse.retCode + ")"));
              break;
          }
        }
      } else {
        Log.w("mob_pay", "on resp . not supported response type " + payResponse.apiName);
      }
    }
  }


  @Override
  public int getPayWay() {
    // 2 identifies QQ pay; WXPayReq returns 1.
    return 2;
  }
}
