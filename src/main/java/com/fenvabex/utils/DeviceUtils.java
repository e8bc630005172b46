package com.fenvabex.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Device identifiers. {@link #init(Context)} hands over the application context before use.
 */
public final class DeviceUtils {
  private static Context sContext;

  public static void init(Context context) {
    // Only the application context is kept, so no activity is held.
    sContext = context.getApplicationContext();
  }

  /**
   * @return the device's ANDROID_ID
   */
  public static String getDeviceIdentifiers() {
    // Needs init first, because sContext is null until then.
    return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Blocking: the Google advertising id, through Google Play services.
   */
  public static String getDeviceIdByGooglePlay(Context context)
    throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    // Uses the context passed in, not sContext, so it needs no init. It blocks and must not run on
    // the main thread.
    return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
  }
}
