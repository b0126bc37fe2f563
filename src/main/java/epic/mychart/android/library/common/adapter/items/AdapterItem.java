package epic.mychart.android.library.common.adapter.items;

/**
 * An entry of a list adapter: one row, or a group of rows such as a section.
 */
public interface AdapterItem {
}
