/*
 * Base class for one health summary tab. Subclasses name the service, the item element, the item
 * class, the empty message and the row detail, and this class loads, parses and lists the items.
 * onCreateView builds the list over the items list, then onViewCreated calls refresh, which
 * fetches the service's XML for the current patient in the background. The callbacks refill the
 * list and show the rows, the empty message or a load error. They use the loading and message
 * views found in onCreateView, so refresh needs the view to exist first.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the health summary: the current patient's list of one kind, loaded from the server.
 */
public abstract class HealthSummaryFragment<T extends HealthSummaryItem> extends Fragment implements RefreshableHealthSummaryFragment {
    /**
     * The adapter's backing list. It is cleared and refilled in place, never replaced, so the
     * adapter keeps seeing it.
     */
    private final List<T> items = new ArrayList<>();
    private ArrayAdapter<T> adapter;
    private View loadingView;
    private TextView messageView;

    /** The web service that lists the tab's items. */
    abstract String getService();

    /** The element of one item in the service's reply. */
    abstract String getItemTag();

    /**
     * The class that parseList creates for each item element.
     */
    abstract Class<T> getItemClass();

    /** The message shown when the patient has no items. */
    abstract int getEmptyMessage();

    /** The row's second line; null for none. */
    abstract String getDetail(Context context, T item);

    /** Binds what a row shows besides its name and detail. */
    void bindRow(View row, T item) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_hsu_list, container, false);
        loadingView = view.findViewById(R.id.wp_hsu_loading);
        messageView = view.findViewById(R.id.wp_hsu_message);
        // getView is overridden because each row shows a name and an optional detail line rather
        // than one text.
        adapter = new ArrayAdapter<T>(inflater.getContext(), R.layout.wp_hsu_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when one is given. That is why every field, including
                // the detail's visibility, is set again below; otherwise a recycled row would keep
                // the last item's values.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.wp_hsu_item, parent, false);
                T item = getItem(position);
                ((TextView) row.findViewById(R.id.wp_hsu_item_name)).setText(item.getName());
                TextView detail = row.findViewById(R.id.wp_hsu_item_detail);
                String text = HealthSummaryFragment.this.getDetail(getContext(), item);
                detail.setText(text);
                // A null or empty detail hides the second line; for example, an allergy with no
                // reaction shows only its name.
                detail.setVisibility(StringHelper.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
                bindRow(row, item);
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.wp_hsu_list)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts loading as soon as the view exists, since refresh needs the views found in
        // onCreateView.
        refresh();
    }

    @Override
    public void refresh() {
        // Each load shows the spinner and hides any earlier message.
        loadingView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        new CustomAsyncTask<String>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // The reply can arrive after the view is gone. In that case getView() is null and
                // nothing is touched.
                if (getView() != null) {
                    showItems(XmlParserUtil.parseList(xml, getItemTag(), getItemClass()).getItems());
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (getView() != null) {
                    // On failure the old rows are dropped, so stale data isn't shown under the
                    // error message.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    showMessage(R.string.wp_generic_data_cannot_be_loaded_message);
                }
            }
        }).executeForStringForAccount(getService(), AppSession.getCurrentPatientIndex());
    }

    private void showItems(List<T> loaded) {
        items.clear();
        items.addAll(loaded);
        adapter.notifyDataSetChanged();
        // An empty reply shows the subclass's message. Otherwise only the spinner is hidden, since
        // refresh already hid the message.
        if (items.isEmpty()) {
            showMessage(getEmptyMessage());
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showMessage(int message) {
        loadingView.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
