package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.SavedPersonHelper;
import com.brivitra.patientengagement.homepage.header.HeaderView;

/**
 * Asks a user who sees others' records whose record to see first; the choice is kept for the next
 * time.
 */
public class ProxySplashScreenView extends LinearLayout {
    /** Hears the person chosen, and that the splash screen is done. */
    public interface ProxySplashListener {
        void onPersonSelected(IPEPerson person);

        void onOverlayDismissed();
    }

    public ProxySplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One button per person of the user context; calling it again replaces the old buttons instead
     * of adding to them.
     */
    public void setUp(UserContext userContext, ProxySplashListener listener) {
        LinearLayout persons = findViewById(R.id.wp_hmp_proxy_splash_persons);
        persons.removeAllViews();
        for (IPEPerson person : userContext.getPersonList()) {
            Button button = new Button(getContext());
            button.setText(HeaderView.nameOf(person));
            // The choice is saved before the listener hears of it. The listener then learns the
            // chosen person first, and only after that that the splash screen is done.
            button.setOnClickListener(v -> {
                SavedPersonHelper.savePerson(userContext, person);
                listener.onPersonSelected(person);
                listener.onOverlayDismissed();
            });
            persons.addView(button);
        }
    }

    /** Lays the choices out again for the window's new size. */
    public void updateLayout() {
        requestLayout();
    }
}
