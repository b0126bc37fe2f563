package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import java.util.ArrayList;

/**
 * An entry of a care team list, which offers the ways the list can be sorted.
 */
public interface CareTeamSortable {
    ArrayList<ProviderListModel.SortOption> getSortOptions(Context context);

    String getName();

    /**
     * Takes a Context, like getSortOptions; implementations need not use it.
     */
    String getRoleName(Context context);
}
