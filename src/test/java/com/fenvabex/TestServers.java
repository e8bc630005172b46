package com.fenvabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvabex.libmobpay.tencent.TencentOrderInfoUtils;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A local store, purchase, tracking and wallet order server for the tests; the settings point at it. An order is
 * paid only once a test adds its number to {@link #paid}.
 */
public class TestServers extends Dispatcher {
    /** One order answer with the fields of all three wallets. */
    private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"S1\",\"appId\":\"qq1\",\"nonce\":\"n1\",\"tokenId\":\"t1\","
            + "\"bargainorId\":\"b1\",\"pubAcc\":\"\",\"timeStamp\":1700000000,\"sigType\":\"HMAC-SHA1\",\"sig\":\"s1\",\"app_id\":\"ali1\","
            + "\"method\":\"alipay.trade.app.pay\",\"version\":\"1.0\",\"charset\":\"utf-8\",\"sign_type\":\"RSA2\","
            + "\"biz_content\":\"{}\",\"notify_url\":\"com.a.b\"}";
    public static final String SANDBOX_KEY = "sandboxkey";
    /**
     * CopyOnWriteArrayList, so the server thread can append while a test iterates in bodies.
     */
    public final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    public final Set<String> paid = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    public volatile String storeAnswer = "{\"rt\":0,\"products\":[{\"product_name\":\"60金币\",\"description\":\"d60\",\"product_code\":\"coin_60\",\"price\":600},"
            + "{\"product_name\":\"礼包\",\"description\":\"coins & items\",\"product_code\":\"gift_pack\",\"price\":1250}]}";
    /**
     * The rt written into each order answer; it is read per request, so a change affects only
     * later orders.
     */
    public volatile int orderRt = 0;
    /**
     * HTTP status for tracking requests; the body is always {}, so only the status varies.
     */
    public volatile int trackCode = 200;
    private final MockWebServer web = new MockWebServer();
    private final AtomicInteger orders = new AtomicInteger();

    public TestServers() throws IOException {
        web.setDispatcher(this);
        // Port 0 lets the system pick a free port, which getPort then reads back.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + web.getPort();
        System.setProperty("fenvabex.store.url", base + "/store/get_product");
        System.setProperty("fenvabex.purchase.url", base + "/purchase/");
        System.setProperty("fenvabex.track.url", base + "/track");
        System.setProperty("fenvabex.track.debug.url", base + "/debug");
        System.setProperty("fenvabex.wxpay.url", base + "/wx/");
        System.setProperty("fenvabex.qpay.url", base + "/qq/");
        // Tears down tracking and gives the helpers the test application, so each new server
        // begins from the same setup.
        FenvabexTracking.destroy();
        DeviceUtils.init(RuntimeEnvironment.getApplication());
        MetaDataUtils.init(RuntimeEnvironment.getApplication());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        String path = request.getPath();
        try {
            // Tracking paths match by prefix and the others by suffix; a path that matches none of
            // them is handled as a pay check.
            if (path.startsWith("/track") || path.startsWith("/debug")) {
                return new MockResponse().setResponseCode(trackCode).setBody("{}");
            } else if (path.endsWith("get_product")) {
                return new MockResponse().setBody(storeAnswer);
            } else if (path.endsWith("getsignkey")) {
                return new MockResponse().setBody("<xml><return_code>SUCCESS</return_code><sandbox_signkey>" + SANDBOX_KEY + "</sandbox_signkey></xml>");
            } else if (path.endsWith("unifiedorder") || path.endsWith("unified_order.cgi")) {
                // Echoes the appid and mch_id from the request XML and fixes nonce_str and
                // prepay_id, so the client gets its own ids back.
                Map<String, String> order = TencentOrderInfoUtils.parserXml(body(request));
                return new MockResponse().setBody("<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><appid>" + order.get("appid")
                        + "</appid><mch_id>" + order.get("mch_id") + "</mch_id><nonce_str>n1</nonce_str><prepay_id>pre1</prepay_id></xml>");
            } else if (path.endsWith("_order")) {
                // Numbers count up per server: the first order is order1, the next order2; a test
                // marks one paid by adding that string to paid.
                String orderNo = "order" + orders.incrementAndGet();
                JSONObject order = new JSONObject(ORDER);
                return new MockResponse().setBody(new JSONObject().put("rt", orderRt).put("order_no", orderNo).put("order", order).toString());
            }
            // The body must be JSON with an order_no; rt is 0 if that number is in paid, else 1. A
            // body without it throws, and the request gets a 500.
            String orderNo = new JSONObject(body(request)).getString("order_no");
            return new MockResponse().setBody("{\"rt\":" + (paid.contains(orderNo) ? 0 : 1) + "}");
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** The bodies of the requests whose path holds the given part, in order of arrival. */
    public List<String> bodies(String pathPart) {
        List<String> bodies = new ArrayList<>();
        for (RecordedRequest request : received) {
            if (request.getPath().contains(pathPart)) {
                bodies.add(body(request));
            }
        }
        return bodies;
    }

    public static String body(RecordedRequest request) {
        // clone reads from a copy of the buffer, so the same request body can be read again later.
        return request.getBody().clone().readUtf8();
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void settle() throws Exception {
        // 30 rounds of idle plus 10 ms, about a third of a second, giving pool threads time to
        // post and the looper time to run what they posted.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
