/*
 * Talks to the radio server. A Retrofit client built in the constructor serves the station list,
 * and a plain HttpURLConnection reads a PLS playlist to find a station's stream URL. getRadioList
 * enqueues its call and reports through RadioApiListener, turning error bodies into text with
 * parseError. getRadioUrl blocks while it reads and parses the playlist. If that fails, it
 * requests the same link through Retrofit, logs any error body and returns null.
 */
package com.elravio.data.repository;

import android.util.Log;

import com.elravio.data.model.RadioEntity;
import com.elravio.data.model.RadioSourcePlsEntity;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RadioRepositoryImpl implements RadioRepository {
    private RadioApi api;

    public RadioRepositoryImpl() {
        // Lenient Gson accepts slightly malformed JSON from the server. The system property
        // radio.api.url points the app at another server.
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("radio.api.url", "https://fm.radio.example"))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .serializeNulls()
                        .setLenient()
                        .create()))
                .build()
                .create(RadioApi.class);
    }


    @Override
    public void getRadioList(RadioApiListener callback) {
        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers these
        // callbacks on the main thread.
        api.getRadioList().enqueue(new Callback<List<RadioEntity>>() {
            @Override
            public void onResponse(Call<List<RadioEntity>> call, Response<List<RadioEntity>> response) {
                // A non-2xx status still arrives in onResponse, so it is told apart here; a null
                // body is passed through unchanged.
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<List<RadioEntity>> call, Throwable t) {
                // Network and conversion failures land here; the localized message can be null.
                callback.onError(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public RadioSourcePlsEntity getRadioUrl(String link) throws IOException {

        InputStream stream = null;
        InputStreamReader input = null;
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            stream = connection.getInputStream();

            input = new InputStreamReader(stream);

            // Reads one char at a time until end of stream; the reader decodes with the platform
            // default charset.
            int data = input.read();

            StringBuilder sb = new StringBuilder();
            while (data != -1) {
                sb.append((char) data);
                data = input.read();
            }

            // The stream URL sits between the File1= and Title1= entries of the PLS playlist
            String fullPls = sb.toString();
            // For a body "File1=X\nTitle1=Y", startIndex points at F, the substring begins six
            // chars later just past "File1=", stops before "Title1=", and trim removes the
            // newline, giving "X".
            int startIndex = fullPls.indexOf("File1=");
            int endIndex = fullPls.indexOf("Title1=");
            // This IOException is caught just below, so a playlist without File1= falls through to
            // the Retrofit request instead of reaching the caller.
            if (startIndex < 0) throw new IOException("No File1= entry in " + link);

            return new RadioSourcePlsEntity(fullPls.substring(startIndex+6, endIndex).trim());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing runs on every path, including after the return above; an IOException thrown
            // by close escapes to the caller.
            if (stream != null) {
                stream.close();
            }
            if (input != null) {
                input.close();
            }
        }
        try {
            // The same link is requested through Retrofit; a failed status is only logged, and the
            // method returns null whatever this call yields.
            Response<List<RadioSourcePlsEntity>> res = api.getRadioSourceUrl(link).execute();
            if (!res.isSuccessful()) {
                Log.e("RadioRepositoryImpl" , parseError(res.errorBody()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pulls a readable message from a JSON error body, preferring "detail" over "message"; for
     * {"detail":"Not found"} it returns "Not found". A null body, a body that is not JSON, or one
     * with neither key gives "Unexpected error".
     */
    private String parseError(ResponseBody error) {
        try {
            JSONObject obj = new JSONObject(error.string());

            if (obj.has("detail")) {
                return obj.optString("detail", "Unexpected error");
            } else if (obj.has("message")) {
                return obj.optString("message", "Unexpected error");
            } else {
                return "Unexpected error";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Unexpected error";
    }
}
