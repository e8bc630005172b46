/*
 * Serializable product bean, so it can be passed in an Intent; BasePayReq caches only the id and
 * amount and rebuilds a product from those two.
 */
package com.fenvabex.libmobpay.model;

import java.io.Serializable;

/**
 * 商品信息实体类，金额以分为单位。
 */
public class ProductInfo implements Serializable {
    private String pId;
    private String subject;
    private String body;
    /**
     * Whole smallest units, so 1250 means 12.50; an int tops out near 21.4 million major units.
     */
    private int amount;

    public String getPId() {
        return pId;
    }

    public void setPId(String pId) {
        this.pId = pId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
