/*
 * Supplies blurb texts from a Java-serialized map bundled as an app asset, keyed first by culture
 * code and then by blurb id. The culture code comes from the device locale via CultureCodeMapper
 * at construction and can be replaced later. getString turns a BlurbEnum name into its blurb id
 * and looks it up under the current culture, optionally prefixing the id.
 */
package com.ef.evc.classroom.localization;

import com.ef.evc.classroom.ClassroomContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class BlurbTextProvider implements ITextProvider {

    private static final String DEFAULT_BLURB_DATA_FILE_NAME = "sdkBlurbsDefaultData";
    /**
     * Stays this empty map if the asset cannot be read, so every lookup misses.
     */
    private HashMap<String, HashMap<String, String>> blurbTexts = new HashMap<String, HashMap<String, String>>();
    private String cultureCode;
    
    /**
     * Static, so one switch affects every instance.
     */
    private static boolean textKeyShown;

    public BlurbTextProvider() {
        this.initialize();
    }

    public void initialize() {
        this.cultureCode = CultureCodeMapper.getCultureCode(ClassroomContext.getApplicationContext());
        loadBlurbData();
    }

    public static void showTextKey(Boolean show) {
        textKeyShown = show;
    }

    @Override
    public void setCultureCode(String cultureCode) {
        if (cultureCode == this.cultureCode) {
            return;
        }
        // No reload follows, because the loaded map holds texts per culture and lookups just use
        // another top-level entry.
        this.cultureCode = cultureCode;
    }

    @Override
    public String getString(String blurbName) {
        String text = null;
        // Throws IllegalArgumentException when blurbName names no BlurbEnum constant.
        String blurbId = BlurbEnum.valueOf(blurbName).getBlurbId();
        
        if (blurbTexts.containsKey(cultureCode) && blurbTexts.get(cultureCode).containsKey(blurbId)) {
            text = blurbTexts.get(cultureCode).get(blurbId);
        }

        if (textKeyShown) {
            // E.g. RTC_MOVE_ON with text T gives "[blurb!691437]T"; a missing text gives just the
            // bracketed id.
            String textKey = "[" + blurbId + "]";
            if (text == null) {
                return textKey;
            } else {
                return textKey + text;
            }
        } else {
            // Null when the culture or the id is absent.
            return text;
        }

    }

    private void loadBlurbData() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(ClassroomContext.getApplicationContext().getAssets().open(DEFAULT_BLURB_DATA_FILE_NAME));
            blurbTexts = (HashMap<String, HashMap<String, String>>) ois.readObject();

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
}
