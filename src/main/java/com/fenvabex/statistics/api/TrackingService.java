/*
 * Builds analytics events for the host app and posts each one, signed, to a tracking host. The
 * constructor reads the package name, version, channel meta-data, time zone and stored
 * preferences, sends a launch event and registers itself for activity lifecycle callbacks. Those
 * callbacks then drive install/active and sessionIn/sessionOut events, while the public methods
 * add purchase, custom and ad events. Every event ends in getDeviceIdAndDoTrack. When forceGroup
 * is set and groupId is still -1, events from the constructor and the callbacks wait four seconds
 * on trackHandler, and release() detaches the instance.
 */
package com.fenvabex.statistics.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.statistics.bean.AdTrackReqBean;
import com.fenvabex.statistics.bean.BaseTrackReqBean;
import com.fenvabex.statistics.bean.UserTrackReqBean;
import com.fenvabex.statistics.exception.FenvabexTrackException;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.JacksonUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.HttpException;

public class TrackingService implements Application.ActivityLifecycleCallbacks {
  private static final String KEY_FIRST_PLAY = "first_play";
  private static final String CHANNEL_KEY = "FENVABEX_CHANNEL";
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static final String TAG = "fenvabex-statistics";
  private static final String JOIN_PRE = "/event_pre";
  private static final String JOIN_CUSTOM = "/event_custom";
  private static final String JOIN_PROMO = "/promo";

  private static final String KEY_SESSION_FLAG = "sessionId";
  private static final String KEY_SIGN = "sign";

  private static final String CHANNEL_GOOGLE_PLAY = "GOOGLE_PLAY";

  /**
   * -1 means not loaded, and updateSessionFlag reloads from preferences in that case; the
   * constructor already loads the stored value, default 0.
   */
  private int mSessionFlag = -1;
  /**
   * A resume starts a new session only if more than this many milliseconds passed since the last
   * pause.
   */
  private long mSessionContinueMillis = 1000L * 60; //60 sec
  /**
   * Starts at 0, so the first AppActivity resume always exceeds the gap and increments the session
   * flag.
   */
  private long mPauseTime;
  private int mSourceType;
  private int groupId;
  private boolean forceGroup;

  /**
   * new Handler() binds to the looper of the thread running the constructor, so construction needs
   * a looper thread, and delayed events run on that thread.
   */
  private Handler trackHandler = new Handler();

  private Context mContext;

  private String mAppId;
  private String mAppKey;
  private String mChannel;
  private String mTimeZone;
  private String mVersion;
  private String mHostUrl;

  private SimpleDateFormat mTimeFormat;
  private SharedPreferences mSharedPreference;
  private boolean mFirstPlay;

  public TrackingService(Context context, String appKey, int groupId, boolean forceGroup, boolean isDebugging, int sourceType) {
    // Debug builds send to a local-network host instead of the production endpoint; the settings
    // fenvabex.track.debug.url and fenvabex.track.url can name other hosts.
    mHostUrl = isDebugging ? System.getProperty("fenvabex.track.debug.url", "http://192.168.0.23:28080/log_entry")
      : System.getProperty("fenvabex.track.url", "https://track.example/v2");
    mAppKey = appKey;
    this.groupId = groupId;
    this.forceGroup = forceGroup;

    // The application context is kept and later cast to Application to register and unregister the
    // lifecycle callbacks.
    mContext = context.getApplicationContext();
    mTimeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    mSharedPreference = mContext.getSharedPreferences("track", Context.MODE_PRIVATE);
    // Defaults to true when nothing is stored, so a fresh install reports install once through
    // trackActive.
    mFirstPlay = mSharedPreference.getBoolean(KEY_FIRST_PLAY, true);
    mSourceType = sourceType;
    getTimezone();

    // Throws before the callbacks are registered, so a rejected key leaves no listener behind; a
    // null key fails with a NullPointerException from isEmpty.
    checkAppKey();
    getAppParam();
    getSessionFlag();

    ((Application)mContext).registerActivityLifecycleCallbacks(this);

    // The launch event waits 4000 ms while a group is forced but unknown; groupId is read only
    // when the event is sent, so a setGroupId call within that window adds the id to it.
    if (forceGroup && groupId == -1) {
      trackHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          trackLauncher();
        }
      }, 4 * 1000);
    }
    else {
      trackLauncher();
    }
  }

  /**
   * Get device's time zone info, most of the device will get this info.
   */
  private void getTimezone() {
    try {
      TimeZone timeZone = TimeZone.getDefault();
      boolean inDaylightTime = timeZone.inDaylightTime(new Date());
      // The short display name for the current offset uses the daylight form only while daylight
      // time applies; any failure leaves mTimeZone null.
      mTimeZone = timeZone.getDisplayName(inDaylightTime, TimeZone.SHORT);
    }
    catch (AssertionError | Exception e) {
    }
  }

  //region Outer Interface Methods
  public void setSessionContinueMillis(long millis) {
    this.mSessionContinueMillis = millis;
  }

  public void trackPurchase(String currencyType, double actualCost, String purchaseItem) {
    UserTrackReqBean userTrackReqBean = new UserTrackReqBean();
    userTrackReqBean.setAppId(mAppId);
    userTrackReqBean.setChannel(mChannel);
    userTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    userTrackReqBean.setLocalTimeZone(mTimeZone);
    userTrackReqBean.setDeviceType("Android");
    userTrackReqBean.setVersion(mVersion);
    // Events outside sessions send -1; only trackSession sends the running counter.
    userTrackReqBean.setSessionFlag(-1);
    userTrackReqBean.setActionType("purchase");
    userTrackReqBean.setCurrency(currencyType);
    userTrackReqBean.setPurchaseCost(actualCost);
    userTrackReqBean.setPurchaseItem(purchaseItem);
    getDeviceIdAndDoTrack(JOIN_PRE, userTrackReqBean);
  }

  public void trackCustomEvent(boolean isTpPay, boolean isCustomEvent, String eventName, String... eventContents) {
    UserTrackReqBean userTrackReqBean = new UserTrackReqBean();
    userTrackReqBean.setAppId(mAppId);
    userTrackReqBean.setChannel(mChannel);
    userTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    userTrackReqBean.setLocalTimeZone(mTimeZone);
    userTrackReqBean.setDeviceType("Android");
    userTrackReqBean.setActionSource(isTpPay ? "tp_pay" : null);
    userTrackReqBean.setVersion(mVersion);
    userTrackReqBean.setSessionFlag(-1);

    // A custom event keeps the name in its own field and posts to /event_custom; otherwise the
    // name itself becomes the action type and posts to /event_pre.
    if (isCustomEvent) {
      userTrackReqBean.setActionType("custom");
      userTrackReqBean.setCustomEvent(eventName);
    }
    else {
      userTrackReqBean.setActionType(eventName);
    }

    if (eventContents != null && eventContents.length > 0) {
      try {
        // At most eight values map to setV1..setV8; with ten values, indexes 0 to 7 are set and
        // the last two are dropped. The catches sit outside the loop, so one failing setter skips
        // all later values.
        for (int i = 0; i < eventContents.length && i <= 7; ++i) {
          userTrackReqBean.getClass().getMethod("setV" + (i + 1), String.class).invoke(userTrackReqBean, eventContents[i]);
        }
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    getDeviceIdAndDoTrack(isCustomEvent ? JOIN_CUSTOM : JOIN_PRE, userTrackReqBean);
  }
  //endregion

  private void trackLauncher() {
    UserTrackReqBean userTrackReqBean = new UserTrackReqBean();
    userTrackReqBean.setAppId(mAppId);
    userTrackReqBean.setChannel(mChannel);
    userTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    userTrackReqBean.setLocalTimeZone(mTimeZone);
    userTrackReqBean.setDeviceType("Android");
    userTrackReqBean.setDeviceModel(Build.MODEL);
    userTrackReqBean.setOsVersion(Build.VERSION.RELEASE);
    userTrackReqBean.setVersion(mVersion);
    userTrackReqBean.setActionType("launch");
    userTrackReqBean.setSessionFlag(-1);

    getDeviceIdAndDoTrack(JOIN_PRE, userTrackReqBean);
  }

  /**
   * Track activing action: "install" on the first play, "active" afterwards.
   */
  private void trackActive() {
    UserTrackReqBean userTrackReqBean = new UserTrackReqBean();
    userTrackReqBean.setAppId(mAppId);
    userTrackReqBean.setChannel(mChannel);
    userTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    userTrackReqBean.setLocalTimeZone(mTimeZone);
    userTrackReqBean.setDeviceType("Android");
    userTrackReqBean.setDeviceModel(Build.MODEL);
    userTrackReqBean.setOsVersion(Build.VERSION.RELEASE);
    userTrackReqBean.setVersion(mVersion);
    userTrackReqBean.setSessionFlag(-1);

    // The flag is cleared in memory and stored asynchronously with apply(), so later events in
    // this process and later launches report active.
    if (mFirstPlay) {
      userTrackReqBean.setActionType("install");
      mFirstPlay = false;
      mSharedPreference.edit().putBoolean(KEY_FIRST_PLAY, mFirstPlay).apply();
    }
    else {
      userTrackReqBean.setActionType("active");
    }

    getDeviceIdAndDoTrack(JOIN_PRE, userTrackReqBean);
  }

  /**
   * @param isIn Track when app is in foreground or not。
   */
  private void trackSession(boolean isIn) {
    UserTrackReqBean userTrackReqBean = new UserTrackReqBean();
    userTrackReqBean.setAppId(mAppId);
    userTrackReqBean.setChannel(mChannel);
    userTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    userTrackReqBean.setLocalTimeZone(mTimeZone);
    userTrackReqBean.setDeviceType("Android");
    userTrackReqBean.setVersion(mVersion);
    userTrackReqBean.setSessionFlag(mSessionFlag);
    userTrackReqBean.setActionType(isIn ? "sessionIn" : "sessionOut");

    getDeviceIdAndDoTrack(JOIN_PRE, userTrackReqBean);
  }

  /**
   * Track sdk api events
   *
   * @param actionType  click | show
   * @param showType    eg. splash、banner、float、video、inter
   */
  public void trackOuterAdEvent(String actionType, String showType) {
    AdTrackReqBean adTrackReqBean = new AdTrackReqBean();
    adTrackReqBean.setAppId(mAppId);
    adTrackReqBean.setDeviceType("Android");
    adTrackReqBean.setChannel(mChannel);
    adTrackReqBean.setVersion(mVersion);
    adTrackReqBean.setActionType(actionType);
    adTrackReqBean.setAdSource("outer");
    adTrackReqBean.setAdShowType(showType);
    adTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    adTrackReqBean.setLocalTimeZone(mTimeZone);

    getDeviceIdAndDoTrack(JOIN_PROMO, adTrackReqBean);
  }

  public void trackInnerPromo(PromoTrackParameters parameters) {
    AdTrackReqBean adTrackReqBean = new AdTrackReqBean();
    adTrackReqBean.setAppId(mAppId);
    adTrackReqBean.setDeviceType("Android");
    adTrackReqBean.setChannel(mChannel);
    adTrackReqBean.setVersion(mVersion);
    adTrackReqBean.setPromotedAppId(parameters.getAdAppId());
    adTrackReqBean.setAdSource(parameters.getPromoType());
    adTrackReqBean.setActionType(parameters.getAction());
    adTrackReqBean.setAdShowType(parameters.getExtData("position"));
    adTrackReqBean.setPictureId(parameters.getExtData("picture.ids"));
    adTrackReqBean.setAdLocation(parameters.getExtData("location"));
    adTrackReqBean.setVideoId(parameters.getExtData("video.ids"));
    adTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    adTrackReqBean.setLocalTimeZone(mTimeZone);

    getDeviceIdAndDoTrack(JOIN_PROMO, adTrackReqBean);
  }

  /**
   * Track Inner Ads.
   *
   * @param promotedAppId promoted game's bundle id
   * @param adSource      promo type, eg. inner、moregame
   * @param action        show | click
   * @param pictureId     ad pic`s id
   * @param showType      ad position
   * @param location      where does the ad display, eg. finish、profile.
   */
  @Deprecated
  public void trackInnerPromo(String promotedAppId, String adSource, String action, String pictureId,
                              String showType, String location) {
    AdTrackReqBean adTrackReqBean = new AdTrackReqBean();
    adTrackReqBean.setAppId(mAppId);
    adTrackReqBean.setDeviceType("Android");
    adTrackReqBean.setChannel(mChannel);
    adTrackReqBean.setVersion(mVersion);
    adTrackReqBean.setPromotedAppId(promotedAppId);
    adTrackReqBean.setAdSource(adSource);
    adTrackReqBean.setActionType(action);
    adTrackReqBean.setAdShowType(showType);
    adTrackReqBean.setPictureId(pictureId);
    adTrackReqBean.setAdLocation(location);
    adTrackReqBean.setLocalTime(mTimeFormat.format(new Date()));
    adTrackReqBean.setLocalTimeZone(mTimeZone);

    getDeviceIdAndDoTrack(JOIN_PROMO, adTrackReqBean);
  }

  private void getDeviceIdAndDoTrack(String joinUrl, BaseTrackReqBean trackReqBean) {
    // -1 means no group, and the bean's field is then left unset; groupId is read here at send
    // time, not when a delayed event was scheduled.
    if (groupId != -1)
      trackReqBean.setGroupId(groupId);

    Observable.just(trackReqBean)
      .map(new Function<BaseTrackReqBean, BaseTrackReqBean>() {
        @Override
        public BaseTrackReqBean apply(BaseTrackReqBean baseTrackReqBean) throws Exception {
          // A GOOGLE_PLAY channel or the Google advertising-id source picks the Play-based id;
          // anything else, including a null channel, uses getDeviceIdentifiers. This runs on
          // Schedulers.single(), so lookups happen one at a time off the main thread.
          if (CHANNEL_GOOGLE_PLAY.equals(mChannel) || mSourceType == FenvabexTracking.SOURCE_TYPE_GOOGLE_ADID) {
            baseTrackReqBean.setUdid(DeviceUtils.getDeviceIdByGooglePlay(mContext));
          }
          else {
            baseTrackReqBean.setUdid(DeviceUtils.getDeviceIdentifiers());
          }
          return baseTrackReqBean;
        }
      })
      .subscribeOn(Schedulers.single())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Observer<BaseTrackReqBean>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(BaseTrackReqBean o) {
          // Back on the main thread, the bean is serialized once, and that same JSON string is
          // both signed and sent, so the sign header matches the body exactly.
          String url = mHostUrl + joinUrl;
          String jsonParam = JacksonUtils.beanAsString(o);
          String sign = signParam(jsonParam);
          HttpRequest httpRequest = new HttpRequest.ClientBuilder()
            .addHeaderParams(KEY_SIGN, sign)
            .addBodyParams(jsonParam)
            .build();
          // The failure callback only logs; nothing is retried or queued, so a failed event is
          // lost.
          HttpUtils.getInstance().post(this, url, httpRequest, new StringCallback() {
            @Override
            public void onFailure(Throwable throwable) {
              if (throwable != null) {
                if (throwable instanceof HttpException) {
                  Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = " + ((HttpException) throwable).code());
                }
                else {
                  Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = " + throwable.getMessage());
                }
              }
              else {
                Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = null");
              }
            }

            @Override
            public void onSuccess(String response) {
              // o and trackReqBean are the same object, so the logged udid is the one filled in by
              // map.
              Log.i(TAG, "Track success. ActionType = " + trackReqBean.getActionType() + " | uid = " + o.getUdid());
            }
          });

        }

        @Override
        public void onError(Throwable e) {
          // Reached when the id lookup in map throws; the event is then dropped without a request.
          Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      });
  }

  private void checkAppKey() {
    if (mAppKey.isEmpty()) {
      throw new FenvabexTrackException("appKey is invalid.");
    }

    Log.d(TAG, "app key:" + mAppKey);
  }

  private void getAppParam() {
    mAppId = mContext.getPackageName();
    PackageManager packageManager = mContext.getPackageManager();

    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(mAppId, 0);
      ApplicationInfo appInfo = packageManager.getApplicationInfo(mAppId, PackageManager.GET_META_DATA);

      if (null != packageInfo) {
        mVersion = packageInfo.versionName;
      }

      // Read from the FENVABEX_CHANNEL meta-data entry; if the package lookup throws, both
      // mVersion and mChannel stay null.
      mChannel = appInfo.metaData.getString(CHANNEL_KEY);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  //region: Session Flag
  private void updateSessionFlag() {
    // Reload if not loaded, then add one and persist; a stored 4 becomes 5, and the next process
    // continues from 5.
    if (-1 == mSessionFlag) {
      getSessionFlag();
    }

    ++mSessionFlag;
    mSharedPreference.edit().putInt(KEY_SESSION_FLAG, mSessionFlag).apply();
  }

  private void getSessionFlag() {
    mSessionFlag = mSharedPreference.getInt(KEY_SESSION_FLAG, 0);
  }
  //endregion

  //region Tracking Params Sign
  private String signParam(String paramStr) {
    try {
      // The signature is the MD5 of the JSON body followed by the app key, so the server needs the
      // same key to check it; getBytes() uses the platform default charset.
      String originStr = paramStr + mAppKey;
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      byte[] digest = messageDigest.digest(originStr.getBytes());

      StringBuilder sb = new StringBuilder();

      for (byte aDigest : digest) {
        // Masking with 0xFF maps a negative byte to 0..255: -1 gives "ff", and 10 gives "a",
        // padded to "0a". The result is always 32 lowercase hex characters.
        String s = Integer.toHexString(0xFF & aDigest);
        if (s.length() == 1) {
          sb.append(0);
        }
        sb.append(s);
      }

      return sb.toString();
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    // Reached only when MD5 is unavailable, and the sign header then carries null.
    return null;
  }
  //endregion

  //region: App Lifecycle Callbacks
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Only the exact class com.fenvabex.AppActivity counts; subclasses and other activities are
    // ignored.
    if (isAppActivity(activity))  {
      // Uses the same four-second deferral as the launch event while a forced group id is still
      // missing.
      if (forceGroup && groupId == -1) {
        trackHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            trackActive();
          }
        }, 4 * 1000);
      }
      else {
        trackActive();
      }
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  /**
   * When front ground activity change from A to B, A paused & B resumed, in between the following event sequence:
   * A paused -> B created -> B started -> B resumed -> A stopped
   * When back to A from B, others are the same except B stopped replaced by B destroyed.
   */
  @Override
  public void onActivityResumed(Activity activity) {
    if (isAppActivity(activity)) {
      // With the 60 s default, a resume 30 s after the pause keeps the session, while a resume 90
      // s after it increments the flag before sessionIn is sent.
      if ((System.currentTimeMillis() - mPauseTime) > mSessionContinueMillis) {
        updateSessionFlag();
      }

      if (forceGroup && groupId == -1) {
        trackHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            trackSession(true);
          }
        }, 4 * 1000);
      }
      else {
        trackSession(true);
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (isAppActivity(activity)) {
      // Recorded before any deferral, so the gap is measured from the real pause time.
      mPauseTime = System.currentTimeMillis();
      if (forceGroup && groupId == -1) {
        trackHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            trackSession(false);
          }
        }, 4 * 1000);
      }
      else {
        trackSession(false);
      }
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only the main activity's end cancels the pending delayed events; other screens closing
    // leave them queued.
    if (isAppActivity(activity)) {
      // A null token removes every pending runnable of this handler, including a launch event not
      // yet sent.
      trackHandler.removeCallbacksAndMessages(null);
    }
  }

  private boolean isAppActivity(Object activity) {
    try {
      // The class is looked up by name on every call; if it is absent, the stack trace is printed
      // and false is returned, so no lifecycle event is ever tracked.
      Class cls = Class.forName("com.fenvabex.AppActivity");
      if (activity.getClass() == cls) {
        return true;
      }
    }
    catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return false;
  }
  //endregion

  /**
   * Unregisters the lifecycle callbacks and cancels the pending delayed events.
   */
  public void release() {
    ((Application)mContext).unregisterActivityLifecycleCallbacks(this);
    // Pending delayed events are dropped, not sent.
    trackHandler.removeCallbacksAndMessages(null);
  }

  public void setGroupId(int groupId) {
    // Deferred events already queued pick up the new value when they run, and a value other than
    // -1 stops later lifecycle events from waiting.
    this.groupId = groupId;
  }
}
