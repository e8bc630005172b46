/*
 * Builds and parses the messages for the WeChat and QQ payment APIs. For an order placed from the
 * client, getOrderInfo or getSandboxKeyReq produces an MD5-signed XML body. The XML reply is read
 * by parserXml and turned into a signed WeChat PayReq or an HMAC-SHA1-signed QQ PayApi. An order
 * made by a server arrives as JSON with rt, order_no and order, and its values are copied into the
 * same request objects without re-signing. Parse failures are printed, and a partly filled or
 * empty result is returned instead of an exception.
 */
package com.fenvabex.libmobpay.tencent;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayApiWrapper;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class TencentOrderInfoUtils {

    // 参数签名
    public static String getSign(Map<String, String> map, String apiKey) {
        // Pairs are joined in the map's iteration order, so callers pass a TreeMap to get sorted
        // keys. Null or empty values are skipped, then "&key=" plus apiKey is appended and the
        // whole string is MD5-hashed. Example: {appid=a, body=, mch_id=m} with key K hashes
        // "appid=a&mch_id=m&key=K".
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : map.keySet()) {
            if (!TextUtils.isEmpty(map.get(key))) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(map.get(key));
            }
        }
        // Appended even when no pair was written, which gives a string that starts with "&key=".
        stringBuilder.append("&").append("key").append("=").append(apiKey);
        return TencentSignUtils.sign(stringBuilder.toString());
    }

    public static String getOrderInfo(TencentPayConfig config, ProductInfo productInfo, String outTradeNo, String apiKey) {
        // The TreeMap keeps keys sorted for both getSign and toXml.
        Map<String, String> params = new TreeMap<>();
        params.put("fee_type", "CNY");
        params.put("sign_type", "MD5");
        params.put("trade_type", "APP");
        params.put("spbill_create_ip", "127.0.0.1");
        params.put("appid", config.getAppId());
        params.put("mch_id", config.getMchId());
        params.put("body", productInfo.getBody());
        params.put("out_trade_no", outTradeNo);
        params.put("attach", productInfo.getPId());
        params.put("notify_url", config.getNotifyUrl());
        // total_fee is String.valueOf of the product amount, with no unit conversion here.
        params.put("total_fee", String.valueOf(productInfo.getAmount()));
        // The nonce is a random number from 0 to 9999.
        params.put("nonce_str", String.valueOf(new Random().nextInt(10000)));
        // The sign is computed before it is added, so it covers every other parameter but not
        // itself.
        params.put("sign", TencentOrderInfoUtils.getSign(params, apiKey));
        return TencentOrderInfoUtils.toXml(params);
    }

    /**
     * 沙箱api构造参数签名
     */
    public static String getSandboxKeyReq(WXPayAPI.Config config, String apiKey) {
        // Only mch_id and nonce_str are signed; the result is the XML body for the sandbox key
        // request.
        Map<String, String> params = new TreeMap<>();
        params.put("mch_id", config.getMchId());
        params.put("nonce_str", String.valueOf(new Random().nextInt(10000)));
        params.put("sign", TencentOrderInfoUtils.getSign(params, apiKey));
        return TencentOrderInfoUtils.toXml(params);
    }

    public static PayReq getPayReqWithClient(String xml, String apiKey) {
        // parserXml returns a TreeMap, and this matters below: after clear() the same map is
        // reused, so the signed pairs come out sorted by key.
        Map<String, String> resultMap = TencentOrderInfoUtils.parserXml(xml);
        PayReq request = new PayReq();
        request.appId = resultMap.get("appid");
        request.partnerId = resultMap.get("mch_id");
        request.prepayId = resultMap.get("prepay_id");
        request.nonceStr = resultMap.get("nonce_str");
        // The package value is fixed, and the timestamp is in seconds.
        request.packageValue = "Sign=WXPay";
        request.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The client sign uses the names partnerid, prepayid, package, noncestr and timestamp, not
        // the names in the XML reply, so the map is rebuilt with exactly these six pairs.
        resultMap.clear();
        resultMap.put("appid", request.appId);
        resultMap.put("partnerid", request.partnerId);
        resultMap.put("prepayid", request.prepayId);
        resultMap.put("package", request.packageValue);
        resultMap.put("noncestr", request.nonceStr);
        resultMap.put("timestamp", request.timeStamp);
        request.sign = TencentOrderInfoUtils.getSign(resultMap, apiKey);
        return request;
    }

    public static QQPayApiWrapper getPayApiWithClient(String xml, String apiKey) {
        Map<String, String> resultMap = TencentOrderInfoUtils.parserXml(xml);
        QQPayApiWrapper requestWrapper = new QQPayApiWrapper();
        PayApi payApi = new PayApi();

        try {
            payApi.appId = resultMap.get("appid");
            payApi.nonce = resultMap.get("nonce_str");
            payApi.tokenId = resultMap.get("prepay_id");
            payApi.bargainorId = resultMap.get("mch_id");
            // The callback scheme is "qwallet" followed by the app id.
            payApi.callbackScheme = "qwallet" + payApi.appId;
            // The serial number is the time in tenths of a second, while timeStamp below is in
            // seconds.
            payApi.serialNumber = "" + System.currentTimeMillis() / 100;
            payApi.pubAcc = "";
            payApi.pubAccHint = "";
            payApi.timeStamp = System.currentTimeMillis() / 1000;
            payApi.sigType = "HMAC-SHA1";
            // If signing throws, the stack trace is printed and the wrapper is still returned,
            // with sig not set by this method.
            payApi.sig = TencentOrderInfoUtils.getSign(payApi, apiKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        requestWrapper.setPayApi(payApi);
        return requestWrapper;
    }

    public static PayReq getPayReqWithServer(String body) {
        PayReq request = new PayReq();
        // An empty body returns a PayReq with no fields set.
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jRoot = new JSONObject(body);
                int rt = jRoot.getInt("rt");
                // A nonzero rt is only logged, and the request comes back empty. If a key is
                // missing, getString throws JSONException, and the fields set before it stay in
                // place.
                if (rt == 0) {
                    String orderNo = jRoot.getString("order_no");
                    JSONObject jOrderInfo = jRoot.getJSONObject("order");
                    request.appId = jOrderInfo.getString("appid");
                    request.partnerId = jOrderInfo.getString("partnerid");
                    request.prepayId = jOrderInfo.getString("prepayid");
                    request.packageValue = jOrderInfo.getString("package");
                    request.nonceStr = jOrderInfo.getString("noncestr");
                    request.timeStamp = jOrderInfo.getString("timestamp");
                    request.sign = jOrderInfo.getString("sign");
                    // 订单号放入extData随支付请求带回
                    request.extData = orderNo;
                } else {
                    Log.d("mob_pay", "getPayReqWithServer failed." + rt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    public static QQPayApiWrapper getPayApiWithServer(String body) {
        QQPayApiWrapper requestWrapper = new QQPayApiWrapper();
        PayApi payApi = new PayApi();

        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jRoot = new JSONObject(body);
                int rt = jRoot.getInt("rt");
                if (rt == 0) {
                    requestWrapper.setOrderNo(jRoot.getString("order_no"));
                    JSONObject jOrderInfo = jRoot.getJSONObject("order");
                    // The server JSON uses camelCase keys, unlike the XML reply. Every key is
                    // required except pubAccHint, which optString turns into "" when it is
                    // missing.
                    payApi.appId = jOrderInfo.getString("appId");
                    payApi.nonce = jOrderInfo.getString("nonce");
                    payApi.tokenId = jOrderInfo.getString("tokenId");
                    payApi.bargainorId = jOrderInfo.getString("bargainorId");
                    payApi.callbackScheme = "qwallet" + payApi.appId;
                    // Only callbackScheme and serialNumber are derived locally; the signature is
                    // taken from the server as it is.
                    payApi.serialNumber = "" + System.currentTimeMillis() / 100;
                    payApi.pubAcc = jOrderInfo.getString("pubAcc");
                    payApi.pubAccHint = jOrderInfo.optString("pubAccHint");
                    payApi.timeStamp = jOrderInfo.getLong("timeStamp");
                    payApi.sigType = jOrderInfo.getString("sigType");
                    payApi.sig = jOrderInfo.getString("sig");
                } else {
                    Log.d("mob_pay", "getPayReqWithServer failed." + rt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        requestWrapper.setPayApi(payApi);
        return requestWrapper;
    }

    public static String toXml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("<xml>");
        for (String key : params.keySet()) {
            // Null or empty keys are skipped. Values are HTML-escaped and keys are written as they
            // are, and a null value becomes the text "null". Example: {a=x<y} gives
            // "<xml><a>x&lt;y</a></xml>".
            if (TextUtils.isEmpty(key))
                continue;
            sb.append("<").append(key).append(">").append(TextUtils.htmlEncode(String.valueOf(params.get(key)))).append("</").append(key).append(">");
        }
        sb.append("</xml>");
        return sb.toString();
    }

    public static Map<String, String> parserXml(String xml) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations stops the reply from declaring external entities.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时沿用默认设置
        }
        Map<String, String> xmlMap = new TreeMap<String, String>();
        // Null or empty input yields an empty map.
        if (!TextUtils.isEmpty(xml)) {
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document document = builder.parse(new ByteArrayInputStream(trim(xml).getBytes("UTF-8")));
                // Only direct children of the root element are read. getTextContent flattens any
                // nested elements into their text, and a repeated name keeps the last value.
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                        xmlMap.put(node.getNodeName(), node.getTextContent());
                }
            } catch (ParserConfigurationException e) {
                // Every caught error happens before the loop fills the map, so after printing the
                // trace an empty map is returned.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return xmlMap;
    }

    private static String trim(String xml) {
        return xml.trim();
    }

    public static String getSign(PayApi payApi, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        StringBuilder stringBuilder = new StringBuilder();
        // Fields are joined in a fixed alphabetical order, and a null field is appended as "null".
        // Example: appId=1, bargainorId=2, nonce=n, pubAcc="", tokenId=t gives
        // "appId=1&bargainorId=2&nonce=n&pubAcc=&tokenId=t".
        stringBuilder.append("appId").append("=").append(payApi.appId).append("&");
        stringBuilder.append("bargainorId").append("=").append(payApi.bargainorId).append("&");
        stringBuilder.append("nonce").append("=").append(payApi.nonce).append("&");
        stringBuilder.append("pubAcc").append("=").append(payApi.pubAcc).append("&");
        stringBuilder.append("tokenId").append("=").append(payApi.tokenId);
        // The HMAC key is the api key followed by "&".
        byte[] keyBytes = (key + "&").getBytes("UTF-8");
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(stringBuilder.toString().getBytes("UTF-8")); //必须为UTF-8编码
        // NO_WRAP keeps the Base64 signature on one line with no trailing newline.
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    public static Map<String, String> decodeParam(String url) {
        Map<String, String> queryParams = new HashMap<>();
        if (!TextUtils.isEmpty(url)) {
            // Full URLs are parsed with Uri. Anything else is treated as a bare query string: it
            // is prefixed with a fixed http URL and "?", then parsed by a recursive call.
            if (url.startsWith("http")) {
                Uri uri = Uri.parse(url);
                Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    // For a repeated name, getQueryParameter returns the first value. Example:
                    // "a=1&b=2&a=3" yields {a=1, b=2}.
                    queryParams.put(name, uri.getQueryParameter(name));
                }
            } else {
                //只传入查询参数时补全为url再解析
                queryParams = decodeParam("http://www.google.com/search?" + url);
            }
        }

        return queryParams;
    }

}
