/*
 * Stores translated strings as a map from language code to a map of key to text.
 * getSomeTranslation walks the languages in a preferred order through getTranslation and falls
 * back to the key itself. store passes the whole map to Localization, and checkTranslations only
 * logs a warning.
 */
package pt.beware.common;

import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranslationsJSON extends HashMap<String, HashMap<String, String>> {

    public void store() {
        Localization.storeTranslations(this);
    }

    public void store(String connection) {
        Localization.storeTranslations(this, connection);
    }

    public static void checkTranslations(String TAG, Object thing2Check, TranslationsJSON translations) {
        // A null or empty map is only reported, never replaced, so callers must still handle it
        // themselves.
        if (translations == null || translations.isEmpty()) {
            Log.w(TAG, "No Translations on JSON " + (thing2Check == null ? "" : "@ " + thing2Check.toString()));
        }
    }

    public static class TranslationsContainerJSON {
        public TranslationsJSON translations;
    }

    /**
     * Returns the key unchanged when no language holds it, so the caller always gets displayable
     * text; with no languages at all it returns at once.
     */
    public String getSomeTranslation(String key) {
        if (isEmpty()) return key;
        List<String> langs = new ArrayList<String>();
        langs.addAll(keySet());
        // The copy keeps the map itself unreordered. pt is moved before en, so if each call puts
        // its item at the front, en is tried first, then pt, then the rest in HashMap order.
        ListUtils.moveToTop(langs, "pt");
        ListUtils.moveToTop(langs, "en");


        for (String lang : langs) {
            String someTranslation = getTranslation(key, lang);
            if (someTranslation != null) {
                return someTranslation;
            }
        }
        return key;
    }

    /**
     * Gives null both for a missing language and for a missing key, which is what lets
     * getSomeTranslation move on to the next language.
     */
    protected String getTranslation(String key, String language) {
        HashMap<String, String> langMap = get(language);
        if (langMap != null) {
            String s = langMap.get(key);
            if (s != null) {
                return s;
            }
        }
        return null;
    }
}
