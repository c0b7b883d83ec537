/*
 * Holds the activity and context as static state shared across the native side, and offers device
 * queries, lifecycle hooks, in-app update checks and a dispatcher for calls from the Flutter side.
 * initialize must run first. It stores the activity in both static fields and hands it to the
 * other helpers. Until then, several getters return an empty or zero value. Each lifecycle method
 * forwards its event to FlutterBridge as a "psUtil" route event and to GameSpecificHandler.
 * onResume and onStop toggle activityResumed, which isAppInactive and isAppInForeground combine
 * with Launcher.isForeground. handleDartCall maps an action name to one of the getters and returns
 * the result as a string.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import in.mellavo.GameSpecificHandler;
import in.mellavo.common.ads.AdIntelligenceLoader;
import in.mellavo.common.network.FlutterBridge;
import in.mellavo.common.network.Launcher;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class AppUtil {

  /**
   * Set only by initialize. It hosts dialogs and toasts on its UI thread and serves display,
   * battery and telephony lookups.
   */
  private static Activity currentActivity;
  /**
   * True from onResume until onStop.
   */
  private static boolean activityResumed;
  /**
   * Set by initialize (to the activity) or by setContext. The package, settings, connectivity,
   * memory and version lookups read it.
   */
  private static Context appContext;
  /**
   * Used both as the total time and as the tick interval of the countdown started in initialize.
   */
  private static int timerDurationMs = 1500;
  /**
   * Created by checkForcedUpdate. The Install button of the ready dialog uses it only when it is
   * non-null.
   */
  private static AppUpdateManager updateManager;
  /**
   * Time of the last real connectivity query, in seconds. It starts at 0, so the first call always
   * queries.
   */
  private static long lastNetworkCheckTime = 0;
  /**
   * Cached answer returned while the five-second window is open. It starts as true.
   */
  private static boolean networkAvailable = true;

  /**
   * Reflects connectivity only, so it inherits the five-second cache of hasNetworkConnectivity.
   */
  public static boolean isAppActive() {
    if (!hasNetworkConnectivity()) {
      return false;
    }
    return true;
  }

  /**
   * Returns false when the package has no launch intent. Requires appContext to be set.
   */
  public static boolean launchApp(String packageName) {
    PackageManager manager = appContext.getPackageManager();
    Intent i = manager.getLaunchIntentForPackage(packageName);
    if (i != null) {
      appContext.startActivity(i);
      return true;
    } else {
      return false;
    }
  }

  /**
   * The result goes first to GameSpecificHandler, then to the Facebook callback manager. Only when
   * neither handled it, and request code 100 came back RESULT_OK with data, is the first speech
   * recognition result logged. When the callback manager is null, the speech check is skipped as
   * well.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
      boolean handled = GameSpecificHandler.handleActivityResult(requestCode, resultCode, data);

      CallbackManager callbackManager = FacebookHelper.getCallbackManager();
      if (!handled && callbackManager != null) {
        handled = callbackManager.onActivityResult(requestCode, resultCode, data);
        if (!handled && requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
          ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          Log.i("Crossword 2.0", "Result of speech input:" + result.get(0));
        }
      }
  }

  /**
   * savedInstanceState is not read.
   */
  public static void onCreate(Bundle savedInstanceState) {
    GameSpecificHandler.onStartHook();
  }

  public static void onDestroy() {
    FlutterBridge.queueRouteEvent("psUtil", "onDestroy");
    GameSpecificHandler.onStopHook();
  }

  public static void onPause() {
    FlutterBridge.queueRouteEvent("psUtil", "onPause");
    GameSpecificHandler.sendShareDataRequest();
    Analytics.sendReport("App paused");
  }

  /**
   * A long absence restarts the app; otherwise the last active time is reset to 0. In both cases
   * the restart event reaches Flutter and onAppCreate runs.
   */
  public static void onRestart(Context c) {
    Log.d("Crossword 2.0", "activity re-starting");
    if (GameSpecificHandler.isAwayTooLong()) {
      GameSpecificHandler.restartApp(c);
    } else {
      GameSpecificHandler.setLastActiveTime(0);
    }
    FlutterBridge.queueRouteEvent("psUtil", "onRestart");
    GameSpecificHandler.onAppCreate(c);
  }

  /**
   * The flag is set before isAppInactive is consulted, so the app-open work depends only on
   * Launcher.isForeground. For example, with Launcher.isForeground false, isAppInactive returns
   * true and the open is tracked, server time is requested and shared data is fetched. With it
   * true, all three are skipped.
   */
  public static void onResume() {
    Log.d("Crossword 2.0", "activity resuming");
    activityResumed = true;
    FlutterBridge.queueRouteEvent("psUtil", "onResume");
    if (isAppInactive()) {
      Analytics.trackAppOpen();
      ServerTimeSync.requestServerTime();
      GameSpecificHandler.requestSharedData();
    }

    Analytics.sendReport("App resumed");
  }

  public static void onStart() {
    Log.d("Crossword 2.0", "activity starting");
    FlutterBridge.queueRouteEvent("psUtil", "onStart");
    GameSpecificHandler.onTestNotif();
  }

  /**
   * Clearing the flag makes isAppInactive return true and leaves isAppInForeground depending on
   * Launcher.isForeground alone.
   */
  public static void onStop() {
    activityResumed = false;
    FlutterBridge.queueRouteEvent("psUtil", "onStop");
    GameSpecificHandler.startDailyTracking();
  }

  /**
   * Needs currentActivity set, because the dialog is built and shown on its UI thread. Install
   * completes an update that has already been downloaded.
   */
  public static void showUpdateReadyDialog() {
    currentActivity.runOnUiThread(() -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
      String message = "New update is ready!";
      builder.setMessage(message).setTitle("Download Completed");

      builder.setPositiveButton(
          "Install",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (updateManager != null) {
                updateManager.completeUpdate();
              }
            }
          });

      AlertDialog dialog = builder.create();
      dialog.show();
    });
  }

  /**
   * Replaces only appContext; currentActivity is untouched.
   */
  public static void setContext(Context inputContext) {
    appContext = inputContext;
  }

  /**
   * Without a live activity the message is only logged.
   */
  public static void showMessage(final String message) {
    if (currentActivity != null && !currentActivity.isFinishing()) {
      currentActivity.runOnUiThread(
          () -> {
            Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          });
    } else {
      Log.i("Crossword 2.0", "Activity not set in showMessage");
    }
  }

  /**
   * The advertising ID lookup blocks, so it runs on a background thread; onPostExecute then builds
   * the event on the main thread. If the lookup throws, the initial "" and false are sent.
   */
  public static void fetchAdvertiserId() {

    new AsyncTask<Void, Void, Void>() {

      String advertiserId = "";
      boolean isLimitAdTrackingEnabled = false;

      @Override
      protected Void doInBackground(Void... params) {

        Log.i("Crossword 2.0", "advid: trying to retrieve adv id:");
        /* Getting adv id info */
        try {
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);

          advertiserId = adInfo.getId();
          isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        try {
          JSONObject event = new JSONObject();
          event.put("route", "native");
          event.put("action", "blockingCalls");
          event.put("advertiserId", advertiserId);
          event.put("isLimitAdTracking", isLimitAdTrackingEnabled);
          FlutterBridge.sendOrQueue(event.toString(), false, true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.execute();
  }

  /**
   * The version tag selects the mode. "0" disables the check. "1" asks for a flexible update and,
   * once it is downloaded, shows the ready dialog. "2" asks for an immediate update. For any other
   * tag, no flow is started here, but a download reported to the listener is completed without a
   * dialog. The listener is registered before update info is requested, so install state changes
   * from the flow reach it.
   */
  public static void checkForcedUpdate() {
    String versionTag = GameSpecificHandler.getVersionTag();
    if (versionTag.equals("0")) return;

    updateManager = AppUpdateManagerFactory.create(appContext);
    InstallStateUpdatedListener installStateListener =
        installState -> {

          updateManager.getAppUpdateInfo();
          Log.i("Crossword 2.0", "force update install start");

          if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            if (!versionTag.equals("0")) {
              try {
                if (versionTag.equals("1")) {
                  showUpdateReadyDialog();
                } else {
                  updateManager.completeUpdate();
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } else if (installState.installStatus() == InstallStatus.INSTALLED || installState.installStatus() == InstallStatus.INSTALLING) {
          } else if (installState.installStatus() == InstallStatus.FAILED) {
          }
        };

    Log.i("Crossword 2.0", "this is force update v " + versionTag);

    updateManager.registerListener(installStateListener);
    Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();

    appUpdateInfoTask.addOnSuccessListener(
        appUpdateInfo -> {
          try {
            Log.i("Crossword 2.0", "force update start " + appUpdateInfo.updateAvailability());

            // Example: tag "2" with IMMEDIATE allowed starts the immediate flow; tag "1" with only
            // IMMEDIATE allowed starts nothing.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

              Log.i("Crossword 2.0", "force update available");

              appUpdateInfo.availableVersionCode();

              if (!versionTag.equals("0")) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && versionTag.equals("1")) {
                  Log.i("Crossword 2.0", "force update flexible");
                  // Request code 1 is what the update flow's result carries back to the activity.
                  updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, currentActivity, 1);
                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && versionTag.equals("2")) {
                  Log.i("Crossword 2.0", "force update immediate");
                  updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, currentActivity, 1);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        });

    appUpdateInfoTask.addOnFailureListener(
        err -> {
          Log.i("Crossword 2.0", "force update failed");
          err.printStackTrace();
        });
  }

  public static String getAdjustId() {
    return Adjust.getAdid();
  }

  /**
   * Synchronous and blocking, so it must not be called on the main thread. It returns "" when the
   * lookup throws.
   */
  public static String getAdvertiserId() {
    String advertiserId = "";

    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
      advertiserId = adInfo.getId();
    } catch (Exception e) {
    }

    return advertiserId;
  }

  /**
   * On API 21 and later, the level is read as a capacity percentage. Older versions compute
   * level*100/scale from the sticky battery intent, e.g. level 45 and scale 50 give 90. Requires
   * currentActivity.
   */
  public static int getBatteryLevel() {
    int batteryLevel = -1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BatteryManager bm = (BatteryManager) currentActivity.getSystemService(Context.BATTERY_SERVICE);
      batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    } else {
      Intent intent = new ContextWrapper(currentActivity.getApplicationContext())
                              .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      batteryLevel =
          (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }
    return batteryLevel;
  }

  /**
   * Returns the SIM country ISO code. When there is no activity it returns "", and when the lookup
   * throws it logs the exception and returns "".
   */
  public static String getCountry() {
    if (currentActivity == null) {
      Log.i("Crossword 2.0", "Activity not set in getCountry");
      return "";
    }
    String country = "";
    try {
      TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
      country = tm.getSimCountryIso();
    } catch (Exception e) {

      Analytics.logException(e);
    }
    return country;
  }

  public static String getCpuAbi() {
    return Build.CPU_ABI;
  }

  /**
   * Integer division truncates, e.g. 5999 ms gives 5 s.
   */
  public static long getCurrentTimeSeconds() {
    return getCurrentTimeMillis() / 1000;
  }

  public static long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static int getDeviceHeight() {
    if (currentActivity == null) {
      Log.i("Crossword 2.0", "Activity not set in getDeviceHeight");
      return 0;
    }
    DisplayMetrics metrics = new DisplayMetrics();
    currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }

  public static String getDeviceId() {
    if (appContext == null) {
      Log.i("Crossword 2.0", "Context not set in getDeviceId");
      return "";
    }
    // The ANDROID_ID value from secure settings.
    return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  /**
   * Stays 0 when the lookup throws, including when appContext is null.
   */
  public static float getDeviceRefreshRate() {
    float fps = 0;
    try {
      fps = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return fps;
  }

  public static int getDeviceWidth() {
    if (currentActivity == null) {
      Log.i("Crossword 2.0", "Activity not set in getDeviceWidth");
      return 0;
    }
    DisplayMetrics metrics = new DisplayMetrics();
    currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Math.random is below 1, so max is exclusive: randomInt(1, 100000) yields 1 to 99999.
   */
  public static int randomInt(int min, int max) {
    return min + ((int) (Math.random() * (max - min)));
  }

  public static long getTotalMemory() {
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
    // Total memory in bytes, converted to whole MiB, e.g. 3221225472 becomes 3072.
    return memoryInfo.totalMem / 1048576L;
  }

  /**
   * Returns 0 when there is no context or when the package lookup fails.
   */
  public static int getVersionCode() {
    if (appContext == null) {
      Log.i("Crossword 2.0", "Context not set in getVersionCode");
      return 0;
    }
    int versionCode = 0;
    try {
      versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
    } catch (Exception ex) {
    }
    return versionCode;
  }

  /**
   * The action name is read from argument "a". The "forceUpdate" default survives only in the
   * forceUpdate case, which starts the check and returns that name. Unknown actions return null.
   * Numeric and boolean results are turned into strings.
   */
  public static String handleDartCall(MethodCall call) {
    String action = call.argument("a");
    Log.i("Crossword 2.0", "flutter handle Dart Call - action:" + action);
    String result = "forceUpdate";
    switch (action) {
    case "getAdvertiserId":
      result = getAdvertiserId();
      break;
    case "getDeviceId":
      result = getDeviceId();
      break;
    case "getAdjustId":
      result = getAdjustId();
      break;
    case "getCountry":
      result = getCountry();
      break;
    case "getDeviceWidth":
      result = "" + getDeviceWidth();
      break;
    case "getDeviceHeight":
      result = "" + getDeviceHeight();
      break;
    case "getOsVersion":
      result = getOsVersion();
      break;
    case "getDeviceModel":
      result = getDeviceModel();
      break;
    case "isOnline":
      result = "" + isAppActive();
      break;
    case "versionCode":
      result = "" + getVersionCode();
      break;
    case "getDeviceRefreshRate":
      result = "" + getDeviceRefreshRate();
      break;
    case "getTotalMemory":
      result = "" + getTotalMemory();
      break;
    case "forceUpdate":
      checkForcedUpdate();
      break;
    default:
      result = null;
    }

    return result;
  }

  /**
   * Real queries run at most once per five seconds. Example: after a query at 100 s, a call at 104
   * s returns the cached value and a call at 105 s queries again. Any active network counts as
   * available, whatever its connected state.
   */
  public static boolean hasNetworkConnectivity() {
    long cts = getCurrentTimeSeconds();
    if ((cts - lastNetworkCheckTime) < 5) {
      // Query no more than once per 5 seconds
      return networkAvailable;
    }
    // This check comes after the cache check, so within the window the cached value is returned
    // even without a context. A missing context returns false without moving the timestamp.
    if (appContext == null) {
      Log.i("Crossword 2.0", "Context not set in hasNetworkConnectivity");
      return false;
    }
    lastNetworkCheckTime = cts;
    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();

    if (ni != null) {
      networkAvailable = true;
    } else {
      networkAvailable = false;
    }
    return networkAvailable;
  }

  /**
   * The activity is stored first because the helpers and the final user-property collection read
   * it. Experiment and TrackingManager are built only after their setContext calls, because
   * TrackingManager.getInstance throws without a context.
   */
  public static void initialize(Activity activity) {
    currentActivity = activity;
    appContext = currentActivity;
    AdIntelligenceLoader.loadAdIntelligence(activity);
    Analytics.init(currentActivity);
    ServerCall.setContext(currentActivity);
    FacebookHelper.setActivity(currentActivity);
    Experiment.setContext(currentActivity);
    TrackingManager.setContext(currentActivity);
    UserProfile.setContext(currentActivity);
    RuntimeData.init(currentActivity);
    ServerTimeSync.setContext(currentActivity);
    FlutterBridge.initWithActivity(currentActivity);
    new CountDownTimer(timerDurationMs, timerDurationMs) {

      public void onTick(long millisUntilFinished) {
      }

      public void onFinish() {
      }
    }.start();
    try {
      Experiment.getInstance();
      TrackingManager.getInstance();
    } catch (Exception e) {
      e.printStackTrace();
    }
    Analytics.setUserProperties(getCpuAbi(), getDeviceWidth() + "", getDeviceHeight() + "",
        getDeviceModel(), getDeviceId(), getCountry(), isAppActive() + "");
  }

  /**
   * True unless both this class's resumed flag and Launcher.isForeground are set.
   */
  public static boolean isAppInactive() {
    return !(activityResumed && Launcher.isForeground);
  }

  /**
   * Scans the installed applications linearly and stops at the first exact package name match.
   */
  public static boolean isPackageInstalled(String packagename) {
    PackageManager pm = appContext.getPackageManager();
    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    boolean isInstalled = false;
    for (ApplicationInfo packageInfo : packages) {
      String name = packageInfo.packageName;

      if (name.equals(packagename)) {
        isInstalled = true;
        break;
      }
    }
    return isInstalled;
  }

  /**
   * Either flag alone is enough, whereas isAppInactive needs both to report active.
   */
  public static boolean isAppInForeground() {
    return activityResumed || Launcher.isForeground;
  }
}
