package com.brivitra.patientengagement.careteam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.CareTeamSortable;
import com.brivitra.patientengagement.careteam.provider.ProviderListModel;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a care team list: who is there now first, then the members or providers as the
 * model sorts and filters them, then the other members.
 */
public class ProviderListAdapter extends RecyclerView.Adapter<ProviderListAdapter.ProviderViewHolder> {
    private final PatientContext patientContext;
    private final View.OnClickListener listener;
    private final List<Object> items = new ArrayList<>();

    public ProviderListAdapter(PatientContext patientContext, View.OnClickListener listener, RecyclerView.LayoutManager layoutManager, Context context) {
        this.patientContext = patientContext;
        this.listener = listener;
    }

    /**
     * A null model empties the list.
     */
    public void setModel(ProviderListModel model) {
        items.clear();
        if (model != null) {
            // Pinned items come first. The two later groups go through model.withoutPinned; they
            // are not checked against each other.
            items.addAll(model.getPinnedItems());
            items.addAll(model.withoutPinned(model.getDisplayedItems()));
            items.addAll(model.withoutPinned(model.getProviderItems()));
        }
        notifyDataSetChanged();
    }

    /**
     * This returns the live list, not a copy, and it changes on each setModel.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
        // One listener serves every card. It receives the clicked view, not the item.
        view.setOnClickListener(listener);
        return new ProviderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        // Every item must be a CareTeamSortable, or binding throws ClassCastException.
        CareTeamSortable item = (CareTeamSortable) items.get(position);
        holder.name.setText(item.getName());
        String role = item.getRoleName(holder.itemView.getContext());
        holder.role.setText(role);
        // A null or blank role hides the line instead of leaving a gap.
        holder.role.setVisibility(StringUtils.isNullOrWhiteSpace(role) ? View.GONE : View.VISIBLE);
        boolean provider = item instanceof CareTeamProvider;
        // Only providers pass themselves; other members pass null along with their name.
        holder.photo.setProviderImage(provider ? (CareTeamProvider) item : null, item.getName(), patientContext);
        // The hidden icon shows only for providers marked hidden.
        holder.hidden.setVisibility(provider && ((CareTeamProvider) item).isHidden() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ProviderViewHolder extends RecyclerView.ViewHolder {
        final ProviderImageView photo;
        final TextView name;
        final TextView role;
        final View hidden;

        ProviderViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.wp_careteam_providerlist_item_photo);
            name = view.findViewById(R.id.wp_careteam_providerlist_item_name);
            role = view.findViewById(R.id.wp_careteam_providerlist_item_role);
            hidden = view.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);
        }
    }
}
