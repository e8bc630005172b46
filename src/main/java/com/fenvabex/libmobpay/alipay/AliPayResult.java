/*
 * The constructor copies the resultStatus and result entries out of the raw map. A missing key
 * leaves its field null, and a null map throws NullPointerException.
 */
package com.fenvabex.libmobpay.alipay;

import java.util.Map;

/**
 * PayTask.payV2 返回的结果。
 */
public class AliPayResult {
    private String resultStatus;
    private String result;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
