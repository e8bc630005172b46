/*
 * Wrappers that log debug and warning messages under the fixed tag fenvabex.
 */
package com.fenvabex.utils;

import android.util.Log;

public final class LogUtils {
  private static final String TAG = "fenvabex";

  public static void D(String msg) {
    Log.d(TAG, msg);
  }

  public static void W(String msg) {
    Log.w(TAG, msg);
  }
}
