package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * One QR code to scan, with its "set n of m" label when there are several.
 */
public class BarcodeView extends LinearLayout {
    private final ImageView barcodeImage;
    private final TextView label;

    public BarcodeView(Context context) {
        super(context);
        inflate(context, R.layout.covid_barcode_view, this);
        barcodeImage = findViewById(R.id.wp_covid_barcode_image);
        label = findViewById(R.id.wp_covid_barcode_label);
    }

    /**
     * @param labelText null hides the label
     */
    public void setBarcode(Bitmap barcode, String labelText) {
        barcodeImage.setImageBitmap(barcode);
        label.setText(labelText);
        // GONE rather than INVISIBLE, so a code shown alone leaves no empty space where the label
        // would be.
        label.setVisibility(labelText == null ? View.GONE : View.VISIBLE);
    }

    /** A null theme keeps the layout's colours. */
    public void setTheme(IPETheme theme) {
        if (theme != null) {
            // Only the label takes the theme colour; the code image is left as drawn.
            label.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void setAccessibilityLabel(String accessibilityLabel) {
        // The image has no text of its own, so this description is what a screen reader announces.
        barcodeImage.setContentDescription(accessibilityLabel);
    }
}
