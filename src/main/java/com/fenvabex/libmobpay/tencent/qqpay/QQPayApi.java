/*
 * Holds one process-wide QQ pay entry point. On first use it reads the QQ app id and key from the
 * manifest meta-data, then builds a merchant Config and an IOpenApi client for that app id, and
 * keeps both for later calls. envIsSupported asks the client whether mobile QQ is installed and
 * supports the "pay" API. sendPayRequest hands the client and config to a QQPayReq, which places
 * the order and launches payment.
 */
package com.fenvabex.libmobpay.tencent.qqpay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fenvabex.libmobpay.IPayAPI;
import com.fenvabex.libmobpay.tencent.TencentPayConfig;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

public class QQPayApi implements IPayAPI<QQPayReq> {
  /**
   * Volatile so the double-checked creation in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile QQPayApi mInstance;
  private IOpenApi                 mQQPayClient;
  private Config                   mConfig;
  private Context                  mContext;
  private String                   mQQAppId;
  private String                   mQQAppKey;

  public static class Config extends TencentPayConfig {
    private String                appKey;

    public Config() {
    }

    Config(String appId, String mchId, String mchSecretKey, String appKey, String notifyURL) {
      super(appId, mchId, mchSecretKey, notifyURL);
      this.appKey = appKey;
    }

    String getMchSecretKey() {
      return mchSecretKey;
    }

    public String getAppKey() {
      return appKey;
    }
  }

  private QQPayApi(Context context) {
    getQQKey(context);
    // If QQPAY_APP_KEY is absent or empty, a fixed fallback key is used instead; the app id gets
    // no such fallback.
    if (TextUtils.isEmpty(mQQAppKey)) mQQAppKey = "YOUR_QQPAY_APP_KEY";

    mContext = context;
    mConfig = new Config(mQQAppId, "YOUR_QQPAY_MCH_ID", "YOUR_MCH_SECRET_KEY", mQQAppKey, "com.a.b");
    mQQPayClient = OpenApiFactory.getInstance(mContext, mQQAppId);
  }

  /**
   * Reads both values from the application's meta-data; if the package lookup fails they stay null
   * and only the stack trace is printed.
   */
  private void getQQKey(Context context) {
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
      mQQAppId = ai.metaData.getString("QQPAY_APP_ID");
      mQQAppKey = ai.metaData.getString("QQPAY_APP_KEY");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  public static QQPayApi getInstance(Context context) {
    if (mInstance == null) {
      synchronized (WXPayAPI.class) {
        if (mInstance == null) mInstance = new QQPayApi(context.getApplicationContext());
      }
    }
    return mInstance;
  }

  @Override
  public boolean envIsSupported() {
    return mQQPayClient.isMobileQQInstalled() && mQQPayClient.isMobileQQSupportApi("pay");
  }

  @Override
  public void sendPayRequest(QQPayReq req) {
    req.sendPay(mQQPayClient, mConfig);
  }

  public IOpenApi getQQPayClient() {
    return mQQPayClient;
  }
}
