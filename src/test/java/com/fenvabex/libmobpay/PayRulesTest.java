/*
 * Checks the payment rules that lie below the screens. These are how each SDK's reply codes become
 * PayError codes, how a server order with rt other than 0 fails, and which failure reasons
 * PaymentTrack names. They also cover how orders are signed: an MD5 sign and XML for WeChat, RSA2
 * for Alipay and HMAC-SHA1 for QQ. One shared callback records "success" or the error code into
 * failures. expectFailures() waits until enough entries have arrived, compares them in order and
 * clears the list for the next batch. setUp builds a coin_60 product of amount 600 that every test
 * uses.
 */
package com.fenvabex.libmobpay;

import static com.fenvabex.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.fenvabex.TestServers;
import com.fenvabex.libmobpay.alipay.AliOrderInfoUtils;
import com.fenvabex.libmobpay.alipay.AliPayAPI;
import com.fenvabex.libmobpay.alipay.AliPayOrderWrapper;
import com.fenvabex.libmobpay.alipay.AliPayReq;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.TencentOrderInfoUtils;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayApi;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayReq;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayReq;
import com.fenvabex.statistics.FenvabexTracking;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * A thread-safe list, because callbacks can arrive on other threads while waitFor polls from
     * the test thread.
     */
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final IPayCallback callback = new IPayCallback() {
        @Override
        public void onSuccess(PayResultInfo info) {
            failures.add("success");
        }

        @Override
        public void onFailed(PayResultInfo info, PayError error) {
            failures.add(String.valueOf(error.getCode()));
        }
    };
    private TestServers servers;
    private Activity activity;
    private ProductInfo product;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        product = new ProductInfo();
        product.setPId("coin_60");
        product.setSubject("60金币");
        product.setBody("d60");
        product.setAmount(600);
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
    }

    /**
     * Waits for at least as many entries as codes, then compares the joined strings: expecting
     * "-3" passes only if the list is exactly ["-3"] at that moment.
     */
    private void expectFailures(String... codes) throws Exception {
        waitFor(() -> failures.size() >= codes.length);
        assertEquals(String.join(",", codes), String.join(",", failures));
        failures.clear();
    }

    @Test
    public void alipayResultStatusesMapToErrors() throws Exception {
        AliPayReq request = new AliPayReq(activity, product, callback);
        // Alipay statuses map as follows: 6001 gives -2, 4000 gives -1, and 9000 gives -100 both
        // when the result is null and when it is not JSON.
        String[][] replies = {{"6001", "x"}, {"4000", "x"}, {"9000", null}, {"9000", "not json"}};
        for (String[] reply : replies) {
            Map<String, String> result = new TreeMap<>();
            result.put("resultStatus", reply[0]);
            result.put("result", reply[1]);
            request.handlePayResult(result);
        }
        expectFailures("-2", "-1", "-100", "-100");
        // None of these replies led to a server query, not even the 9000 ones, because their
        // result held no readable order.
        assertTrue(servers.received.isEmpty());
    }

    @Test
    public void weChatErrCodesMapToErrors() throws Exception {
        WXPayReq request = new WXPayReq(activity, product, callback);
        // WeChat errCode -1 gives -3, -2 gives -2, and -5 gives -1.
        for (int errCode : new int[]{-1, -2, -5}) {
            PayResp reply = new PayResp();
            reply.errCode = errCode;
            request.handlePayResult(reply);
        }
        expectFailures("-3", "-2", "-1");
    }

    @Test
    public void qqRetCodesMapToErrors() throws Exception {
        QQPayReq request = new QQPayReq(activity, product, callback);
        // QQ retCode -1 gives -2, -101 gives -3, -100 gives -4, and -7 gives -1.
        for (int retCode : new int[]{-1, -101, -100, -7}) {
            PayResponse reply = new PayResponse();
            reply.apiName = "pay";
            reply.retCode = retCode;
            request.handlePayResult(reply);
        }
        // A reply whose apiName is not "pay" must produce no callback, so only four codes are
        // expected.
        PayResponse other = new PayResponse();
        other.apiName = "login";
        request.handlePayResult(other);
        expectFailures("-2", "-3", "-4", "-1");
    }

    @Test
    public void aServerOrderWithRtOtherThanZeroFailsAndIsNotCached() throws Exception {
        // With rt set to 1 every order endpoint refuses, and each of the three APIs reports -3.
        servers.orderRt = 1;
        AliPayAPI.getInstance(activity).sendPayRequest(new AliPayReq(activity, product, callback));
        expectFailures("-3");
        WXPayAPI.getInstance(activity).sendPayRequest(new WXPayReq(activity, product, callback));
        expectFailures("-3");
        QQPayApi.getInstance(activity).sendPayRequest(new QQPayReq(activity, product, callback));
        expectFailures("-3");
        // Each API still posted one order, to a path containing "_order".
        assertEquals(3, servers.bodies("_order").size());
        // A refused order leaves nothing in the unfinished-order preferences.
        assertTrue(activity.getSharedPreferences("mob_pay_unfinished_orders", 0).getAll().isEmpty());
    }

    @Test
    public void paymentTrackNamesTheKnownFailures() throws Exception {
        FenvabexTracking.init(activity, "key");
        // Six failure codes are tracked, but only four of them are expected to produce a
        // payment_failed event.
        int[] codes = {-100, -3, -2, -1, -5, -4};
        for (int code : codes) {
            PaymentTrack.trackPaymentFailed(3, new PayError(code, "m" + code));
        }
        List<String> reasons = new CopyOnWriteArrayList<>();
        // Inside the poll, settle() runs and the list is rebuilt from all event bodies each time,
        // so the same event is never counted twice.
        waitFor(() -> {
            TestServers.settle();
            reasons.clear();
            for (String body : servers.bodies("/track/event_pre")) {
                if (body.contains("payment_failed")) {
                    // The regex keeps the reason in v2 and the message in v3. For example, code -3
                    // yields "param_error m-3".
                    reasons.add(body.replaceAll(".*\"v2\":\"([^\"]*)\",\"v3\":\"(m-?\\d+)\".*", "$1 $2"));
                }
            }
            return reasons.size() >= 4;
        });
        // Events may arrive in any order, so the reasons are sorted before the comparison.
        Collections.sort(reasons);
        assertEquals("[order_check_error m-100, param_error m-3, payment_cancel m-2, unknow m-1]", reasons.toString());
    }

    @Test
    public void tencentMd5SignAndXmlRoundTrip() throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("empty", "");
        // The expected sign is the uppercase 32-digit MD5 hex of the sorted non-empty pairs
        // followed by "&key=". With a=1, b=2 and an empty value, that is "a=1&b=2&key=k".
        String expected = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest("a=1&b=2&key=k".getBytes("UTF-8"))));
        assertEquals(expected, TencentOrderInfoUtils.getSign(params, "k"));

        WXPayAPI.Config config = new WXPayAPI.Config("wx1", "mch1", "secret", "com.a.b");
        // The order XML is built and parsed back. total_fee keeps the amount as is (600), and
        // attach carries the product id.
        Map<String, String> order = TencentOrderInfoUtils.parserXml(TencentOrderInfoUtils.getOrderInfo(config, product, "no1", "secret"));
        assertEquals("600", order.get("total_fee"));
        assertEquals("coin_60", order.get("attach"));
        // The sign is removed before recomputing, because the sign covers every other field with
        // the same key.
        String sign = order.remove("sign");
        assertEquals(TencentOrderInfoUtils.getSign(order, "secret"), sign);
    }

    @Test
    public void alipayClientOrderIsSignedRsa2() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The private key is the PKCS#8 encoding of the generated RSA key, in Base64 without line
        // breaks.
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);

        Locale locale = Locale.getDefault();
        // A comma-decimal locale shows that the amount 600 is still written as "6.00".
        Locale.setDefault(Locale.GERMANY);
        AliPayOrderWrapper signed = AliOrderInfoUtils.getOrderInfoSigned(new AliPayAPI.Config(), product, "no1", privateKey);
        Locale.setDefault(locale);
        assertEquals("no1", signed.getOrderNo());
        // Parsing the order string as a query decodes its URL-encoded values.
        Uri uri = Uri.parse("http://x/?" + signed.getOrderInfo());
        StringBuilder content = new StringBuilder();
        // The signed content is rebuilt as name=value pairs, sorted by name, joined with "&" and
        // without the sign, which is what the SHA256withRSA signature must cover.
        for (String name : new TreeSet<>(uri.getQueryParameterNames())) {
            if (!name.equals("sign")) {
                content.append(content.length() > 0 ? "&" : "").append(name).append('=').append(uri.getQueryParameter(name));
            }
        }
        assertTrue(content.toString().contains("\"total_amount\":\"6.00\""));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(content.toString().getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(uri.getQueryParameter("sign"), Base64.DEFAULT)));

        // Without a key, values stay URL-encoded (%22 and %3A around out_trade_no) and no sign is
        // added.
        String unsigned = AliOrderInfoUtils.getOrderInfo(new AliPayAPI.Config(), product, "no1");
        assertTrue(unsigned.contains("out_trade_no%22%3A%22no1"));
        assertFalse(unsigned.contains("sign="));
        // The placeholder key can't be read: the order goes without a sign.
        assertFalse(AliOrderInfoUtils.getOrderInfoSigned(new AliPayAPI.Config(), product, "no1", "YOUR_APP_PRIVATE_KEY").getOrderInfo().contains("sign="));
    }

    @Test
    public void qqClientOrderIsSignedHmacSha1() throws Exception {
        // The reply XML gives appid, mch_id, nonce_str and prepay_id, while err_code is empty.
        String xml = "<xml>\n<appid>qq1</appid>\n<mch_id>b1</mch_id><err_code></err_code><nonce_str>n1</nonce_str><prepay_id>t1</prepay_id>\n</xml>";
        PayApi payApi = TencentOrderInfoUtils.getPayApiWithClient(xml, "appkey").getPayApi();
        // The callback scheme is "qwallet" followed by the appid.
        assertEquals("qwalletqq1", payApi.callbackScheme);
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the app key followed by "&". The message is the sorted fields appId,
        // bargainorId, nonce, an empty pubAcc and tokenId, taken from appid, mch_id, nonce_str and
        // prepay_id.
        mac.init(new SecretKeySpec("appkey&".getBytes("UTF-8"), "HmacSHA1"));
        byte[] expected = mac.doFinal("appId=qq1&bargainorId=b1&nonce=n1&pubAcc=&tokenId=t1".getBytes("UTF-8"));
        assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), payApi.sig);
    }
}
