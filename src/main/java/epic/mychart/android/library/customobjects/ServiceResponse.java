package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list reply of a web service: its items, and the reply's other values by element name.
 */
public class ServiceResponse<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private final HashMap<String, String> values = new HashMap<>();

    /**
     * Both getters return the live collections, so callers fill and change them directly.
     */
    public ArrayList<T> getItems() {
        return items;
    }

    public HashMap<String, String> getValues() {
        return values;
    }
}
