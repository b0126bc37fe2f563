/*
 * Feeds a RecyclerView with education titles as flat rows, optionally split into an in-progress
 * section and a completed section, each with a header. setTitles stores the list, rebuilds the row
 * list and notifies the view. Each row carries a RowType whose int value is the view type, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder all agree on which holder and layout a
 * row uses. Titles in every list are ordered newest first by date, with undated titles last.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EducationTitlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback given to each title view holder at bind time and invoked with the chosen title.
     */
    public interface TitleClickListener {
        void onTitleSelected(EducationTitle title);
    }

    private final TitleClickListener listener;
    private final IPETheme theme;
    private List<EducationTitle> entries;
    /**
     * Flattened list actually displayed; header rows occupy positions too, so a position is an
     * index into this list, not into entries.
     */
    private List<AdapterRow> rows;

    EducationTitlesAdapter(TitleClickListener listener, IPETheme theme) {
        this.listener = listener;
        this.theme = theme;
        this.rows = new ArrayList<>();
    }

    private enum RowType {
        /**
         * Each int value doubles as the RecyclerView view type and must match the cases in fromInt
         * so a view type maps back to the same constant.
         */
        INCOMPLETE_TITLES_HEADER(0),
        INCOMPLETE_TITLE(1),
        COMPLETE_TITLES_HEADER(2),
        COMPLETE_TITLE(3),
        UNKNOWN(-1);

        private final int value;

        RowType(int value) {
            this.value = value;
        }

        static RowType fromInt(int value) {
            switch (value) {
                case 0:
                    return INCOMPLETE_TITLES_HEADER;
                case 1:
                    return INCOMPLETE_TITLE;
                case 2:
                    return COMPLETE_TITLES_HEADER;
                case 3:
                    return COMPLETE_TITLE;
                default:
                    // Any unlisted value, including UNKNOWN's own -1, maps to UNKNOWN, which
                    // onCreateViewHolder renders as an incomplete title.
                    return UNKNOWN;
            }
        }
    }

    private class AdapterRow {
        private RowType type;
        /**
         * Null for header rows; only title rows carry an entry.
         */
        private EducationTitle entry;

        AdapterRow(RowType type, EducationTitle entry) {
            this.type = type;
            this.entry = entry;
        }

        EducationTitle getEntry() {
            return entry;
        }

        RowType getType() {
            return type;
        }
    }

    /**
     * showSections true splits titles into headed sections; false gives one unheaded list with
     * every row treated as incomplete.
     */
    void setTitles(List<EducationTitle> titles, boolean showSections) {
        entries = titles;
        buildRows(showSections);
        notifyDataSetChanged();
    }

    private void buildRows(boolean showSections) {

        // Cleared first so a null or empty list leaves zero rows rather than stale ones.
        rows.clear();
        if (entries == null || entries.size() == 0) {
            return;
        }

        if (showSections) {
            List<EducationTitle> completeTitles = new ArrayList<>();
            List<EducationTitle> incompleteTitles = new ArrayList<>();

            for (EducationTitle entry : entries) {
                if (entry.isComplete()) {
                    completeTitles.add(entry);
                } else {
                    incompleteTitles.add(entry);
                }
            }

            // Example: incomplete titles dated day 5, day 1 and undated plus one completed title
            // give rows: in-progress header, day 5, day 1, undated, complete header, completed
            // title.
            TitleDateComparator dateComparator = new TitleDateComparator();
            Collections.sort(completeTitles, dateComparator);
            Collections.sort(incompleteTitles, dateComparator);

            // A header is added only when its section has at least one title, so an empty section
            // shows no header.
            if (incompleteTitles.size() > 0) {
                rows.add(new AdapterRow(RowType.INCOMPLETE_TITLES_HEADER, null));

                for (EducationTitle incompleteTitle : incompleteTitles) {
                    rows.add(new AdapterRow(RowType.INCOMPLETE_TITLE, incompleteTitle));
                }
            }

            if (completeTitles.size() > 0) {
                rows.add(new AdapterRow(RowType.COMPLETE_TITLES_HEADER, null));

                for (EducationTitle completeTitle : completeTitles) {
                    rows.add(new AdapterRow(RowType.COMPLETE_TITLE, completeTitle));
                }
            }
        } else {
            // sort the titles first.
            Collections.sort(entries, new TitleDateComparator());
            for (EducationTitle title : entries) {
                // assume incomplete since all entries will be in the same list.
                rows.add(new AdapterRow(RowType.INCOMPLETE_TITLE, title));
            }
        }
    }

    private class TitleDateComparator implements Comparator<EducationTitle> {
        @Override
        public int compare(EducationTitle o1, EducationTitle o2) {
            Date o1Date = o1.getDate();
            Date o2Date = o2.getDate();

            // null dates push the object to the end of the list.
            if (o1Date == null) {
                // Long.MIN_VALUE is earlier than any real date, so in the descending comparison
                // below undated titles compare as oldest.
                o1Date = new Date(Long.MIN_VALUE);
            }
            if (o2Date == null) {
                o2Date = new Date(Long.MIN_VALUE);
            }

            // Reverse sort by date using Date's built in Comparable implementation.
            return o2Date.compareTo(o1Date);
        }
    }

    //region overrides for RecyclerView.Adapter

    @Override
    public int getItemCount() {
        return (rows != null) ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end yield -1, which fromInt turns into UNKNOWN.
        if (rows != null && rows.size() > position) {
            return rows.get(position).getType().value;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int rowTextResource;

        if (rows != null && rows.size() > position) {
            AdapterRow row = rows.get(position);
            // The casts rely on onCreateViewHolder having built the holder class that matches this
            // row's view type.
            switch (row.getType()) {
                case INCOMPLETE_TITLES_HEADER:
                    // Header text is chosen per section type, since both header types share one
                    // layout and holder.
                    rowTextResource = R.string.wp_education_titles_section_header_InProgress;
                    ((SectionHeaderViewHolder) holder).setTitle(rowTextResource);
                    break;
                case COMPLETE_TITLES_HEADER:
                    rowTextResource = R.string.wp_education_titles_section_header_Complete;
                    ((SectionHeaderViewHolder) holder).setTitle(rowTextResource);
                    break;
                case INCOMPLETE_TITLE:
                    ((IncompleteTitleViewHolder) holder).bind(row.getEntry(), listener);
                    break;
                case COMPLETE_TITLE:
                    ((CompleteTitleViewHolder) holder).bind(row.getEntry(), listener);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Converts the int view type from getItemViewType back into the RowType used to pick a
        // layout.
        RowType type = RowType.fromInt(viewType);
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        switch (type) {
            case COMPLETE_TITLES_HEADER:
            // Both header types share one layout whose root is cast to TextView.
            case INCOMPLETE_TITLES_HEADER:
                TextView row = (TextView) inflator
                        .inflate(R.layout.wp_education_titles_sectionheader, parent,
                                false);
                viewHolder = new SectionHeaderViewHolder(row, theme);
                break;
            case COMPLETE_TITLE:
                View v = inflator.inflate(R.layout.wp_education_titles_completetitle, parent, false);
                viewHolder = new CompleteTitleViewHolder(v, theme);
                break;
            case INCOMPLETE_TITLE:
            // Unknown view types fall through to the incomplete-title layout, which, unlike the
            // other holders, is built without the theme.
            default:
                View t = inflator.inflate(R.layout.wp_education_titles_incompletetitle, parent, false);
                viewHolder = new IncompleteTitleViewHolder(t);
                break;

        }
        return viewHolder;
    }
    //endregion
}
