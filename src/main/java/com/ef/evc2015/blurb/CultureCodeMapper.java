/*
 * Maps the device locale to a culture code and a culture code to a two-letter language code
 * through two static tables. getCultureCode tries "language-country", then the language alone,
 * then falls back to "en"; getLanguageCode runs getCultureCode and looks its result up in the
 * second table.
 */
package com.ef.evc2015.blurb;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class CultureCodeMapper {
  public static final String defaultCultureCode = "en";
  public static final String defaultCountryCode = "CN";
  /**
   * Keys are either a bare language or "language-country" as built by getCultureCode; both "id"
   * and "in" lead to "id-ID", since Java can report Indonesian under either code.
   */
  public static final HashMap<String, String> osToCultureCodeMap;
  /**
   * Keys are the values of osToCultureCodeMap; a culture code not listed here makes
   * getLanguageCode return null.
   */
  public static final HashMap<String, String> cultureToLanguageMap;

  static {

    osToCultureCodeMap = new HashMap<String, String>();
    osToCultureCodeMap.put("Base", "en");
    osToCultureCodeMap.put("ar", "ar");
    osToCultureCodeMap.put("de", "de");
    osToCultureCodeMap.put("en", "en");
    osToCultureCodeMap.put("es", "es");
    osToCultureCodeMap.put("es-CL", "es-CL");
    osToCultureCodeMap.put("fr", "fr");
    osToCultureCodeMap.put("id", "id-ID");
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


    cultureToLanguageMap = new HashMap<String, String>();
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

    String languageKey = locale.getLanguage();
    // A locale with no country gives e.g. "fr-", which never matches a key, so the language-only
    // lookup handles it.
    String cultureKey = languageKey + "-" + locale.getCountry();

    // zh_TW matches "zh-TW" directly; zh_SG misses, falls to "zh" and yields "zh-CN"; nl_NL misses
    // both and yields "en".
    if (osToCultureCodeMap.containsKey(cultureKey)) {

      return osToCultureCodeMap.get(cultureKey);

    } else if (osToCultureCodeMap.containsKey(languageKey)) {

      return osToCultureCodeMap.get(languageKey);

    } else {

      return osToCultureCodeMap.get(defaultCultureCode);
    }
  }

  public static String getLanguageCode(Context context) {

    String cultureCode = getCultureCode(context);

    // E.g. a Chile Spanish locale gives culture "es-CL" and then "sp".
    return cultureToLanguageMap.get(cultureCode);
  }
}
