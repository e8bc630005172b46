/*
 * Source-only marker for int parameters that hold a payment-way code.
 */
package com.fenvabex.libmobpay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PayWays {
}
