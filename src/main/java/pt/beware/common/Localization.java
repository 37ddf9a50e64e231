/*
 * Keeps the app's current language and an in-memory key-to-translation cache, backed by
 * LocalizationEntry rows read and written through ORMLite. setLanguage and setCorrectLanguage save
 * the code in the "LangPrefs" preferences and pass it to setLanguageCode. setLanguageCode updates
 * the system language and locale, then reloads the cache with that language's rows. If the
 * database helper is not ready yet, the code is parked in sFutureLanguage and init() applies it
 * later. translate and its t/tf wrappers look in the cache first, then query the database, then
 * return a fallback or the key. storeTranslations writes rows tagged with a connection, and other
 * methods cache or delete rows by connection.
 */
package pt.beware.common;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public final class Localization {
  public static final String KEY_LANGUAGE = "LANGUAGE";
  public static boolean s_debug = false;
  public static boolean s_showMissing = false;
  /**
   * Maps keys to translations. fillCache and cacheConnection fill it with rows of sCurrentLang,
   * and tOtherLangs adds results from other languages. Single get/put calls lock on the map, and
   * fillCache also holds that lock while refilling, so readers never see a half-filled map.
   */
  private static final Map<String, String> STRINGS_CACHE = Collections.synchronizedMap(new HashMap<String, String>());
  private static SharedPreferences s_preferences;
  /**
   * Returned by getLanguageCode when no preference is stored; may be null.
   */
  private static String sDefaultLanguage;
  /**
   * Lower-case code applied by setLanguageCode; null until a language has been applied.
   */
  private static String sCurrentLang;
  private static Locale sCurrentLocale;
  private static LocalizationUtils.Lang sLang;
  private static final String TAG = CodeUtils.getTag(Localization.class);
  /**
   * Code requested while BaseDatabase.getHelper() was null, waiting for init() to apply it.
   */
  private static String sFutureLanguage;

  private Localization() {}

  /**
   * Call once the database helper exists. A parked code goes through setLanguage, so it is matched
   * by fixCode and saved. Otherwise the stored preference or default is applied again.
   */
  public static void init() {
    if (sFutureLanguage != null) {
      setLanguage(sFutureLanguage);
      sFutureLanguage = null;
    } else {
      setLanguageCode(getLanguageCode());
    }
  }

  public static void setShowMissing(boolean showMissing) {
    s_showMissing = showMissing;
  }

  private static SharedPreferences getUserPreferences() {
    // Fetched lazily on first use and reused afterwards.
    if (s_preferences == null) s_preferences = CFApp.getUserPreferences("LangPrefs");
    return s_preferences;
  }

  public static void setDefaultLanguage(String newDefaultLanguage) {
    sDefaultLanguage = newDefaultLanguage;
  }

  public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationDao() {
    return BaseDatabase.getRTDao(LocalizationEntry.class);
  }

  public static String getLanguageCode() {
    // Falls back to sDefaultLanguage when no preference is stored, so it returns null if neither
    // is set.
    return getUserPreferences().getString(KEY_LANGUAGE, sDefaultLanguage);
  }

  public static void clearLanguagePreference() {
    getUserPreferences().edit().remove(KEY_LANGUAGE).apply();
  }

  /**
   * Sets the language for the application: stores the preference and sets the Localization
   * functions and the SystemLanguage.
   * <p/>
   * <b>Dependencies:</b> BaseDatabase.
   *
   * @param code ISO Language Code
   */
  public static void setLanguage(String code) {
    // fixCode and fillCache both need the database, so without a helper the request is parked for
    // init().
    if (BaseDatabase.getHelper() == null ) {
      sFutureLanguage = code;
      return;
    }

    // Matches the code against languages present in the table, for example "pt" becomes a stored
    // "pt-pt", before it is saved.
    code = fixCode(code);

    Log.i(TAG, "Setting Language to " + code);
    Log.put("Language", code);

    getUserPreferences().edit().putString(KEY_LANGUAGE, code).apply();

    setLanguageCode(code);
  }

  /**
   * Both the preference and the default are removed, so getCurrentLanguage stays null until a
   * language or default is set again.
   */
  public static void clearCurrentLanguage() {
    clearCache();
    clearLanguagePreference();
    sDefaultLanguage = null;
    sCurrentLang = null;
    sCurrentLocale = null;
    sFutureLanguage = null;
    sLang = null;
  }

  /**
   * Unlike setLanguage, the code is saved as given, without fixCode. The cache is cleared first.
   * If the lower-case code equals sCurrentLang, setLanguageCode does not refill it, and translate
   * refills it lazily on its next call.
   */
  public static void setCorrectLanguage(String language) {
    if (BaseDatabase.getHelper() == null) {
      sFutureLanguage = language;
      return;
    }
    Log.i(TAG, "Setting Language to " + language);
    Log.put(TAG, "Language", language);

    clearCache();
    getUserPreferences().edit().putString(KEY_LANGUAGE, language).apply();

    setLanguageCode(language);
  }


  /** Inefficient method to fix code match with database contents */
  public static String fixCode(String code) {
    String toReturn = null;
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

    try {
      QueryBuilder<LocalizationEntry, String> qb = dao.queryBuilder();
      qb.groupBy("lang");
      for (LocalizationEntry entry : qb.query()) {
        String lang = entry.lang;

        if (lang.equals(code)) return entry.lang;
        if (toReturn == null && lang.startsWith(code)) toReturn = lang;
      }
    } catch (SQLException e) {
      Log.e(TAG, "Exception", e);
    }

    if (toReturn == null) {
      Log.w(TAG, "Could not match Lang " + code);
      toReturn = code;
    }

    return toReturn;
  }

  /**
   * Work is skipped when the lower-case code equals sCurrentLang. setSystemLanguage receives the
   * code in its original case, while the cache is filled from rows whose lang equals the
   * lower-case code.
   */
  private static void setLanguageCode(String code) {
    if (code == null) {
      Log.w(TAG, "setLanguageCode(null) does nothing…");
      return;
    }
    if (BaseDatabase.getHelper() == null) {
      sFutureLanguage = code;
      return;
    }

    String lowerCode = code.toLowerCase();

    Log.i(TAG, "Setting Language Code: " + lowerCode);

    if (!lowerCode.equals(sCurrentLang)) {
      LocalizationUtils.setSystemLanguage(code);
      sCurrentLang = lowerCode;
      sCurrentLocale = LocalizationUtils.getLocale(lowerCode);
      clearCache();
      fillCache();
    }
  }

  /**
   * Applies the stored or default language lazily on first call. It can still return null when no
   * language is known or when the code was parked because the database is not ready.
   */
  public static String getCurrentLanguage() {
    if (sCurrentLang == null) {
      String lang = getLanguageCode();
      if (lang != null) setLanguageCode(lang);
    }
    return sCurrentLang;
  }

  /**
   * setLanguageCode normally sets the locale; this path runs only while it is still null.
   */
  public static Locale getCurrentLocale() {
    if (sCurrentLocale == null) {
      String currentLanguage = getCurrentLanguage();
      if (currentLanguage != null) {
        sCurrentLocale = LocalizationUtils.getLocale(currentLanguage);
      }
    }
    return sCurrentLocale;
  }

  /**
   * Built once on first call. setLanguageCode does not reset sLang; only clearCurrentLanguage
   * does.
   */
  public static LocalizationUtils.Lang getCurrentLang() {
    if (sLang == null) {
      String currentLanguage = getCurrentLanguage();
      if (currentLanguage != null) sLang = new LocalizationUtils.Lang(currentLanguage);
    }
    return sLang;
  }

  /**
   * One entry per row stored for the key. Any exception yields an empty list.
   */
  public static List<String> languagesForKey(String key) {
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
    List<String> langs = new ArrayList<String>();
    try {
      for (LocalizationEntry e: dao.queryForEq("key", key)) {
        langs.add(e.lang);
      }
      return langs;
    } catch (Exception e) {
      Log.e(TAG, "Exception @ languagesForKey", e);
      return new ArrayList<String>();
    }
  }

  private static void clearCache() {
    Log.v(TAG, "Clearing language cache.");
    STRINGS_CACHE.clear();
  }

  /**
   * The query runs outside the lock. Clearing and refilling happen inside it. On a query error the
   * method returns and leaves the cache as it was.
   */
  public static void fillCache() {
    if (sCurrentLang == null) return;

    Log.v(TAG, "Will cache localization strings for " + sCurrentLang);
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

    List<LocalizationEntry> results;
    try {
      Where<LocalizationEntry, String> where = dao.queryBuilder().where();
      where.eq("lang", sCurrentLang);
      results = where.query();
    } catch (SQLException e) {
      Log.e(TAG, "Exception @ setCache", e);
      return;
    }
    synchronized (STRINGS_CACHE) {
      STRINGS_CACHE.clear();
      for (LocalizationEntry e : results) {
        STRINGS_CACHE.put(e.key, e.translation);
      }
    }
    Log.v(TAG, "Cached " + STRINGS_CACHE.size() + " strings : " + sCurrentLang);
  }

  /**
   * Passed as hitDBIfNotCached by the t and tf wrappers.
   */
  private static boolean s_canHitDb = false;

  public static void setCanHitDb(boolean canHitDb) {
    Localization.s_canHitDb = canHitDb;
  }

  public static boolean canHitDb() {
    return s_canHitDb;
  }

  /**
   * The cache is checked before lang is compared, so a cached key returns the current language's
   * text even when another lang is asked for. On a miss, the database is queried if the caller
   * allows it, if no language is current, if lang differs from the current one, or if the cache is
   * still empty after a refill attempt.
   */
  public static String translate(String key, String lang, String fallback, boolean hitDBIfNotCached) {
    if (key == null) {
      Log.w(TAG, "", new RuntimeException("key is null"));

      return "";
    }

    // Could Cache
    if (sCurrentLang != null && STRINGS_CACHE.isEmpty()) {
      fillCache();
    }
    String toReturn = STRINGS_CACHE.get(key);

    // Does Not Have Cache
    if (toReturn == null) {
      // Could Hit DB
      if (hitDBIfNotCached || sCurrentLang == null || !lang.equals(sCurrentLang) || STRINGS_CACHE.isEmpty()) {
        toReturn = getTranslation(key, lang, fallback);
      }

      // getTranslation returns the key or fallback instead of null, so this branch is mainly
      // reached when the database was not queried. For example, with fallback null and
      // s_showMissing false, a miss returns "".
      if (toReturn == null) {
        toReturn = fallback != null ? fallback : s_showMissing ? key : "";
        Log.v(TAG, "Translation " + lang + ":" + key + " wasn't found. Returning key/fallback.");
      }
    }

    // Prefixes every result, including fallbacks, so translated text can be spotted on screen.
    if (s_debug) toReturn = "T:" + toReturn;

    return toReturn;
  }


  /**
   * First looks for a row whose id is LIKE makeSearchId(key, lang). If none is found, it takes the
   * first row with that key in any language. A query error returns the key. When nothing matches,
   * it returns the fallback, or the key if the fallback is null.
   */
  static String getTranslation(String key, String lang, String fallback) {
    if (lang == null) {
      Log.w(TAG, "Please set the current Language!");
    }

    Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + lang);
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

    LocalizationEntry result = null;

    QueryBuilder<LocalizationEntry, String> qb = dao.queryBuilder();
    try {
      String searchId = LocalizationEntry.makeSearchId(key, lang);

      qb.where().like("id", searchId);
      result = qb.queryForFirst();
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage() + "", e);
      return key;
    }

    if (result == null) {
      try {
        qb = dao.queryBuilder();
        qb.where().eq("key", key);
        result = qb.queryForFirst();
      } catch (SQLException e) {
        Log.e(TAG, e.getMessage() + "", e);
        return key;
      }
    }
    if (result != null) Log.v(TAG, "Found " + result.id);

    return result == null ? fallback != null ? fallback : key : result.translation;
  }

  /**
   * Tries each language in order and returns the first row found. Unlike the two-argument variant,
   * it has no any-language step. Without a match it returns the fallback or the key.
   */
  static String getTranslation(String key, String fallback, String... langs) {
    Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + Arrays.toString(langs
    ));
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

    QueryBuilder<LocalizationEntry, String> qb = dao.queryBuilder();
    for (String l : langs) {
      LocalizationEntry result = null;
      try {
        String searchId = LocalizationEntry.makeSearchId(key, l);

        qb.where().like("id", searchId);
        result = qb.queryForFirst();
      } catch (SQLException e) {
        Log.e(TAG, e.getMessage() + "", e);
        return key;
      }
      if (result != null) {
        Log.v(TAG, "Found " + result.id);
        return result.translation;
      }
    }

    return fallback != null ? fallback : key;
  }

  // Translations

  public static void storeTranslations(TranslationsJSON translations) {
    storeTranslations(translations, null);
  }

  /**
   * Runs as one ORMLite batch. Language keys are lower-cased and "en-gb" is stored as "en". The
   * anonymous Callable can only capture final variables, so the one-element array carries the
   * touched-current-language flag out of it. The cache is cleared afterwards only when the current
   * language was written, and translate refills it lazily.
   */
  public static void storeTranslations(final TranslationsJSON translations, final String connection) {
    final RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

    final boolean[] touchesCurrentLang = {false};

    dao.callBatchTasks(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        int count = 0;
        for (Map.Entry<String, HashMap<String, String>> langMapEntry : translations.entrySet()) {
          String lang = langMapEntry.getKey().toLowerCase();
          if (lang.equals("en-gb")) lang = "en";

          touchesCurrentLang[0] |= lang.equals(sCurrentLang);

          HashMap<String, String> keyValues = langMapEntry.getValue();
          for (Map.Entry<String, String> keyValueEntry : keyValues.entrySet()) {
            LocalizationEntry le = new LocalizationEntry(keyValueEntry.getKey(), lang,
                keyValueEntry.getValue(), connection
            );
            count += le.store(dao);
          }
        }
        Log.v(TAG, count + " localized texts entered for connection " + connection);
        return null;
      }
    });

    if (touchesCurrentLang[0]) STRINGS_CACHE.clear();
  }

  public static boolean hasTranslations() {
    return !isEmpty();
  }

  /**
   * Counts rows of every language, not only the current one.
   */
  public static boolean isEmpty() {
    return getLocalizationDao().countOf() == 0;
  }

  /**
   * Removes the rows from the table only. Texts already in STRINGS_CACHE stay there until the
   * cache is cleared.
   */
  public static void deleteTranslationsForConnection(String connection) {
    Log.d(TAG, "DELETING " + connection);
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
    DeleteBuilder<LocalizationEntry, String> db = dao.deleteBuilder();
    try {
      db.where().eq("connection", connection);
      db.delete();
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage() + "", e);
    }
  }

  public static void deleteTranslationsForConnection(List<String> connections) {
    Log.d(TAG, "DELETING " + connections);
    RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
    DeleteBuilder<LocalizationEntry, String> db = dao.deleteBuilder();
    try {
      db.where().in("connection", connections);
      db.delete();
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage() + "", e);
    }
  }

  /** Translate the views without setting them up for live-translation */
  public static void t(ViewGroup view, int... viewIds) {
    for (int id : viewIds) {
      TextView t = (TextView) view.findViewById(id);
      if (t != null) t.setText(t(t.getText() + ""));
    }
  }

  /** Translate the views without setting them up for live-translation */
  public static void t(TextView... views) {
    if (views == null) return;
    for (TextView t : views) {
      if (t != null) t.setText(t(t.getText() + ""));
    }
  }


  /**
   * Unlike t, a missing translation leaves the key text in place, because tf passes the key as
   * fallback.
   */
  public static void tf(TextView... views) {
    if (views == null) return;
    for (TextView t : views) {
      if (t != null) t.setText(tf(t.getText() + ""));
    }
  }

  public static String t(String key) {
    return translate(key, sCurrentLang, null, s_canHitDb);
  }

  public static String t(String key, String lang) {
    return translate(key, lang, null, s_canHitDb);
  }

  /**
   * Without a current language the key is returned untouched. With s_showMissing, a missing key
   * shows as "lang:key", for example "pt:hello".
   */
  public static String tf(String key) {
    return sCurrentLang == null ? key : translate(
        key, sCurrentLang, s_showMissing ? sCurrentLang + ":" + key : key, s_canHitDb
    );
  }

  /**
   * A null key or no current language returns the fallback without any lookup.
   */
  public static String tf(String key, String fallback) {
    return sCurrentLang == null || key == null ? fallback : translate(
        key, sCurrentLang, fallback, s_canHitDb);
  }

  public static String ttf(String key, String fallback) {
    return tf(StringUtils.defaultString(key, fallback));
  }

  /**
   * Looks in the cache first. A code of five or more characters, for example "pt-br", tries
   * "pt-br", "pt", "en" and then "" in that order. Shorter codes try the code, "en" and "". The
   * result is cached under key even when it came from another language or is just the key.
   */
  public static String tOtherLangs(String key) {
    String other = null;
    if (sCurrentLang != null) {
      String cached = STRINGS_CACHE.get(key);
      if (cached != null) return cached;

      if (sCurrentLang.length() >= 5) {
        other = getTranslation(
            key, null, sCurrentLang, sCurrentLang.substring(0, 2), "en", ""
        );
      } else {
        other = getTranslation(key, null, sCurrentLang, "en", "");
      }
    }
    // getTranslation returns the key rather than null when nothing matches, so this line mainly
    // runs when no language is current.
    if (other == null) other = getTranslation(key, null, "en", "");

    STRINGS_CACHE.put(key, other);

    return other;
  }

  /**
   * Always queries the database on a cache miss, using "en" when no language is current. Through
   * getTranslation's second query, any language's row for the key can be returned.
   */
  public static String anyTranslation(String key) {
    return translate(key, StringUtils.defaultString(sCurrentLang, "en"), null, true);
  }

  /**
   * Adds the current language's rows for the connection without clearing the existing entries.
   */
  public static void cacheConnection(String connection) {
    for (LocalizationEntry e : getTranslationsForConnection(connection)) {
      STRINGS_CACHE.put(e.key, e.translation);
    }
  }

  /**
   * Filters by connection and by sCurrentLang together. A query error gives an empty list.
   */
  public static List<LocalizationEntry> getTranslationsForConnection(String connection) {
    List<LocalizationEntry> toReturn;
    try {
      QueryBuilder<LocalizationEntry, String> qb = getLocalizationDao().queryBuilder();
      qb.where()
          .eq("connection", connection)
          .and()
          .eq("lang", sCurrentLang);
      toReturn = qb.query();
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage() + "", e);
      toReturn = Collections.emptyList();
    }
    return toReturn;
  }

  /**
   * Set the text (translated) for a text view with an id
   *
   * @param root - the root ViewGroup
   * @param id   - the id for the text view
   * @param key  - key for the translation
   */
  public static void tfTextView(ViewGroup root, int id, String key) {
    // Assumes the id exists under root and belongs to a TextView.
    TextView view = (TextView) root.findViewById(id);
    view.setText(tf(key));
  }

  /**
   * Set the hint (translated) for a text view with an id
   *
   * @param root - the root ViewGroup
   * @param id   - the id for the text view
   * @param key  - key for the translation
   */
  public static void tfTextViewHint(ViewGroup root, int id, String key) {
    TextView view = (TextView) root.findViewById(id);
    view.setHint(tf(key));
  }

  /**
   * Collects every entry's connection value and deletes all their rows with one IN query.
   */
  public static void deleteByConnection(Collection<? extends Connection> entries) {
    ArrayList<String> connections = new ArrayList<String>();
    for (Connection entry : entries) {
      connections.add(entry.getTranslationConnection());
    }
    deleteTranslationsForConnection(connections);
  }

  /**
   * Supplies the value stored in the connection column of the rows it owns.
   */
  public interface Connection {
    String getTranslationConnection();
  }
}
