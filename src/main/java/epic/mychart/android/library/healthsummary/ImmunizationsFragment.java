/*
 * Fills the shared health summary list with immunizations. Each row's detail joins the
 * immunization's dates. bindRow shows an education control when the immunization's inline
 * education source has one. Tapping that control opens the education point through a deep link
 * built from the source's context, id and search term.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * The health summary tab of the patient's immunizations, each with its education when the
 * organization offers it.
 */
public class ImmunizationsFragment extends HealthSummaryFragment<Immunization> {

    @Override
    String getService() {
        return "immunizations";
    }

    @Override
    String getItemTag() {
        return "Immunization";
    }

    @Override
    Class<Immunization> getItemClass() {
        return Immunization.class;
    }

    @Override
    int getEmptyMessage() {
        return R.string.wp_healthsummary_noimmunizations;
    }

    @Override
    String getDetail(Context context, Immunization item) {
        // Null dates are skipped and the rest are joined with commas; for example, two dates give
        // "date1, date2". With no dates the result is an empty string, which hides the detail
        // line.
        StringBuilder dates = new StringBuilder();
        for (Date date : item.getDates()) {
            if (date != null) {
                dates.append(dates.length() == 0 ? "" : ", ").append(DateUtil.formatDate(context, date, DateUtil.DateFormatType.DATE));
            }
        }
        return dates.toString();
    }

    @Override
    void bindRow(View row, Immunization item) {
        final IInlineEducationSource source = item.getInlineEducationSource();
        View education = row.findViewById(R.id.wp_hsu_item_education);
        // Both the visibility and the listener are set on every bind, because the row may have
        // been recycled from another immunization.
        education.setVisibility(source.hasEducationSource() ? View.VISIBLE : View.GONE);
        education.setOnClickListener(v -> openEducation(v.getContext(), source));
    }

    /** The organization's education on the immunization: by its id, else by its name. */
    static void openEducation(Context context, IInlineEducationSource source) {
        // The context enum's name, the id and the search term become the query parameters of an
        // educationpoint deep link, which is launched without a callback.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("context", source.getInlineEducationContext().name());
        parameters.put("id", source.getInlineEducationContextID());
        parameters.put("searchterm", source.getInlineEducationSearchTerm());
        DeepLinkManager.launchDeepLink(context, DeepLinkManager.buildEpicHttpUrl("educationpoint", parameters), null);
    }
}
