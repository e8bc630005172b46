/*
 * Sends payment requests to a purchase server as JSON over HTTP POST and returns the raw response
 * text. placeOrder and checkPayResult each pick an endpoint suffix from payWay and fill a shared
 * set of fields: device id, channel, package name, product code and a fixed quantity of 1. Both
 * then hand the body to HttpUtils.doPost. The private getters resolve the base address, device id
 * and channel again on every call.
 */
package com.fenvabex.libmobpay.utils;

import android.content.Context;
import android.util.Log;

import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

final public class PayAPI {
  //region: Private Members
  private static String sDeviceId;
  private static String sChannelName;
  //endregion

  public static String placeOrder(Context context, int payWay, ProductInfo productInfo) {
    String responseStr = null;
    try {
      String url = getPurchaseUrl();
      // payWay 1, 2 and 3 each append their own order path; any other value leaves url as the bare
      // base address, and the request is still sent.
      if (payWay == 1)
        url += "wx_order";
      else if (payWay == 2)
        url += "qpay_order";
      else if (payWay == 3)
        url += "alipay_order";

      JSONObject paramJson = new JSONObject();
      paramJson.put("device_id", getDeviceId());
      paramJson.put("channel", getChannelName());
      paramJson.put("bundle_id", context.getPackageName());
      paramJson.put("product_code", productInfo.getPId());
      paramJson.put("quantity", 1);

      // If building the JSON throws, the catch leaves responseStr null, so null reaches the caller
      // without any request.
      responseStr = HttpUtils.doPost(url, paramJson.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return responseStr;
  }

  public static String checkPayResult(Context context, int payWay, String productId, String orderNumber) {
    String responseStr = null;
    try {
      String url;
      if (payWay == 1)
        url = getPurchaseUrl() + "wx_query";
      else if (payWay == 2)
        url = getPurchaseUrl() + "qpay_query";
      else if (payWay == 3)
        url = getPurchaseUrl() + "alipay_query";
      else {
        // Unlike placeOrder, an unknown payWay returns null here without sending anything.
        Log.w("mob_pay", "check Pay Result, not supported pay way.");
        return null;
      }

      JSONObject paramJson = new JSONObject();
      paramJson.put("device_id", getDeviceId());
      paramJson.put("channel", getChannelName());
      paramJson.put("bundle_id", context.getPackageName());
      paramJson.put("product_code", productId);
      paramJson.put("order_no", orderNumber);
      paramJson.put("quantity", 1);

      responseStr = HttpUtils.doPost(url, paramJson.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return responseStr;
  }

  //region: Private Methods
  private static String getPurchaseUrl() {
    // The purchase server's address, "https://purchase.example/" unless the setting names another.
    return System.getProperty("fenvabex.purchase.url", "https://purchase.example/");
  }

  private static String getDeviceId() {
    // A set sDeviceId wins; otherwise DeviceUtils is asked again on each call, with nothing cached
    // here.
    return sDeviceId == null ? DeviceUtils.getDeviceIdentifiers() : sDeviceId;
  }

  private static String getChannelName() {
    // The channel comes from the FENVABEX_CHANNEL meta-data entry unless sChannelName is set.
    return sChannelName == null ? MetaDataUtils.getValueCaseToString("FENVABEX_CHANNEL") : sChannelName;
  }
  //endregion
}
