/*
 * Lazily created singleton that, once at construction, reads lang/en.json under the web container
 * directory for the version stored in AppPreference, parses it with Gson into LanguageModel and
 * flattens its NATIVE texts into a key-to-text map. getString answers from that map, then from a
 * few hard-coded English fallbacks, and finally with an "Unknown key" message. If loading fails no
 * map exists, and every key is returned unchanged.
 */
package com.ef.evc.classroom.language;

import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.preference.AppPreference;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

public class LanguageService {
    private static final String TAG = LanguageService.class.getName();
    private static LanguageService instance = null;
    /**
     * Null when the file could not be read or held no NATIVE object; otherwise it holds all
     * thirteen keys from buildStringMap.
     */
    private HashMap<String, String> strings;

    private LanguageService() {
        try {
            strings = loadDefaultLanguage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static LanguageService getInstance() {
        if (instance == null) {
            synchronized (LanguageService.class) {
                if (instance == null) {
                    instance = new LanguageService();
                }
            }
        }
        return instance;
    }

    public String getString(String key){
        String result = null;

        // Without a loaded map the key is returned as is, e.g. "OK" yields "OK".
        if(strings == null)
            return key;


        // Every mapped key is present even when the JSON lacked that member, so such a key returns
        // null here rather than reaching the fallbacks.
        if(strings.containsKey(key)){
            return strings.get(key);
        }

        // Only keys outside the map get here; the comparison ignores case, so "exit" yields
        // "Exit".
        if(key.equalsIgnoreCase(LanguageConstant.LAN_SETTINGS_RESETTING)) {
            result = "Resetting app";
        }else if(key.equalsIgnoreCase(LanguageConstant.SETTINGS_LABEL)) {
            result = "Settings";
        }else if(key.equalsIgnoreCase(LanguageConstant.CLOSE)) {
            result = "CLOSE";
        }else if(key.equalsIgnoreCase(LanguageConstant.PRESS_AGAIN_TO_EXIT)) {
            result = "Press the Back Key again to exit the Application";
        }else if(key.equalsIgnoreCase(LanguageConstant.REFRESH)) {
            result = "Reload";
        }else if(key.equalsIgnoreCase(LanguageConstant.EXIT)) {
            result = "Exit";
        }

        // E.g. "FOO" yields "Unknown key FOO".
        if(result == null){
            result = "Unknown key " + key;
        }

        return result;
    }

    private String getLangFilePath(String locale) {
        // Appends lang/<locale>.json directly to the container path, e.g. locale "en" gives
        // <container path>lang/en.json.
        return LocalPathResolver.getWebContainPath(AppPreference.getInstance().getWebContainerVersion().getVersion()) + String.format("lang/%s.json", locale);
    }

    private String readLangFile(String locale) throws IOException {
        return Utils.readFile(getLangFilePath(locale));
    }

    private HashMap<String, String> loadDefaultLanguage() throws IOException {
        Logger.i(TAG, "initDefaultLangModel");
        // Only English is ever loaded.
        String langFileContent = readLangFile("en");
        Gson gson = new Gson();
        LanguageModel languageModel = gson.fromJson(langFileContent, LanguageModel.class);

        // Gson returns null for empty content; either null case leaves the service with no map.
        if (languageModel == null || languageModel.getNATIVE() == null) {
            return null;
        }
        return buildStringMap(languageModel.getNATIVE());
    }

    /**
     * Copies each Native field under its LanguageConstant key; null fields become null-valued
     * entries, not missing ones.
     */
    private HashMap<String, String> buildStringMap(LanguageModel.Native nativeTexts){
        HashMap<String, String> strings = new HashMap<String, String>();

        strings.put(LanguageConstant.NETWORK_NOT_CONNECTED, nativeTexts.NETWORK_NOT_CONNECTED);
        strings.put(LanguageConstant.NETWORK_IS_CELLULAR, nativeTexts.NETWORK_IS_CELLULAR);
        strings.put(LanguageConstant.INVALID_ROOM_URL, nativeTexts.INVALID_ROOM_URL);
        strings.put(LanguageConstant.MICROPHONE_NOT_ENABLED, nativeTexts.MICROPHONE_NOT_ENABLED);
        strings.put(LanguageConstant.CAMERA_NOT_ENABLED, nativeTexts.CAMERA_NOT_ENABLED);
        strings.put(LanguageConstant.PLEASE_ENTER_ROOM_URL, nativeTexts.PLEASE_ENTER_ROOM_URL);
        strings.put(LanguageConstant.PLEASE_UPGRADE_APP, nativeTexts.PLEASE_UPGRADE_APP);
        strings.put(LanguageConstant.NEXT, nativeTexts.NEXT);
        strings.put(LanguageConstant.SETTINGS, nativeTexts.SETTINGS);
        strings.put(LanguageConstant.OK, nativeTexts.OK);
        strings.put(LanguageConstant.CANCEL, nativeTexts.CANCEL);
        strings.put(LanguageConstant.UPGRADE, nativeTexts.UPGRADE);
        strings.put(LanguageConstant.MIC_IN_USE, nativeTexts.MIC_IN_USE);

        return strings;
    }
}
