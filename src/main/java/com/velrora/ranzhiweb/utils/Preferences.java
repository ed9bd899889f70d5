/*
 * Stores per-site web entries, the last visited site, the chosen UI language and the
 * privacy-consent state in one private SharedPreferences file. Each entry is kept as a JSON string
 * under the entry prefix plus its address, while the last-entry key holds the bare address. load()
 * rebuilds an entry from that address and then merges the stored JSON into it. All writes use
 * apply(), which commits asynchronously.
 */
package com.velrora.ranzhiweb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
    private final String PREFERENCES_NAME = "com.velrora.ranzhiweb.userdata";
    /**
     * Keys are this prefix plus the entry's address string, so two addresses whose strings differ
     * get separate records.
     */
    private final String ENTRY_PREFIX = "WEB_ENTIRY::";
    private final String LAST_ENTRY = "LAST_ENTRY";
    private final String TAG_LANG_NAME = "TAG_LANG_NAME";

    private final String PRIVACY_VERSION = "20200811";
    private final String AGREED_PRIVACY_VERSION = "AGREED_PRIVACY_VERSION";

    private SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(WebEntry entry) {
        preferences.edit().putString(entry.getIdentify(ENTRY_PREFIX), entry.toJSONString()).apply();
    }

    public void agreeCurrentPrivacy() {
        preferences.edit().putString(AGREED_PRIVACY_VERSION, PRIVACY_VERSION).apply();
    }

    public void disagreeCurrentPrivacy() {
        preferences.edit().putString(AGREED_PRIVACY_VERSION, "").apply();
    }

    /**
     * True when nothing is stored or the stored value differs from the current version constant;
     * disagreeCurrentPrivacy stores an empty string, so this is true again after it.
     */
    public boolean needAgreeCurrentPrivacy() {
        return !PRIVACY_VERSION.equals(preferences.getString(AGREED_PRIVACY_VERSION, ""));
    }

    public void saveLast(@NonNull WebEntry entry) {
        // The visit time is stamped before serialising so the saved JSON carries it.
        entry.setLastVisitTime(new Date());
        preferences.edit()
                .putString(LAST_ENTRY, entry.getIdentify())
                .putString(entry.getIdentify(ENTRY_PREFIX), entry.toJSONString())
                .apply();
        save(entry);
    }

    public WebEntry load() {
        String address = preferences.getString(LAST_ENTRY, null);
        // The stored address has no prefix, so it is turned back into an entry first, and
        // load(entry) then looks up the prefixed record.
        return TextUtils.isEmpty(address) ? null : load(new WebEntry(address));
    }

    /**
     * Fills and returns the same entry passed in; a missing, empty or unparsable record leaves it
     * as it was.
     */
    public WebEntry load(@NonNull WebEntry entry) {
        String data = preferences.getString(entry.getIdentify(ENTRY_PREFIX), null);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                entry.fromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    public String getLangName() {
        // Falls back to "system" when no language has been chosen.
        return preferences.getString(TAG_LANG_NAME, "system");
    }

    public void setLangName(String langName) {
        preferences.edit().putString(TAG_LANG_NAME, langName).apply();
    }
}
