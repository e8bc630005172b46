/*
 * Shows the product being bought, lets the user pick one of three payment channels, and sends the
 * matching pay request with this fragment as its callback. The product comes from the hosting
 * Activity's intent in onCreate and must be present before onCreateView reads it. Every outcome,
 * including a confirmed cancel, ends in onSuccess or onFailed. Each of those records a tracking
 * event, puts the status and result into the Activity's result intent and finishes it. Indices 0,
 * 1 and 2 mean the same channel in both the layout array and the radio-button array.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenvabex.libmobpay.alipay.AliPayAPI;
import com.fenvabex.libmobpay.alipay.AliPayReq;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayApi;
import com.fenvabex.libmobpay.tencent.qqpay.QQPayReq;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayAPI;
import com.fenvabex.libmobpay.tencent.wxpay.WXPayReq;

public class PaymentFragment extends Fragment implements IPayCallback {

    public static String EXTRA_ORDER = "payment.product";
    private ProductInfo mProductInfo;

    private Button actionDoPay;
    private ViewGroup[] mPayWayLayouts = new ViewGroup[3];
    private RadioButton[] mPayWayRadioButtons = new RadioButton[3];

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            mProductInfo = (ProductInfo) activity.getIntent().getSerializableExtra(PaymentActivity.EXTRA_PRODUCT_INFO);
            // A default result of RESULT_OK with no data is set at once. It stays if the screen
            // closes without onSuccess or onFailed, and both of those also use RESULT_OK, so
            // callers tell outcomes apart only by the status extra.
            activity.setResult(Activity.RESULT_OK, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PaymentTrack.trackEnterProductDetailsPage();
        View view = inflater.inflate(R.layout.fragment_payment, container, false);
        TextView actionCancel = view.findViewById(R.id.im_back);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitConfirmDialog();
            }
        });

        TextView productName = view.findViewById(R.id.tv_product_name);
        TextView productAmount = view.findViewById(R.id.tv_product_amount);

        // Relies on the product read in onCreate, which PaymentActivity.start supplies.
        productName.setText(getResources().getString(R.string.payment_pay_product_name, mProductInfo.getSubject()));

        // The amount is held in cents and shown in units, so 1999 is formatted from 19.99;
        // characters from index 5 to the end are coloured red.
        SpannableString value = new SpannableString(getResources().getString(R.string.payment_pay_product_amount, mProductInfo.getAmount() / 100f));
        value.setSpan(new ForegroundColorSpan(Color.RED), 5, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        productAmount.setText(value);

        mPayWayLayouts[0] = view.findViewById(R.id.cl_wx);
        mPayWayLayouts[1] = view.findViewById(R.id.cl_zfb);
        mPayWayLayouts[2] = view.findViewById(R.id.cl_qq);
        for (int i = 0; i < mPayWayLayouts.length; i++) {
            final int finalI = i;
            // The listener reads mPayWayRadioButtons only when a row is clicked, so it can be
            // attached before that array is filled below; tapping a row checks its radio button.
            mPayWayLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPayWayRadioButtons[finalI].setChecked(true);
                }
            });
        }
        mPayWayRadioButtons[0] = view.findViewById(R.id.rb_wx_pay);
        mPayWayRadioButtons[1] = view.findViewById(R.id.rb_zfb_pay);
        mPayWayRadioButtons[2] = view.findViewById(R.id.rb_qq_pay);

        for (RadioButton button : mPayWayRadioButtons) {
            // The three buttons are kept mutually exclusive by hand: checking one unchecks the
            // other two, whose own listeners then do nothing because isChecked is false.
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        for (RadioButton btn : mPayWayRadioButtons) {
                            if (btn != buttonView) {
                                btn.setChecked(false);
                            }
                        }
                    }
                }
            });
        }

        actionDoPay = view.findViewById(R.id.bt_do_pay);
        actionDoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are blocked once a request is sent, which stops duplicate orders from
                // further taps, until its outcome closes the screen; they are re-enabled when none
                // is sent.
                actionDoPay.setClickable(false);
                // Stays "unKnow" in the prompt when no channel is checked; in that branch no
                // request is sent and the button is enabled again.
                String payWay = "unKnow";
                if (mPayWayRadioButtons[0].isChecked()) {//微信支付
                    // Only the WXPayAPI and QQPayApi paths check first that their environment is
                    // supported; when it is not, a toast is shown and the button is enabled again
                    // without sending anything.
                    if (WXPayAPI.getInstance(getActivity()).envIsSupported()) {
                        WXPayReq request = new WXPayReq(getActivity(), mProductInfo, PaymentFragment.this);
                        // Each request is sent with sandbox and client-only both turned off, and
                        // is tracked as a placed order under the request's own pay-way code.
                        request.setSandBox(false);
                        request.setClientOnly(false);
                        WXPayAPI.getInstance(getActivity()).sendPayRequest(request);
                        PaymentTrack.trackPlaceOrder(request.getPayWay());
                        payWay = "微信";
                    } else {
                        Toast.makeText(getContext(), R.string.payment_wx_no_installed, Toast.LENGTH_SHORT).show();
                        actionDoPay.setClickable(true);
                        return;
                    }
                } else if (mPayWayRadioButtons[1].isChecked()) {//ali支付
                    AliPayReq request = new AliPayReq(getActivity(), mProductInfo, PaymentFragment.this);
                    request.setSandBox(false);
                    request.setClientOnly(false);
                    AliPayAPI.getInstance(getActivity()).sendPayRequest(request);
                    PaymentTrack.trackPlaceOrder(request.getPayWay());
                    payWay = "支付宝";
                } else if (mPayWayRadioButtons[2].isChecked()) {//QQ支付
                    if (QQPayApi.getInstance(getActivity()).envIsSupported()) {
                        QQPayReq request = new QQPayReq(getActivity(), mProductInfo, PaymentFragment.this);
                        request.setSandBox(false);
                        request.setClientOnly(false);
                        QQPayApi.getInstance(getActivity()).sendPayRequest(request);
                        PaymentTrack.trackPlaceOrder(request.getPayWay());
                        payWay = "QQ钱包";
                    } else {
                        Toast.makeText(getContext(), R.string.payment_qq_no_installed, Toast.LENGTH_SHORT).show();
                        actionDoPay.setClickable(true);
                        return;
                    }
                } else {
                    actionDoPay.setClickable(true);
                }
                Toast.makeText(getContext(), getResources().getString(R.string.payment_pay_way_prompt_msg, payWay), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(PayResultInfo resultInfo) {
        PaymentTrack.trackPaymentSuccess(resultInfo.getPayWay(), resultInfo.getProductInfo().getPId(), resultInfo.getProductInfo().getAmount());
        Intent intent = new Intent();
        intent.putExtra(PaymentActivity.EXTRA_PAY_STATUS, 1);
        intent.putExtra(PaymentActivity.EXTRA_RESULT_INFO, resultInfo);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onFailed(PayResultInfo resultInfo, PayError error) {
        PaymentTrack.trackPaymentFailed(resultInfo.getPayWay(), error);
        Intent intent = new Intent();
        intent.putExtra(PaymentActivity.EXTRA_PAY_STATUS, -1);
        intent.putExtra(PaymentActivity.EXTRA_ERROR_INFO, error);
        intent.putExtra(PaymentActivity.EXTRA_RESULT_INFO, resultInfo);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Called by SingleFragmentActivity in place of the default back handling, so back asks for
     * confirmation instead of closing the screen directly.
     */
    public void onBackPressed() {
        showExitConfirmDialog();
    }

    private void showExitConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.payment_dialog_exit_confirm_title)
                .setPositiveButton(R.string.payment_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentTrack.trackExitProductDetailsPage();
                        // Only the positive button ends the screen. A confirmed exit reports
                        // failure with a PayResultInfo holding the product and PayError code -5;
                        // PaymentTrack maps no reason to -5, so a cancel sends no payment_failed
                        // event.
                        onFailed(new PayResultInfo(-1, null, mProductInfo), new PayError(-5, "pay cancel."));
                    }
                }).setNegativeButton(R.string.payment_dialog_no, null).show();
    }
}
