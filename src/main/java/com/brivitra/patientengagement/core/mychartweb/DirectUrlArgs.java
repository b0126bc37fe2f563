/*
 * Carries a page URL, the hosts that page may navigate to and the portal's own host across a
 * Bundle as Parcelable arguments; MyChartWebViewFragment reads it in load() and hands both host
 * values to its web view client before loading the URL.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A web page opened by its URL, with the hosts it may navigate to and the portal's own host.
 */
public class DirectUrlArgs implements Parcelable {
    private final String _url;
    private final ArrayList<String> _allowedHosts;
    private final String _myChartHost;

    public DirectUrlArgs(String url, ArrayList<String> allowedHosts, String myChartHost) {
        _url = url;
        // A null host list is stored as an empty one, so getAllowedHosts never returns null and
        // writeToParcel always writes a list.
        _allowedHosts = allowedHosts == null ? new ArrayList<String>() : allowedHosts;
        _myChartHost = myChartHost;
    }

    String getUrl() {
        return _url;
    }

    ArrayList<String> getAllowedHosts() {
        return _allowedHosts;
    }

    String getMyChartHost() {
        return _myChartHost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (URL, hosts, portal host) must match the read order in createFromParcel.
        dest.writeString(_url);
        dest.writeStringList(_allowedHosts);
        dest.writeString(_myChartHost);
    }

    public static final Creator<DirectUrlArgs> CREATOR = new Creator<DirectUrlArgs>() {
        @Override
        public DirectUrlArgs createFromParcel(Parcel in) {
            return new DirectUrlArgs(in.readString(), in.createStringArrayList(), in.readString());
        }

        @Override
        public DirectUrlArgs[] newArray(int size) {
            return new DirectUrlArgs[size];
        }
    };
}
