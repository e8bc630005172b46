/*
 * Keeps a local product catalogue for payments and opens the payment screen for a product from it.
 * syncProductInfo posts device and app details to a store endpoint, turns the returned product
 * list into plist XML with toPlistXml, and overwrites productInfo.plist through updatePlistFile.
 * doPay later parses that same file, or the copy in assets when none has been written, to build a
 * ProductInfo and start PaymentActivity. Both sides derive the file's folder from isUnity in the
 * same way, so a synced catalogue is the one doPay reads. checkUnFinishOrders does not use the
 * catalogue and hands a re-check of stored orders to UnFinishOrderPayReq.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.utils.HttpUtils;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 这个类提供一个同步支付产品信息的方法
 * <p>
 * 以及一个发起支付调用的方法
 */
public final class MobPayHelper {
    /**
     * 用于调起支付界面的请求码
     * <p>
     * 如果使用SDK中提供的发起支付方法 {@link MobPayHelper#doPay(Activity, String, int)}
     * <p>
     * 接收支付结果必须使用 该请求码
     * <p>
     * 也可以不用该请求码
     * <p>
     * 而使用自定义的请求码来接收支付结果
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * Set once by the static block: true when the Unity player class can be loaded. It selects
     * app-specific external storage for the catalogue instead of a store folder under the internal
     * files directory.
     */
    private static boolean isUnity = false;

    static {
        // Probing by name with Class.forName detects a Unity host without a compile-time
        // dependency on it; the class is only looked up, never used.
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            isUnity = true;
        } catch (ClassNotFoundException e) {
            isUnity = false;
        }
    }

    /**
     * 在联网环境，调用此方法可以同步服务器的产品信息
     * <p>
     * <strong>这是一个阻塞方法，在主线程调用时会转到子线程中运行</strong>
     * <p>
     * 如果更新成功，则会覆盖默认的产品信息
     * <p>
     * 建议在app进入前台后调用这个方法
     * <p>
     * 调用此方法需要在AndroidManifest 里面配置LIBII_CHANNEL这个metaData的值
     *
     * @param context context
     */
    public static void syncProductInfo(Context context) {
        // On the main thread the blocking network call would run on the UI thread, so the method
        // calls itself again on a new thread with the application context and returns at once; a
        // caller on the main thread gets no signal when the sync finishes.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    syncProductInfo(context.getApplicationContext());
                }
            };
            new Thread(task).start();
            return;
        }
        // The endpoint can be overridden through the fenvabex.store.url system property; otherwise
        // the built-in default is used.
        String url = System.getProperty("fenvabex.store.url", "https://store-api.example/get_product");
        try {
            JSONObject post = new JSONObject();
            // The channel comes from the FENVABEX_CHANNEL meta-data entry read by MetaDataUtils.
            post.put("channel", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
            post.put("device_id", DeviceUtils.getDeviceIdentifiers());
            post.put("bundle_id", context.getPackageName());
            String result = HttpUtils.doPost(url, post.toString());
            // Only a non-empty body whose rt field is 0 replaces the catalogue; every other
            // outcome just logs a warning and leaves the current plist file, or the one in assets,
            // in use.
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                if (json.getInt("rt") == 0) {
                    String plist = toPlistXml(json.getJSONArray("products"));
                    if (!TextUtils.isEmpty(plist)) {
                        updatePlistFile(context, plist);
                    } else {
                        Log.w("mob_pay", "sync product info failed. json to plist xml failed. ");
                    }
                } else {
                    Log.w("mob_pay", "sync product info failed. server callback error. ");
                }
            } else {
                Log.w("mob_pay", "sync product info failed. callback is null. ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("mob_pay", "sync product info failed.see log. ");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w("mob_pay", "sync product info failed. see log. ");
        }
    }

    /**
     * 开启本地订单补发，不初始化也可以使用
     *
     * @param context  上下文对象
     * @param callback 自定义结果回调
     */
    public static void checkUnFinishOrders(final Activity context, final IPayCallback callback) {
        // The wrapper forwards each result to callback unchanged, so callback must be non-null
        // when a result arrives; no product is passed because this request checks stored orders
        // rather than buying one.
        UnFinishOrderPayReq request = new UnFinishOrderPayReq(context, null, new IPayCallback() {
            @Override
            public void onSuccess(PayResultInfo info) {
                callback.onSuccess(info);
            }

            @Override
            public void onFailed(PayResultInfo info, PayError error) {
                callback.onFailed(info, error);
            }
        });
        request.checkUnFinishOrders();
    }

    /**
     * 使用SDK提供的发起支付方法
     * <p>
     * 注意，这个方法是一个异步方法，会等待支付信息所有信息加载完毕
     * <p>
     * 再拉起支付界面，执行支付逻辑，所以会有一个短暂的等待才会有拉起支付界面的动作发生
     *
     * @param activity    context
     * @param productCode 产品码
     *                    因为针对不同的APP可能存在相同的产品码却对应不同的产品，因此这边使用String而不是数字代表产品码。
     * @param requestCode 请求码 {@link #REQUEST_CODE}
     */
    public static void doPay(final Activity activity, final String productCode, final int requestCode) {
        // Parsing runs in doInBackground and the Activity launch runs in onPostExecute on the main
        // thread, so doPay returns before the payment screen appears.
        new AsyncTask<Void, Void, ProductInfo>() {
            @Override
            protected ProductInfo doInBackground(Void... voids) {
                ProductInfo productInfo = null;
                PListXMLParser parser = new PListXMLParser();
                parser.setHandler(new PListXMLHandler());
                try {
                    InputStream is;

                    // Must match the folder used by updatePlistFile; a synced catalogue there
                    // takes priority over the copy in assets.
                    String parent = isUnity ? activity.getExternalFilesDir("store").getPath() : activity.getFilesDir().getPath() + "/store";
                    File plistFile = new File(parent, "productInfo.plist");

                    if (plistFile.exists()) {
                        is = new FileInputStream(plistFile);
                        parser.parse(is);
                    } else {
                        Log.d("mob_pay", "read updated plist failed. use old plist file.");
                        is = activity.getAssets().open("store/productInfo.plist");
                        parser.parse(is);
                    }
                    is.close();

                    PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
                    // The plist root is expected to be an array of dicts, as toPlistXml writes it.
                    Array root = (Array) handler.getPlist().getRootElement();
                    for (int i = 0; i < root.size(); i++) {
                        Dict dict = (Dict) root.get(i);
                        String ID = dict.getConfiguration("productID").getValue();
                        // The first dict whose productID equals productCode wins; later entries
                        // with the same ID are ignored.
                        if (productCode.equals(ID)) {
                            String subject = dict.getConfiguration("productName").getValue();
                            String description = dict.getConfiguration("productDescription").getValue();
                            String price = dict.getConfiguration("productPrice").getValue();
                            // Prices are stored as a one-character prefix followed by a number
                            // with two decimals, so dropping the first character and the dot
                            // leaves the amount in cents: a stored 19.99 becomes "19.99", then
                            // "1999", then 1999.
                            price = price.substring(1).trim();
                            int amount = Integer.valueOf(price.replace(".", ""));
                            productInfo = new ProductInfo();
                            productInfo.setAmount(amount);
                            productInfo.setPId(productCode);
                            productInfo.setBody(description);
                            productInfo.setSubject(subject);
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return productInfo;
            }

            @Override
            protected void onPostExecute(ProductInfo productInfo) {
                // A null result covers both an unknown product code and an unreadable catalogue;
                // the user sees only the generic payment error toast.
                if (productInfo != null) {
                    PaymentActivity.start(activity, productInfo, requestCode);
                } else {
                    Log.w("mob_pay", "do pay failed. not found product." + productCode);
                    Toast.makeText(activity.getApplicationContext(), R.string.payment_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Overwrites the catalogue with the new plist text, creating its folder and the file first
     * when they do not exist; FileWriter truncates any previous content.
     */
    private static void updatePlistFile(Context context, String newProductPlist) {
        try {
            String parent = isUnity ? context.getExternalFilesDir("store").getPath() : context.getFilesDir().getPath() + "/store";
            File plistFile = new File(parent, "productInfo.plist");
            File plistParent = plistFile.getParentFile();
            if (plistParent != null) {
                if (plistParent.exists() || plistParent.mkdirs()) {
                    if (plistFile.exists() || plistFile.createNewFile()) {
                        try (FileWriter fileWriter = new FileWriter(plistFile)) {
                            fileWriter.write(newProductPlist);
                        }
                    }
                }
            }
            Log.d("mob_pay", "sync product info success.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("mob_pay", "sync product info failed. see log. ");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w("mob_pay", "sync product info failed. see log. ");
        }
    }

    /**
     * Builds plist XML in the layout doPay parses: one dict per product with productName,
     * purchased fixed at 0, productID, productDescription and productPrice. A missing field or a
     * wrong type in any product throws JSONException, which syncProductInfo catches, so one bad
     * entry aborts the whole sync.
     */
    private static String toPlistXml(JSONArray json) throws JSONException {
        StringBuilder builder = new StringBuilder();
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                "<plist version=\"1.0\">\n" +
                "<array>\n";
        builder.append(head);
        for (int i = 0; i < json.length(); i++) {
            JSONObject productInfo = json.getJSONObject(i);
            String productName = productInfo.getString("product_name");
            String description = productInfo.getString("description");
            String productCode = productInfo.getString("product_code");
            int productPrice = productInfo.getInt("price");

            builder.append("\t<dict>\n");
            builder.append("\t\t<key>productName</key>\n");
            // Names and descriptions are XML-escaped, so a "<" or "&" in them keeps the file valid.
            builder.append("\t\t<string>").append(TextUtils.htmlEncode(productName)).append("</string>\n");
            builder.append("\t\t<key>purchased</key>\n");
            builder.append("\t\t<integer>").append("0").append("</integer>\n");
            builder.append("\t\t<key>productID</key>\n");
            builder.append("\t\t<string>").append(productCode).append("</string>\n");
            builder.append("\t\t<key>productDescription</key>\n");
            builder.append("\t\t<string>").append(TextUtils.htmlEncode(description)).append("</string>\n");
            builder.append("\t\t<key>productPrice</key>\n");

            // US symbols force a dot as the decimal separator; with a comma, doPay's removal of
            // the dot would leave the comma in place and Integer.valueOf would throw.
            DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            // The server price is an integer in cents: 1999 becomes 19.99f, is formatted as
            // "19.99", and is written after the same one-character prefix that doPay strips.
            builder.append("\t\t<string>").append("\uFFE5").append(decimalFormat.format(productPrice / 100f)).append("</string>\n");
            builder.append("\t</dict>\n");
        }
        builder.append("</array>\n</plist>");
        return builder.toString();
    }
}
