/*
 * Holds a care-team list and derives the sorted views a screen shows: displayedItems after
 * filtering, plus unpinned and pinned lists built once from member data. The runtime type of the
 * item array decides the mode. CareTeamMember arrays are filterable and split into lists,
 * CareTeamProvider arrays can hide providers, and sort options come from the first item. Each
 * setter calls refresh, which rebuilds displayedItems and resorts all three lists with the current
 * option; the list getters return copies.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ProviderListModel {
    /**
     * Pairs a menu item ID and label with the comparator that refresh sorts by. Instances come
     * from the items' getSortOptions or from the constructor's default.
     */
    public static class SortOption {
        private final String name;
        private final int id;
        private final Comparator<CareTeamSortable> comparator;

        SortOption(int id, String name, Comparator<CareTeamSortable> comparator) {
            this.name = name;
            this.id = id;
            this.comparator = comparator;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private final CareTeamSortable[] items;
    private boolean filterApplied = false;
    private boolean sortReversed = false;
    private SortOption sortOption;
    private ArrayList<CareTeamSortable> providerItems = new ArrayList<>();
    private ArrayList<CareTeamSortable> unpinnedItems = new ArrayList<>();
    private ArrayList<CareTeamSortable> displayedItems = new ArrayList<>();
    private ArrayList<CareTeamSortable> pinnedItems = new ArrayList<>();

    ProviderListModel(Context context, CareTeamSortable[] items) {
        if (items == null) {
            this.items = new CareTeamSortable[0];
        } else {
            this.items = items;
        }

        // When the first item is a CareTeamMember, every item is cast to one, so such arrays must
        // hold members only. Members added via RTLS, and non-primary members with a provider, go
        // to unpinnedItems; the rest go to providerItems. Members there now are also added to
        // pinnedItems, so one member can be in two lists.
        if (this.items.length > 0 && this.items[0] instanceof CareTeamMember) {
            for (CareTeamSortable item : this.items) {
                CareTeamMember member = (CareTeamMember) item;
                boolean hasPinnedMemberOption = member.getProvider() != null;
                boolean isProvider = !member.isPrimaryMember() && hasPinnedMemberOption;

                if (member.wasAddedViaRtls() || isProvider) {
                    this.unpinnedItems.add(item);
                } else {
                    this.providerItems.add(item);
                }

                if (member.isThereNow()) {
                    this.pinnedItems.add(item);
                }
            }
        } else {
            // Every item of a non-member array goes to providerItems, and the unpinned and pinned
            // lists stay empty.
            providerItems = new ArrayList<>(Arrays.asList(this.items));
        }

        ArrayList<SortOption> sortOptions = getSortOptions(context);
        // Defaults to the first option, which is relevance for providers. With no options, a
        // comparator that always returns 0 keeps refresh from dereferencing a null sort option.
        sortOption = sortOptions.size() > 0 ? sortOptions.get(0) : new SortOption(0, "",
                new Comparator<CareTeamSortable>() {
                    @Override
                    public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                        return 0;
                    }
                });

        refresh();
    }

    public ArrayList<SortOption> getSortOptions(final Context context) {
        // These instanceof checks test the array's runtime type, not its elements, so a
        // CareTeamSortable[] that holds providers yields no options. Options come from items[0]
        // alone.
        if (items.length > 0 && (items instanceof CareTeamMember[] || items instanceof CareTeamProvider[])) {
            return items[0].getSortOptions(context);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Uses contains, and therefore equals, against a copy of the pinned list.
     */
    public ArrayList<CareTeamSortable> withoutPinned(ArrayList<CareTeamSortable> listItems) {
        ArrayList<CareTeamSortable> newListItems = new ArrayList<>();
        ArrayList<CareTeamSortable> pinnedItems = getPinnedItems();

        for (CareTeamSortable item : listItems) {
            if (!pinnedItems.contains(item)) {
                newListItems.add(item);
            }
        }

        return newListItems;
    }

    public void refresh() {
        displayedItems.clear();
        // First mode: an unfiltered member list shows only primary or featured members, while
        // other item types pass. Second: if any provider can be hidden and sortReversed is false,
        // Hidden providers are left out. Third: every provider item shows. For example, a Hidden
        // provider appears only after setSortReversed(true) when some provider can be hidden.
        if (isFilterable() && !isFilterApplied()) {
            for (CareTeamSortable p : providerItems) {
                if (p instanceof CareTeamMember) {
                    CareTeamMember cp = (CareTeamMember) p;
                    if (cp.isPrimaryMember() || cp.isFeatured()) {
                        displayedItems.add(p);
                    }
                } else {
                    displayedItems.add(p);
                }
            }
        } else if (hasHideableProviders() && !isSortReversed()) {
            for (CareTeamSortable p : providerItems) {
                if (!(p instanceof CareTeamProvider &&
                        ((CareTeamProvider) p).isHidden())) {
                    displayedItems.add(p);
                }
            }
        } else {
            displayedItems = new ArrayList<>(providerItems);
        }

        // The sort is stable, so relevance keeps the input order. The unpinned and pinned lists
        // are only resorted, never filtered.
        Collections.sort(displayedItems, sortOption.comparator);
        Collections.sort(unpinnedItems, sortOption.comparator);
        Collections.sort(pinnedItems, sortOption.comparator);
    }

    public void setSortOption(SortOption sortOption) {
        this.sortOption = sortOption;
        refresh();
    }

    public void setSortReversed(boolean sortReversed) {
        this.sortReversed = sortReversed;
        refresh();
    }

    public ArrayList<String> getSortOptionNames(Context context) {
        ArrayList<SortOption> sortOptions = getSortOptions(context);
        ArrayList<String> sortNames = new ArrayList<>();

        for (SortOption sortOption: sortOptions) {
            sortNames.add(sortOption.getName());
        }

        return sortNames;
    }

    public void setFilterApplied(boolean filterApplied) {
        this.filterApplied = filterApplied;
        refresh();
    }

    public boolean hasHideableProviders() {
        if (items.length > 0 && items instanceof CareTeamProvider[]) {
            for (CareTeamSortable item : items) {
                if (((CareTeamProvider) item).canHideProvider()) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Whether any provider is hidden from the care team. */
    public boolean hasHiddenProviders() {
        if (items.length > 0 && items instanceof CareTeamProvider[]) {
            for (CareTeamSortable item : items) {
                if (((CareTeamProvider) item).isHidden()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the unfiltered view leaves out any member (one neither primary nor featured). */
    public boolean hasInactiveProviders() {
        // isFilterable guarantees a CareTeamMember array, so the cast below holds.
        if (isFilterable()) {
            for (CareTeamSortable item : providerItems) {
                CareTeamMember member = (CareTeamMember) item;
                if (!member.isPrimaryMember() && !member.isFeatured()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any member has a last visit to sort by. */
    public boolean canSortByMostRecentlyVisited() {
        for (CareTeamSortable item : items) {
            if (item instanceof CareTeamMember && ((CareTeamMember) item).getLastVisitDate() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isFilterable() { return items.length > 0 && items instanceof CareTeamMember[]; }

    public ArrayList<CareTeamSortable> getPinnedItems() {
        return new ArrayList<>(pinnedItems);
    }

    /**
     * Returns a copy of the unpinned list, not of providerItems.
     */
    public ArrayList<CareTeamSortable> getProviderItems() {
        return new ArrayList<>(unpinnedItems);
    }

    public ArrayList<CareTeamSortable> getDisplayedItems() {
        return new ArrayList<>(displayedItems);
    }

    public SortOption getSortOption() {
        return sortOption;
    }

    public boolean hasSortOptionItems() {
        boolean hasNonPinnedItems = false;

        // True when any member has a provider, which is the same condition that can put a
        // non-primary member into the unpinned list.
        for (CareTeamSortable item : items) {
            boolean isProviderItem = item instanceof CareTeamMember
                    && ((CareTeamMember) item).getProvider() != null;

            if (isProviderItem) {
                hasNonPinnedItems = true;
                break;
            }
        }

        return hasNonPinnedItems;
    }

    public boolean hasItems() {
        // Counts displayed and unpinned items; pinned items alone do not make this true.
        return getDisplayedItems().size() > 0 || getProviderItems().size() > 0;
    }

    public boolean isSortReversed() {
        return sortReversed;
    }

    public boolean isFilterApplied() {
        return filterApplied;
    }
}
