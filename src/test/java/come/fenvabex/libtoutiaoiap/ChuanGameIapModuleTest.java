/*
 * Robolectric tests for ChuanGameIapModule, reached through ModuleProvider after an AppActivity
 * starts. setUp waits until the product sync has written store/productInfo.plist in full. buy
 * starts a purchase and keeps the pay screen intent that was started for result. result builds the
 * reply that the pay screen would return. Replies are fed back with receiveResult. Each test then
 * checks the last "what msg" entry that WJUtils recorded for the game, along with dialogs and
 * logs.
 */
package come.fenvabex.libtoutiaoiap;

import static com.fenvabex.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvabex.AppActivity;
import com.fenvabex.TestServers;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.PaymentActivity;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.modules.ModuleProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class ChuanGameIapModuleTest {
    private TestServers servers;
    private AppActivity app;
    private ShadowActivity.IntentForResult payScreen;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        final File plist = new File(app.getFilesDir(), "store/productInfo.plist");
        // Waiting for the closing "</plist>" keeps a test from reading a half-written file.
        waitFor(() -> plist.exists() && new String(Files.readAllBytes(plist.toPath()), "UTF-8").endsWith("</plist>"));
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
    }

    private ProductInfo buy(String productId) throws Exception {
        ModuleProvider.get().getIapModule().purchase(productId);
        // The captured intent is kept in payScreen so that later results can be handed back
        // against the same request, which must use code 1000.
        payScreen = waitFor(() -> shadowOf(app).getNextStartedActivityForResult());
        assertEquals(1000, payScreen.requestCode);
        return (ProductInfo) payScreen.intent.getSerializableExtra(PaymentActivity.EXTRA_PRODUCT_INFO);
    }

    private String lastToGame() {
        List<String> messages = WJUtils.getMessages();
        // This is the newest message; an empty list makes get(-1) throw.
        return messages.get(messages.size() - 1);
    }

    private Intent result(int status, ProductInfo product, PayError error) {
        // The order id "order1" in the result info is the one the restore test later marks as
        // paid.
        return new Intent().putExtra(PaymentActivity.EXTRA_PAY_STATUS, status)
                .putExtra(PaymentActivity.EXTRA_RESULT_INFO, new PayResultInfo(3, "order1", product))
                .putExtra(PaymentActivity.EXTRA_ERROR_INFO, error);
    }

    @Test
    public void theStartSyncsAndAPurchaseOpensThePayScreenForASyncedProduct() throws Exception {
        assertTrue(ModuleProvider.get().getIapModule() instanceof ChuanGameIapModule);
        assertSame(app, ModuleProvider.get().getActivity());
        // The first get_product request must name the configured channel.
        assertTrue(servers.bodies("get_product").get(0).contains("\"channel\":\"YOUR_CHANNEL\""));
        ProductInfo product = buy("gift_pack");
        assertEquals("gift_pack", product.getPId());
        // The amount comes from the synced product data, 1250 for gift_pack.
        assertEquals(1250, product.getAmount());
    }

    @Test
    public void eachPayResultReachesTheGame() throws Exception {
        ProductInfo product = buy("coin_60");
        // Status 1 counts as success: the game gets "11 coin_60", a "购买成功" dialog shows, and the
        // attribution log reports amount 600.
        shadowOf(app).receiveResult(payScreen.intent, Activity.RESULT_OK, result(1, product, null));
        assertEquals("11 coin_60", lastToGame());
        assertEquals("购买成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("LBTouTiaoLog").toString().contains("purchase success = true, amount = 600"));

        // Error code -2 maps to PAY_CANCEL, while -100 maps to PAY_FAILED, both sent with what
        // 129.
        shadowOf(app).receiveResult(payScreen.intent, Activity.RESULT_OK, result(-1, product, new PayError(-2, "pay canceled.")));
        assertEquals("129 PAY_CANCEL", lastToGame());
        shadowOf(app).receiveResult(payScreen.intent, Activity.RESULT_OK, result(-1, product, new PayError(-100, "order check failed.")));
        assertEquals("129 PAY_FAILED", lastToGame());

        int sent = WJUtils.getMessages().size();
        // A cancelled result without data still sends exactly one PAY_FAILED message and shows the
        // "购买失败" dialog.
        shadowOf(app).receiveResult(payScreen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(sent + 1, WJUtils.getMessages().size());
        assertEquals("129 PAY_FAILED", lastToGame());
        assertEquals("购买失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anOrderThatFailedHereButWasPaidIsDeliveredLater() throws Exception {
        buy("coin_60");
        final PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, payScreen.intent).setup().get();
        screen.findViewById(com.fenvabex.libmobpay.R.id.cl_zfb).performClick();
        screen.findViewById(com.fenvabex.libmobpay.R.id.bt_do_pay).performClick();
        // No Alipay app here: the pay screen returns a failure.
        waitFor(() -> screen.isFinishing());
        // The pay screen's own result code and intent are handed back, as the system would do.
        shadowOf(app).receiveResult(payScreen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("129 PAY_FAILED", lastToGame());

        // Once the servers report order1 as paid, restoring unfinished orders delivers the coins
        // to the game after all.
        servers.paid.add("order1");
        ModuleProvider.get().getIapModule().restoreUnFinishOrders();
        waitFor(() -> lastToGame().equals("11 coin_60"));
    }
}
