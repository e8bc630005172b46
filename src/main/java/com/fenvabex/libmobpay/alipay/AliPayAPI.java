/*
 * Singleton entry point that holds one Config and hands it to each AliPayReq, first setting the
 * SDK to the sandbox or online environment the request asks for.
 */
package com.fenvabex.libmobpay.alipay;

import android.content.Context;

import com.alipay.sdk.app.EnvUtils;
import com.fenvabex.libmobpay.IPayAPI;

public final class AliPayAPI implements IPayAPI<AliPayReq> {
    /**
     * The volatile field lets the double-checked lock in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile AliPayAPI mInstance;
    private Config mConfig;

    private AliPayAPI() {
        //服务器异步通知页面路径, 必选的。
        mConfig = new Config("YOUR_APP_ID", "com.a.b",
                "YOUR_APP_PRIVATE_KEY");
    }

    public static AliPayAPI getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AliPayAPI.class) {
                if (mInstance == null) {
                    mInstance = new AliPayAPI();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void sendPayRequest(AliPayReq req) {
        // The environment changes only when it differs from the request's sandbox flag. The
        // request then runs with the shared config.
        if (req.isSandBox()) {
            if (!EnvUtils.isSandBox()) {
                //切换为沙箱
                EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            }
        } else if (EnvUtils.isSandBox()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        }
        req.sendPay(mConfig);
    }

    @Override
    public boolean envIsSupported() {
        return true;
    }

    public static class Config {

        private String appId;
        private String appPrivateKey;
        private String notifyUrl;

        public Config() {
        }

        /**
         * The arguments come in the order appId, notifyUrl, key, unlike the field order. The
         * public no-argument constructor leaves all three null.
         */
        Config(String appId, String notifyUrl, String appPrivateKey) {
            this.appId = appId;
            this.notifyUrl = notifyUrl;
            this.appPrivateKey = appPrivateKey;
        }

        String getAppPrivateKey() {
            return appPrivateKey;
        }

        public String getAppId() {
            return appId;
        }

        public String getNotifyUrl() {
            return notifyUrl;
        }
    }
}
