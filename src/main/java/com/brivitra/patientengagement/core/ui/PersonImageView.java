/*
 * Draws a patient as a round bitmap built by UiUtil.getImageWithInitials from the patient's colour
 * and nickname, with the nickname also set as the content description.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A round picture of a patient: the first letter of their name on their colour.
 */
public class PersonImageView extends AppCompatImageView {

    public PersonImageView(Context context) {
        super(context);
    }

    public PersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerson(IPEPatient patient, int sizeDp) {
        // A null patient clears the picture but leaves any earlier content description on the
        // view.
        if (patient == null) {
            setImageDrawable(null);
            return;
        }
        // The dp size goes through UiUtil.convertDPtoPX and is cut to an int, giving the bitmap's
        // side in pixels.
        int side = (int) UiUtil.convertDPtoPX(getContext(), sizeDp);
        androidx.core.graphics.drawable.RoundedBitmapDrawable image = RoundedBitmapDrawableFactory.create(getResources(),
                UiUtil.getImageWithInitials(getContext(), null, patient.getColor(getContext()), patient.getNickname(), side));
        // setCircular clips the square bitmap to a circle.
        image.setCircular(true);
        setImageDrawable(image);
        setContentDescription(patient.getNickname());
    }
}
