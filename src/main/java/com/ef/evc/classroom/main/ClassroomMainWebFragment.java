/*
 * Hosts the classroom web page in a WebView and couples it to a native media conference controller
 * (ClassController), whose video view is layered over the page. The page calls native code through
 * four bridge objects exposed as one JavaScript interface; each call is reposted to mainHandler,
 * and native events go back to the page through BridgeCallback. Query parameters of the launch URL
 * drive loading of the local web container, logging and tracking, while lifecycle callbacks pause
 * media, detach the video view and tear everything down in onDestroy. Shared flags such as
 * pageLoaded, jsReady, linkReady and reloading gate notifications, media restarts and network
 * handling.
 */
package com.ef.evc.classroom.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.common.AudioPhoneCallManager;
import com.ef.evc.classroom.common.DeviceSupport;
import com.ef.evc.classroom.common.TrafficStatsHelper;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.language.LanguageService;
import com.ef.evc.classroom.logs.CustomizedLogger;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.main.customize.CustomizeHandler;
import com.ef.evc.classroom.main.customize.CustomizeInfo;
import com.ef.evc.classroom.main.jsbridge.AppControlBridge;
import com.ef.evc.classroom.main.jsbridge.BridgeCallback;
import com.ef.evc.classroom.main.jsbridge.JsBridge;
import com.ef.evc.classroom.main.jsbridge.MediaConferenceBridge;
import com.ef.evc.classroom.main.jsbridge.NotificationsBridge;
import com.ef.evc.classroom.main.jsbridge.ResourcePathProviderBridge;
import com.ef.evc.classroom.main.tipsview.TipsView;
import com.ef.evc.classroom.notifications.IConnectivityChangeListener;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.notifications.NotificationActionHandler;
import com.ef.evc.classroom.notifications.NotificationHandler;
import com.ef.evc.classroom.notifications.NotificationManager;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.service.ConnectivityStateEvent;
import com.ef.evc.classroom.service.ServiceProvider;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.fmwrapper.controllers.ClassController;
import com.ef.fmwrapper.listeners.AudioLevelListener;
import com.ef.fmwrapper.model.MediaState;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment displays the class room web content and handles JSBridge functionality.
 */
public class ClassroomMainWebFragment extends Fragment
    implements GestureDetector.OnDoubleTapListener, IConnectivityChangeListener, NotificationActionHandler {

  private static final String TAG = ClassroomMainWebFragment.class.getSimpleName();
  /**
   * Native video view. initWebView removes it from rootView, onResume adds it back and onPause
   * removes it again, so it is attached only while the fragment is resumed.
   */
  ViewGroup videoContainer;
  View decorView;
  /**
   * Set true in onLinkUp and cleared by onLinkDown, refreshClassroom and reconnectIfPending.
   */
  boolean classLinked;
  /**
   * Set by the page's jsReady bridge call and cleared by refreshClassroom. Web notifications are
   * shown only while both this and pageLoaded are true.
   */
  boolean jsReady = false;
  /**
   * Set through setExitingClassroom. While true, onPause does not tell the page that the app went
   * to the background.
   */
  boolean exitingClassroom = false;
  ClassController classController;
  ResourceDownloadManager downloadManager;
  private NotificationManager notificationManager;
  /**
   * Last media state accepted by onMediaStateSet. setEffects only acts while this is non-null, and
   * onDestroy clears it.
   */
  MediaState mediaState = null;
  /**
   * Set by toggleFullScreen and cleared by refreshClassroom. It changes how single taps and
   * checkSingleClickable behave.
   */
  boolean fullScreen = false;// user double click video full screen mode
  /**
   * Last x position sent by the page on phones. Leaving full screen moves the video back to it.
   */
  int videoX = 0;
  /**
   * Created in bindJsBridge. Most callbacks use it without a null check, so they rely on
   * initWebView having run first.
   */
  BridgeCallback bridgeCallback;
  private MediaConferenceBridge mediaConferenceBridge;
  private AppControlBridge appControlBridge;
  private NotificationsBridge notificationsBridge;
  private ResourcePathProviderBridge resourcePathBridge;
  private JsBridge jsBridge;
  private AudioPhoneCallManager audioCallManager;
  private TrafficStatsHelper trafficStatsHelper;
  /**
   * Display density, used to convert the WebView height from pixels to dp for the keyboard event.
   */
  private float density;
  private ImageView videoSnapshot;
  private boolean isTablet;
  private NotificationHandler notificationHandler;
  private AudioManager audioManager;

  // configuration parameters from launching url
  String url;
  /**
   * Passed with classId to the exit handler when a GL class is left.
   */
  String serverCode;
  String bootstrapUrl;
  String attendanceToken;
  String accessKey;
  String resourcePath;
  String loggingUrl;
  String memberId;
  String classId;
  String classType;
  String academicLevel;

  /**
   * A no-argument Handler binds to the looper of the thread that creates the fragment. Bridge
   * calls and controller callbacks post here so their work runs on that thread, and onDestroy
   * drops every pending post.
   */
  Handler mainHandler = new Handler();
  // height/width ratio of the video view
  private float videoRatio = ClassroomConstants.DEFAULT_VIDEO_SIZE_RATIO;
  /**
   * -1 means no baseline yet. The first global layout pass stores the WebView height here, and
   * later heights are compared with it.
   */
  private int initialHeight = -1;
  private int lastHeight = 0;
  /**
   * Minimum height drop, in pixels, that counts as a soft keyboard. It is read from a dimension
   * resource in initWebView.
   */
  private int keyboardMinHeight = 0;
  private boolean keyboardShown = false;
  /**
   * The native mic-in-use notification that is showing, so updateMicNotification can remove it
   * before it checks again.
   */
  private Notification currentNotification = null;
  private Context context;
  private ViewGroup rootView;
  private WebView webView;
  private boolean reconnectPending = false;
  /**
   * Despite the comment, this is set true in onPageStarted, not when the page finishes. It is
   * reset by refreshClassroom and gates web notifications and download-triggered refreshes.
   */
  private boolean pageLoaded = false; // whether the page is fully loaded
  /**
   * Set true on the first link up and never cleared in this class. After that, every accepted
   * media state restarts the controller instead of starting it.
   */
  private volatile boolean linkReady = false; // media link is ready
  private View tipsLayout;
  private TipsView tipsView;
  /**
   * True between a controller link-down and the next link-init or refresh. While it is true,
   * onNetworkChanged skips its wifi-only enforcement.
   */
  private boolean reloading;
  // Whether the video view is detached from the layout while paused.
  private boolean keepVideoInLayout = true;
  private int videoCutOff = 10;
  /**
   * True while the mic-in-use notification is up. It lets the non-forced check in onResume clear
   * the notification and reload the classroom.
   */
  private boolean micInUseNotified = false;
  /**
   * Records that the mute came from losing audio focus to a phone call, so only that mute is
   * undone when focus returns.
   */
  private boolean mutedByFocus = false;
  private FMLog logger = FMLog.getInstance();

  /**
   * Both callbacks ignore focus changes until the media link is up. Each one then pauses and
   * unpauses local audio. Losing focus to a phone call also mutes the mic, and regaining focus
   * undoes only that mute.
   */
  private AudioPhoneCallManager.OnAudioFocusChangeListener audioFocusListener =
      new AudioPhoneCallManager.OnAudioFocusChangeListener() {
        @Override
        public void gainFocus(boolean isPhoneCall) {
          logger.i(TAG, "OnAudioFocusChangeListener -> gainFocus isCall: " + isPhoneCall);
          if (classController == null) {
            logger.i(TAG, "OnAudioFocusChangeListener -> gainFocus ignored because"
                + " classController is null");
            return;
          }

          // Reset the audio state to resume it from lost focus state.
          if (linkReady) {
            classController.setLocalAudioPause(true);
            classController.setLocalAudioPause(false);
            // muteAudio clears mutedByFocus, so a mute the page requested after a phone call is
            // not undone here.
            if (mutedByFocus) {
              classController.setLocalAudioMute(false);
              mutedByFocus = false;
            }
          }
        }

        @Override
        public void lossFocus(boolean isPhoneCall) {
          logger.i(TAG, "OnAudioFocusChangeListener -> lossFocus isCall: " + isPhoneCall);
          if (classController == null) {
            logger.i(TAG, "OnAudioFocusChangeListener -> lossFocus ignored because"
                + " classController is null");
            return;
          }

          if (linkReady) {
            classController.setLocalAudioPause(true);
            classController.setLocalAudioPause(false);

            // Mutes only when the mic is not already muted. That way a mute the user set before
            // the call is never recorded as mutedByFocus, and regaining focus leaves it in place.
            if (isPhoneCall && !classController.isLocalAudioMuted()) {
              classController.setLocalAudioMute(true);
              mutedByFocus = true;
            }
          }
        }
      };

  /**
   * Sends headset plug and unplug analytics events with the device name. It handles both the
   * Bluetooth headset connection broadcast and the wired headset plug broadcast.
   */
  private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disconnected HEADSET profile is reported as an unplug. Any other profile state is
        // reported as a plug.
        if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
          CrashlyticWrapper.Answers.getInstance().logCustom(
              new CrashlyticWrapper.CustomEvent("User_Unplug_Headset").putCustomAttribute("deviceName",
                  DeviceSupport.getDeviceName()));
        } else {
          CrashlyticWrapper.Answers.getInstance().logCustom(
              new CrashlyticWrapper.CustomEvent("User_Plug_Headset").putCustomAttribute("deviceName",
                  DeviceSupport.getDeviceName()));
        }
      } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state")) {
        // The wired plug broadcast sends state 0 for unplugged and non-zero for plugged. The
        // default of 0 does not matter, because hasExtra was checked first.
        int state = intent.getIntExtra("state", 0);
        if (state == 0) {
          // User Unplug Headset
          CrashlyticWrapper.Answers.getInstance().logCustom(
              new CrashlyticWrapper.CustomEvent("User_Unplug_Headset").putCustomAttribute("deviceName",
                  DeviceSupport.getDeviceName()));
        } else {
          // User Plug Headset
          CrashlyticWrapper.Answers.getInstance().logCustom(
              new CrashlyticWrapper.CustomEvent("User_Plug_Headset").putCustomAttribute("deviceName",
                  DeviceSupport.getDeviceName()));
        }
      }
    }
  };

  /**
   * Stores the launch URL in the fragment arguments. Fragment arguments survive recreation, and
   * onCreate reads the URL back from them.
   */
  public static ClassroomMainWebFragment create(final String url) {
    final ClassroomMainWebFragment fragment = new ClassroomMainWebFragment();
    final Bundle bundle = new Bundle();
    bundle.putString("url", url);
    fragment.setArguments(bundle);
    return fragment;
  }

  public ClassroomMainWebFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.i(TAG, "onCreate");
    // Requires arguments to be set, as create() does. A fragment built with the bare constructor
    // has no arguments bundle.
    this.url = getArguments().getString("url");

    if (ClassroomContext.getLeakWatchHandler() != null) {
      ClassroomContext.getLeakWatchHandler().watch(this);
    }

    context = getActivity();
    // The cast assumes a BaseActivity host also implements NotificationHandler. If the host is not
    // a BaseActivity, both fields stay null. Later paths such as refreshClassroom and jsReady use
    // notificationManager without a check.
    if (getActivity() instanceof BaseActivity) {
      this.notificationHandler = (NotificationHandler) getActivity();
      this.notificationManager = notificationHandler.getNotificationManager();
    }

    downloadManager = ResourceDownloadManager.getInstance();
    // A successful web container download reloads the classroom only once a page has started
    // loading. The reload is posted to mainHandler, and failures or a detached fragment are
    // ignored. onDestroy removes this listener again.
    downloadManager.setOnWebContainerDownloadCompletelistener(
        new ResourceDownloadManager.OnDownloadCompleteListener() {

          @Override
          public void onDownloadComplete(boolean success, String path) {
            if (isDetached()) {
              return;
            }
            if (!success) {
              return;
            }

            if (pageLoaded) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  refreshClassroom();
                }
              });
            }
          }
        });

    this.isTablet = DeviceSupport.isTabletDevice(context.getApplicationContext());
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // force=true runs the mic check once at creation, whether or not a notification was shown
    // before.
    updateMicNotification(true);

    audioCallManager = new AudioPhoneCallManager(context.getApplicationContext(), audioFocusListener);

    IntentFilter headsetFilter = new IntentFilter();
    headsetFilter.addAction(android.media.AudioManager.ACTION_HEADSET_PLUG);
    // Registered on the activity context and unregistered in onDestroy. The two calls must stay
    // paired.
    context.registerReceiver(headsetReceiver, headsetFilter);

    // The helper is created if either flag is set. initWebView uses it for a local preview only
    // when showLocalVideo is set, and onViewCreated starts stats only when enableTrafficStats is
    // set.
    if (ClassroomContext.enableTrafficStats || ClassroomContext.showLocalVideo) {
      trafficStatsHelper = new TrafficStatsHelper();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    Logger.d(TAG, "onCreateView");

    // Inflated with attachToRoot false because the fragment manager attaches the returned view.
    rootView = (ViewGroup) inflater.inflate(R.layout.evc_classroom_main_fragment, container, false);
    webView = (WebView) rootView.findViewById(R.id.webView);
    tipsLayout = rootView.findViewById(R.id.tips_layout);
    // Shown by loadClassroomParams and dismissed once the user has joined or a whiteboard resource
    // download completes. Dismissing it reveals the video through videoShownCallback.
    tipsView = new TipsView(context, tipsLayout);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Logger.d(TAG, "onViewCreated");
    // Must run first because it looks up videoContainer, which applyCustomization styles, and
    // creates classController, which traffic stats receive.
    initWebView();
    applyNotchMargins();
    // A null template applies whatever customization CustomizeHandler returns by default. The
    // page's bootstrapped call re-applies it with a real template later.
    applyCustomization(null);

    if (ClassroomContext.enableTrafficStats && trafficStatsHelper != null) {
      trafficStatsHelper.startTrafficStats(getActivity(), rootView, classController);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    logger.i(TAG, "onResume");

    // Re-attaches the video view when back on foreground.
    if (keepVideoInLayout && videoContainer != null && rootView.indexOfChild(videoContainer) < 0) {
      rootView.addView(videoContainer);
    }

    // Activate audio and video when on foreground.
    if (classController != null) {
      // Mirrors onPause: local capture resumes when the fragment comes back to the foreground.
      classController.setLocalAudioPause(false);
      classController.setLocalVideoPause(false);
    }

    // Non-forced, so this does nothing unless a mic-in-use notification is up. If the audio mode
    // is now normal, the flag is cleared and the classroom reloads.
    updateMicNotification(false);
    reconnectIfPending();

    if (ClassroomContext.getUserBootstrapInfo().enableOmniture) {
      AdobeTrackManager.getInstance().trackState("state.classroom");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    logger.i(TAG, "onPause");

    // Deactivate audio and video when on background.
    if (classController != null) {
      classController.setLocalAudioPause(true);
      classController.setLocalVideoPause(true);
    }

    // Detaches the video view while on background.
    if (keepVideoInLayout && videoContainer != null && rootView.indexOfChild(videoContainer) >= 0) {
      rootView.removeView(videoContainer);
    }

    // Tells the page the app went to the background. This is skipped when the page itself asked to
    // exit, because setExitingClassroom was called before finish().
    if (!exitingClassroom) {
      bridgeCallback.onBackground();
    }
  }

  @Override
  public void onDestroy() {
    logger.i(TAG, "onDestroy");
    // Reports an exception when the fragment is destroyed while the loading tips are still
    // visible, with the class and member ids attached.
    if (tipsView.isShowing()) {
      CustomizedLogger.postException(context, new ExitWhileTipsException("Exit class while TipsView is showing" +
              ", classId/memberId:" + this.classId + "/" + this.memberId));
    }
    // Teardown starts with removing the JS interface and dropping pending posts. Queued bridge
    // runnables and delayed tasks then cannot run against state that is being released.
    webView.removeJavascriptInterface("AndroidJsInterface");
    mainHandler.removeCallbacksAndMessages(null);
    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

    downloadManager.setOnWebContainerDownloadCompletelistener(null);

    // Nulling the controller makes later audio focus callbacks return early instead of using a
    // stopped controller.
    if (classController != null) {
      classController.stop();
      classController = null;
      FMLog.stopCollectLog();
    }

    audioCallManager.destroy();

    if (notificationManager != null) {
      notificationManager.removeAllWebNotification();
      notificationManager.onDestroy();
    }
    mediaState = null;
    videoShownCallback = null;
    context.unregisterReceiver(headsetReceiver);
    tipsView.destroy();
    // Loading a blank page unloads the classroom page and its scripts.
    webView.loadUrl("about:blank");

    EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.ClassUnload));

    CustomizedLogger.removeUserDataForLogException(context, "classroomInfo");
    if(trafficStatsHelper != null) {
      trafficStatsHelper.stopTrafficStats();
    }
    super.onDestroy();
  }

  /**
   * Always returns true, so a double tap is consumed. Only a double tap inside the video view is
   * logged and forwarded to the page.
   */
  @Override
  public boolean onDoubleTap(MotionEvent e) {
    Logger.i(TAG, "onDoubleTap " + e);
    if (isDetached()) {
      return true;
    }
    if (isTouchInVideo(e)) {
      CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("User_Double_Click_Video")
          .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));

      // Broadcast double-click event to let JavaScript know.
      bridgeCallback.onDoubleClick();
    }
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }

  /**
   * Handles three cases. A tap inside the video while not in full screen is consumed and nothing
   * is sent. In full screen, any tap is forwarded to the page as a double-click event and not
   * consumed. Otherwise the tap is passed on.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    Logger.i(TAG, "onSingleTap " + e);
    if (isDetached()) {
      return true;
    }
    if (!fullScreen && isTouchInVideo(e)) {
      return true;
    }

    // Broadcast single-click event other than video view to let JavaScript know.
    if (fullScreen) {
      CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("User_Double_Click_Video")
          .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));
      bridgeCallback.onDoubleClick();
    }
    return false;
  }

  /**
   * Reload buttons track the click and rebuild the classroom. Exit buttons track the click,
   * dismiss the notification on the page and finish the activity. Any other action only dismisses
   * the notification.
   */
  @Override
  public void onActionHandle(Notification.NotificationAction action, String notificationId) {
    /** action buttons on notification alert **/
    if (action.isReloadApp()) {
      logger.i(TAG, "action.reload");
      if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
        Map<String, Object> map = new HashMap<>();
        map.put("action.reloadlocation", "state.notification");
        map.put("classroom.state", "state.notification");
        AdobeTrackManager.getInstance().trackAction("action.reloadclick", map);
      }
      refreshClassroom();
    } else if (action.isExitApp()) {
      logger.i(TAG, "action.exit");
      if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
        Map<String, Object> map = new HashMap<>();
        map.put("action.exitclicklocation", "state.exitnotification");
        map.put("classroom.state", "state.exitnotification");
        AdobeTrackManager.getInstance().trackAction("action.exitclick", map);
      }
      removeNotification(notificationId);
      ((Activity) context).finish();
    } else {
      removeNotification(notificationId);
    }
  }

  @Override
  public void onReconnectFromOffline2Online() {
    // The boolean from handleReconnect is dropped. Going back online only logs here.
    handleReconnect();
  }

  /**
   * The three flags are only logged. The decision below asks the connectivity service directly
   * whether wifi works.
   */
  @Override
  public void onNetworkChanged(ConnectivityStateEvent cse) {
    boolean isAppOnline = cse.isAppOnline();
    boolean isWifiActive = Utils.isWifiActive(context);
    boolean isWifiOnly = AppPreference.getInstance().isOnlyWifi();

    logger.i(TAG, "onNetworkChanged, isAppOnline/isWifiActive/isWifiOnly:" +
        isAppOnline + "/" + isWifiActive + "/" + isWifiOnly);

    // wifi only, active class with cellular data
    // send network down notification and disconnect the meeting
    if (AppPreference.getInstance().isOnlyWifi() && this.classController != null && !reloading) {
      // With wifi-only set and wifi not working, the page is told the link is down with the
      // reloading state, and media stops. This is skipped while reloading, because the link is
      // already down then.
      if (!ServiceProvider.getConnectivityService().isWifiWork(context)) {
        bridgeCallback.onLinkDown(true);
        classController.stop();
      }
    }
  }

  /**
   * Only tells the page that the notification was dismissed.
   */
  public void removeNotification(String notificationId) {
    bridgeCallback.onNotificationDismiss(notificationId);
  }

  /**
   * In landscape on notched screens, the WebView loses horizontal centering and gets a left margin
   * equal to the status bar height. Any exception is logged and swallowed, so layout stays at its
   * defaults.
   */
  private void applyNotchMargins() {
    try {
      boolean isLandscapeMode = getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_LANDSCAPE;
      if (isLandscapeMode && Utils.isSpecialNotchScreen(getActivity())) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        int notchHeight = Utils.getStatusBarHeight(getActivity());
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = notchHeight;
        webView.setLayoutParams(params);
        // Sets root layout to black for the left area on notch screen.
        rootView.setBackgroundColor(getResources().getColor(R.color.evc_black));
      }
    } catch (Exception exception) {
      Log.e(TAG, "setMarginsForNotchScreen: " + exception.getMessage());
    }
  }

  /**
   * Shows a blocking, non-dismissible error notification while audio is in a non-normal mode and
   * no phone call is active. force=false makes the call a no-op unless that notification is
   * already up.
   */
  private void updateMicNotification(boolean force) {
    if (!micInUseNotified && !force) {
      return;
    }

    // Hide previous mic in use notification.
    if (currentNotification != null) {
      notificationManager.removeNotificationWithNotificationId(currentNotification.notificationId);
    }

    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Audio is in a non-normal mode while no phone call is active.
    if (audioManager.getMode() != AudioManager.MODE_NORMAL && tm.getCallState() ==
        TelephonyManager.CALL_STATE_IDLE) {
      // The flag is set before the post, so an onResume check that follows sees the notification
      // as pending.
      micInUseNotified = true;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          Notification note = new Notification();
          note.notificationType = Notification.NotificationType.NotificationTypeNative;
          note.block = true;
          note.dismissible = false;
          note.level = Notification.NotificationLevel.NOTIFICATION_LEVEL_ERROR;
          note.message = LanguageService.getInstance().getString("MIC_IN_USE");
          note.generationTime = new Date();

          currentNotification = note;
          notificationHandler.showNotification(note);
        }
      });
    } else if (micInUseNotified) {
      // The audio mode is normal again while the notification was up. The notification was removed
      // above, so the flag is cleared and the classroom is rebuilt.
      micInUseNotified = false;
      refreshClassroom();
    }
  }

  /**
   * Configures the WebView and creates classController, the bridges and the keyboard listener. It
   * then either parses a classroom launch URL or loads the URL directly. bridgeCallback and
   * classController exist only after this runs.
   */
  private void initWebView() {
    logger.i(TAG, "initWebView");
    webView.setWebViewClient(new DefaultWebViewClient());
    logger.i(TAG, "webview userAgent:" + webView.getSettings().getUserAgentString());

    // Remote WebView debugging is on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled(
        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // Lets pages loaded from file URLs make requests to any origin.
    webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setTextZoom(100); //Sets the text zoom of the page in percent. The default is 100.
    // Lets page media play without a user gesture.
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

    videoContainer = (ViewGroup) rootView.findViewById(R.id.videoView);
    View videoLoadingView = rootView.findViewById(R.id.videoLoadingView);
    videoSnapshot = (ImageView) rootView.findViewById(R.id.video_snapshot);
    // The video starts detached and onResume re-attaches it. onResume follows view creation, so
    // the video is in the layout once the fragment is visible.
    if (keepVideoInLayout) {
      rootView.removeView(videoContainer);
    }

    if (trafficStatsHelper != null && ClassroomContext.showLocalVideo) {
      ViewGroup localVideoView = trafficStatsHelper.createVideoContainer(getActivity(), rootView);
      // With a local preview, the controller gets an extra container that the traffic helper
      // creates inside rootView.
      classController = new ClassController(localVideoView, videoContainer, videoLoadingView, classListener);
    } else {
      classController = new ClassController(videoContainer, videoLoadingView, classListener);
    }

    classController.registerAudioLevelListener(audioLevelListener, null);
    classController.setClientType(Utils.getApplicationName(context.getApplicationContext()));

    keyboardMinHeight = getResources().getDimensionPixelSize(R.dimen.keyboard_height_minimum);
    density = getResources().getDisplayMetrics().density;

    decorView = ((Activity) context).getWindow().getDecorView();
    // This listener drives keyboard detection and is removed in onDestroy. decorView is kept only
    // for that removal.
    decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    // Restores the last saved ratio. setVideoRatio returns early when it equals the current value.
    setVideoRatio(AppPreference.getInstance().getDefaultVideoSizeRatio());

    // The bridges must exist before bindJsBridge wraps them.
    createBridges();
    bindJsBridge();

    if (TextUtils.isEmpty(url)) {
      url = "www.classroom.example";
    }

    // Classroom-scheme URLs are not loaded as pages; their parameters select the local web
    // container instead. Other URLs load directly, and DefaultWebViewClient catches a classroom
    // link the page navigates to later.
    if (url.startsWith("efclassroom://classroom")) {
      loadClassroomParams();
    } else {
      webView.loadUrl(url);
    }
    logger.i(TAG, "WebviewLoadStarted(" + AppPreference.getInstance().getWebContainerVersion().getVersion() + ")");
  }

  /**
   * One JsBridge object exposes all four bridges. The interface name must match the page's calls
   * and the removal in onDestroy.
   */
  private void bindJsBridge() {
    jsBridge = new JsBridge(webView, mediaConferenceBridge, appControlBridge, notificationsBridge,
        resourcePathBridge);

    bridgeCallback = new BridgeCallback(webView);
    //Attaches the JavaScript interface object (e.g. Java object) to the window object of the webview page.
    webView.addJavascriptInterface(jsBridge, "AndroidJsInterface");
  }

  /**
   * Reads the class parameters from the current URL, then starts log collection, shows the tips
   * and arms a 60-second watchdog. It then hides the video, loads the web container and sends join
   * tracking. refreshClassroom and a classroom-scheme navigation call it again.
   */
  private void loadClassroomParams() {
    Uri uri = Uri.parse(url);
    this.bootstrapUrl = Uri.decode(uri.getQueryParameter("bootstrapUrl"));
    this.attendanceToken = Uri.decode(uri.getQueryParameter("attendanceToken"));
    this.accessKey = Uri.decode(uri.getQueryParameter("accessKey"));
    this.resourcePath = Uri.decode(uri.getQueryParameter("resourcePath"));
    this.loggingUrl = Uri.decode(uri.getQueryParameter("loggingUrl"));
    this.memberId = Uri.decode(uri.getQueryParameter("memberId"));
    this.classId = Uri.decode(uri.getQueryParameter("classId"));
    this.classType = Uri.decode(uri.getQueryParameter("classType"));
    this.academicLevel = Uri.decode(uri.getQueryParameter("academicLevel"));
    this.serverCode = Uri.decode(uri.getQueryParameter("serverCode"));

    // If neither the new nor the old parameter name is present, the value stays empty. It is then
    // passed on unchanged to logging, download and tracking.
    if (TextUtils.isEmpty(bootstrapUrl)) {
      // Compatible with old URL pattern
      bootstrapUrl = Uri.decode(uri.getQueryParameter("bootstrap"));
    }
    if (TextUtils.isEmpty(attendanceToken)) {
      // Compatible with old URL pattern
      attendanceToken = Uri.decode(uri.getQueryParameter("token"));
    }
    if (TextUtils.isEmpty(accessKey)) {
      // Compatible with old URL pattern
      accessKey = Uri.decode(uri.getQueryParameter("accesskey"));
    }
    if (TextUtils.isEmpty(resourcePath)) {
      // Compatible with old URL pattern
      resourcePath = Uri.decode(uri.getQueryParameter("resourcepath"));
    }

    FMLog.initLogCollector(loggingUrl, attendanceToken);
    CustomizedLogger.putUserDataForLogException(context, "classroomInfo", "classId/memberId:" + this.classId +
            "/" + this.memberId);
    tipsView.show();
    // A watchdog that only reports. If the tips are still showing after 60 seconds, an exception
    // is posted, but loading is not aborted.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (tipsView.isShowing()) {
          CustomizedLogger.postException(context, new EnterTimeoutException("Enter class takes too long" +
                  ", classId/memberId:" + ClassroomMainWebFragment.this.classId + "/" + ClassroomMainWebFragment.this.memberId));
        }
      }
    }, 60000);
    if (webView != null) {
      // Hides video view until the tips view is dismissed.
      setVideoVisibility(View.INVISIBLE);
      loadWebContent();

      // Tablets start with the video one screen width to the left, off screen, until the page
      // sends a position. For example, a width of 2048 px gives x = -2048.
      if (isTablet) {
        setVideoPosition(DeviceSupport.getDeviceDisplayMetrics(context.getApplicationContext())
                .widthPixels * -1, 0);
      }
    }

    CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("action.classjoin")
        .putCustomAttribute("token", attendanceToken)
        .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));

    if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
      AdobeTrackManager.getInstance().setMemberIdClassToken(memberId, attendanceToken);
      AdobeTrackManager.getInstance().trackAction("action.classjoin");
    }

    // Sends load start tracking with the class fields plus the access key and attendance token.
    // buildTrackingData omits these two.
    Map<String, String> data = buildLoadTrackingData(EtownTrackingHelper.Behavior.LoadRoomStart, accessKey, attendanceToken, classId, classType, academicLevel);
    EtownTrackingService.getInstance().doBehaviorTrackingAsync(data);
  }

  /**
   * Rebuilds the classroom. It clears web notifications and the page and link flags, stops media
   * and re-parses the stored URL. linkReady is not reset, so the next media state restarts the
   * controller rather than starting it.
   */
  private void refreshClassroom() {
    logger.i(TAG, "refresh");
    notificationManager.removeAllWebNotification();
    pageLoaded = false;
    jsReady = false;
    classLinked = false;
    reloading = false;
    fullScreen = false;
    if (classController != null) {
      classController.stop();
    }

    loadClassroomParams();
  }

  /**
   * ResourceDownloadManager turns the launch parameters into the location of the web container
   * page, which is then loaded.
   */
  private void loadWebContent() {
    String webContainerUrl = ResourceDownloadManager.getInstance().
        getWebContainerPath(attendanceToken, accessKey, bootstrapUrl, resourcePath, loggingUrl);
    logger.i(TAG, "loadWebViewContent,webResourceFileName = " + webContainerUrl);

    webView.loadUrl(webContainerUrl);
  }

  /**
   * Height follows width through the height/width ratio and is truncated to an int. For example,
   * width 320 with ratio 0.75 gives height 240.
   */
  private void setVideoWidth(int width) {
    if (videoContainer == null) {
      return;
    }
    ViewGroup.LayoutParams params = videoContainer.getLayoutParams();

    params.width = width;
    params.height = (int) (width * videoRatio);

    Log.d(TAG, "setVideoSize, width = " + params.width + ", height = " + params.height);
    logger.i(TAG, "setVideoSize, width = " + params.width + ", height = " + params.height);
    videoContainer.setLayoutParams(params);
  }

  private void setVideoPosition(int x, int y) {
    if (videoContainer == null) {
      return;
    }
    videoContainer.setX(x);
    videoContainer.setY(y);
  }

  /**
   * Every bridge method may be called off the main thread. Each one reposts its work to
   * mainHandler, so the controller and views change only on the handler's thread.
   */
  private void createBridges() {
    mediaConferenceBridge = new MediaConferenceBridge() {
      @Override
      @JavascriptInterface
      public void destroy() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "destroy");
            if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
              AdobeTrackManager.getInstance().trackState("state.classended");
            }
            if (classController != null) {
              classController.stop();
            }
          }
        });
      }

      @Override
      @JavascriptInterface
      public void onSetState(final MediaState mediaState) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "onSetState " + String.valueOf(mediaState));
            // Always marks the state as new. onMediaStateSet uses that flag only for logging.
            onMediaStateSet(mediaState, true);
          }
        });
      }

      @Override
      @JavascriptInterface
      public void setSize(final int width, int height) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            setVideoWidth(width);
            // Cache the video width.
            AppPreference.getInstance().setDefaultVideoWidth(width);
          }
        });
      }

      @Override
      @JavascriptInterface
      public void setPosition(final int x, final int y) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // On phones, the x position is remembered for leaving full screen. On tablets, a
            // non-negative x places the video. A negative x hides it: two screen widths left if it
            // has not been laid out yet, otherwise its own width plus 10 px left of the origin.
            // For example, a 400 px wide video goes to x = -410.
            if (!isTablet) {
              videoX = x;
              setVideoPosition(videoX, y);
            } else {
              // On tablets, keep the video view in front.
              videoContainer.bringToFront();
              if (x >= 0) {
                setVideoPosition(x, y);
              } else {
                if (videoContainer.getWidth() == 0) {
                  setVideoPosition(DeviceSupport.getDeviceDisplayMetrics(context.getApplicationContext()).widthPixels * -2, 0);
                } else {
                  setVideoPosition(-videoContainer.getWidth() - 10, y);
                }
              }
            }
          }
        });
      }

      // Stores the left cut-off; the other edges are only logged.
      @Override
      @JavascriptInterface
      public void setVideoCutOff(final int top, final int left, final int bottom, final int right) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            videoCutOff = left;
            Logger.i(TAG, "top = " + top + ", left = " + left + ", bottom = " + bottom + ", right = " + right);
          }
        });
      }

      @Override
      @JavascriptInterface
      public void setEffects(final String effects) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "setEffects: " + effects);
            // Effects are applied only after a media state has been accepted. They are also stored
            // on that state.
            if (mediaState != null) {
              mediaState.effectsValue = effects;
              classController.setEffects(effects);
            }
          }
        });
      }

      @Override
      @JavascriptInterface
      public void muteAudio() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "muteAudio");
            // Unlike destroy, the mute and resume calls use classController without a null check.
            classController.setLocalAudioMute(true);
            // The mute state set by JS API takes priority over the one set on focus loss.
            mutedByFocus = false;
          }
        });
      }

      @Override
      @JavascriptInterface
      public void resumeAudio() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "resumeAudio");
            classController.setLocalAudioMute(false);
          }
        });
      }

      @Override
      @JavascriptInterface
      public void muteVideo() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "muteVideo");
            classController.setLocalVideoMute(true);
          }
        });
      }

      @Override
      @JavascriptInterface
      public void resumeVideo() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "resumeVideo");
            classController.setLocalVideoMute(false);
          }
        });
      }

      /*
        Toggles the video view between its default size and the expanded size.
      */
      @Override
      @JavascriptInterface
      public void toggleFullScreen(final boolean isFullScreen) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            Logger.i(TAG, "toggleFullScreen");

            // Narrowing restores the remembered x and the cached width. It then sets the same
            // position again after 100 ms, once the width change has been laid out.
            if (!isFullScreen) {
              CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("User_Narrow_Video")
                  .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));
              setVideoPosition(videoX, 0);
              setVideoWidth(AppPreference.getInstance().getDefaultVideoWidth());
              videoContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                  setVideoPosition(videoX, 0);
                }
              }, 100);
            } else {
              CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("User_Expand_Video")
                  .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));
              // Expanding uses the cached full width and x, which are computed on the first expand
              // only.
              computeNarrowPosition();
              setVideoWidth(expandedWidth);
              setVideoPosition(narrowX, 0);
            }
            // Stored after resizing. It changes single-tap handling until the page toggles again
            // or the classroom refreshes.
            fullScreen = isFullScreen;
          }
        });
      }
    };

    appControlBridge = new AppControlBridge() {
      @Override
      @JavascriptInterface
      public void destroy() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "appControlBridge, destroy ");
            // Marked before finish() so onPause skips the background notice and GL classes notify
            // the exit handler.
            setExitingClassroom(true);
            if (classController != null) {
              classController.stop();
            }

            if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
              Map<String, Object> map = new HashMap<>();
              map.put("action.exitclicklocation", "state.classinfo");
              map.put("classroom.state", "state.classinfo");
              AdobeTrackManager.getInstance().trackAction("action.exitclick", map);
            }
            ((Activity) context).finish();
          }
        });
      }

      @Override
      @JavascriptInterface
      public void refresh() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "appControlBridge, refresh");
            if(ClassroomContext.getUserBootstrapInfo().enableOmniture) {
              Map<String, Object> map = new HashMap<>();
              map.put("action.reloadlocation", "state.classinfo");
              map.put("classroom.state", "state.classinfo");
              AdobeTrackManager.getInstance().trackAction("action.reloadclick", map);
            }
            refreshClassroom();
          }
        });
      }

      @Override
      @JavascriptInterface
      public void setIsWifiOnly(final boolean isWifiOnly) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            AppPreference.getInstance().setOnlyWifi(isWifiOnly);
            // Re-checks at once, so switching wifi-only on while on cellular stops media
            // immediately.
            checkWifiLinkDown();
          }
        });
      }

      @Override
      public void jsReady() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "appControlBridge, jsReady");
            // Web notifications posted before the page script was ready are cleared, and later
            // ones are allowed through.
            jsReady = true;
            notificationManager.removeAllWebNotification();
          }
        });
      }

      @Override
      @JavascriptInterface
      public void getIsWifiOnly() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Answers asynchronously through bridgeCallback rather than by returning a value.
            bridgeCallback.setIsWifiOnly(AppPreference.getInstance().isOnlyWifi());
          }
        });
      }

      @Override
      @JavascriptInterface
      public void userJoined() {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "appControlBridge, userJoined");
            // The user has joined, so the tips are dismissed and the callback makes the video
            // visible.
            tipsView.dismiss(videoShownCallback);

            logger.i(TAG, "ClassroomShown");
            EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.LoadRoomFinish));
          }
        });
      }

      @Override
      @JavascriptInterface
      public void bootstrapped(final String template) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Re-applies video styling with the template the page bootstrapped with.
            applyCustomization(template);
          }
        });
      }
    };

    notificationsBridge = new NotificationsBridge() {
      @Override
      @JavascriptInterface
      public void add(final Notification notification) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "notificationsBridge, add notification:" + notification.message + ", isInClassroom:" +
                pageLoaded);
            if (notificationHandler != null) {
              // Notifications from the page are dropped until a page has started loading and its
              // script has reported ready. They are also dropped when there is no notification
              // handler.
              if (!pageLoaded || !jsReady) {
                return;
              }
              notificationHandler.showNotification(notification);
            }
          }
        });
      }

      @Override
      @JavascriptInterface
      public void remove(final String notificationId) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "notificationsBridge, remove " + notificationId);
            notificationManager.removeNotificationWithNotificationId(notificationId);
          }
        });
      }
    };

    // Downloads the requested whiteboard resource and returns its full path to the page with the
    // page's eventId. Completion also dismisses the tips and records load finish, even when the
    // download failed. Together with userJoined, load finish can be tracked more than once.
    resourcePathBridge = new ResourcePathProviderBridge() {
      @Override
      @JavascriptInterface
      public void getFullPath(final String path, final String eventId) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            logger.i(TAG, "resourcePathProviderBridge, getFullPath path = " + path + ", eventId = " + eventId);
            if (ClassroomContext.getUserBootstrapInfo().enableOmniture) {
              AdobeTrackManager.getInstance().trackTimedActionStart("action.whiteboardresource");
            }
            downloadManager.downloadWhiteBoardResource(path, resourcePath, new ResourceDownloadManager.OnDownloadCompleteListener() {
              @Override
              public void onDownloadComplete(boolean success, String fullPath) {
                logger.i(TAG, "downloadWhiteBoardResource, onDownloadComplete path = " + fullPath);
                if (!success) {
                  logger.i(TAG, "WhiteboardResourceDownloadFailed:" + fullPath);
                }

                if (ClassroomContext.getUserBootstrapInfo().enableOmniture) {
                  AdobeTrackManager.getInstance().trackTimedActionEnd("action.whiteboardresource");
                }
                bridgeCallback.onGetFullResourcePath(fullPath, eventId);

                tipsView.dismiss(videoShownCallback);
                logger.i(TAG, "ClassroomShown");
                EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.LoadRoomFinish));
              }
            });
          }
        });
      }
    };
  }

  /**
   * Called with null at view creation and again with the page's template after bootstrap. Nothing
   * changes unless customization is enabled. Rounded corners clip the video to its background
   * outline, and shadow adds an 8 dp elevation.
   */
  private void applyCustomization(String template) {
    CustomizeInfo customizeInfo = CustomizeHandler.getInstance().getCustomizeInfo(getContext(), template);
    if (customizeInfo == null || !customizeInfo.enabled) {
      return;
    }

    if (customizeInfo.enableRoundCorner) {
      videoContainer.setBackgroundResource(R.drawable.rectangle_black_radius);
      videoContainer.setClipToOutline(true);
    }

    if (customizeInfo.enableShadow) {
      videoContainer.setElevation(Utils.dpToPixels(getActivity(), 8));
    }
  }

  /**
   * Re-evaluates connectivity synchronously when wifi-only is set. If wifi does not work, the page
   * is told the link is down. Returns true only when a controller existed and was stopped.
   */
  private boolean checkWifiLinkDown() {
    if (AppPreference.getInstance().isOnlyWifi()) {
      ServiceProvider.getConnectivityService().reevaluateConnectivitySync();
      if (!ServiceProvider.getConnectivityService().isWifiWork(context)) {
        bridgeCallback.onLinkDown(true);
        if (classController != null) {
          classController.stop();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * -1 means not yet computed. Both values are cached after the first full-screen expand.
   */
  private int narrowX = -1;
  private int expandedWidth = -1;

  /**
   * For example, with a 1920 px wide screen and a 480 px wide video, expandedWidth is 1920, the
   * border is (1920 - 1920) / 2 = 0 and narrowX is 1920 - 0 - 480 = 1440. The video width used is
   * the one at the first expand.
   */
  private void computeNarrowPosition() {
    if (narrowX == -1) {
      DisplayMetrics metrics = DeviceSupport.getDeviceDisplayMetrics(context);
      webView.getHeight();
      expandedWidth = metrics.widthPixels;
      int narrowHorizontalBorder = (metrics.widthPixels - expandedWidth) / 2;
      narrowX = metrics.widthPixels - narrowHorizontalBorder - videoContainer.getWidth();
    }
  }

  private void notifyNotificationReady() {
    // Runs when a page finishes loading, telling the page that notifications can be used.
    notifyReady();
  }

  private void notifyReady() {
    bridgeCallback.onNotificationReady();
  }

  /**
   * Following functions are related with video view position/size
   **/
  private void setVideoRatio(float newRatio) {
    // Compares floats exactly. A new ratio re-applies the current width so the height is
    // recomputed, and it is saved as the default for the next session.
    Log.d(TAG, "setVideoSizeRatio newRatio: " + newRatio +", OldRatio: " + videoRatio);

    if ( videoRatio == newRatio ) {
      return;
    }

    videoRatio = newRatio;
    setVideoWidth(videoContainer.getWidth());
    AppPreference.getInstance().setDefaultVideoSizeRatio(videoRatio);
  }

  /**
   * Takes the aspect ratio from the server video size when both dimensions are non-zero, otherwise
   * from the client size. For example, 640x480 gives 0.75. The ratio is applied even when the
   * state is then rejected for wifi-only reasons. An accepted state is stored and starts or
   * restarts media on the next handler pass.
   */
  private void onMediaStateSet(final MediaState mediaState, boolean isNewState) {
    logger.i(TAG, "onSetMediaState");
    if (isDetached()) {
      return;
    }

    // Sent from JS.
    float jsVideoRatio = 0f;
    if (mediaState.videoServerWidth != 0 && mediaState.videoServerHeight != 0) {
      jsVideoRatio = (float) mediaState.videoServerHeight / mediaState.videoServerWidth;
    } else {
      jsVideoRatio = (float) mediaState.videoClientHeight / mediaState.videoClientWidth;
    }
    setVideoRatio(jsVideoRatio);

    logger.i(TAG, "onSetMediaState, isNewState = " + isNewState + ", isOnlyWifi = " +
        AppPreference.getInstance().isOnlyWifi() + ", isCelluarOnline = " + Utils.isCellularOnline(context));
    // On cellular with wifi-only set, the state is dropped without notifying the page. The check
    // below instead reports link down when wifi is not working.
    if (Utils.isCellularOnline(context) && AppPreference.getInstance().isOnlyWifi()) {
      // Rejects media state when app is on cellular data and wifi only option is on.
      return;
    }
    this.mediaState = mediaState;

    boolean isWifiOnly = AppPreference.getInstance().isOnlyWifi();
    boolean isWifiActive = ServiceProvider.getConnectivityService().isWifiWork(context);
    if (isWifiOnly && !isWifiActive) {
      // don't start if using cell data and wifi only option is on
      bridgeCallback.onLinkDown(true);
      return;
    }

    logger.d(TAG, "start/restart with new state");
    // Re-attaches the listener on every accepted state.
    classController.setClassListener(classListener);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // linkReady is read when the post runs, not when the state arrived. Log collection starts
        // only for the first start.
        if (linkReady) {
          classController.restart(mediaState);
        } else {
          FMLog.startCollectLog();
          classController.start(mediaState);
        }
      }
    });
  }

  /**
   * Following functions are related with network disconnection issue
   **/
  private void reconnectIfPending() {
    // Clears the pending flag and the linked state. No reconnect is attempted; it is only logged.
    if (reconnectPending) {
      reconnectPending = false;
      logReconnectIgnored();
      classLinked = false;
    }
  }

  private void logReconnectIgnored() {
    logger.i(TAG, "onReconnectClassroom, ignore");
  }

  /**
   * Builds the video's rectangle from its window location and size. For example, location (100,
   * 50) and size 320x240 give x 100..420 and y 50..290. The touch point is then tested against it.
   */
  private boolean isTouchInVideo(MotionEvent event) {
    int[] location = new int[2];
    videoContainer.getLocationInWindow(location);
    Rect videoRect = new Rect(location[0], location[1], videoContainer.getWidth() + location[0],
        videoContainer.getHeight() + location[1]);
    return videoRect.contains((int) event.getX(), (int) event.getY());
  }

  /*
  Single click is supported outside the video view when fullScreen is OFF.
  In case of Keyboard open, single click is supported on parent view.
 */
  public boolean checkSingleClickable(MotionEvent event) {
    // Works out to: the keyboard is shown, or full screen is off and the touch is outside the
    // video. For example, with full screen on and the keyboard hidden, it returns false.
    return !fullScreen && (fullScreen || !isTouchInVideo(event)) || keyboardShown;
  }

  public void setExitingClassroom(boolean exiting) {
    exitingClassroom = exiting;
    // Only GL classes notify the exit handler, and the class type is compared ignoring case.
    if ("GL".equalsIgnoreCase(classType)) {
      notifyExitGL();
    }
  }

  /**
   * Hides the video while the keyboard is up or no page has loaded. It then fires a keyboard event
   * to the page, where the height is the WebView's height in dp, not the keyboard's.
   */
  private void onKeyboardChanged(final double height) {
    logger.i(TAG, "keyboard event: isShow: " + String.valueOf(keyboardShown) + ", Height: " + String.valueOf(height));
    if (videoContainer != null) {
      setVideoVisibility((keyboardShown || !pageLoaded) ? View.GONE : View.VISIBLE);
    }
    Map<String, Object> data = new HashMap<>();
    data.put("IsShown", keyboardShown);
    data.put("ContainerHeight", height);
    data.put("Mode", "resize");
    bridgeCallback.fireEvent("appcontrol.keyboard", data);
  }

  private void setVideoVisibility(int visibility) {
    if (videoContainer == null) {
      return;
    }
    videoContainer.setVisibility(visibility);
  }

  // Monitors keyboard changes.
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      if(initialHeight == -1) {
        initialHeight = webView.getHeight();
        lastHeight = initialHeight;
        return;
      }

      int newHeight = webView.getHeight();
      // Soft keyboard status only change when webView becomes visible
      if (webView.getVisibility() == View.VISIBLE && newHeight != lastHeight) {
        lastHeight = newHeight;

        keyboardShown = lastHeight < (initialHeight - keyboardMinHeight);
        double keyboardHeight = lastHeight / density;     //convert px to dp
        onKeyboardChanged(keyboardHeight);
      }
    }
  };

  /**
   * Controller callbacks are posted to mainHandler, then update the link flags and relay link
   * state and errors to the page.
   */
  private ClassController.IClassListener classListener = new ClassController.IClassListener() {

    @Override
    public void onLinkInit() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          logger.i(TAG, "ClassController onLinkInit");
          bridgeCallback.onLinkInit();
          // Link init ends the reloading period, so wifi-only enforcement resumes in
          // onNetworkChanged.
          reloading = false;
        }
      });
    }

    @Override
    public void onLinkUp() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          logger.i(TAG, "ClassController onLinkUp");
          bridgeCallback.onLinkUp();
          classLinked = true;
          linkReady = true;
          // Enforces wifi-only once the link is up, which can stop media straight away.
          checkWifiLinkDown();
        }
      });
    }

    @Override
    public void onLinkDown(final boolean reloadingStateRequired, final String errorStr) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          logger.i(TAG, "ClassController onLinkDown, ReloadingStateRequired:" + reloadingStateRequired);
          // Marks the reloading period, which suspends wifi-only enforcement in onNetworkChanged
          // until the next link init or refresh.
          reloading = true;
          bridgeCallback.onLinkDown(reloadingStateRequired);
          classLinked = false;
        }
      });
    }

    @Override
    public void onError(final String errorStr) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          logger.i(TAG, "ClassController onError, ERROR: " + errorStr);
          bridgeCallback.fireEventString("error", errorStr);
        }
      });
    }
  };

  /**
   * Only logs. Returns true when wifi-only is off or wifi works, and false when wifi-only is set
   * without working wifi.
   */
  private boolean handleReconnect() {
    logger.i(TAG, "onClassroomReconnectFromOffline2Online, isWifiActive = " +
        ServiceProvider.getConnectivityService().isWifiWork(context));
    if (AppPreference.getInstance().isOnlyWifi()) {
      if (ServiceProvider.getConnectivityService().isWifiWork(context)) {
        logReconnectIgnored();
        return true;
      }
      return false;
    } else {
      logReconnectIgnored();
      return true;
    }
  }

  private void notifyExitGL() {
    logger.i(TAG, "exit GL");

    // Does nothing when no exit handler is registered.
    if (ClassroomContext.getExitGLHandler() != null) {
      ClassroomContext.getExitGLHandler().exitGL(serverCode, classId);
    }
  }

  /**
   * The callback will be invoked when the tips view is dismissed.
   */
  private ICallback videoShownCallback = new ICallback() {
    @Override
    public void onSuccess(Object o) {
      // The video was set invisible while the tips were showing, and becomes visible once the tips
      // are dismissed. onDestroy nulls this callback.
      logger.i(TAG, "Video view shown");
      setVideoVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(Object o) {

    }
  };

  /**
   * Keeps the peak level between reports. Its fields are touched only inside posted runnables, so
   * they stay on the handler's thread. For example, levels 0.1 and 0.3 within one second report
   * 0.6, and the peak then resets to 0.
   */
  private AudioLevelListener audioLevelListener = new AudioLevelListener() {
    private long lastUpdateTime = 0;
    private double peakLevel = 0;

    @Override
    public void onAudioLevel(final double level) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          peakLevel = Math.max(peakLevel, level);
          Date current = new Date();
          if (current.getTime() - lastUpdateTime > 1000) {
            // Reports the doubled peak volume level at most once per second.
            bridgeCallback.updateLocalMediaStats(peakLevel * 2);
            lastUpdateTime = current.getTime();
            peakLevel = 0;
          }
        }
      });
    }
  };

  private Map<String, String> buildLoadTrackingData(EtownTrackingHelper.Behavior behavior, String accessKey, String attendanceToken, String classId, String classType, String academicLevel) {
    // Class info goes under short keys, and the credentials go in a separate map for load start
    // tracking.
    Map<String, String> classInfo = EtownTrackingHelper.generateDataMap("ci", classId, "l", academicLevel, "c", classType);
    Map<String, String> trackingData = EtownTrackingHelper.generateDataMap("accessKey", accessKey, "attendanceToken", attendanceToken);
    return EtownTrackingHelper.generateBehaviorData(behavior, classInfo, trackingData);
  }

  private Map<String, String> buildTrackingData(EtownTrackingHelper.Behavior behavior) {
    Map<String, String> classInfo = EtownTrackingHelper.generateDataMap("ci", classId, "l", academicLevel, "c", classType);

    // Uses the class fields only, with no extra tracking data.
    return EtownTrackingHelper.generateBehaviorData(behavior, classInfo, null);
  }

  /**
   * Used only as payloads for CustomizedLogger.postException and never thrown.
   */
  private static class EnterTimeoutException extends Exception {
    public EnterTimeoutException(String message) {
      super(message);
    }
  }

  private static class ExitWhileTipsException extends Exception {
    public ExitWhileTipsException(String message) {
      super(message);
    }
  }

  public class DefaultWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      logger.i(TAG, "shouldOverrideUrlLoading url: " + url);
      // A classroom-scheme link is handled in place. The URL is stored so a later refresh
      // re-parses it, and returning true stops the WebView from navigating.
      if (url.startsWith("efclassroom://classroom")) {
        ClassroomMainWebFragment.this.url = url;
        loadClassroomParams();
        return true;
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      logger.i(TAG, "onPageStarted url: " + url);
      // Set at page start, not finish. Notifications and download-triggered refreshes can
      // therefore act before the page has finished loading.
      pageLoaded = true;
    }

    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      logger.i(TAG, "onPageFinished url: " + url);
      // Tells the page that notifications are ready once it has finished loading.
      notifyNotificationReady();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      String errorCode = "";
      // The error code and description are joined for the log only, and require API 23.
      if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        errorCode = error != null ? (error.getErrorCode() + error.getDescription().toString()) : "";
      }

      logger.i(TAG, "onReceivedError: " + errorCode);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      String errorCode = "";
      // The status code and reason phrase are joined for the log only. Nothing else reacts to HTTP
      // errors.
      if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        errorCode = errorResponse != null ? (errorResponse.getStatusCode() + errorResponse.getReasonPhrase()) : "";
      }

      logger.i(TAG, "onReceivedHttpError: " + errorCode);
    }
  }
}
