/*
 * Maps the device locale to the culture codes used as text-table keys, and those culture codes to
 * short language codes. getCultureCode tries language-country first, then language alone, then
 * English; getLanguageCode chains that result through cultureToLanguageMap.
 */
package com.ef.evc.classroom.localization;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class CultureCodeMapper {
    public static final String defaultCultureCode = "en";
    public static final String defaultCountryCode = "CN";
    /**
     * Keys are language or language-country tags; values are culture codes, each of which has an
     * entry in cultureToLanguageMap.
     */
    public static final HashMap<String, String> osToCultureCodeMap = new HashMap<String, String>();
    public static final HashMap<String, String> cultureToLanguageMap = new HashMap<String, String>();

    static {
        osToCultureCodeMap.put("Base", "en");
        osToCultureCodeMap.put("ar", "ar");
        osToCultureCodeMap.put("de", "de");
        osToCultureCodeMap.put("en", "en");
        osToCultureCodeMap.put("es", "es");
        osToCultureCodeMap.put("es-CL", "es-CL");
        osToCultureCodeMap.put("fr", "fr");
        osToCultureCodeMap.put("id", "id-ID");
        // Covers "in", the code older Java and Android locales report for Indonesian, alongside
        // "id".
        osToCultureCodeMap.put("in", "id-ID");
        osToCultureCodeMap.put("it", "it");
        osToCultureCodeMap.put("ja", "ja-JP");
        osToCultureCodeMap.put("ko", "ko-KR");
        osToCultureCodeMap.put("pt-BR", "pt-BR");
        osToCultureCodeMap.put("pt", "pt-PT");
        osToCultureCodeMap.put("ru", "ru");
        osToCultureCodeMap.put("th", "th");
        osToCultureCodeMap.put("tr", "tr-TR");
        osToCultureCodeMap.put("vi", "vi");
        osToCultureCodeMap.put("zh", "zh-CN");
        osToCultureCodeMap.put("zh-HK", "zh-HK");
        osToCultureCodeMap.put("zh-TW", "zh-TW");

        cultureToLanguageMap.put("ar", "ar");
        cultureToLanguageMap.put("de", "ge");
        cultureToLanguageMap.put("en", "en");
        cultureToLanguageMap.put("es", "es");
        cultureToLanguageMap.put("es-CL", "sp");
        cultureToLanguageMap.put("fr", "fr");
        cultureToLanguageMap.put("id-ID", "in");
        cultureToLanguageMap.put("it", "it");
        cultureToLanguageMap.put("ja-JP", "ja");
        cultureToLanguageMap.put("ko-KR", "ko");
        cultureToLanguageMap.put("pt-PT", "pt");
        cultureToLanguageMap.put("pt-BR", "pp");
        cultureToLanguageMap.put("ru", "ru");
        cultureToLanguageMap.put("th", "th");
        cultureToLanguageMap.put("tr-TR", "tr");
        cultureToLanguageMap.put("vi", "vi");
        cultureToLanguageMap.put("zh-CN", "cs");
        cultureToLanguageMap.put("zh-TW", "ch");
        cultureToLanguageMap.put("zh-HK", "hk");
    }

    public static String getCultureCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Built even when the country is empty, e.g. "fr-", which then simply misses the map.
        String languageCountry = language + "-" + locale.getCountry();
        // E.g. zh/TW gives "zh-TW"; zh/CN misses because "zh-CN" is not a key and falls to "zh",
        // also giving "zh-CN"; pt/PT falls to "pt", giving "pt-PT".
        if (osToCultureCodeMap.containsKey(languageCountry)) {
            return osToCultureCodeMap.get(languageCountry);
        } else if (osToCultureCodeMap.containsKey(language)) {
            return osToCultureCodeMap.get(language);
        } else {
            // Any unlisted language, e.g. "nl", ends here and gets "en".
            return osToCultureCodeMap.get("en");
        }
    }

    public static String getLanguageCode(Context context) {
        // E.g. a zh/CN device gives "cs" and a Chilean Spanish device "sp"; while the maps are
        // unchanged, every culture code getCultureCode can return has an entry, so this is not
        // null.
        return cultureToLanguageMap.get(getCultureCode(context));
    }
}
