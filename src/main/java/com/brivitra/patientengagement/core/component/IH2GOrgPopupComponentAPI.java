package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * The pop-up that lists linked organizations whose data could not be loaded.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {
    /**
     * The two-argument form leaves out youHaveAccess; the implementation picks what stands in for
     * it.
     */
    DialogFragment getH2gErrorPopup(List<PEOrganizationInfo> organizations, String title);

    DialogFragment getH2gErrorPopup(List<PEOrganizationInfo> organizations, String title, boolean youHaveAccess);
}
