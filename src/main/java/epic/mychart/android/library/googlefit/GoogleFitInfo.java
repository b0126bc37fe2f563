/*
 * Builds the fitness link's details from the organization's XML reply and carries them between
 * screens as a Parcelable. The parse method walks the reply's elements: it fills the numbers and
 * the link status directly, hands each Row to parseRow and hands each Device to LinkedDevice's own
 * parser. Rows are kept as an ordered id list plus three maps keyed by that id. The parcel
 * constructor and writeToParcel must handle the same fields in the same order, so a field added to
 * one has to be added to the other at the same place.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the organization tells of the patient's fitness link: the flowsheet rows that can be
 * synced (name, decimal places, unit), how many days back to sync, this device's link and the
 * patient's other linked devices.
 */
public class GoogleFitInfo implements IParcelable {

    /** This device's link: made (connected) and in use (active). */
    static class LinkStatus {
        private boolean connected;
        private boolean active;

        boolean isConnected() {
            return connected;
        }

        boolean isActive() {
            return active;
        }

        void setConnected(boolean connected) {
            this.connected = connected;
        }

        void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * Row ids in the order the reply listed them, which is the order getRowIds copies them into
     * its array. Each id here also has an entry in rowNames and decimals, but has one in
     * weightUnits only when its Row had a Unit.
     */
    private final List<Integer> rowIds = new ArrayList<>();
    private final HashMap<Integer, String> rowNames = new HashMap<>();
    private final HashMap<Integer, Integer> decimals = new HashMap<>();
    private final HashMap<Integer, String> weightUnits = new HashMap<>();
    private int maxSyncDays;
    private boolean multiRow;
    private final LinkStatus linkStatus = new LinkStatus();
    private final ArrayList<LinkedDevice> linkedDevices = new ArrayList<>();

    public GoogleFitInfo() {
    }

    int[] getRowIds() {
        int[] ids = new int[rowIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rowIds.get(i);
        }
        return ids;
    }

    public HashMap<Integer, String> getRowNames() {
        return rowNames;
    }

    public HashMap<Integer, Integer> getDecimals() {
        return decimals;
    }

    public HashMap<Integer, String> getWeightUnits() {
        return weightUnits;
    }

    int getMaxSyncDays() {
        return maxSyncDays;
    }

    boolean isMultiRowEnabled() {
        return multiRow;
    }

    LinkStatus getLinkStatus() {
        return linkStatus;
    }

    List<LinkedDevice> getLinkedDevices() {
        return linkedDevices;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads events until the closing endTag, lowercasing tag names first so the reply's
        // element casing does not matter. Tags not in the switch are passed over without reading
        // their text, and their child elements are still seen by this loop.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "maxsyncdays":
                        // The text is trimmed first, so surrounding whitespace is allowed, but a
                        // non-numeric value throws NumberFormatException out of parse.
                        maxSyncDays = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "multirow":
                        // Boolean.parseBoolean gives true only for "true" in any case; anything
                        // else, including empty text, gives false.
                        multiRow = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "isconnected":
                        linkStatus.setConnected(Boolean.parseBoolean(parser.nextText().trim()));
                        break;
                    case "isactive":
                        linkStatus.setActive(Boolean.parseBoolean(parser.nextText().trim()));
                        break;
                    case "row":
                        parseRow(parser);
                        break;
                    case "device":
                        LinkedDevice device = new LinkedDevice();
                        device.parse(parser, "Device");
                        linkedDevices.add(device);
                        break;
                }
            }
            event = parser.next();
        }
    }

    private void parseRow(XmlPullParser parser) throws XmlPullParserException, IOException {
        // These are collected across the Row's children and stored only once its end tag is
        // reached, so child order inside a Row does not matter.
        Integer id = null;
        String name = null;
        String unit = null;
        // A Row without Decimals is kept with 0 places.
        int places = 0;
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, "Row")) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "id":
                        id = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "decimals":
                        places = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "unit":
                        unit = parser.nextText();
                        break;
                }
            }
            event = parser.next();
        }
        // A Row without an Id is dropped. A repeated id is added to rowIds again, while its map
        // entries are overwritten by the later Row.
        if (id != null) {
            rowIds.add(id);
            rowNames.put(id, name);
            decimals.put(id, places);
            if (unit != null) {
                weightUnits.put(id, unit);
            }
        }
    }

    private GoogleFitInfo(Parcel in) {
        // Reads in writeToParcel's order: the row count, then id, name, decimals and unit per row,
        // then the sync days and the three flags, then the devices.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            rowIds.add(id);
            rowNames.put(id, in.readString());
            decimals.put(id, in.readInt());
            // writeToParcel writes null for rows without a unit, so a null read back keeps the row
            // out of weightUnits, as it was before.
            String unit = in.readString();
            if (unit != null) {
                weightUnits.put(id, unit);
            }
        }
        maxSyncDays = in.readInt();
        // Booleans travel as 1 or 0 ints.
        multiRow = in.readInt() == 1;
        linkStatus.setConnected(in.readInt() == 1);
        linkStatus.setActive(in.readInt() == 1);
        in.readTypedList(linkedDevices, LinkedDevice.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowIds.size());
        for (int id : rowIds) {
            dest.writeInt(id);
            dest.writeString(rowNames.get(id));
            // Each listed id has a decimals entry, put beside it by parseRow or the parcel
            // constructor, so this unboxing always has a value.
            dest.writeInt(decimals.get(id));
            // Null for rows with no unit; the parcel constructor reads null as no entry.
            dest.writeString(weightUnits.get(id));
        }
        dest.writeInt(maxSyncDays);
        dest.writeInt(multiRow ? 1 : 0);
        dest.writeInt(linkStatus.isConnected() ? 1 : 0);
        dest.writeInt(linkStatus.isActive() ? 1 : 0);
        dest.writeTypedList(linkedDevices);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>() {
        public GoogleFitInfo createFromParcel(Parcel in) {
            return new GoogleFitInfo(in);
        }

        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };
}
