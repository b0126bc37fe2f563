/*
 * Shows the selected person's feed cards in a RecyclerView filled from a FeedLiveModel. setUp
 * observes two LiveData values, the feed groups and the selected person, and a change in either
 * rebuilds the items from the groups whose resolved person equals the selected one. The adapter
 * adds one action row after the cards, and every click goes to the FeedViewListener. The list
 * starts invisible and shows only once setReadyForDisplay(true) is called.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedItemGroup;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The feed of the person shown: cards that open their pages, the card of a current hospital
 * stay, and a refresh button at the end. It shows once the home page says it is ready.
 */
public class FeedView extends FrameLayout {
    /** Hears the feed: a card or button chosen, or that it has the focus. */
    public interface FeedViewListener {
        /**
         * Called by onMenuClosed, when the feed gets the focus back.
         */
        void onFeedFocused(FeedView feedView);

        void onFeatureClicked(Context context, IPEPerson person, MenuFeature feature);

        void launchDeepLink(Context context, IPEPerson person, String deepLink, String epicWebLink);
    }

    /**
     * View types of the adapter; ACTIONS is always the last position, after every card.
     */
    private static final int CARD = 0;
    private static final int NOW_CARD = 1;
    private static final int ACTIONS = 2;

    private final RecyclerView list;
    /**
     * Rebuilt by showItems and read directly by the adapter, which is told after each rebuild.
     */
    private final List<FeedItem> items = new ArrayList<>();
    private FeedViewListener listener;
    private UserContext userContext;
    private IPEPerson person;
    /**
     * Null until the first feed value arrives, and again after a load answered with no response.
     */
    private List<FeedItemGroup> groups;
    private boolean readyForDisplay;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Without clipping to padding, cards scroll up through the top padding that
        // setFullyExpandedOffset sets.
        list.setClipToPadding(false);
        list.setAdapter(new Adapter());
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts invisible until the home page marks the feed ready.
        setReadyForDisplay(false);
    }

    public void setUp(FragmentActivity activity, UserContext userContext, int expandedOffset, int collapsedOffset, FeedLiveModel model,
                      FeedViewListener listener) {
        this.userContext = userContext;
        this.listener = listener;
        setFullyExpandedOffset(expandedOffset);
        // Observed with the activity as lifecycle owner, so updates stop when the activity is
        // destroyed; a new feed or a new person both rebuild the list.
        model.getFeed(activity, userContext).observe(activity, feed -> {
            groups = feed;
            showItems();
        });
        model.getSelectedPerson().observe(activity, selected -> {
            person = selected;
            showItems();
        });
    }

    private void showItems() {
        // Rebuilt from scratch each time, so nothing from the previous person stays behind.
        items.clear();
        if (groups != null) {
            for (FeedItemGroup group : groups) {
                // Objects.equals also matches nulls: before any person is chosen, person is null
                // and matches groups whose PersonID fits none of the user's persons. Several
                // groups for one person are added in order.
                if (Objects.equals(group.getPerson(userContext), person)) {
                    items.addAll(group.getItems());
                }
            }
        }
        // Rebinds the whole list, the action row included.
        list.getAdapter().notifyDataSetChanged();
    }

    public void refreshPosition() {
        list.scrollToPosition(0);
    }

    public void refreshLayout() {
        list.requestLayout();
    }

    /** The distance of the feed's first card from the top. */
    public void setFullyExpandedOffset(int offset) {
        // Replaces only the top padding and keeps the side and bottom ones.
        list.setPadding(list.getPaddingLeft(), offset, list.getPaddingRight(), list.getPaddingBottom());
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    public void setReadyForDisplay(boolean ready) {
        readyForDisplay = ready;
        // INVISIBLE keeps the list's size in the layout, unlike GONE.
        list.setVisibility(ready ? VISIBLE : INVISIBLE);
    }

    public void resetPreview() {
        // Stops any fling in progress.
        list.stopScroll();
    }

    public void onMenuClosed() {
        if (listener != null) {
            listener.onFeedFocused(this);
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The size is checked first so that the action row never reads past the list: with 3
            // items, positions 0 to 2 are cards and position 3 is ACTIONS.
            return position == items.size() ? ACTIONS : items.get(position) instanceof MyChartNowFeedItem ? NOW_CARD : CARD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == ACTIONS) {
                // Built in code, with no attributes.
                FeedActionButtonsControl actions = new FeedActionButtonsControl(parent.getContext(), null);
                // Refresh is reported as a feature click with RefreshFeature, for the person shown
                // when it is tapped.
                actions.setOnRefreshListener(v -> listener.onFeatureClicked(getContext(), person, new FeedActionButtonsControl.RefreshFeature()));
                return new RecyclerView.ViewHolder(actions) {
                };
            }
            // Both kinds of card use the same layout.
            View card = inflater.inflate(R.layout.wp_hmp_feed_item, parent, false);
            return viewType == NOW_CARD ? new MyChartNowFeedCell(card) : new RecyclerView.ViewHolder(card) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A now card binds through its cell and passes the tapped view on, so
            // MyChartNowFeature can use it as the shared element of the transition.
            if (holder instanceof MyChartNowFeedCell) {
                ((MyChartNowFeedCell) holder).bind((MyChartNowFeedItem) items.get(position), v ->
                        listener.onFeatureClicked(getContext(), person, new MyChartNowFeedCell.MyChartNowFeature(v)));
            } else if (position < items.size()) {
                // The position check skips the action row, which needs no binding.
                FeedItem item = items.get(position);
                ((TextView) holder.itemView.findViewById(R.id.wp_hmp_feed_item_title)).setText(item.getTitle());
                ((TextView) holder.itemView.findViewById(R.id.wp_hmp_feed_item_text)).setText(item.getText());
                // The item is captured at bind time, while the person is read when the card is
                // tapped.
                holder.itemView.setOnClickListener(v -> listener.launchDeepLink(getContext(), person, item.getDeepLink(), item.getWebLink()));
            }
        }

        @Override
        public int getItemCount() {
            // One more than the cards for the action row, so an empty feed still shows the refresh
            // button.
            return items.size() + 1;
        }
    }
}
