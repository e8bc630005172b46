/*
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex digits, the form used by
 * the signatures that TencentOrderInfoUtils.getSign builds.
 */
package com.fenvabex.libmobpay.tencent;

import java.security.MessageDigest;

public class TencentSignUtils {

    public static String sign(String content) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII content
            // depends on that charset.
            String str = byteArray2HexStr(md5.digest(content.getBytes()));
            return str.toUpperCase();
        } catch (Exception e) {
            // A failed MD5 lookup is rethrown unchecked, so callers need no checked exception
            // handling.
            throw new RuntimeException(e);
        }
    }

    private static String byteArray2HexStr(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0, length = data.length; i < length; i++) {
            int temp = data[i] & 0xFF;
            // Pads bytes below 0x10 to two digits: 0x0A gives "a", which is written as "0a".
            if (Integer.toHexString(temp).length() == 1) {
                stringBuilder.append("0").append(Integer.toHexString(temp));
            } else {
                stringBuilder.append(Integer.toHexString(temp));
            }
        }
        return stringBuilder.toString();
    }
}
