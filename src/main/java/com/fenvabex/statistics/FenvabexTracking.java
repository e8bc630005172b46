package com.fenvabex.statistics;

import android.content.Context;

import com.fenvabex.statistics.api.PromoTrackParameters;
import com.fenvabex.statistics.api.TrackingService;

/**
 * Static front for one TrackingService instance; every track call is silently dropped while no
 * instance exists, before init or after destroy.
 */
final public class FenvabexTracking {
  public static final int SOURCE_TYPE_IMEI = 0;
  public static final int SOURCE_TYPE_GOOGLE_ADID = 1;

  public static final String SOURCE_OUTER = "outer";
  public static final String SOURCE_PROMO_INTER = "inner";
  public static final String SOURCE_PROMO_MGM = "moregame";

  public static final String EVENT_SHOWN = "show";
  public static final String EVENT_CLICKED = "click";
  public static final String EVENT_INSTALLED = "install";
  public static final String EVENT_GET = "get";
  public static final String EVENT_GET_SUCCESS = "buffer";
  public static final String EVENT_VIDEO_PLAY_COMPLETE = "playOver";
  /**
   * The value "palySkip" is sent as it is; changing its spelling changes the event name the server
   * receives.
   */
  public static final String EVENT_VIDEO_CLICK_SKIP = "palySkip";
  public static final String EVENT_MGM_PAGE_IN = "pageIn";
  public static final String EVENT_MGM_PAGE_OUT = "pageOut";

  public static final String POSITION_INTER = "inter";
  public static final String POSITION_SPLASH = "splash";
  public static final String POSITION_BANNER = "banner";
  public static final String POSITION_VIDEO = "video";
  public static final String POSITION_FLOAT = "float";
  public static final String POSITION_MGM_ENTRY = "moregame_butt_main_entry";
  public static final String POSITION_MGM_SELF = "moregame_butt_game_own";
  public static final String POSITION_MGM_ADS = "moregame_promotion";

  private static TrackingService instance = null;
  /**
   * Read only when init builds the service, so it must be set before init to have any effect.
   */
  private static boolean sDebugModule;
  /**
   * Like sDebugModule, this is passed to the service only at init; SOURCE_TYPE_GOOGLE_ADID selects
   * the Google advertising id.
   */
  private static int sSourceType = SOURCE_TYPE_IMEI;

  /**
   * App Tracking Initialization，set the default appKey with app`s package name and the default groupId to -1.
   *
   * @param context Context instance
   */
  public static void init(Context context) {
    init(context, context.getPackageName());
  }

  /**
   * App Tracking Initialization，with the given key and the default groupId -1.
   *
   * @param context Context instance
   * @param appKey  App Key
   */
  public static void init(Context context, String appKey) {
    // -1 means no group, and with forceGroup false tracking starts at once.
    init(context, appKey, -1, false);
  }

  /**
   * App Tracking Initialization，with given app key、group ID.
   *
   * @param context    Context implement
   * @param appKey     Tracking App Key
   * @param groupId    Group Id，set -1 if the group traffic is not needed.
   * @param forceGroup delay tracking while no group id is set
   */
  public static void init(Context context, String appKey, int groupId, boolean forceGroup) {
    // Each call builds a new service with its own lifecycle callbacks, so an earlier one is
    // released once the new one stands.
    TrackingService service = new TrackingService(context, appKey, groupId, forceGroup, sDebugModule, sSourceType);
    destroy();
    instance = service;
  }

  /**
   * Open debug model.
   *
   * @param isDebugging true if you need to open debug mode，otherwise false.
   */
  public static void setDebugModule(boolean isDebugging) {
    sDebugModule = isDebugging;
  }

  public static void setDeviceIdSource(int sourceType) {
    sSourceType = sourceType;
  }

  public static void destroy() {
    // The service's lifecycle callbacks and delayed posts go with it.
    if (instance != null)
      instance.release();
    instance = null;
  }

  /**
   * Set max time gap of tow session for current one session end and the other one start.
   *
   * @param millis max gap time in millis seconds.
   */
  public static void setSessionContinueMillis(long millis) {
    if (instance != null)
      instance.setSessionContinueMillis(millis);
  }

  /**
   * Set traffic group ID manually.
   *
   * @param id group id
   */
  public static void setGroupId(int id) {
    if (instance != null)
      instance.setGroupId(id);
  }

  /**
   * Track a purchase event
   *
   * @param currency currency code in ISO 4217 format, eg. USD / CNY
   * @param cost     the actual purchase cost
   * @param item     the purchase item's ID
   */
  public static void trackPurchase(String currency, double cost, String item) {
    if (instance != null)
      instance.trackPurchase(currency, cost, item);
  }

  /**
   * Track a custom event
   *
   * @param eventName     the custom event's name
   * @param eventContents event contents
   */
  public static void trackCustomEvent(String eventName, String... eventContents) {
    trackCustomEvent(false, eventName, eventContents);
  }

  /**
   * Track a custom event
   *
   * @param isCustomEvent True : send as a "custom" action with the given event name.
   * @param eventName     the custom event's name
   * @param eventContents event contents
   */
  public static void trackCustomEvent(boolean isCustomEvent, String eventName, String... eventContents) {
    if (instance != null)
      instance.trackCustomEvent(false, isCustomEvent, eventName, eventContents);

  }

  /**
   * For third platform pay SDK integration.
   *
   * @param eventName     custom event name
   * @param eventContents event contents
   */
  public static void trackThirdPlatformPayEvent(String eventName, String... eventContents) {
    trackThirdPlatformPayEvent(false, eventName, eventContents);
  }

  /**
   * For third platform pay SDK integration.
   *
   * @param isCustomEvent True : send as a "custom" action with the given event name.
   * @param eventName     custom event name
   * @param eventContents event contents
   */
  public static void trackThirdPlatformPayEvent(boolean isCustomEvent, String eventName, String... eventContents) {
    if (instance != null)
      instance.trackCustomEvent(true, isCustomEvent, eventName, eventContents);
  }

  /**
   * @param clickAction click | show
   * @param showType include splash、 banner 、 float、 video 、inter
   */
  public static void trackOuterAdEvent(String clickAction, String showType) {
    if (instance != null)
      instance.trackOuterAdEvent(clickAction, showType);
  }

  /**
   * Unlike the deprecated overload, the position here comes unchanged from the parameters.
   */
  public static void trackPromoAdEvent(PromoTrackParameters parameters) {
    if (instance != null)
      instance.trackInnerPromo(parameters);
  }

  /**
   * Track promo events.
   */
  @Deprecated
  public static void trackPromoAdEvent(String promotedAppId, String promoType, String action,
                                       String pictureId, String position, String location) {
    if (instance != null)
      instance.trackInnerPromo(promotedAppId, promoType, action, pictureId,
        promoType.equals(SOURCE_PROMO_INTER) ? POSITION_INTER : position, location);
  }
}
