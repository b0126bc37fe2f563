package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.R;

/**
 * The kinds of readings (flowsheet rows) a fitness app can send: the row type the server names by
 * its value, the fitness provider's data type, and the row's picture (0 for none).
 */
public enum FlowsheetDataType {
    UNKNOWN(0, null, 0),
    WEIGHT(1, "com.google.weight", R.drawable.wp_gft_weight),
    SYSTOLIC(2, "com.google.blood_pressure", R.drawable.wp_gft_blood_pressure),
    DIASTOLIC(3, "com.google.blood_pressure", 0),
    HEART_RATE(4, "com.google.heart_rate.bpm", R.drawable.wp_gft_heart_rate),
    STEPS(5, "com.google.step_count.delta", R.drawable.wp_gft_steps),
    BLOOD_GLUCOSE(6, "com.google.blood_glucose", R.drawable.wp_gft_blood_glucose);

    private final int value;
    private final String fitDataType;
    private final int imageResourceId;

    FlowsheetDataType(int value, String fitDataType, int imageResourceId) {
        this.value = value;
        this.fitDataType = fitDataType;
        this.imageResourceId = imageResourceId;
    }

    public static FlowsheetDataType toDataType(int value) {
        for (FlowsheetDataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }

    /** The fitness provider's data type of the readings; null when none is read. */
    public String getFitDataType() {
        return fitDataType;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
