/*
 * Blocking POST: it sends a UTF-8 body and reads the whole answer as UTF-8 text, returns null on a
 * non-2xx code or an IOException, and disconnects in finally.
 */
package com.fenvabex.libmobpay.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 阻塞的 HTTP 请求，不能在主线程调用。
 */
public final class HttpUtils {

    /**
     * @return 应答内容；请求失败或应答码不是 2xx 时返回 null
     */
    public static String doPost(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 302
            // gives 3 and 404 gives 4, and both return null.
            if (code / 100 != 2) {
                Log.w("mob_pay", "post failed. " + url + " code = " + code);
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads 4 KB at a time until read returns -1 at the end of the stream, so the answer
            // can be any length.
            while ((length = is.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            is.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            Log.w("mob_pay", "post failed. " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
