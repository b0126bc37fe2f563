/*
 * Packs the user, the optional patient, a page mode and its parameter list into a Parcelable so
 * MyChartWebViewFragment can keep them in its argument Bundle. The fragment reads them back to
 * pick a web session, a service path and the request parameters.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Which portal web page to open (its mode), for whom, with which parameters.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext _userContext;
    private final PatientContext _patientContext;
    private final String _mode;
    /**
     * Kept as given, so a null list stays null through a parcel round trip.
     */
    private final List<Parameter> _parameters;

    /**
     * @param patientContext null for a page about the user rather than one patient
     * @param parameters     may be null
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String mode, List<Parameter> parameters) {
        _userContext = userContext;
        _patientContext = patientContext;
        _mode = mode;
        _parameters = parameters;
    }

    public UserContext getUserContext() {
        return _userContext;
    }

    public PatientContext getPatientContext() {
        return _patientContext;
    }

    public String getMode() {
        return _mode;
    }

    /** The parameter list itself (not a copy), or null. */
    public List<Parameter> getParameters() {
        return _parameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them, and changing one side alone
        // breaks unparcelling. Null contexts and a null list are written as null markers and read
        // back as null.
        dest.writeParcelable(_userContext, flags);
        dest.writeParcelable(_patientContext, flags);
        dest.writeString(_mode);
        dest.writeTypedList(_parameters);
    }

    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel in) {
            // This class's own loader is passed so the context classes can be found while reading.
            ClassLoader loader = MyChartWebArgs.class.getClassLoader();
            UserContext userContext = in.readParcelable(loader);
            PatientContext patientContext = in.readParcelable(loader);
            String mode = in.readString();
            ArrayList<Parameter> parameters = in.createTypedArrayList(Parameter.CREATOR);
            return new MyChartWebArgs(userContext, patientContext, mode, parameters);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
