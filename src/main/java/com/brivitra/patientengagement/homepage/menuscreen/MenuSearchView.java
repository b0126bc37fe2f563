/*
 * Builds the menu as a vertical list of group headers and entry buttons, and rebuilds it from
 * scratch each time the search text changes. The constructor inflates the layout, wires the close
 * button and a text watcher, then fills the list once with an empty query so every entry shows. A
 * tapped entry goes to the listener together with the person fixed at construction; the listener
 * decides what opening means. resetSearch clears the field, and the watcher then refills the full
 * list.
 */
package com.brivitra.patientengagement.homepage.menuscreen;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.Locale;

/**
 * The full menu of the person shown, by group, with a search over its entries; choosing an entry
 * opens it.
 */
public class MenuSearchView extends LinearLayout {
    private final IPEPerson person;
    /**
     * Must not be null: showEntries loops over it directly.
     */
    private final MenuGroup[] groups;
    private final MenuCloseListener listener;
    private final EditText search;
    private final LinearLayout entries;

    public MenuSearchView(Context context, UserContext userContext, IPEPerson person, MenuGroup[] groups, String title, MenuCloseListener listener) {
        super(context);
        this.person = person;
        this.groups = groups;
        this.listener = listener;
        setOrientation(VERTICAL);
        inflate(context, R.layout.wp_hmp_menu, this);
        ((TextView) findViewById(R.id.wp_hmp_menu_title)).setText(title);
        findViewById(R.id.wp_hmp_menu_close).setOnClickListener(v -> listener.onMenuCloseRequested());
        entries = findViewById(R.id.wp_hmp_menu_entries);
        search = findViewById(R.id.wp_hmp_menu_search);
        // Only afterTextChanged acts; the other two callbacks are empty because the interface
        // requires them.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showEntries(s.toString());
            }
        });
        // The watcher fires only on edits, so the first fill has to be done here.
        showEntries("");
    }

    /** The groups' entries whose names hold the search text, each group under its name. */
    private void showEntries(String text) {
        // Clears the previous result first, so each call shows only the current matches.
        entries.removeAllViews();
        // Trimming makes whitespace-only text an empty query, which shows every entry.
        String query = text.trim().toLowerCase(Locale.getDefault());
        for (MenuGroup group : groups) {
            boolean header = false;
            for (MenuItem item : group.getMenuItems()) {
                // A non-empty query skips entries whose name is null or does not contain it, both
                // sides lower-cased with the default locale; for example " Lab " becomes "lab",
                // which keeps "Lab Results" and skips "Billing". An empty query keeps every entry,
                // nameless ones included.
                if (!query.isEmpty() && (item.getName() == null || !item.getName().toLowerCase(Locale.getDefault()).contains(query))) {
                    continue;
                }
                // The group name is added only before its first kept entry, so a group with no
                // matches (or no entries) shows no header.
                if (!header) {
                    TextView name = new TextView(getContext());
                    name.setText(group.getName());
                    name.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
                    entries.addView(name);
                    header = true;
                }
                Button entry = new Button(getContext());
                entry.setText(item.getName());
                // The lambda captures this item and the constructor's person, so each button
                // reports its own entry.
                entry.setOnClickListener(v -> listener.onFeatureClicked(getContext(), person, item));
                entries.addView(entry);
            }
        }
    }

    public IPEPerson getSelectedPerson() {
        return person;
    }

    public void resetSearch() {
        // Setting the text fires afterTextChanged, which rebuilds the unfiltered list.
        search.setText("");
    }

    public void onShown() {
        search.requestFocus();
    }

    /** A chosen entry is opening: the search starts over when the menu shows again. */
    public void onFeatureLaunched() {
        resetSearch();
    }
}
