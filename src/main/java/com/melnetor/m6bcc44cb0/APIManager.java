package com.melnetor.m6bcc44cb0;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station's API. Blocking: call it off the main thread.
 */
public class APIManager {

    /**
     * Returns the JSON object that the station answers for name ("NowPlaying", "History"), or null
     * when it can't be reached or answers with something else.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
