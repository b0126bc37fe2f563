/*
 * Runs one sync on AsyncTask's background thread. doInBackground gets an access token, calls
 * readRow for each enabled row to collect readings from the provider's aggregate API, and hands
 * them to upload, either all at once or row by row as multiRow decides. After each accepted
 * upload, saveRowSyncTimes advances the per-row times, which set where the next sync starts
 * reading. Any failure makes the result false and leaves the overall last-sync time as it was;
 * onPostExecute then reports the result to the listener, if one was given.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.MyChartWebClient;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One sync of the fitness link: reads the enabled rows' readings since the last sync (at most
 * maxSyncDays back) from the fitness provider, sends them to the organization, and records when
 * each row was synced.
 */
class GoogleFitSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * One day in milliseconds, used both for the sync window and for the aggregate bucket size.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Applied to readings of rows whose unit is lb or lbs.
     */
    private static final double POUNDS_PER_KILOGRAM = 2.20462262;

    private final String linkedId;
    private final String refreshToken;
    private final String clientId;
    private final String clientSecret;
    private final int maxSyncDays;
    private final int[] rows;
    private final HashMap<Integer, String> weightUnits;
    private final OnFinishedListener listener;
    /** The organization's web services; the background job sets the one it was scheduled with. */
    String serverUrl = MyChartManager.getUrlForWebServices();
    /**
     * Both defaults are read when the task is built, and the background job overwrites both from
     * its extras before execute.
     */
    boolean multiRow = GoogleFitService.isMultiRowEnabled();

    private static final class Reading {
        final int row;
        final double value;
        final long time;

        Reading(int row, double value, long time) {
            this.row = row;
            this.value = value;
            this.time = time;
        }
    }

    GoogleFitSyncTask(Context context, String linkedId, String refreshToken, String clientId, String clientSecret,
                      int maxSyncDays, int[] rows, HashMap<Integer, String> weightUnits, OnFinishedListener listener) {
        this.linkedId = linkedId;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.maxSyncDays = maxSyncDays;
        // Null rows or units become empty, so a task built with neither syncs no rows and converts
        // no readings.
        this.rows = rows == null ? new int[0] : rows;
        this.weightUnits = weightUnits == null ? new HashMap<>() : weightUnits;
        this.listener = listener;
    }

    static long getLastSyncTime(String linkedId) {
        return PreferenceStore.get("GoogleFit_LastSync_" + linkedId, 0L);
    }

    static long getLastRowSyncTime(String linkedId, int row) {
        // 0 for a row never synced, which makes the next window start at the maxSyncDays limit.
        return PreferenceStore.get("GoogleFit_LastSync_" + linkedId + "_" + row, 0L);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A saved token is used only while unexpired. Otherwise the refresh token gets a new one,
        // which is saved so that later runs can skip the refresh.
        String accessToken = GoogleFitService.getSavedAccessToken(linkedId);
        if (accessToken == null) {
            GoogleFitTokens tokens = GoogleFitService.refreshTokens(clientId, clientSecret, refreshToken);
            if (tokens == null) {
                return false;
            }
            accessToken = tokens.getAccessToken();
            GoogleFitService.saveTokens(null, linkedId, accessToken, tokens.getExpiry());
        }
        long now = System.currentTimeMillis();
        List<Reading> readings = new ArrayList<>();
        try {
            for (int row : rows) {
                String dataType = FlowsheetDataType.toDataType(row).getFitDataType();
                if (dataType != null) {
                    // Starts 1 ms after the row's newest synced reading so that reading is not
                    // sent again, but never earlier than maxSyncDays back. With maxSyncDays 30 and
                    // no earlier sync, the window is the last 30 days; if the row was synced 2
                    // hours ago, it starts 2 hours ago plus 1 ms.
                    long start = Math.max(getLastRowSyncTime(linkedId, row) + 1, now - maxSyncDays * DAY);
                    readRow(row, dataType, accessToken, start, now, readings);
                }
            }
            // Multi-row mode sends everything in one request. Otherwise each row gets its own
            // request with its sync time saved right after, so rows already sent keep their
            // progress if a later row's upload throws.
            if (multiRow) {
                upload(readings);
                saveRowSyncTimes(linkedId, readings);
            } else {
                for (int row : rows) {
                    List<Reading> rowReadings = new ArrayList<>();
                    for (Reading reading : readings) {
                        if (reading.row == row) {
                            rowReadings.add(reading);
                        }
                    }
                    upload(rowReadings);
                    saveRowSyncTimes(linkedId, rowReadings);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Returning here skips the overall last-sync update below, while any per-row times
            // already saved stay.
            return false;
        }
        PreferenceStore.put("GoogleFit_LastSync_" + linkedId, now);
        return true;
    }

    /** Moves each row's last-sync time up to the newest of the uploaded readings. */
    private static void saveRowSyncTimes(String linkedId, List<Reading> readings) {
        for (Reading reading : readings) {
            // Only moves forward, so an older reading in the list cannot pull a row's time back.
            if (reading.time > getLastRowSyncTime(linkedId, reading.row)) {
                PreferenceStore.put("GoogleFit_LastSync_" + linkedId + "_" + reading.row, reading.time);
            }
        }
    }

    /** The row's readings between start and end, one a day, from the fitness provider. */
    private void readRow(int row, String dataType, String accessToken, long start, long end, List<Reading> readings) throws IOException {
        JsonObject request = new JsonObject();
        JsonArray aggregateBy = new JsonArray();
        JsonObject type = new JsonObject();
        type.addProperty("dataTypeName", dataType);
        aggregateBy.add(type);
        request.add("aggregateBy", aggregateBy);
        JsonObject bucket = new JsonObject();
        // Buckets of one day each, so the readings are the provider's per-day aggregates.
        bucket.addProperty("durationMillis", DAY);
        request.add("bucketByTime", bucket);
        request.addProperty("startTimeMillis", start);
        request.addProperty("endTimeMillis", end);
        String reply = GoogleFitService.post(GoogleFitService.getApiUrl() + "/fitness/v1/users/me/dataset:aggregate",
                "application/json", accessToken, request.toString());
        if (reply == null) {
            // Thrown so that doInBackground aborts the whole sync, not just this row.
            throw new IOException("fitness data not read");
        }
        // blood pressure points hold systolic, then diastolic
        int index = FlowsheetDataType.toDataType(row) == FlowsheetDataType.DIASTOLIC ? 1 : 0;
        boolean pounds = "lb".equalsIgnoreCase(weightUnits.get(row)) || "lbs".equalsIgnoreCase(weightUnits.get(row));
        for (JsonElement b : new JsonParser().parse(reply).getAsJsonObject().getAsJsonArray("bucket")) {
            for (JsonElement set : b.getAsJsonObject().getAsJsonArray("dataset")) {
                for (JsonElement p : set.getAsJsonObject().getAsJsonArray("point")) {
                    JsonObject point = p.getAsJsonObject();
                    JsonObject value = point.getAsJsonArray("value").get(index).getAsJsonObject();
                    double amount = value.has("fpVal") ? value.get("fpVal").getAsDouble() : value.get("intVal").getAsDouble();
                    // Nanoseconds divided by 1,000,000 give milliseconds: for example,
                    // 5,000,000,000 ns becomes 5,000 ms.
                    long time = point.get("endTimeNanos").getAsLong() / 1000000;
                    // For example, 70 becomes about 154.32 on a pounds row.
                    readings.add(new Reading(row, pounds ? amount * POUNDS_PER_KILOGRAM : amount, time));
                }
            }
        }
    }

    /** Sends the readings to the organization under the link's id. */
    private void upload(List<Reading> readings) throws IOException {
        // An empty list sends no request, so rows with no new readings keep their sync times
        // unchanged.
        if (readings.isEmpty()) {
            return;
        }
        XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
        xml.startDocument();
        xml.startTag("AddGoogleFitReadingsRequest");
        xml.writeElement("LinkedID", linkedId);
        xml.startTag("Readings");
        for (Reading reading : readings) {
            xml.startTag("Reading");
            xml.writeElement("RowID", String.valueOf(reading.row));
            xml.writeElement("Value", String.valueOf(reading.value));
            xml.writeElement("Time", DateUtil.format(null, new Date(reading.time), DateUtil.DateFormatType.SERVER));
            xml.endTag("Reading");
        }
        xml.endTag("Readings");
        xml.endTag("AddGoogleFitReadingsRequest");
        xml.endDocument();
        MyChartWebClient client = new MyChartWebClient("GoogleFitSyncTask");
        client.postWithHeaders(serverUrl + CustomAsyncTask.Namespace.MyChart_2019_Service.get() + "/googlefit/readings", xml.toString(), new HashMap<>());
        if (!client.getResult().isSuccessful()) {
            // A refused upload throws, so the caller does not save sync times for readings the
            // organization did not accept.
            throw new IOException("readings not sent");
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // The background job passes no listener and overrides this method, so the check covers
        // tasks built without one.
        if (listener != null) {
            listener.onFinished(succeeded);
        }
    }
}
