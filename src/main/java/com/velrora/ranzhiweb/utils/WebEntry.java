/*
 * Describes one web site: its URL, the version and name the server reports, and the last visit
 * time, with JSON conversion that Preferences uses to store it. Changing the address clears the
 * version, so isValid holds only after a version was read for the current address. validFromRemote
 * fetches the site's config in a background task, merges it into this entry and passes the version
 * to a callback, and cancelRemoteTask stops that task.
 */
package com.velrora.ranzhiweb.utils;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WebEntry {
    private URL address;
    private String version;
    private String name;
    private Date lastVisitTime;
    /**
     * Set while a remote check runs and cleared when it finishes or is cancelled.
     */
    private AsyncTask<URL, Integer, String> remoteTask;

    public WebEntry() {
    }

    public WebEntry(@NonNull String address) {
        setAddress(address);
    }

    public WebEntry(@NonNull URL address) {
        setAddress(address);
    }

    /**
     * Copies every field but remoteTask, sharing the same URL and Date objects; the address is set
     * first because setAddress clears the version, which is then set again.
     */
    public WebEntry clone() {
        WebEntry target = new WebEntry();
        target.setAddress(address);
        target.setLastVisitTime(lastVisitTime);
        target.setName(name);
        target.setVersion(version);

        return target;
    }

    @NonNull
    public String toString() {
        // The version prints as "null" when none is set.
        return getAddress().toString() + " (" + getVersion() + ")";
    }

    @NonNull
    public URL getAddress() {
        return address;
    }

    public String getIdentify(String prefix) {
        // Preferences uses this as a storage key; with an empty prefix it is the plain address
        // string.
        return prefix + address.toString();
    }

    public String getIdentify() {
        return getIdentify("");
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(Date lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    @NonNull
    public WebEntry setAddress(@NonNull URL address) {
        // Compares string forms, so setting the same address again keeps the version, while a
        // different one drops it.
        if (this.address == null || !this.address.toString().equals(address.toString())) {
            this.address = address;
            version = null;
        }

        return this;
    }

    @NonNull
    public WebEntry setAddress(@NonNull String address) {
        String uri = address;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            uri = "http://" + uri;
            Logger.d(uri);
        }
        try {
            return setAddress(new URL(uri));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.e(e, "%s is not a good address.", uri);
            // On a malformed URL the entry is returned unchanged and keeps its previous address.
            return this;
        }
    }

    public boolean isValid() {
        return address != null && !TextUtils.isEmpty(version);
    }

    public boolean isSameHost(@NonNull URL address) {
        if (getAddress() == null || address == null)
            return false;
        // Only hosts are compared, so different schemes, ports or paths on the same host count as
        // equal.
        return getAddress().getHost().equals(address.getHost());
    }

    public boolean isSameHost(@NonNull String address) {
        // Unlike setAddress, no scheme is added, so a string without one fails to parse and yields
        // false.
        try {
            return isSameHost(new URL(address));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public WebEntry fromJSON(@NonNull JSONObject json) {
        // optString gives an empty string for a missing key, so a record without these keys sets
        // them to "" rather than null.
        version = json.optString("version");
        name = json.optString("name");

        // A missing key yields -1, so a missing, zero or negative time all clear lastVisitTime.
        long time = json.optLong("lastVisitTime", -1);
        if (time > 0) {
            lastVisitTime = new Date(time);
        } else {
            lastVisitTime = null;
        }

        // Read last, and setAddress clears the version just read when this address differs from
        // the current one; a record saved under the same address keeps it.
        String address = json.optString("address");
        if (!TextUtils.isEmpty(address)) {
            setAddress(address);
        }

        return this;
    }

    public String toJSONString() {
        try {
            JSONStringer stringer = new JSONStringer()
                    .object();

            // Null fields are left out, and fromJSON then reads them as empty strings or as no
            // visit time.
            if (version != null) {
                stringer.key("version").value(version);
            }
            if (lastVisitTime != null) {
                stringer.key("lastVisitTime").value(lastVisitTime.getTime());
            }
            if (name != null) {
                stringer.key("name").value(name);
            }
            if (address != null) {
                stringer.key("address").value(address.toString());
            }

            return stringer
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e, "Can not convert the web entry to json string.");
        }

        // Reached only when the JSON writer throws, and callers then get null.
        return null;
    }

    public void cancelRemoteTask() {
        if (remoteTask != null) {
            // cancel(true) may interrupt the running fetch, and the field is cleared so a later
            // call does nothing.
            remoteTask.cancel(true);
            remoteTask = null;
        }
    }

    @NonNull
    public WebEntry validFromRemote(final CustomAsyncTask.OnPostExecuteHandler<String> onValid) {
        // With no address no task starts and the callback is never called.
        if (address != null) {
            remoteTask = new CustomAsyncTask<>(new CustomAsyncTask.DoInBackgroundHandler<URL, String>() {
                @Override
                public String doInBackground(URL... params) {
                    JSONObject json = HTTP.getJSON(params[0].toString() + "/sys/index.php?mode=getconfig");
                    if (json != null) {
                        // Runs on the background thread and updates this entry's fields, including
                        // the address when the reply contains one.
                        fromJSON(json);
                        // The callback gets null when no JSON came back, and an empty string when
                        // the reply has no version.
                        return json.optString("version");
                    }
                    return null;
                }
            }, new CustomAsyncTask.OnPostExecuteHandler<String>() {
                @Override
                public void onPostExecute(String result) {
                    if (onValid != null) {
                        onValid.onPostExecute(result);
                    }
                    // Cleared after the callback, so cancelRemoteTask does nothing once the check
                    // is done.
                    remoteTask = null;
                }
            }).execute(address);
        }

        return this;
    }
}
