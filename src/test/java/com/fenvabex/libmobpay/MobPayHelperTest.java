/*
 * Tests MobPayHelper against the local TestServers: syncing the store's product list into a plist
 * under the activity's files directory, starting the payment screen from that list or from a
 * bundled one, and reporting cached unfinished orders. Each test gets fresh servers and a fresh
 * activity in setUp, and the servers are stopped in tearDown. sync() runs the store call on a
 * worker thread and waits for it. payScreenProduct() then reads back the ProductInfo that doPay
 * put into the intent for PaymentActivity, so the two helpers together cover the path from server
 * answer to payment screen.
 */
package com.fenvabex.libmobpay;

import static com.fenvabex.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvabex.TestServers;
import com.fenvabex.libmobpay.alipay.AliPayReq;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayReq;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobPayHelperTest {
    private TestServers servers;
    private Activity activity;
    /**
     * Only a path: the store directory and file are created by the code under test, or by a test
     * that needs a file to exist beforehand.
     */
    private File plist;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plist = new File(activity.getFilesDir(), "store/productInfo.plist");
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
    }

    /**
     * join() blocks until the sync has finished, so the assertions that follow see the file and
     * the recorded request body.
     */
    private void sync() throws InterruptedException {
        // Off the main thread syncProductInfo runs in place.
        Thread thread = new Thread(() -> MobPayHelper.syncProductInfo(activity));
        thread.start();
        thread.join();
    }

    /**
     * doPay starts the screen for a result; waitFor polls until the shadow reports a started
     * intent, which is then checked for the request code and the PaymentActivity target.
     */
    private ProductInfo payScreenProduct(final String code) throws Exception {
        MobPayHelper.doPay(activity, code, MobPayHelper.REQUEST_CODE);
        ShadowActivity.IntentForResult started = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(MobPayHelper.REQUEST_CODE, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        return (ProductInfo) started.intent.getSerializableExtra(PaymentActivity.EXTRA_PRODUCT_INFO);
    }

    @Test
    public void syncWritesTheServerListThatDoPayThenReads() throws Exception {
        // A comma-decimal locale, with "&" in a description.
        Locale locale = Locale.getDefault();
        // The locale is changed only around the sync and restored in finally, so a failing sync
        // can't leave later tests in a comma-decimal locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            sync();
        } finally {
            Locale.setDefault(locale);
        }
        // The first body the server received on the get_product path carries the channel and the
        // app's package as bundle_id.
        JSONObject post = new JSONObject(servers.bodies("get_product").get(0));
        assertEquals("YOUR_CHANNEL", post.getString("channel"));
        assertEquals(activity.getPackageName(), post.getString("bundle_id"));
        String written = new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("<string>gift_pack</string>"));
        // The price is written with a dot, as "6.00" after the fullwidth yen sign, even though the
        // default locale uses commas.
        assertTrue(written.contains("<string>\uFFE56.00</string>"));

        // doPay reads the file that sync wrote: the amount, the Chinese subject and the body with
        // "&" must all survive the plist round trip.
        ProductInfo product = payScreenProduct("gift_pack");
        assertEquals(1250, product.getAmount());
        assertEquals("礼包", product.getSubject());
        assertEquals("coins & items", product.getBody());
    }

    @Test
    public void syncLeavesTheFileAloneOnAFailedAnswer() throws Exception {
        // An existing file with the content "old" is what each failed answer must leave untouched.
        plist.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(plist);
        writer.write("old");
        writer.close();
        // Three kinds of failed answer: rt not zero with an empty list, an empty body, and a body
        // that is not JSON.
        for (String answer : new String[]{"{\"rt\":1,\"products\":[]}", "", "not json"}) {
            servers.storeAnswer = answer;
            sync();
            assertEquals("old", new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8));
        }
        // Each of the three syncs still posted its request once.
        assertEquals(3, servers.bodies("get_product").size());
    }

    @Test
    public void doPayFallsBackToTheBundledListAndToastsAnUnknownCode() throws Exception {
        // No sync has run in this test, so coin_300 and its amount of 3000 come from the bundled
        // list.
        ProductInfo product = payScreenProduct("coin_300");
        assertEquals(3000, product.getAmount());

        MobPayHelper.doPay(activity, "no_such_product", MobPayHelper.REQUEST_CODE);
        // waitFor polls until a toast text exists, because doPay may post the toast after it
        // returns.
        waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.payment_error_msg), ShadowToast.getTextOfLatestToast());
        // For an unknown code no payment screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unfinishedOrdersAreReportedUntilTheServerSaysPaid() throws Exception {
        // Two orders are cached directly, one for each pay way, without going through a payment
        // screen.
        new AliPayReq(activity).cacheUnFinishOrder("ali1", "coin_60", 600);
        new QQPayReq(activity).cacheUnFinishOrder("qq1", "coin_300", 3000);
        // Only ali1 is marked paid on the server, so qq1 is expected to stay unpaid.
        servers.paid.add("ali1");
        final List<String> reports = new CopyOnWriteArrayList<>();
        IPayCallback callback = new IPayCallback() {
            @Override
            public void onSuccess(PayResultInfo info) {
                reports.add("paid " + info.getPayWay() + " " + info.getOrderId() + " " + info.getProductInfo().getPId() + " " + info.getProductInfo().getAmount());
            }

            @Override
            public void onFailed(PayResultInfo info, PayError error) {
                reports.add("unpaid " + info.getPayWay() + " " + info.getOrderId() + " " + error.getCode());
            }
        };

        MobPayHelper.checkUnFinishOrders(activity, callback);
        waitFor(() -> reports.size() == 2);
        // Pay way 3 is Alipay and 2 is QQ; the paid report carries the cached product id and
        // amount, and the unpaid one error code -100.
        assertTrue(reports.contains("paid 3 ali1 coin_60 600"));
        assertTrue(reports.contains("unpaid 2 qq1 -100"));

        // A second check reports only qq1, which shows the paid ali1 was dropped from the cache
        // after its first success.
        reports.clear();
        MobPayHelper.checkUnFinishOrders(activity, callback);
        waitFor(() -> reports.size() == 1);
        TestServers.settle();
        // The list is compared whole after settle(), so a late second report of ali1 would fail
        // here.
        assertEquals("[unpaid 2 qq1 -100]", reports.toString());
        assertTrue(servers.bodies("alipay_query").get(0).contains("\"order_no\":\"ali1\""));
    }
}
