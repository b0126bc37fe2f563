package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;

/**
 * The feed card of a patient's current hospital stay; tapping it opens the stay's page.
 */
public class MyChartNowFeedCell extends RecyclerView.ViewHolder {
    /** The stay's page, opened from the card, which grows into it. */
    public static class MyChartNowFeature implements MenuFeature {
        private final View card;

        public MyChartNowFeature(View card) {
            this.card = card;
        }

        @Override
        public String getLaunchUri() {
            // A fixed URI, the same for every stay card.
            return "epichttp://MyChartNow/Home";
        }

        /** The card, as the shared element of the transition to the page. */
        @SuppressWarnings("unchecked")
        public Pair<View, String>[] getTransitionView() {
            // The page opened must use the transition name MyChartNow for the card to grow into
            // it. Java cannot create a generic array, hence the unchecked raw one.
            return new Pair[]{Pair.create(card, "MyChartNow")};
        }
    }

    public MyChartNowFeedCell(View view) {
        super(view);
    }

    public void bind(MyChartNowFeedItem item, View.OnClickListener onClick) {
        ((TextView) itemView.findViewById(R.id.wp_hmp_feed_item_title)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.wp_hmp_feed_item_text)).setText(item.getText());
        // Holders are recycled, so each bind replaces the click listener of the card's previous
        // item.
        itemView.setOnClickListener(onClick);
    }
}
