/*
 * Builds the string maps sent as tracking data: behavior events keyed by short codes (t, m, si)
 * with extra fields wrapped as data[name], plus visitor records, class records and small helpers
 * to create or extend maps. Member ids pass through prefixIdentity, which adds the build's
 * tracking prefix when one is configured. For the three tech-check behaviors, the context-taking
 * generateBehaviorData also polls the device for network state, audio inputs and cameras.
 * tryInitTrackingServiceByUser passes the bootstrap info's tracking URLs to EtownTrackingService.
 * The context-free generateBehaviorData reads the member id from ClassroomContext and the session
 * id from Session.
 */
package com.ef.evc.classroom.tracking;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.Session;
import com.ef.evc.classroom.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class EtownTrackingHelper {
  private static final String VIDEO_INPUT_FRONT_CAMERA = "FrontCamera";
  private static final String VIDEO_INPUT_BACK_CAMERA = "BackCamera";
  private static final String AUDIO_INPUT_BUILTIN_MIC = "Builtin Mic";
  private static final String AUDIO_INPUT_HEADSET = "Headset";

  public static final String KEY_ClassType = "c";
  public static final String KEY_CLASS_ID = "ci";
  public static final String KEY_LevelCode = "l";

  /**
   * Custom field names are wrapped in this key: NetworkType becomes "data[NetworkType]".
   */
  private static final String KEY_DATA_FIELD = "data";
  private static final String KEY_NETWORK_TYPE = "NetworkType";
  private static final String KEY_ALL_AUDIO_DEVICES = "AvailableAudioDevices";
  private static final String KEY_ACTIVE_AUDIO_DEVICE = "ActiveAudioDevice";
  private static final String KEY_ALL_VIDEO_DEVICES = "AvailableVideoDevices";
  private static final String KEY_ACTIVE_VIDEO_DEVICE = "ActiveVideoDevice";
  public static final String DATA_KEY_CALLSTATS_MESSAGE = "callstats_msg";
  public static final String DATA_KEY_ATTENDANCE_TOKEN = "attendanceToken";
  public static final String DATA_KEY_ACCESS_KEY = "accessKey";


  /**
   * Generate base behavior data
   * @param ctx
   * @param behavior
   * @param memberID
   * @param sessionID
   * @return
   */
  public static Map<String, String> generateBehaviorData(Context ctx, Behavior behavior, String memberID, String sessionID) {
    // Base map: t is the behavior code, m is the prefixed member id, and si is the session id. For
    // example, EvcTechCheckPass for member "123" with no prefix gives t=702, m=123.
    Map<String, String> data = new HashMap<>();

    data.put("t", Integer.toString(behavior.code));
    data.put("m", prefixIdentity(memberID));
    data.put("si", sessionID);

    // Only tech-check start, pass and fail (701 to 703) add device fields. EvcTechCheckEnter (704)
    // and every other behavior get just the three base keys.
    if (behavior == Behavior.EvcTechCheckStart ||
            behavior == Behavior.EvcTechCheckPass ||
            behavior == Behavior.EvcTechCheckFail) {
      data.put(KEY_DATA_FIELD + "[" + KEY_NETWORK_TYPE + "]", networkStatus(ctx));
      data.put(KEY_DATA_FIELD + "[" + KEY_ALL_AUDIO_DEVICES + "]", audioInputDevices(ctx));
      data.put(KEY_DATA_FIELD + "[" + KEY_ACTIVE_AUDIO_DEVICE + "]", activeAudioDevice(ctx));
      data.put(KEY_DATA_FIELD + "[" + KEY_ALL_VIDEO_DEVICES + "]", videoInputDevices(ctx));
      data.put(KEY_DATA_FIELD + "[" + KEY_ACTIVE_VIDEO_DEVICE + "]", activeVideoDevice(ctx));
    }
    return data;
  }

  /**
   * Add custom behavior data to base behavior data
   * @param ctx
   * @param behavior
   * @param memberID
   * @param sessionID
   * @param customData
   * @return
   */
  public static Map<String, String> generateBehaviorData(Context ctx, Behavior behavior, String memberID, String sessionID, Map<String, String> customData) {
    // Custom entries are added after the base map, so a custom key such as NetworkType replaces
    // the polled data[NetworkType] value.
    Map<String, String> data = generateBehaviorData(ctx,behavior,memberID,sessionID);

    // A null or empty customData returns the base map unchanged.
    if (customData != null && customData.size() > 0) {
      for (String key : customData.keySet()) {
        data.put(KEY_DATA_FIELD + "[" + key + "]", customData.get(key));
      }
    }

    return data;
  }

    /**
     * Add (key,value) to behavior data map
     * @param ctx
     * @param behavior
     * @param memberID
     * @param sessionID
     * @param dataField
     * @param dataValue
     * @return
     */
    public static Map<String, String> generateBehaviorData(Context ctx, Behavior behavior, String memberID, String sessionID, String dataField, String dataValue) {
        // Wraps the single pair in a one-entry map and reuses the map-taking overload.
        Map<String, String> customData = new HashMap<>();
        customData.put(dataField,dataValue);
        return generateBehaviorData(ctx, behavior, memberID, sessionID, customData);
    }

  /**
   * Add additiona class info to behavior data
   * @param data
   * @param classType
   * @return
   */
  public static Map<String, String> addClassInfoToBehaviorData(Map<String, String> data, int classType) {
    // Writes the class type under "ci" into the map passed in and returns that same map, so a null
    // map throws NullPointerException.
    data.put(KEY_CLASS_ID, String.valueOf(classType));
    return data;
  }

  /**
   * Add additional class info(with system room status) to behavior data
   * @param data
   * @param classType
   * @param systemRoomStatus
   * @return
   */
  public static Map<String, String> addClassInfoToBehaviorData(Map<String, String> data, int classType, String systemRoomStatus) {
    data.put(KEY_CLASS_ID, String.valueOf(classType));
    // Stores the room status under "st". A HashMap keeps a null status as a null value.
    data.put("st",systemRoomStatus);

    return data;
  }

  /**
   * Gentnerate visitor data
   * @param memberID
   * @param sessionID
   * @param partnerCode
   * @param marketCode
   * @param userAgent
   * @return
   */
  public static Map<String, String> generateVisitorData(String memberID, String sessionID,
                                                        String partnerCode, String marketCode,
                                                        String userAgent) {
    // The member id is prefixed the same way as in behavior maps. PageUrl holds the app's package
    // name, so ClassroomContext must already have an application context.
    Map<String, String> data = new HashMap<>();
    data.put("Member_id", prefixIdentity(memberID));
    data.put("Session_id", sessionID);
    data.put("MarketCode", marketCode);
    data.put("PartnerCode", partnerCode);
    data.put("DeviceMode", Utils.getModelName());
    data.put("App", Utils.appNameWithVersion());
    data.put("PageUrl", ClassroomContext.getApplicationContext().getPackageName());
    data.put("UserAgent", userAgent);
    return data;
  }

    /**
     * Generate class tracking data
     * @param memberID
     * @param role
     * @param classId
     * @param classStartTime
     * @param classType
     * @param techCheckTime
     * @param techCheckResult
     * @param regionCode
     * @return
     */
    public static Map<String, String> generateClassTrackingData(String memberID, String role,
                                                          int classId, String classStartTime, String classType,
                                                          String techCheckTime, String techCheckResult, String regionCode){

        Map<String, String> data = new HashMap<>();
        data.put("MemberId", prefixIdentity(memberID));
        data.put("Role", role);
        // ClassId is added only when positive and ClassStartTime only when non-null. The other
        // keys are always present, even with null values.
        if (classId > 0) data.put("ClassId", String.valueOf(classId));
        if (classStartTime != null)  data.put("ClassStartTime", classStartTime);
        data.put("ClassType", classType);
        data.put("TechCheck", techCheckTime);
        data.put("TechCheckResult", techCheckResult);
        data.put("EvcServerCode", regionCode);
        data.put("DeviceMode", Utils.getModelName());
        data.put("AppName", Utils.appNameWithVersion());
        return data;
    }

  /**
   * Helper: Parse the network status from system service
   * @param ctx
   * @return
   */
  private static String networkStatus(Context ctx) {
    ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null NetworkInfo, meaning no active network, is reported as "Disconnected".
    NetworkInfo ni = cm.getActiveNetworkInfo();

    boolean isConnected = ni != null && ni.isConnectedOrConnecting();
    // Any connected type other than WiFi is reported as Mobile, giving "Connected(Wifi)",
    // "Connected(Mobile)" or "Disconnected".
    boolean isWiFi = isConnected && ni.getType() == ConnectivityManager.TYPE_WIFI;

    String result = "";
    result += isConnected ? "Connected" : "Disconnected";
    if (isConnected) {
      result += "(" + (isWiFi ? "Wifi" : "Mobile") + ")";
    }

    return result;
  }

  /**
   * Helper: Parse audio devices, polled when sending events.
   * @param ctx
   * @return
   */
  private static String audioInputDevices(Context ctx) {
    StringBuilder wholeString = new StringBuilder();

    AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // The string comes only from these checks. Builtin Mic is always listed, and Headset is added
    // when a wired headset is on, giving "Builtin Mic;Headset;".
    wholeString.append(AUDIO_INPUT_BUILTIN_MIC).append(";");
    if (audioManager.isWiredHeadsetOn()) {
      wholeString.append(AUDIO_INPUT_HEADSET).append(";");
    }
    // get device list
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
    }

    return wholeString.toString();
  }

  /**
   * Helper: Return current active audio devices
   * @param ctx
   * @return
   */
  private static String activeAudioDevice(Context ctx) {
    StringBuilder wholeString = new StringBuilder();
    AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Returns exactly one entry with a trailing semicolon: the headset when one is wired in,
    // otherwise the built-in mic.
    if (audioManager.isWiredHeadsetOn()) {
      return wholeString.append(AUDIO_INPUT_HEADSET).append(";").toString();
    } else {
      return wholeString.append(AUDIO_INPUT_BUILTIN_MIC).append(";").toString();
    }
  }

  /**
   * Helper: Check video devices through the Camera API
   * @param ctx
   * @return
   */
  private static String videoInputDevices(Context ctx) {
    StringBuilder wholeString = new StringBuilder();
    // One entry per camera in index order, e.g. a back camera at index 0 and a front one at index
    // 1 give "BackCamera;FrontCamera;". Any facing other than front counts as back, and no cameras
    // give an empty string.
    int cameraNum = Camera.getNumberOfCameras();
    for (int i = 0; i < cameraNum; i++) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        wholeString.append(VIDEO_INPUT_FRONT_CAMERA).append(";");
      } else {
        wholeString.append(VIDEO_INPUT_BACK_CAMERA).append(";");
      }
    }
    return wholeString.toString();
  }

  /**
   * Helper: Front camera if the device has one, else back camera
   * @param ctx
   * @return
   */
  private static String activeVideoDevice(Context ctx) {
    // Reports FrontCamera if any camera faces front. It does not look at which camera is actually
    // open.
    boolean usingFront = false;
    int cameraNum = Camera.getNumberOfCameras();
    for (int i = 0; i < cameraNum; i++) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        usingFront = true;
      }
    }
    if (usingFront) {
      return VIDEO_INPUT_FRONT_CAMERA + ";";
    } else {
      return VIDEO_INPUT_BACK_CAMERA + ";";
    }
  }

  /**
   * Helper: Add TRACKING_IDENTITY_PREFIX to identity
   * @param id
   * @return
   */
  private static String prefixIdentity(String id) {
    // With no prefix the id is returned unchanged. With prefix "x_", id "42" becomes "x_42", and a
    // null id becomes "x_null" through string concatenation.
    if (ClassroomContext.getAppBuildConfig().APP_TRACKING_IDENTITY_PREFIX == null)
      return id;

    return ClassroomContext.getAppBuildConfig().APP_TRACKING_IDENTITY_PREFIX + id;
  }


  public static void tryInitTrackingServiceByUser() {
    // Does nothing without bootstrap info. Otherwise it passes the tracking domain, then the
    // visitor, behavior and class URLs, in that order.
    if (ClassroomContext.getUserBootstrapInfo() != null) {
      EtownTrackingService.getInstance().init(ClassroomContext.getUserBootstrapInfo().evcTrackingDomain,
              ClassroomContext.getUserBootstrapInfo().visitorTrackingUrl,
              ClassroomContext.getUserBootstrapInfo().behaviorTrackingUrl,
              ClassroomContext.getUserBootstrapInfo().classTrackingUrl);
    }
  }

  /**
   * Generate behavior data for the current user, or null without bootstrap info
   *
   * @param behavior
   * @param additionalParams
   * @param customParams
   * @return
   */
  public static Map<String, String> generateBehaviorData(Behavior behavior,
                                                         Map<String,String> additionalParams,  Map<String,String> customParams) {
        // Returns null when there is no bootstrap info, so callers must check before adding to or
        // sending the map.
        Map<String, String> data = null;
        if (ClassroomContext.getUserBootstrapInfo() != null) {
            data = new HashMap<String, String>();
            data.put("t", Integer.toString(behavior.code));
            data.put("m", prefixIdentity(ClassroomContext.getUserBootstrapInfo().memberId));
            // Session Id
            data.put("si", Session.getInstance().getUuid());
            // additionalParams are merged unwrapped at the top level, so they can replace t, m or
            // si. customParams are wrapped as data[key].
            if (additionalParams != null && additionalParams.size() > 0)
                data.putAll(additionalParams);
            if (customParams != null && customParams.size() > 0) {
                for (String key : customParams.keySet()) {
                    data.put(KEY_DATA_FIELD + "[" + key + "]", customParams.get(key));
                }
            }

        }
        return data;
    }


    /**
     * Each overload returns a new HashMap. A repeated key keeps the later value:
     * generateDataMap("a","1","a","2") yields {a=2}.
     */
    public static Map<String, String> generateDataMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static Map<String, String> generateDataMap(String key1, String value1, String key2, String value2) {
        Map<String, String> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static Map<String, String> generateDataMap(String key1, String value1, String key2, String value2,
                                                      String key3, String value3) {
        Map<String, String> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return map;
    }

    /**
     * Changes and returns the given map. A null map is returned as null, and no new map is
     * created.
     */
    public static Map<String, String> appendDataMap(Map<String, String> originData, String key, String value) {

        if (originData != null) {
            originData.put(key,value);
        }

        return originData;
    }

    public static Map<String, String> appendDataMap(Map<String, String> originData, String key1, String value1,
                                                    String key2, String value2) {
        if (originData != null) {
            originData.put(key1, value1);
            originData.put(key2, value2);
        }

        return originData;
    }


    /**
     * Each behavior's code is written as the "t" value. Declaration order is not numeric order:
     * EvcTechCheckUnload (710) follows EvcTechCheckRecheck (712), and TechCheckEndPass/Fail use
     * 165 and 166.
     */
    public enum Behavior {

        PLRedirectingToClass(630),

        // EVC tech check started
        EvcTechCheckStart(701),
        EvcTechCheckPass(702),
        EvcTechCheckFail(703),
        EvcTechCheckEnter(704),
        ClickEnterButtonAfterTechCheck(707),
        EvcTechCheckRecheck(712),
        EvcTechCheckUnload(710),
        GetClassroomFail(708),
        SkipTechCheck(714),

        GLEnterClass(201),
        GLSendSeatRequest(203),
        GLCancelWait(206),
        GLNoSeat(208),
        GLSeatGivenPulled(221),
        GLRedirectingToClass(230),
        GLWaitSeatEnd(235),

        // App tracking behaviors
        AppEnterClassClick(801),
        AppTechCheckClick(802),
        AppEnterClassFail(803),
        AppTechSurveyClick(804),
        RotateFinish(805),
        LoadRoomStart(806),
        LoadRoomFinish(807),
        NotificationClick(808),


        // Classroom events
        ClassStart(401),
        ClassUnload(422),

        // Tech check ended
        TechCheckEndPass(165),
        TechCheckEndFail(166),

        CallstatsFailureLog(850);


        /**
         * Package-private and read directly as behavior.code when the maps are built.
         */
        int code;

        Behavior(int code) {
            this.code = code;
        }
    }



}
