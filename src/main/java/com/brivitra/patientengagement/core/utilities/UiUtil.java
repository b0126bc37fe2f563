package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UiUtil {

    private static final char UTF_CNTRL_1 = (char)1;

    private UiUtil(){
        // no instantiation
    }

    public static void colorifyDrawable(Context context, Drawable drawable) {
        // When no organization theme is available, the drawable is left unchanged.
        IPETheme currentTheme = ContextProvider.getThemeForCurrentOrganization();
        if (currentTheme != null) {
            colorifyDrawable(drawable, currentTheme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    public static void colorifyDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        // SRC_ATOP paints the color only where the drawable is already opaque, so the icon's shape
        // and alpha are kept.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate() stops the filter from also tinting other drawables that share the same constant
        // state, for example the same resource used elsewhere.
        drawable.mutate();
        drawable.setColorFilter(colorFilter);
    }

    public static void applyColorToSwitch(SwitchCompat theSwitch, int color) {
        if (theSwitch == null) {
            return;
        }
        // ColorStateList uses the first state set that matches, so this order matters. Disabled
        // wins over checked, and the empty set catches everything else, including an enabled
        // switch that is not checked.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, //disabled
                new int[]{android.R.attr.state_checked}, //enabled
                new int[]{} //all others
        };
        int[] thumbColors = new int[] {
                Color.LTGRAY,
                color,
                Color.LTGRAY
        };
        // Track alphas are 128 for the grey states and 64 for the checked color, which keeps the
        // track lighter than the thumb.
        int[] trackColors = new int[] {
                ColorUtils.setAlphaComponent(Color.LTGRAY, 128),
                ColorUtils.setAlphaComponent(color, 64),
                ColorUtils.setAlphaComponent(Color.LTGRAY, 128)
        };
        ColorStateList thumbColor = new ColorStateList(states, thumbColors);
        DrawableCompat.setTintList(theSwitch.getThumbDrawable(), thumbColor);
        ColorStateList trackColor = new ColorStateList(states, trackColors);
        DrawableCompat.setTintList(theSwitch.getTrackDrawable(), trackColor);
    }

    public static void applyColorToCheckbox(CheckBox checkBox, int color){
        if (checkBox == null) {
            return;
        }
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, //disabled
                new int[]{android.R.attr.state_checked}, //enabled
                new int[]{} //all others
        };
        int[] colors = new int[] {
                Color.LTGRAY,
                color,
                Color.LTGRAY
        };
        ColorStateList tintList = new ColorStateList(states, colors);
        checkBox.setButtonTintList(tintList);
    }

    public static void applyThemeToMenuItems(Context context, Menu menu, IPETheme theme) {
        if (context == null || menu == null || theme == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Disabled items get alpha 85 out of 255, about one third opacity, after the tint is
            // applied.
            int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);
            if (menuItem.getIcon() != null) {
                colorifyDrawable(menuItem.getIcon(), color);
                if (!menuItem.isEnabled()) {
                    menuItem.getIcon().setAlpha(85);
                }
            }
        }
    }

    /**
     * Will convert a measurement in DP to PX.
     * If context is null, will default to assuming a 2x density for PX.
     * @param context the current context
     * @param dps the value in DP's
     * @return the value in PX's
     */
    public static float convertDPtoPX(Context context, float dps) {
        if (context != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dps, context.getResources().getDisplayMetrics());
        }
        //If context is null, assume Density is 2
        else
            return 2 * dps;
    }


    /**
     * Will convert a measurement in PX to DP.
     * If context is null, will default to assuming a 2x density for PX to convert back to DP.
     * @param context the current context
     * @param pxs the value in PX's
     * @return the value in DP's
     */
    public static float convertPXtoDP(Context context, float pxs) {
        if (context != null) {
            return pxs / context.getResources().getDisplayMetrics().density;
        }
        //If context is null, assume Density is 2
        else
            return pxs / 2;
    }

    /**
     * Will convert a drawable id to a BitmapDrawable
     * @param context The context to get the resources for the drawable
     * @param drawableId The drawable id to convert to a BitmapDrawable
     * @return The converted BitmapDrawable
     */
    @NonNull
    public static BitmapDrawable drawableToBitmapDrawable(@NonNull Context context, @DrawableRes int drawableId) {
        return drawableToBitmapDrawable(context, context.getResources().getDrawable(drawableId));
    }

    /**
     * Will convert a drawable to a BitmapDrawable
     * @param context The context to get the resources for the drawable
     * @param drawable The drawable to convert
     * @return The converted BitmapDrawable
     */
    @NonNull
    public static BitmapDrawable drawableToBitmapDrawable(@NonNull Context context, @NonNull Drawable drawable) {
        Bitmap finalBitmap;
        if (drawable instanceof BitmapDrawable) {
            // An existing BitmapDrawable is returned as the same instance, not copied.
            return (BitmapDrawable)drawable;
        } else {
            // This assumes the drawable has a positive intrinsic size. Drawables that report -1,
            // such as plain color drawables, cannot be used to create a bitmap.
            finalBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return new BitmapDrawable(context.getResources(), finalBitmap);
    }

    /**
     * Will get the color from an attribute, whether it is a color or a state list
     * @param context The context to resolve the theme and get resources
     * @param attr The attribute to resolve
     * @return The color associated with the attribute whether it is a color or color state list.  If it is
     * a color state list it will return the default color
     */
    public static int getColorFromAttribute(Context context, int attr) {
        ColorOrStateList colorOrList = new ColorOrStateList();
        UiUtil.getColorOrListFromAttribute(context, attr, colorOrList);
        // A state list takes priority, and its default color is returned. Otherwise the plain
        // color is returned, which stays TRANSPARENT if nothing set it.
        return colorOrList.getColorStateList() != null ? colorOrList.getColorStateList().getDefaultColor() : colorOrList.getColor();
    }

    public static class ColorOrStateList {
        private int _color = Color.TRANSPARENT;
        private ColorStateList _colorStateList = null;

        public int getColor() { return _color; }
        public void setColor(int color) { _color = color; }
        public ColorStateList getColorStateList() { return _colorStateList; }
        public void setColorStateList(ColorStateList colorStateList) { _colorStateList = colorStateList; }
    }

    private static void getColorOrListFromAttribute(Context context, int attr,
                                                    ColorOrStateList retVal) {
        if (retVal == null) { return; }
        TypedValue val = getAttributeTypedValue(context, attr);
        // A TYPE_STRING value here is taken to mean the attribute points at a color state list
        // resource, as opposed to a literal color in val.data.
        if (val.type == TypedValue.TYPE_STRING) {
            retVal.setColorStateList(getColorStateList(context, val.resourceId));
        } else {
            retVal.setColor(val.data);
        }
    }

    public static TypedValue getAttributeTypedValue(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // The last argument, true, resolves references, so val.data holds the final value and not
        // a reference to another attribute.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue;
    }

    /**
     * Gets a ColorStateList by its resource id
     * @param context The context to get the resources from
     * @param colorStateListId The id of the ColorStateList
     * @return The ColorStateList
     */
    @Nullable
    public static ColorStateList getColorStateList(Context context, int colorStateListId) {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                ? context.getResources().getColorStateList(colorStateListId)
                : context.getColorStateList(colorStateListId);
    }

    public static boolean isTextViewTruncated(TextView textView) {
        boolean isTruncated = false;

        Layout layout = textView.getLayout();
        if (layout == null) { return false; }

        int lineCount = layout.getLineCount();
        if (lineCount == 0) { return false; }

        int endLine = lineCount - 1;
        // Only the last line is checked for ellipsis. Before layout, getLayout() is null, so the
        // method reports false.
        if (layout.getEllipsisCount(endLine) > 0) {
            isTruncated = true;
        }

        return isTruncated;
    }

    /**
     * Will replace the original picture with an image having the initials of the CharSequence if the pictureData is null or blank.
     * If not, will create a bitmap with the pictureData, scaled to fill the desired height and width at the center.
     * If the original bitmap is not a square, the resulting image will be just the square inside the original image around the center.
     * @param optionalContext an optional Context
     * @param bitmap the bitmap to have data written over if desired
     * @param textToWrite the CharSequence with the initials after it is formatted
     * @param side the height and width of the resulting image
     * @return a Bitmap of the desired side length with optionalBitmap
     */
    public static Bitmap getImageWithInitials(Context optionalContext, Bitmap bitmap, int backgroundColor,
                                              CharSequence textToWrite, int side) {
        final Bitmap returnBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(returnBitmap);
        // fill the background
        canvas.drawColor(backgroundColor);
        if (bitmap != null) {
            RectF rect = new RectF(0, 0, side, side);
            // This crops the centered square. For example, a 200x100 bitmap uses src
            // (50,0)-(150,100), which is then scaled to side x side.
            int minSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int offsetX = (bitmap.getWidth() - minSide) / 2;
            int offsetY = (bitmap.getHeight() - minSide) / 2;
            Rect src = new Rect(offsetX, offsetY, bitmap.getWidth() - offsetX, bitmap.getHeight() - offsetY);
            canvas.drawBitmap(bitmap, src, rect, null);
        }
        else if (!StringUtils.isNullOrWhiteSpace(textToWrite)) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            //Measure the text's width and center
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xEEFFFFFF);
            // The text size is half the image height. Only the first character of the text is
            // drawn.
            paint.setTextSize(returnBitmap.getHeight() / 2);
            Rect bounds = new Rect();
            paint.getTextBounds(textToWrite.charAt(0) + "", 0, 1, bounds);
            final int textHeight = bounds.height();
            // Text is drawn from its baseline, so adding half the glyph height centers it
            // vertically. With horizontal CENTER alignment, x is the middle of the image.
            canvas.drawText(textToWrite.charAt(0) + "", 0, 1, returnBitmap.getWidth() / 2, returnBitmap.getHeight() / 2 + (textHeight / 2.0f), paint);
        }
        return returnBitmap;
    }

    public static CharSequence formatStrings(Context context, String[] strings, int stringResId, CharacterStyle[][] spanArrays) {
        String[] substitutions = new String[strings.length];
        char[] controlChars = new char[strings.length];
        for (int i = 0; i < strings.length; i++) {
            String textSpan = strings[i];
            if (!StringUtils.isNullOrWhiteSpace(textSpan)) {
                // Each non-blank string i is wrapped in the control character with code 1 + i, so
                // every substitution gets its own marker pair. For example, index 0 uses char 1
                // and index 2 uses char 3. Blank or null entries stay null and leave
                // controlChars[i] as char 0.
                char controlChar = UTF_CNTRL_1;
                controlChar += i;

                controlChars[i] = controlChar;
                substitutions[i] = Character.toString(controlChars[i])
                                + textSpan
                                + Character.toString(controlChars[i]);
            }
        }

        // Substitutions are filled into the format resource by position. A null entry is formatted
        // as whatever String.format produces for null, and gets no markers or spans.
        return formatStringsWithControlChars(controlChars, context.getString(stringResId, (Object[]) substitutions), spanArrays);
    }

    public static CharSequence formatStringsWithControlChars(char[] controlChars, CharSequence stringToFormat, CharacterStyle[][] spanStyles) {
        SpannableStringBuilder formattableString = new SpannableStringBuilder(stringToFormat);

        String currentString = stringToFormat.toString();

        ArrayList<Pair<Integer, Integer>> substituteCharacterRanges = new ArrayList<>(controlChars.length);

        for (int i = 0; i < controlChars.length; i++) {
            char substituteAtI = controlChars[i];

            // find the control characters that represent the start and end of this substituteAtI
            int startOfSub = currentString.indexOf(substituteAtI);
            // Searching from startOfSub + 1 finds the closing marker. When no start is found,
            // startOfSub is -1, so the search begins at 0 and the start check below rejects the
            // pair.
            int endOfSub = currentString.indexOf(substituteAtI, startOfSub + 1);

            // only perform the following operations if we actually find both a beginning and end control character for the substituteAtI
            if (startOfSub >= 0 && endOfSub >= 0) {
                substituteCharacterRanges.add(new Pair<>(startOfSub, endOfSub));

                if (spanStyles != null && i < spanStyles.length && spanStyles[i] != null) {
                    for (CharacterStyle spanStyle : spanStyles[i]) {
                        // The span covers the text from the opening marker up to, but not
                        // including, the closing marker. The two marker deletions below shift it
                        // so that it covers only the substituted text.
                        formattableString.setSpan(spanStyle, startOfSub, endOfSub, 0);
                    }
                }
            }
        }

        // Iterate through the pending deletions in reverse order.  This way, we delete at the end of the string
        // first, then work our way back.  This ensures that the deletion of one substituteAtI doesn't affect
        // the indices of the next substituteAtI.
        Collections.sort(substituteCharacterRanges, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
                // These are equivalent, return 0 so we don't accidentally delete something
                if (o1.equals(o2)) { return 0; }
                // If the end of range 1 is greater than the end of range 2, it needs to be deleted first.
                if (o1.second > o2.second) { return -1; }
                return 1;
            }
        });

        // Delete the original control characters.
        for (Pair<Integer, Integer> substituteCharacterRange : substituteCharacterRanges) {
            // The end marker is deleted before the start marker because deleting the start first
            // would shift the end index left by one.
            formattableString.delete(substituteCharacterRange.second, substituteCharacterRange.second + 1);
            formattableString.delete(substituteCharacterRange.first, substituteCharacterRange.first + 1);
        }

        return formattableString;
    }


}
