package com.fenvabex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's manifest meta-data. {@link #init(Context)} hands over the application context before use.
 */
public final class MetaDataUtils {
  private static Context sContext;

  public static void init(Context context) {
    sContext = context.getApplicationContext();
  }

  public static String getStringValue(String key) {
    Bundle metaData = getMetaData();
    // getString gives null for a value that is not a string. A manifest value of 123 is read as a
    // number, so this gives null while getValueCaseToString gives "123".
    return metaData == null ? null : metaData.getString(key);
  }

  /**
   * A value of any type (a number in the manifest is read as one) as a string.
   */
  public static String getValueCaseToString(String key) {
    Bundle metaData = getMetaData();
    Object value = metaData == null ? null : metaData.get(key);
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Read fresh on every call. Needs init first.
   */
  private static Bundle getMetaData() {
    try {
      return sContext.getPackageManager()
        .getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }
}
