/*
 * Groups the fitness link's network calls and its token bookkeeping. Token requests go to the
 * provider's OAuth endpoint as form posts through post: the code exchange runs on a new thread and
 * is reported back on the main thread, while refreshes block inside a sync. The organization's
 * calls (link details, link, unlink) go through CustomAsyncTask in the 2019 service namespace.
 * getInfo also stores the multi-row setting in a static field that sync tasks read when they are
 * built. Access tokens are kept per link id in the preference store, together with their expiry.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The fitness link's calls: the fitness provider's OAuth tokens for the signed-in account, and the
 * organization's record of this device's link (link, unlink, the link's details).
 */
public final class GoogleFitService {
    /** The fitness provider's API; the system property "googlefit.api.url" points it elsewhere. */
    private static final String DEFAULT_API_URL = "https://www.googleapis.com";

    /**
     * Set only when getInfo succeeds and false until then. A GoogleFitSyncTask copies it when
     * constructed, so the value at that moment is the one the sync uses.
     */
    private static boolean multiRowEnabled;

    interface GoogleTokenCallback {
        void onTokensReceived(GoogleFitTokens tokens);

        void onFailed();
    }

    interface WebServiceCallback {
        void onWebServiceFailed(HttpResponse response);

        void onSucceeded(String result);
    }

    private GoogleFitService() {
    }

    static String getApiUrl() {
        // The property is read on each call, so a value set at runtime applies to the next
        // request.
        return System.getProperty("googlefit.api.url", DEFAULT_API_URL);
    }

    static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /** Whether the organization takes several rows' readings in one upload (from the link's details). */
    static boolean isMultiRowEnabled() {
        return multiRowEnabled;
    }

    /** The link's details for this device: the rows to sync, the link and the other devices. */
    public static void getInfo(final TaskCallback<GoogleFitInfo> callback) {
        CustomAsyncTask<GoogleFitInfo> task = new CustomAsyncTask<>(new TaskCallback<GoogleFitInfo>() {
            @Override
            public void onSuccess(GoogleFitInfo info) {
                // Stored before the caller hears of the result, so a sync task the caller builds
                // in onSuccess already sees the new setting.
                multiRowEnabled = info.isMultiRowEnabled();
                callback.onSuccess(info);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onError(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        task.executeForObject("googlefit/info", new String[]{DeviceStateUtil.getDeviceId()}, GoogleFitInfo.class, "GoogleFitInfo", 0);
    }

    /** Exchanges the sign-in's server auth code for the account's tokens. */
    static void requestTokens(String clientId, String clientSecret, String authCode, final GoogleTokenCallback callback) {
        // Each value is URL-encoded, and encode sends a null value as an empty string.
        // redirect_uri is sent empty.
        final String form = "grant_type=authorization_code&code=" + encode(authCode) + "&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret) + "&redirect_uri=";
        final Handler main = new Handler(Looper.getMainLooper());
        // The post blocks, so it runs on its own thread. The callback is posted to the main looper
        // on success and on failure, so callers may touch views in it.
        new Thread(() -> {
            GoogleFitTokens tokens = postForTokens(form, null);
            main.post(() -> {
                if (tokens == null) {
                    callback.onFailed();
                } else {
                    callback.onTokensReceived(tokens);
                }
            });
        }).start();
    }

    /** A current access token from the refresh token (blocking); null when it was refused. */
    static GoogleFitTokens refreshTokens(String clientId, String clientSecret, String refreshToken) {
        // The refresh token is passed through so that it can be kept when the reply carries no new
        // one.
        return postForTokens("grant_type=refresh_token&refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret), refreshToken);
    }

    private static GoogleFitTokens postForTokens(String form, String refreshToken) {
        try {
            String reply = post(getApiUrl() + "/oauth2/v4/token", "application/x-www-form-urlencoded", null, form);
            if (reply == null) {
                return null;
            }
            JsonObject json = new JsonParser().parse(reply).getAsJsonObject();
            // A refresh reply may leave out refresh_token, in which case the one sent is kept; for
            // the code exchange that fallback is null.
            String refresh = json.has("refresh_token") ? json.get("refresh_token").getAsString() : refreshToken;
            // expires_in counts seconds from now: for example, 3600 at a clock of 1,000,000 ms
            // gives an expiry of 4,600,000 ms.
            long expiry = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000;
            return new GoogleFitTokens(refresh, json.get("access_token").getAsString(), expiry);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A POST to the fitness provider; the reply, or null when it failed. */
    static String post(String url, String contentType, String accessToken, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200–299 yields null without reading the body: 204 passes (204/100
            // = 2), while 401 returns null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the reply in 4 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the request succeeded, returned null or threw, so the connection is
            // released on every path.
            connection.disconnect();
        }
    }

    /** Links this device to the patient's record; the callback gets the link's id. */
    static void linkAccount(final WebServiceCallback callback) {
        String body;
        try {
            XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            xml.startDocument();
            xml.startTag("LinkGoogleFitRequest");
            xml.writeElement("DeviceID", DeviceStateUtil.getDeviceId());
            xml.writeElement("DeviceName", DeviceStateUtil.getDeviceName());
            xml.writeElement("Platform", "Android");
            xml.endTag("LinkGoogleFitRequest");
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            // A failure while building the request body goes to the same failure callback, and no
            // request is sent.
            callback.onWebServiceFailed(new HttpResponse(e));
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A success reply without a LinkedID element is still treated as a failure, with
                // an empty HttpResponse since there is no error reply to pass on.
                String linkedId = XmlParserUtil.getElementText(result, "LinkedID");
                if (linkedId == null) {
                    callback.onWebServiceFailed(new HttpResponse());
                } else {
                    callback.onSucceeded(linkedId);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onWebServiceFailed(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        task.executePost("googlefit/link", body);
    }

    /** Removes the link of the device (this one or another of the patient's). */
    static void unlink(String deviceId, final WebServiceCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSucceeded(result);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onWebServiceFailed(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        // The device id goes in the path and the body is empty, so passing another device's id
        // unlinks that device from here.
        task.executePost("googlefit/unlink/" + deviceId, "");
    }

    /** Keeps the link's current access token for the syncs until it expires. */
    static void saveTokens(Context context, String linkedId, String accessToken, long expiry) {
        // Keys include the link id, so each link keeps its own token and expiry.
        PreferenceStore.putString("GoogleFit_AccessToken_" + linkedId, accessToken);
        PreferenceStore.put("GoogleFit_AccessTokenExpiry_" + linkedId, expiry);
    }

    /** The saved access token of the link while it is valid; null otherwise. */
    static String getSavedAccessToken(String linkedId) {
        // A missing expiry reads as 0, so a link that was never saved returns null, as does one
        // whose expiry has passed; the sync then refreshes.
        long expiry = PreferenceStore.get("GoogleFit_AccessTokenExpiry_" + linkedId, 0L);
        return expiry > System.currentTimeMillis() ? PreferenceStore.getString("GoogleFit_AccessToken_" + linkedId) : null;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
