/*
 * Builds the order string passed to the payment SDK, either locally from a ProductInfo or from a
 * server reply. Locally, getOrderParams packs the product into a JSON biz_content and fills a
 * sorted map of request fields; getOrderInfoSigned then signs that map through getSign, adds the
 * sign and serializes it with toUrlParams. The server path copies already signed fields into the
 * same kind of map and serializes them unencoded. Signing and serializing both walk the sorted map
 * and skip empty values, so they see the same pairs in the same order.
 */
package com.fenvabex.libmobpay.alipay;

import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.libmobpay.model.ProductInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AliOrderInfoUtils {

    /**
     * Gives the same pairs as the signed path but URL-encoded and without any sign field; returns
     * null if building the JSON throws.
     */
    public static String getOrderInfo(AliPayAPI.Config config, ProductInfo pi, String outTradeNo) {
        try {
            return toUrlParams(getOrderParams(config, pi, outTradeNo), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any JSON or encoding failure returns null, which AliPayReq later reports as a parameter
     * error.
     */
    public static AliPayOrderWrapper getOrderInfoSigned(AliPayAPI.Config config, ProductInfo pi, String outTradeNo, String privateKey) {
        try {
            Map<String, String> paramsMap = getOrderParams(config, pi, outTradeNo);

            String sign = getSign(paramsMap, privateKey, true);

            // Added only after signing, so the signature never covers itself; the TreeMap then
            // places sign between notify_url and sign_type in the output.
            paramsMap.put("sign", sign);

            AliPayOrderWrapper aliPayOrderWrapper = new AliPayOrderWrapper();
            aliPayOrderWrapper.setOrderInfo(toUrlParams(paramsMap, true));
            aliPayOrderWrapper.setOrderNo(outTradeNo);
            return aliPayOrderWrapper;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The TreeMap keeps keys in ascending order (app_id, biz_content, charset, method, notify_url,
     * sign_type, timestamp, version), and getSign and toUrlParams both rely on that order.
     */
    private static Map<String, String> getOrderParams(AliPayAPI.Config config, ProductInfo pi, String outTradeNo) throws JSONException {
        // The amount is divided by 100 and formatted with two decimals using US symbols, so the
        // separator is always a dot: 1999 becomes 19.99 and 5 becomes 0.05.
        JSONObject jsonObject = new JSONObject();
        // 商品描述
        jsonObject.put("body", pi.getBody());
        // 商品名称
        jsonObject.put("subject", pi.getSubject());
        // 商户订单号
        jsonObject.put("out_trade_no", outTradeNo);
        // 订单总金额，保留两位小数
        jsonObject.put("total_amount", new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(pi.getAmount() / 100f));
        // 销售产品码
        jsonObject.put("product_code", "QUICK_MSECURITY_PAY");

        String bizContent = jsonObject.toString();

        Map<String, String> paramsMap = new TreeMap<>();

        paramsMap.put("method", "alipay.trade.app.pay"); //接口名称
        paramsMap.put("version", "1.0");//调用的接口版本
        paramsMap.put("charset", "utf-8"); //请求使用的编码格式
        // RSA2 here must agree with the rsa2 flag that getOrderInfoSigned passes to getSign.
        paramsMap.put("sign_type", "RSA2"); //签名类型

        // The timestamp uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        paramsMap.put("biz_content", bizContent); //业务参数
        paramsMap.put("app_id", config.getAppId());
        paramsMap.put("notify_url", config.getNotifyUrl());//支付宝服务器主动通知商户服务器里指定的页面http/https路径。
        paramsMap.put("timestamp", format.format(new Date()));//发送请求的时间
        return paramsMap;
    }

    /**
     * Expects JSON with an int rt and, when rt is 0, an order_no plus an order object holding
     * every field read below. An empty input, a nonzero rt or any missing field returns null.
     */
    public static AliPayOrderWrapper getOrderInfoWithServer(String serverResult) {
        if (!TextUtils.isEmpty(serverResult)) {
            try {
                JSONObject jsonObject = new JSONObject(serverResult);
                int rt = jsonObject.getInt("rt");
                if (rt == 0) {
                    String orderNo = jsonObject.getString("order_no");
                    JSONObject orderJson = jsonObject.getJSONObject("order");

                    Map<String, String> paramsMap = new TreeMap<>();
                    paramsMap.put("app_id", orderJson.getString("app_id"));
                    paramsMap.put("method", orderJson.getString("method"));
                    paramsMap.put("version", orderJson.getString("version"));
                    paramsMap.put("charset", orderJson.getString("charset"));
                    paramsMap.put("sign_type", orderJson.getString("sign_type"));

                    paramsMap.put("biz_content", orderJson.getString("biz_content"));
                    paramsMap.put("notify_url", orderJson.getString("notify_url"));

                    paramsMap.put("timestamp", orderJson.getString("timestamp"));
                    paramsMap.put("sign", orderJson.getString("sign"));

                    AliPayOrderWrapper aliPayOrderWrapper = new AliPayOrderWrapper();
                    // The values are joined unencoded, and the server's sign is kept as sent, with
                    // nothing recomputed here.
                    aliPayOrderWrapper.setOrderInfo(toUrlParams(paramsMap, false));
                    aliPayOrderWrapper.setOrderNo(orderNo);
                    return aliPayOrderWrapper;
                } else {
                    Log.d("mob_pay", "getPayReqWithServer failed." + rt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Pairs are joined with & only between them, and null or empty values are dropped: a null
     * notify_url leaves no notify_url= pair. When encoding is on, only values are URL-encoded and
     * keys are left as they are.
     */
    private static String toUrlParams(Map<String, String> params, boolean encoding) {
        StringBuilder content = new StringBuilder();

        for (String key : params.keySet()) {
            String value = params.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            //拼接时，不包括最后一个&字符
            content.append(content.length() > 0 ? "&" : "");
            content.append(buildKeyValue(key, value, encoding));
        }

        return content.toString();
    }

    private static String buildKeyValue(String key, String value, boolean isEncode) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append("=");
        if (isEncode) {
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 is reported as unsupported, the raw value is used instead of failing
                // the whole string.
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Joins the pairs as toUrlParams does but without encoding, giving a string such as
     * app_id=...&biz_content={...}&charset=utf-8 to sign; rsa2 is passed through to AliSignUtils.
     */
    private static String getSign(Map<String, String> params, String privateKey, boolean rsa2)
            throws UnsupportedEncodingException {
        StringBuilder content = new StringBuilder();

        for (String key : params.keySet()) {
            String value = params.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            //拼接时，不包括最后一个&字符
            content.append(content.length() > 0 ? "&" : "");
            content.append(buildKeyValue(key, value, false));
        }

        return AliSignUtils.sign(content.toString(), privateKey, rsa2);
    }
}
