/*
 * Loads a tutorial model from raw JSON and shows its pages as a chain of AlertDialogs. Each
 * identifier and viewer key pair is shown at most once, recorded in private SharedPreferences. The
 * static _showing map holds the open dialog for each model, so registerTutorial skips a model
 * already on screen and unregisterTutorial can dismiss it. Each page's button or cancel removes
 * the entry before the next page stores its own.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.annotation.RawRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a screen's tutorial the first time the user opens the screen, one page at a time.
 */
public class PETutorialController {
    /**
     * SharedPreferences file holding one boolean per identifier/viewer key.
     */
    private static final String PREFERENCES = "PETutorialController";
    /**
     * Keys compare by identity, since PETutorialUIModel defines no equals, so two models loaded
     * from the same resource are separate entries.
     */
    private static final Map<PETutorialUIModel, AlertDialog> _showing = new HashMap<>();

    private PETutorialController() {
    }

    /** Reads the tutorial from a raw JSON resource; null when it cannot be read. */
    public static PETutorialUIModel loadTutorialFromJsonRes(Context context, @RawRes int jsonRes, PatientContext patientContext) {
        try (InputStream in = context.getResources().openRawResource(jsonRes)) {
            PETutorialUIModel model = GsonUtil.getGson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), PETutorialUIModel.class);
            if (model != null && patientContext != null && patientContext.getOrganization() != null && patientContext.getUser() != null) {
                // E.g. identifier "Home", organization "A", user "B" gives the preference key
                // "Home/A/B"; with any part of the context missing the viewer key stays null and
                // the key ends in "/null".
                model._viewerKey = patientContext.getOrganization().getIdentifier() + "/" + patientContext.getUser().getIdentifier();
            }
            return model;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Shows the tutorial over the fragment's screen, unless the user has seen it. */
    public static void registerTutorial(PETutorialUIModel model, Fragment fragment) {
        Context context = fragment.getContext();
        // Skipping a model already in _showing keeps a second registration from opening a second
        // chain while a page is up.
        if (model == null || context == null || model._pages.isEmpty() || _showing.containsKey(model)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = model._identifier + "/" + model._viewerKey;
        if (preferences.getBoolean(key, false)) {
            return;
        }
        // The seen flag is written before the first page shows, so a tutorial cancelled after its
        // first page is still not shown again.
        preferences.edit().putBoolean(key, true).apply();
        showPage(context, model, 0);
    }

    public static void unregisterTutorial(PETutorialUIModel model) {
        AlertDialog dialog = _showing.remove(model);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static void showPage(final Context context, final PETutorialUIModel model, final int index) {
        PETutorialUIModel.Page page = model._pages.get(index);
        // With three pages, index 2 is last: its button reads OK and ends the chain, while indexes
        // 0 and 1 read Next.
        final boolean last = index == model._pages.size() - 1;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(page._title)
                .setMessage(page._text)
                .setPositiveButton(last ? R.string.wp_generic_ok : R.string.wp_core_onboarding_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Removed before the next page runs, which then stores its own dialog
                        // under the same model.
                        _showing.remove(model);
                        if (!last) {
                            showPage(context, model, index + 1);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        _showing.remove(model);
                    }
                })
                .create();
        // Replaces the previous page's entry, so unregisterTutorial dismisses the page now on
        // screen.
        _showing.put(model, dialog);
        dialog.show();
    }
}
