/*
 * Binds a single TextView row that tells how many medications are hidden, or hides the row.
 */
package com.brivitra.patientengagement.happeningsoon.events.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;

/**
 * Tells how many of the event's medications are not shown.
 */
public class HiddenMedicationsHeaderViewHolder extends RecyclerView.ViewHolder {
    public HiddenMedicationsHeaderViewHolder(View view) {
        super(view);
    }

    public void bind(boolean hasHiddenMedications, int total, IPETheme theme) {
        TextView text = (TextView) itemView;
        // GONE also removes the row's space when nothing is hidden. The count text is set in
        // either case, using the plural form that matches total, for example 1 or 3.
        text.setVisibility(hasHiddenMedications ? View.VISIBLE : View.GONE);
        text.setText(itemView.getResources().getQuantityString(R.plurals.wp_happening_soon_hidden_medications, total, total));
    }
}
