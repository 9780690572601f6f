/*
 * Resolves blurb ids to display strings for a culture code, looking first in an in-memory
 * per-culture map and then in a default map read from the serialized asset. The in-memory map is
 * filled from a per-culture file saved in app storage and from a web service. The singleton
 * constructor reads the device culture code, restores that culture's saved file, then loads the
 * asset defaults. loadBlurbsSync and loadBlurbsAsync request a "|"-joined id list from the current
 * user's blurb URL, merge the replies into blurbCache and rewrite that culture's file on a new
 * thread. onConfigurationChanged changes the culture used when callers pass none.
 */
package com.ef.evc2015.blurb;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ef.evc.classroom.base.ICallback;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class loads blurbs from Web Service, and save & load them in file system.
 * The static blurb data is stored in assets/blurbsDefaultData, which will be loaded into <code>defaultBlurbs</code>
 */
public class BlurbService {

  public static final String DEFAULT_BLURB_DATA_FILE_NAME = "blurbsDefaultData";
  private static final String TAG = "BlurbService";
  private static final String PREFIX_BLURB_FILE = "blurb_"; // actual file name is "blurb_culturecode" format, for example "blurb_en"
  /**
   * Forms the culture query value, e.g. "en" becomes "culturecode=en".
   */
  private static final String PREFIX_CULTURECODE = "culturecode=";
  /**
   * Joins requested ids into one parameter, e.g. ["12","34"] becomes "12|34".
   */
  private static final String JOIN_SEPARATOR = "|";

  private static BlurbService instance;
  /**
   * Culture code to (blurb id to text), replaced wholesale by loadDefaultBlurbs; stays this empty
   * map if the asset cannot be read.
   */
  private HashMap<String, HashMap<String, String>> defaultBlurbs = new HashMap<>();
  /**
   * Same shape as defaultBlurbs; this class only adds or overwrites entries, from the saved file
   * at construction and from successful web loads.
   */
  private HashMap<String, HashMap<String, String>> blurbCache = new HashMap<>();

  /**
   * Culture used by findBlurb when the target is null and by getString(BlurbEnum) and
   * getStringMayLoadFromWeb.
   */
  private String cultureCode;

  private BlurbService() {
    cultureCode = CultureCodeMapper.getCultureCode(EFApplication.getContext());
    // Restores only this culture's saved file; other cultures enter the cache only through web
    // loads.
    loadBlurbsFromFile(cultureCode);
    loadDefaultBlurbs();
  }

  /**
   * Synchronized so concurrent first calls build one instance; the constructor's file and asset
   * reads run on the calling thread.
   */
  public static synchronized BlurbService getInstance() {
    if (instance == null) {
      instance = new BlurbService();
    }

    return instance;
  }

  /**
   * Blocks on the calling thread via execute(); on an empty URL, a non-success status or an
   * IOException it logs and returns with the cache unchanged.
   */
  public void loadBlurbsSync(String targetCultureCode, List<String> blurbIds) {
    String blurbIdList = TextUtils.join(JOIN_SEPARATOR, blurbIds);
    String targetCultureCodeParam = PREFIX_CULTURECODE + targetCultureCode;
    Log.d(TAG, "loadBlurbsSync, cultureCode=" + targetCultureCode);

    User currentUser = User.getCurrentUser();
    String blurbUrl = currentUser.getBlurbUrl();
    if (TextUtils.isEmpty(blurbUrl)) {
      Log.e(TAG, "blurbUrl is null or empty, return!");
      return;
    }

    Log.d(TAG, "blurb service url=" + blurbUrl);
    WebService client = RetrofitManager.build(Utils.fixBaseUrl(blurbUrl)).create(WebService.class);
    try {
      Call<BlurbResponse[]> call = client.getBlurbsSync(blurbUrl, targetCultureCodeParam, blurbIdList);
      Response<BlurbResponse[]> response = call.execute();
      if (!response.isSuccessful()) {
        Log.e(TAG, "get blurb response not successful");
        return;
      }
      Log.d(TAG, "loadBlurbsSync, success, cultureCode=" + targetCultureCode);
      // The per-culture map is created on first success and reused afterwards, so ids returned
      // later overwrite earlier translations while other ids are kept.
      if (blurbCache.get(targetCultureCode) == null) {
        blurbCache.put(targetCultureCode, new HashMap<String, String>());
      }
      Map<String, String> blurbsInMemoryCache = blurbCache.get(targetCultureCode);
      for (BlurbResponse blurb : response.body()) {
        blurbsInMemoryCache.put(blurb.id, blurb.translation);
      }
      // Writes the whole culture map, not just the ids just fetched, so the file mirrors the
      // cache.
      saveBlurbsInBackground(targetCultureCode);
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, "get blurb request failed", e);
    }
  }

  /**
   * Same request as loadBlurbsSync, but enqueued; callback may be null and receives
   * onSuccess(null) after the merge or onFailure(null) on an HTTP error or transport failure.
   */
  public void loadBlurbsAsync(String targetCultureCode, List<String> blurbIds, final ICallback<Void> callback) {
    String blurbIdList = TextUtils.join(JOIN_SEPARATOR, blurbIds);
    String targetCultureCodeParam = PREFIX_CULTURECODE + targetCultureCode;
    Log.d(TAG, "loadBlurbsAsync, cultureCode=" + targetCultureCode);

    User currentUser = User.getCurrentUser();
    String blurbUrl = currentUser.getBlurbUrl();
    if (TextUtils.isEmpty(blurbUrl)) {
      Log.e(TAG, "blurbUrl is null or empty, return!");
      return;
    }

    Log.d(TAG, "blurb service url=" + blurbUrl);
    WebService client = RetrofitManager.build(Utils.fixBaseUrl(blurbUrl)).create(WebService.class);
    // The same call method serves both loaders; enqueue rather than execute is what makes this one
    // asynchronous.
    final Call<BlurbResponse[]> call = client.getBlurbsSync(blurbUrl, targetCultureCodeParam, blurbIdList);
    call.enqueue(new Callback<BlurbResponse[]>() {
      @Override
      public void onResponse(Call<BlurbResponse[]> call, Response<BlurbResponse[]> response) {
        if (response.isSuccessful()) {
          Log.d(TAG, "loadBlurbsAsync, response, cultureCode=" + targetCultureCode);
          if (blurbCache.get(targetCultureCode) == null) {
            blurbCache.put(targetCultureCode, new HashMap<String, String>());
          }
          Map<String, String> blurbsInMemoryCache = blurbCache.get(targetCultureCode);
          for (BlurbResponse blurb : response.body()) {
            blurbsInMemoryCache.put(blurb.id, blurb.translation);
          }
          saveBlurbsInBackground(targetCultureCode);
          if (callback != null) {
            callback.onSuccess(null);
          }
        } else {
          Log.e(TAG, "get blurb response not successful");
          if (callback != null) {
            callback.onFailure(null);
          }
        }
      }

      @Override
      public void onFailure(Call<BlurbResponse[]> call, Throwable t) {
        Log.e(TAG, "get blurb request failed", t);
        if (callback != null) {
          callback.onFailure(null);
        }
      }
    });
  }

  /**
   * Find blurb value by its id And culture code from in-memory cached blurbs returned from Web Service<br />
   * if not found, then find from static blurbs in assets/blurbsDefaultData
   */
  private String findBlurb(String blurbId, String targetCultureCode) {
    // Cache wins over defaults: if cache "en" lacks id "12" but defaults "en" has it, the default
    // text is returned; null when neither has it.
    String currentCultureCode = targetCultureCode != null ? targetCultureCode : cultureCode;
    if (blurbCache.containsKey(currentCultureCode) && blurbCache.get(currentCultureCode).containsKey(blurbId)) {
      return blurbCache.get(currentCultureCode).get(blurbId);
    }
    if (defaultBlurbs.containsKey(currentCultureCode) && defaultBlurbs.get(currentCultureCode).containsKey(blurbId)) {
      return defaultBlurbs.get(currentCultureCode).get(blurbId);
    }
    return null;
  }

  public String getString(BlurbEnum key) {
    return getString(key.getBlurbId(), cultureCode);
  }

  /**
   * Get blurb from cache or default data with culture code.
   * @param blurbId blurb id not key
   */
  public String getString(String blurbId, String targetCultureCode) {

    String result = findBlurb(blurbId, targetCultureCode);
    // The preference is read on every call; when true, id "12" with text "Hello" yields
    // "[12]Hello", and a missing text yields "[12]".
    boolean debugBlurbId = PreferenceManager.getDefaultSharedPreferences(EFApplication.getContext()).getBoolean("test_show_blurb_id", false);
    if (debugBlurbId) {
      String blurbIdDisplay = '['+ blurbId +']';
      if (result == null) {
        return blurbIdDisplay;
      } else {
        return blurbIdDisplay + result;
      }
    }
    return result;
  }

  public String getStringByKeyName(String key, String targetCultureCode) {
    // Enum.valueOf throws IllegalArgumentException when key names no BlurbEnum constant.
    return getString(BlurbEnum.valueOf(key).getBlurbId(), targetCultureCode);
  }

  /**
   * Returns the cached blurb, or loads it from the web service when it is not cached yet.
   */
  public void getStringMayLoadFromWeb(Context context, final String blurbKey, final ICallback<String> callback) {
    // Captured so the success callback reads the same culture map the request filled, even if
    // cultureCode changes meanwhile.
    final String currentCultureCode = cultureCode;
    // Only the web cache is checked, so an id present just in the defaults still triggers a web
    // load; callback must be non-null here.
    if (blurbCache.containsKey(currentCultureCode) && blurbCache.get(currentCultureCode).containsKey(blurbKey)) {
      callback.onSuccess(blurbCache.get(currentCultureCode).get(blurbKey));
    } else {
      List<String> blurbIds = Arrays.asList(new String[]{blurbKey});
      loadBlurbsAsync(currentCultureCode, blurbIds, new ICallback<Void>() {
        @Override
        public void onSuccess(Void obj) {
          // The map exists because loadBlurbsAsync created it before signalling success; if the
          // server omitted this key the callback receives null.
          callback.onSuccess(blurbCache.get(currentCultureCode).get(blurbKey));
        }

        @Override
        public void onFailure(Void obj) {
          callback.onFailure(null);
        }
      });
    }
  }

  /**
   * The parameter shadows the field, so the given culture is saved rather than the current one.
   */
  private void saveBlurbsInBackground(final String cultureCode) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        saveBlurbsToFile(cultureCode);
      }
    }).start();
  }

  private void saveBlurbsToFile(String cultureCode) {
    Context ctx = EFApplication.getContext();
    // A culture with no cache entry leaves its existing file untouched.
    if (!blurbCache.containsKey(cultureCode)) {
      return;
    }
    ObjectOutputStream oos = null;
    try {
      // File name is "blurb_" plus the culture code in the app files directory, e.g. "blurb_en";
      // the whole file is overwritten.
      File file = new File(ctx.getFilesDir(), getBlurbFileName(cultureCode));

      oos = new ObjectOutputStream(new FileOutputStream(file));
      oos.writeObject(blurbCache.get(cultureCode));
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (oos != null) {
        try {
          oos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void loadBlurbsFromFile(String cultureCode) {
    Context ctx = EFApplication.getContext();
    ObjectInputStream ois = null;
    try {
      File file = new File(ctx.getFilesDir(), getBlurbFileName(cultureCode));
      // No file leaves the cache without this culture; read or class errors are only printed.
      if (file.exists()) {
        ois = new ObjectInputStream(new FileInputStream(file));
        HashMap<String, String> result = (HashMap<String, String>)ois.readObject();
        if (result != null) {
          blurbCache.put(cultureCode, result);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (ois != null) {
        try {
          ois.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * This method loads the default blurbs from its static file in assets.
   */
  private void loadDefaultBlurbs() {
    Context ctx = EFApplication.getContext();
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(ctx.getAssets().open(DEFAULT_BLURB_DATA_FILE_NAME));
      // On any failure defaultBlurbs keeps its initial empty map, so findBlurb falls through to
      // null for ids missing from the cache.
      defaultBlurbs = (HashMap<String, HashMap<String, String>>) ois.readObject();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (ois != null) {
        try {
          ois.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private String getBlurbFileName(String cultureCode) {
    return PREFIX_BLURB_FILE + cultureCode;
  }

  /**
   * Returns the live cache itself, so changes made by callers affect later lookups.
   */
  public HashMap<String, HashMap<String, String>> getBlurbData() {
    return blurbCache;
  }

  /**
   * Load local blurbs when the culture code has changed.
   */
  public void onConfigurationChanged(Context ctx) {
    String newCultureCode = CultureCodeMapper.getCultureCode(ctx);
    // Updates only when a culture is already set and differs, e.g. "en" to "fr"; the new culture's
    // saved file is not read here.
    if (!TextUtils.isEmpty(cultureCode) && !cultureCode.equals(newCultureCode)) {
        cultureCode = newCultureCode;
        loadStaticBlurbs(ctx);
    }
  }

  /**
   * Currently does nothing.
   */
  public void loadStaticBlurbs(Context ctx) {

  }
}
