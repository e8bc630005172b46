/*
 * Holds one process-wide WeChat pay entry point. On first use it reads WXPAY_APP_ID from the
 * manifest meta-data, builds a merchant Config, and creates and registers an IWXAPI client for
 * that app id. envIsSupported reports whether WeChat is installed. sendPayRequest gives the client
 * and config to a WXPayReq, which places the order and launches payment.
 */
package com.fenvabex.libmobpay.tencent.wxpay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenvabex.libmobpay.IPayAPI;
import com.fenvabex.libmobpay.tencent.TencentPayConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayAPI implements IPayAPI<WXPayReq> {
  private static volatile WXPayAPI mInstance;
  private IWXAPI               mWXPayClient;
  private Config               mConfig;
  private Context              mContext;

  public static class Config extends TencentPayConfig {
    public Config() {
    }

    public Config(String appId, String mchId, String mchSecretKey, String notifyURL) {
      super(appId, mchId, mchSecretKey, notifyURL);
    }

    String getMchSecretKey() {
      return mchSecretKey;
    }
  }

  private WXPayAPI(Context context) {
    String appId = getWxAppId(context);

    mContext = context;
    mConfig = new Config(appId, "YOUR_WXPAY_MCH_ID", "YOUR_MCH_SECRET_KEY", "com.a.b");
    // The app id is registered with the client once here, before any request goes out through
    // sendReq.
    mWXPayClient = WXAPIFactory.createWXAPI(mContext, mConfig.getAppId());
    mWXPayClient.registerApp(mConfig.getAppId());
  }

  /**
   * Returns null when the package lookup fails.
   */
  private String getWxAppId(Context context) {
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
      return ai.metaData.getString("WXPAY_APP_ID");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Double-checked locking on the volatile field; only the application context is kept, so no
   * Activity is held by the singleton.
   */
  public static WXPayAPI getInstance(Context context) {
    if (mInstance == null) {
      synchronized (WXPayAPI.class) {
        if (mInstance == null) mInstance = new WXPayAPI(context.getApplicationContext());
      }
    }
    return mInstance;
  }

  @Override
  public boolean envIsSupported() {
    return mWXPayClient.isWXAppInstalled();
  }

  @Override
  public void sendPayRequest(WXPayReq req) {
    req.sendPay(mWXPayClient, mConfig);
  }

  public IWXAPI getWXPayClient() {
    return mWXPayClient;
  }
}
