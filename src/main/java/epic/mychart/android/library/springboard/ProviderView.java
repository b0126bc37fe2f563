package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.StringHelper;

/**
 * A provider's card: name, specialty, and address with the distance when known.
 */
public class ProviderView {
    private final Context context;
    private final Provider provider;
    private final boolean showPcp;
    private final boolean clickable;

    public ProviderView(Context context, Provider provider, boolean showPcp, boolean clickable) {
        this.context = context;
        this.provider = provider;
        this.showPcp = showPcp;
        this.clickable = clickable;
    }

    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.wp_provider_view, null, false);
        TextView name = view.findViewById(R.id.wp_provider_name);
        // The PCP wording is used only when this card asks for it and the provider is the PCP.
        name.setText(showPcp && provider.isPcp() ? context.getString(R.string.wp_provider_pcp_name, provider.getName()) : provider.getName());
        setText(view.findViewById(R.id.wp_provider_specialty), provider.getSpecialty());
        String address = provider.getAddress();
        // A distance without an address shows alone. With an address it goes in brackets after it,
        // as "address (2 mi)".
        if (!StringHelper.isNullOrEmpty(provider.getDistance())) {
            address = StringHelper.isNullOrEmpty(address) ? provider.getDistance() : address + " (" + provider.getDistance() + ")";
        }
        setText(view.findViewById(R.id.wp_provider_address), address);
        // The clickable flag is set on the card's root view only.
        view.setClickable(clickable);
        return view;
    }

    /**
     * Null or empty text hides the row, so a missing specialty or address leaves no blank line on
     * the card.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(StringHelper.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
