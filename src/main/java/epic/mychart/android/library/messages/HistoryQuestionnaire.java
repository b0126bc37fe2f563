package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.customobjects.Category;

/**
 * A history questionnaire attached to a visit: its id and name, read as a {@link Category}.
 */
public class HistoryQuestionnaire extends Category {

    public HistoryQuestionnaire() {
    }

    protected HistoryQuestionnaire(Parcel in) {
        super(in);
    }

    /**
     * Needed so unparceling gives a HistoryQuestionnaire rather than a plain Category; Category
     * reads all the fields.
     */
    public static final Creator<HistoryQuestionnaire> CREATOR = new Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };
}
