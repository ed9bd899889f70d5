/*
 * Blocking JSON fetch for background work: it opens the URL, reads the whole body as UTF-8 text
 * and parses it as a single JSONObject. Every I/O or parse failure is logged with the URL and
 * turned into null, and the connection is released in finally whether the fetch worked or not.
 */
package com.velrora.ranzhiweb.utils;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTP {
    /**
     * Fetches the URL and parses its body as a JSON object. Null when the server can't be reached,
     * answers with an error or sends something else than a JSON object.
     */
    public static JSONObject getJSON(String url) {
        HttpURLConnection connection = null;
        try {
            // A string without a scheme throws MalformedURLException, an IOException, so it ends
            // as null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection throws IOException here for error statuses, which is how error
            // answers become null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, and '\n' puts them back; JSON parsing ignores this
                // whitespace.
                body.append(line).append('\n');
            }
            reader.close();
            // A body such as <html>page</html> throws JSONException and gives null, as
            // WebEntryTest's /plain case shows.
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            Logger.e(e, "%s gave no JSON.", url);
            return null;
        } finally {
            // Null when the URL could not even be built.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
