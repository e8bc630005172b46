/*
 * Signs a string with an RSA private key given as Base64 text and returns the signature as Base64.
 */
package com.fenvabex.libmobpay.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public final class AliSignUtils {

    /**
     * @param privateKey PKCS8 格式、Base64 编码的私钥
     * @param rsa2       true: SHA256withRSA；false: SHA1withRSA
     * @return Base64 编码的签名，私钥无法读取时返回 null
     */
    public static String sign(String content, String privateKey, boolean rsa2) {
        try {
            // The decoded bytes must form a PKCS8 RSA key, or generatePrivate throws.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line, with no line breaks or trailing newline.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
