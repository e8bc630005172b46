/*
 * Drives the app end to end under Robolectric. It launches AppActivity, waits for the product list
 * file, asks the purchase module for gift_pack, then builds the PaymentActivity that the app
 * started for a result and prints its screen. It picks one pay way, taps pay, hands the result
 * back to AppActivity, and prints what the server at the stub.port port recorded and what WJUtils
 * collected. Each wait idles the main looper, because work posted to it runs only then.
 */
package com.fenvabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvabex.libmobpay.PaymentActivity;
import com.fenvabex.libmobpay.R;
import com.fenvabex.modules.ModuleProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import wj.utils.WJUtils;

/**
 * The start example (./start.sh): plays the host's part against the server stand-in. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("== launching AppActivity");
        // setup() runs create, start and resume, so onCreate has already handed the activity and
        // its module to ModuleProvider before purchase is called.
        final AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        final File plist = new File(app.getFilesDir(), "store/productInfo.plist");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plist.exists();
            }
        });
        System.out.println("products synced to " + plist);

        System.out.println("== the game buys gift_pack");
        ModuleProvider.get().getIapModule().purchase("gift_pack");
        final ShadowActivity shadowApp = shadowOf(app);
        // The shadow records the intent passed to startActivityForResult, and that same intent is
        // used both to build the pay screen and to route its result back.
        ShadowActivity.IntentForResult started = waitFor(new Callable<ShadowActivity.IntentForResult>() {
            @Override
            public ShadowActivity.IntentForResult call() {
                return shadowApp.getNextStartedActivityForResult();
            }
        });
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup();
        final PaymentActivity pay = controller.get();
        System.out.println("pay screen title: " + pay.getTitle());
        for (int id : new int[]{R.id.tv_product_name, R.id.tv_product_amount, R.id.rb_wx_pay, R.id.rb_zfb_pay, R.id.rb_qq_pay, R.id.bt_do_pay}) {
            System.out.println("pay screen: " + ((TextView) pay.findViewById(id)).getText());
        }

        System.out.println("== picking 支付宝 and tapping pay");
        pay.findViewById(R.id.cl_zfb).performClick();
        pay.findViewById(R.id.bt_do_pay).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.isFinishing();
            }
        });
        Intent result = shadowOf(pay).getResultIntent();
        System.out.println("pay screen result: pay.status = " + result.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, 0)
                + ", error.info = " + result.getSerializableExtra(PaymentActivity.EXTRA_ERROR_INFO));
        // receiveResult calls AppActivity.onActivityResult, which forwards the result through
        // ModuleProvider to the purchase module.
        shadowApp.receiveResult(started.intent, shadowOf(pay).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        // Idle, sleep, idle: work that the result starts on other threads may post to the main
        // looper after the first idle, and the second idle runs it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== the stand-in servers received:");
        InputStream in = new URL("http://127.0.0.1:" + System.getProperty("stub.port", "18080") + "/received").openStream();
        // The \A delimiter makes next() return the whole stream, and the replace puts each
        // recorded object on its own line.
        System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("}, {", "},\n {"));
        System.out.println("== WJUtils (the game's C++ side) received: " + WJUtils.getMessages());
    }

    /**
     * Up to 1000 polls 10 ms apart; any value other than null or Boolean.FALSE ends the wait and
     * is returned, so an object condition yields the object itself.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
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
}
