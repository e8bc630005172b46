/*
 * Drives PaymentActivity and its PaymentFragment through Robolectric for a coin_60 product with an
 * amount of 600. Tests tap views by id and answer dialogs. They play back replies from WeChat, QQ
 * and Alipay through the callback activities or handlePayResult. Then they check the result
 * intent, the request bodies the TestServers received, the unfinished-order entries in the
 * "mob_pay_unfinished_orders" preferences and the tracking events. result() waits for the screen
 * to finish and hands back its result intent; cachedOrder() reads an order's cached JSON. The
 * QQ-installed flag is set through a static factory call, so tearDown turns it off again for the
 * next test.
 */
package com.fenvabex.libmobpay;

import static com.fenvabex.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvabex.TestServers;
import com.fenvabex.libmobpay.alipay.AliPayReq;
import com.fenvabex.libmobpay.callback.QQPayCallbackActivity;
import com.fenvabex.libmobpay.callback.WXPayCallBackActivity;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.TencentOrderInfoUtils;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayApi;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayReq;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayReq;
import com.fenvabex.statistics.FenvabexTracking;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {
    private TestServers servers;
    private ProductInfo product;
    private PaymentActivity screen;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        product = new ProductInfo();
        product.setPId("coin_60");
        product.setSubject("60金币");
        product.setBody("d60 & more");
        product.setAmount(600);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(PaymentActivity.EXTRA_PRODUCT_INFO, product);
        screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The flag belongs to OpenApiFactory rather than to this test, so it is reset here so a
        // later test does not start with QQ marked installed.
        OpenApiFactory.setMobileQQInstalled(false);
        servers.stop();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private boolean checked(int id) {
        return ((RadioButton) screen.findViewById(id)).isChecked();
    }

    /**
     * The screen always finishes with RESULT_OK; success or failure is carried by
     * EXTRA_PAY_STATUS, which is 1 for paid and -1 for failed.
     */
    private Intent result() throws Exception {
        waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /**
     * Returns the cached JSON for the order number, or null once the entry is gone.
     */
    private String cachedOrder(String orderNo) {
        SharedPreferences orders = screen.getSharedPreferences("mob_pay_unfinished_orders", 0);
        return orders.getString(orderNo, null);
    }

    @Test
    public void theScreenShowsTheProductAndKeepsOneWayChosen() {
        assertEquals("商品名称：60金币", ((TextView) screen.findViewById(R.id.tv_product_name)).getText().toString());
        Spanned amount = (Spanned) ((TextView) screen.findViewById(R.id.tv_product_amount)).getText();
        // The amount 600 is shown as "6.0元".
        assertEquals("支付金额：6.0元", amount.toString());
        // The colour span starts at index 5, right after the five characters "支付金额：".
        assertEquals(5, amount.getSpanStart(amount.getSpans(0, amount.length(), ForegroundColorSpan.class)[0]));

        // With no pay way chosen, paying only shows a toast naming unKnow. No request is sent and
        // the button stays clickable.
        tap(R.id.bt_do_pay);
        assertEquals("正在调起unKnow，请稍候", ShadowToast.getTextOfLatestToast());
        assertTrue(servers.received.isEmpty());
        assertTrue(screen.findViewById(R.id.bt_do_pay).isClickable());

        // Tapping a row or a radio button checks that way and unchecks the others.
        tap(R.id.cl_wx);
        assertTrue(checked(R.id.rb_wx_pay));
        tap(R.id.cl_qq);
        assertTrue(checked(R.id.rb_qq_pay));
        assertFalse(checked(R.id.rb_wx_pay));
        tap(R.id.rb_zfb_pay);
        assertTrue(checked(R.id.rb_zfb_pay));
        assertFalse(checked(R.id.rb_qq_pay));

        // Recreated, as after a rotation, the screen holds one payment fragment.
        PaymentActivity recreated = Robolectric.buildActivity(PaymentActivity.class, screen.getIntent()).setup().recreate().get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void leavingAsksFirstThenReturnsFailureMinus5() throws Exception {
        // The back icon first asks. The negative button keeps the screen open.
        tap(R.id.im_back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        // Confirming ends the payment as failed with code -5.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent result = result();
        assertEquals(-1, result.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, 0));
        assertEquals(-5, ((PayError) result.getSerializableExtra(PaymentActivity.EXTRA_ERROR_INFO)).getCode());
    }

    @Test
    public void weChatOrdersFromTheServerAndItsReplyIsChecked() throws Exception {
        tap(R.id.cl_wx);
        tap(R.id.bt_do_pay);
        // Without WeChat installed, the screen stops at a toast.
        assertEquals(screen.getString(R.string.payment_wx_no_installed), ShadowToast.getTextOfLatestToast());

        // No WeChat app here: the request is placed directly and sendReq fails, then the reply is fed
        // to the callback activity as the WeChat app would send it.
        final List<String> outcomes = new CopyOnWriteArrayList<>();
        WXPayReq request = new WXPayReq(screen, product, recorder(outcomes));
        WXPayAPI.getInstance(screen).sendPayRequest(request);
        waitFor(() -> outcomes.size() == 1);
        // The server order went through, but sendReq failed, which gives -3 with the SDK's
        // message.
        assertEquals("failed -3 send request return false, please see log.", outcomes.get(0));
        assertTrue(servers.bodies("/purchase/wx_order").get(0).contains("\"product_code\":\"coin_60\""));
        // The order number order1 comes from the test server's order answer; pay_way 1 marks
        // WeChat in the cache.
        assertTrue(cachedOrder("order1").contains("\"pay_way\":1"));

        // Once the server reports order1 as paid, the WeChat reply leads to a query and a paid
        // callback.
        servers.paid.add("order1");
        replyFromWeChat("order1");
        waitFor(() -> outcomes.size() == 2);
        assertEquals("paid order1 coin_60", outcomes.get(1));
    }

    @Test
    public void clientOnlyOrdersGoToTheWalletServersAndPaidRepliesSucceed() throws Exception {
        final List<String> outcomes = new CopyOnWriteArrayList<>();
        IPayCallback callback = recorder(outcomes);
        // In client-only mode the order goes straight to the unified-order path, once normally and
        // once in sandbox.
        for (final boolean sandBox : new boolean[]{false, true}) {
            WXPayReq request = new WXPayReq(screen, product, callback);
            request.setClientOnly(true);
            request.setSandBox(sandBox);
            WXPayAPI.getInstance(screen).sendPayRequest(request);
            // The PayReq passed checkArgs: only the missing WeChat app stops it.
            waitFor(() -> outcomes.size() == 1);
            assertEquals("failed -3 send request return false, please see log.", outcomes.remove(0));
            List<String> placed = servers.bodies(sandBox ? "/wx/sandboxnew/pay/unifiedorder" : "/wx/pay/unifiedorder");
            Map<String, String> order = TencentOrderInfoUtils.parserXml(placed.get(0));
            String sign = order.remove("sign");
            // Sandbox orders are signed with TestServers.SANDBOX_KEY, the others with the
            // configured merchant key.
            assertEquals(TencentOrderInfoUtils.getSign(order, sandBox ? TestServers.SANDBOX_KEY : "YOUR_MCH_SECRET_KEY"), sign);
            // Here the order number is made on the client, so it is read from the placed XML.
            String orderNo = order.get("out_trade_no");
            assertTrue(cachedOrder(orderNo).contains("\"pay_way\":1"));

            servers.paid.add(orderNo);
            replyFromWeChat(orderNo);
            waitFor(() -> outcomes.size() == 1);
            assertEquals("paid " + orderNo + " coin_60", outcomes.remove(0));
        }

        // With QQ marked installed, the client-only order reaches the QQ unified-order path.
        // waitFor returns its out_trade_no once the body has arrived.
        OpenApiFactory.setMobileQQInstalled(true);
        QQPayReq request = new QQPayReq(screen, product, callback);
        request.setClientOnly(true);
        QQPayApi.getInstance(screen).sendPayRequest(request);
        String orderNo = waitFor(() -> servers.bodies("/qq/cgi-bin/pay/qpay_unified_order.cgi").isEmpty() ? null
                : TencentOrderInfoUtils.parserXml(servers.bodies("/qq/cgi-bin/pay/qpay_unified_order.cgi").get(0)).get("out_trade_no"));
        waitFor(() -> cachedOrder(orderNo));
        // A logged status of 0 shows that the QQ request was sent.
        assertTrue(ShadowLog.getLogsForTag("mob_pay").stream().anyMatch(log -> log.msg.equals("send qq pay req status = 0")));
        servers.paid.add(orderNo);
        // spData carries the order number URL-encoded, since %3D stands for "=".
        Robolectric.buildActivity(QQPayCallbackActivity.class, new Intent().putExtra("apiName", "pay").putExtra("retCode", 0)
                .putExtra("spData", "sp_billno%3D" + orderNo)).setup();
        waitFor(() -> outcomes.size() == 1);
        assertEquals("paid " + orderNo + " coin_60", outcomes.get(0));
    }

    /** Hands a paid WeChat reply for the order to the callback activity, as the WeChat app sends it. */
    private void replyFromWeChat(String orderNo) {
        PayResp reply = new PayResp();
        reply.errCode = 0;
        // extData is how the order number comes back with the WeChat reply.
        reply.extData = orderNo;
        Bundle bundle = new Bundle();
        reply.toBundle(bundle);
        // The SDK's intent handling looks for this token in the bundle before it accepts the
        // message.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = screen.getPackageName();
        // The target follows the WeChat convention of package name plus
        // ".wxapi.WXPayEntryActivity".
        args.targetClassName = screen.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://pay";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(screen, args));
        // Robolectric records the started intent instead of delivering it, so the callback
        // activity is built from it by hand.
        Intent delivered = shadowOf(screen.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXPayCallBackActivity.class, delivered).setup();
    }

    /**
     * Records "paid <order> <product>" or "failed <code> <message>", which is what the tests
     * compare.
     */
    private static IPayCallback recorder(final List<String> outcomes) {
        return new IPayCallback() {
            @Override
            public void onSuccess(PayResultInfo info) {
                outcomes.add("paid " + info.getOrderId() + " " + info.getProductInfo().getPId());
            }

            @Override
            public void onFailed(PayResultInfo info, PayError error) {
                outcomes.add("failed " + error.getCode() + " " + error.getMsg());
            }
        };
    }

    @Test
    public void alipayOrdersFromTheServerAndAPaidReplyReachesTheCaller() throws Exception {
        // Tracking is set up so that the place_order and payment_success events reach the test
        // server.
        FenvabexTracking.init(screen);
        tap(R.id.cl_zfb);
        tap(R.id.bt_do_pay);
        // A second tap can't place a second order while this one is pending.
        assertFalse(screen.findViewById(R.id.bt_do_pay).isClickable());
        // There is no Alipay app here: the SDK answers with a failure.
        Intent failed = result();
        assertEquals(-1, failed.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, 0));
        assertEquals(-1, ((PayError) failed.getSerializableExtra(PaymentActivity.EXTRA_ERROR_INFO)).getCode());
        // Pay way 3 marks Alipay in both the tracking events and the cache.
        assertTrue(servers.bodies("/purchase/alipay_order").get(0).contains("\"product_code\":\"coin_60\""));
        assertTrue(cachedOrder("order1").contains("\"pay_way\":3"));

        // The first screen has finished, so a new one supplies the fragment that acts as the
        // callback for the paid reply.
        setUpScreenAgain();
        servers.paid.add("order1");
        PaymentFragment fragment = (PaymentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Map<String, String> reply = new HashMap<>();
        reply.put("resultStatus", "9000");
        // A 9000 status whose result JSON holds out_trade_no order1 is what leads to the server
        // query.
        reply.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"order1\"}}");
        new AliPayReq(screen, product, fragment).handlePayResult(reply);
        Intent paid = result();
        assertEquals(1, paid.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, 0));
        PayResultInfo info = (PayResultInfo) paid.getSerializableExtra(PaymentActivity.EXTRA_RESULT_INFO);
        assertEquals("order1", info.getOrderId());
        assertEquals("coin_60", info.getProductInfo().getPId());
        // A paid order is removed from the unfinished-order cache.
        assertEquals(null, cachedOrder("order1"));
        String success = waitFor(() -> find(servers.bodies("/track/event_pre"), "payment_success"));
        // The success event carries the pay way, the product id, the amount 600 and the currency
        // CNY.
        assertTrue(success.contains("\"actionSource\":\"tp_pay\",\"v1\":\"3\",\"v2\":\"coin_60\",\"v3\":\"600\",\"v4\":\"CNY\""));
        assertTrue(find(servers.bodies("/track/event_pre"), "place_order").contains("\"v1\":\"3\""));
    }

    @Test
    public void qqOrdersFromTheServerAndAnUnpaidOrderFails() throws Exception {
        tap(R.id.cl_qq);
        tap(R.id.bt_do_pay);
        // Without QQ installed, the screen stops at a toast and sends no request.
        assertEquals(screen.getString(R.string.payment_qq_no_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(servers.received.isEmpty());

        OpenApiFactory.setMobileQQInstalled(true);
        tap(R.id.bt_do_pay);
        // Polling the cache waits for the order to be placed and cached.
        waitFor(() -> cachedOrder("order1"));
        assertTrue(servers.bodies("/purchase/qpay_order").get(0).contains("\"product_code\":\"coin_60\""));

        // order1 was never marked paid, so the query after this reply fails the payment with -100.
        Intent reply = new Intent().putExtra("apiName", "pay").putExtra("retCode", 0).putExtra("spData", "sp_billno%3Dorder1");
        Robolectric.buildActivity(QQPayCallbackActivity.class, reply).setup();
        Intent result = result();
        assertEquals(-1, result.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, 0));
        assertEquals(-100, ((PayError) result.getSerializableExtra(PaymentActivity.EXTRA_ERROR_INFO)).getCode());
        assertTrue(servers.bodies("/purchase/qpay_query").get(0).contains("\"order_no\":\"order1\""));
        // An unpaid order stays cached under pay_way 2, ready for a later checkUnFinishOrders.
        assertTrue(cachedOrder("order1").contains("\"pay_way\":2"));
    }

    /**
     * Builds a fresh screen for the same product in place of the finished one.
     */
    private void setUpScreenAgain() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(PaymentActivity.EXTRA_PRODUCT_INFO, product);
        screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /**
     * Returns the first body with the given actionType, or null, which makes waitFor keep polling.
     */
    private static String find(List<String> bodies, String actionType) {
        for (String body : bodies) {
            if (body.contains("\"actionType\":\"" + actionType + "\"")) {
                return body;
            }
        }
        return null;
    }
}
