/*
 * Bridges in-app purchases between the game's native side and the MobPay payment flow.
 * onActivityCreate must run first, because it stores the Activity that the purchase, recovery and
 * alert code all use. doPurchase opens the payment screen with REQUEST_CODE, and the outcome comes
 * back through onActivityResult. Results reach native code through WJUtils.sendMessageToCpp: a
 * success is message 11 with the product id, and a failure or cancel is message 129 with a status
 * string. Outcomes that carry result info are also logged as purchase events with the product
 * amount.
 */
package come.fenvabex.libtoutiaoiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.libmobpay.IPayCallback;
import com.fenvabex.libmobpay.MobPayHelper;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.PaymentActivity;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libtoutiaolog.LBTouTiaoLog;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;

import wj.utils.WJUtils;

public class ChuanGameIapModule extends AbstractGameIapModule
{

    /**
     * Host activity taken from ModuleProvider in onActivityCreate; every other method here reads
     * it, so it must be set before any of them runs.
     */
    private Activity mActivity;

    @Override
    public void onActivityCreate()
    {
        super.onActivityCreate();

        mActivity = ModuleProvider.get().getActivity();

        // 传如 applicationContext
        MobPayHelper.syncProductInfo(mActivity.getApplicationContext());
    }

    @Override
    protected void doPurchase(String productId)
    {
        // The REQUEST_CODE passed below is what onActivityResult matches to pick out this
        // payment's result.
        super.doPurchase(productId);

        // 传入 activity 对象
        MobPayHelper.doPay(mActivity, productId, MobPayHelper.REQUEST_CODE);
    }

    @Override
    protected void checkUnFinishOrder()
    {
        super.checkUnFinishOrder();

        // 检测未完成订单，处理ing
        MobPayHelper.checkUnFinishOrders(mActivity, new IPayCallback() {
            @Override
            public void onSuccess(PayResultInfo payResultInfo)
            {
                // A recovered order is delivered like a new purchase: native code gets message 11
                // with the product id, the same message paySuccess sends, but no alert is shown.
                LogUtils.D("cehck unfinish order success. " + payResultInfo.getProductInfo().getPId());
                WJUtils.sendMessageToCpp(11, payResultInfo.getProductInfo().getPId());

                // event
                LBTouTiaoLog.setPurchase(true, payResultInfo.getProductInfo().getAmount());
            }

            @Override
            public void onFailed(PayResultInfo payResultInfo, PayError payError)
            {
                // A failed recovery only logs and records an unsuccessful purchase event; native
                // code gets no message.
                LogUtils.D("cehck unfinish order failed. " + payError);
                // event
                LBTouTiaoLog.setPurchase(false, payResultInfo.getProductInfo().getAmount());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the payment started in doPurchase are handled here; other request
        // codes get no handling in this method.
        if (requestCode == MobPayHelper.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK but no Intent, nothing is sent to native code and no event is
                // logged.
                if (data != null) {
                    // 支付状态结果码，>= 0 表示正常
                    int status = data.getIntExtra(PaymentActivity.EXTRA_PAY_STATUS, -1);
                    PayResultInfo payResultInfo = (PayResultInfo) data
                            .getSerializableExtra(PaymentActivity.EXTRA_RESULT_INFO);

                    if (status >= 0) {
                        // 成功
                        if (payResultInfo != null) {
                            LogUtils.D("consume success. " + payResultInfo.getProductInfo().getPId());
                            paySuccess(payResultInfo.getProductInfo().getPId());

                            // event
                            LBTouTiaoLog.setPurchase(true, payResultInfo.getProductInfo().getAmount());

                        } else {
                            // A success status without result info has no product id to deliver,
                            // so it is only logged and native code is not told.
                            LogUtils.D("consume failed. product info is null.");
                        }

                    } else {
                        // 失败
                        PayError payError = (PayError) data.getSerializableExtra(PaymentActivity.EXTRA_ERROR_INFO);
                        LogUtils.D("pay error. " + payError);
                        // Error code -2 sends PAY_CANCEL and any other code sends PAY_FAILED; with
                        // no error object, native code gets no message at all.
                        if (payError != null) {
                            //提示取消
                            if (payError.getCode() == -2){
                                WJUtils.sendMessageToCpp(129, "PAY_CANCEL");
                            } else {
                                WJUtils.sendMessageToCpp(129, "PAY_FAILED");
                            }
                        }

                        // event
                        if (payResultInfo != null) {
                            LBTouTiaoLog.setPurchase(false, payResultInfo.getProductInfo().getAmount());
                        }
                    }
                }
            } else {
                // Any result code other than RESULT_OK sends PAY_FAILED and shows the failure
                // alert, but logs no purchase event because there is no amount to report.
                LogUtils.W("pay error. not result ok.");
                WJUtils.sendMessageToCpp(129, "PAY_FAILED");

                payFailed();
            }
        }
    }

    /**
     * Shows the success alert and sends message 11; only onActivityResult calls it, so recovered
     * orders skip the alert.
     */
    private void paySuccess(String productId)
    {
        alert(mActivity, "购买成功", "您已经成功购买此产品");
        WJUtils.sendMessageToCpp(11, productId);
    }

    private void payFailed()
    {
        alert(mActivity, "购买失败", "请稍后重试");
    }

    @Override
    public void onActivityDestroy()
    {
        super.onActivityDestroy();
    }

    /**
     * Dialogs must be built on the UI thread, so the whole build is posted through runOnUiThread
     * and callers may be on any thread. The button has a null listener, so it only closes the
     * dialog.
     */
    public void alert(final Activity activity, final String title, final String message)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                String ok = activity.getApplicationContext().getString(R.string.ok_button_text);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton(ok, null);

                AlertDialog dialog = builder.create();
                dialog.show();

                // The flags are set after show(), once the dialog window exists, so the game's
                // full-screen mode holds while the dialog is up.
                wrapperDialog(dialog);
            }
        });
    }



    private void wrapperDialog(Dialog dialog)
    {
        // A missing window or any other exception is logged and swallowed, so a failed flag change
        // never affects the dialog already shown.
        try {
            View decorView = dialog.getWindow().getDecorView();
            // These immersive flags exist only from KitKat (API 19) on, so older devices skip
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // make navbar and status bar didappear widthout second tapping
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                decorView.setSystemUiVisibility(uiOptions);
            }

        } catch (Exception ex) {
            LogUtils.D("dialog window full failed.");
        }
    }

}
