/*
 * Checks how ProviderListModel orders, filters and offers sorting for two kinds of input:
 * encounter members and care team providers. The input for each is parsed from JSON with GsonUtil.
 * Each test builds a model, reads the sort options or flags it reports, and compares the names of
 * the displayed items as an ordered list.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderListModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reduces the displayed items to their names so that one assertEquals checks both which items
     * appear and their order.
     */
    private static List<String> names(List<CareTeamSortable> items) {
        List<String> names = new ArrayList<>();
        for (CareTeamSortable item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void membersSortFeaturedFirstThenByTheChosenKeyAndOfferVisitsOnlyWhenKnown() {
        // All four are primary members. Only Zoe has a LastVisitDate. Mia and Bob are featured,
        // with FeaturePriority 2 and 1.
        EncounterProviderItem[] members = GsonUtil.getGson().fromJson("[{\"Name\": \"Zoe\", \"IsPrimaryMember\": true, \"LastVisitDate\": \"2030-01-01T10:00:00Z\"},"
                + " {\"Name\": \"Adam\", \"IsPrimaryMember\": true, \"Role\": \"Nurse\"},"
                + " {\"Name\": \"Mia\", \"IsPrimaryMember\": true, \"IsFeatured\": true, \"FeaturePriority\": 2, \"Role\": \"Attending\"},"
                + " {\"Name\": \"Bob\", \"IsPrimaryMember\": true, \"IsFeatured\": true, \"FeaturePriority\": 1}]", EncounterProviderItem[].class);
        ProviderListModel model = new ProviderListModel(context, members);

        // Zoe's visit date is what lets the model offer the most-recently-visited sort here.
        assertTrue(model.canSortByMostRecentlyVisited());
        assertFalse(model.hasInactiveProviders());
        // Finds the sort-by-name option by its menu id; setSortOption runs only for that match.
        for (ProviderListModel.SortOption option : model.getSortOptions(context)) {
            if (option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_name_item) {
                model.setSortOption(option);
            }
        }
        // The featured Bob and Mia come first, then the others by name: Adam before Zoe.
        assertEquals(Arrays.asList("Bob", "Mia", "Adam", "Zoe"), names(model.getDisplayedItems()));

        // copyOfRange(members, 1, 4) drops Zoe, the only member with a visit date, so the
        // recently-visited sort is no longer offered.
        ProviderListModel unvisited = new ProviderListModel(context, Arrays.copyOfRange(members, 1, 4));
        assertFalse(unvisited.canSortByMostRecentlyVisited());
    }

    @Test
    public void providersOfferNoMemberFiltersAndHideOnlyTheHiddenUnlessAsked() {
        // Both providers can be hidden, but only B has ProviderCareTeamStatus 1; the next
        // assertions show B as hidden and not inactive.
        CareTeamProvider[] providers = GsonUtil.getGson().fromJson("[{\"Name\": \"B\", \"CanHideProvider\": true, \"ProviderCareTeamStatus\": 1},"
                + " {\"Name\": \"A\", \"CanHideProvider\": true}]", CareTeamProvider[].class);
        ProviderListModel model = new ProviderListModel(context, providers);

        assertTrue(model.hasHiddenProviders());
        assertFalse(model.hasInactiveProviders());
        assertFalse(model.canSortByMostRecentlyVisited());
        // B is left out of the default list, so only A shows.
        assertEquals(Arrays.asList("A"), names(model.getDisplayedItems()));
        // After reversing the sort, the assertion expects B back in the list, ahead of A.
        model.setSortReversed(true);
        assertEquals(Arrays.asList("B", "A"), names(model.getDisplayedItems()));
    }
}
