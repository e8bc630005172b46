/*
 * Holds the app id, merchant id, merchant secret key and notify URL for Tencent payments. The
 * secret key has no getter here, and the no-argument constructor leaves every field null.
 */
package com.fenvabex.libmobpay.tencent;

public class TencentPayConfig {
    protected String appId;
    protected String mchId;
    protected String mchSecretKey;
    protected String notifyUrl;

    public TencentPayConfig(){}

    public TencentPayConfig(String appId, String mchId, String mchSecretKey, String notifyUrl){
        this.appId = appId;
        this.mchId = mchId;
        this.mchSecretKey = mchSecretKey;
        this.notifyUrl = notifyUrl;
    }

    public String getAppId(){
        return appId;
    }

    public String getMchId(){
        return mchId;
    }

    public String getNotifyUrl(){
        return notifyUrl;
    }
}
