/*
 * Draws a themed action button along the bottom of a screen, which animates between a full-width
 * rounded bar and a circle as content scrolls. It can show a label and an icon. _animationProgress
 * runs from 0 (collapsed) to 1 (expanded) and is the state everything shares. setAnimation writes
 * it, then updateButtonSize derives the bounds, corner rounding, label size and offsets from it
 * and the measured size. onDraw, the outline provider and the touch handling read those results.
 * Scroll listeners on a RecyclerView, NestedScrollView or ListView start the expand or shrink
 * animation, and showLoading replaces the icon with a spinner that keeps redrawing itself.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;


public class BottomButton extends View {

    /**
     * Limits in sp for the shrink-to-fit loop in updateButtonSize, which tries every whole size
     * from 16 down to 8 until the label fits.
     */
    private static final float MIN_TEXT_SIZE = 8f, MAX_TEXT_SIZE = 16f;
    private TextPaint _textPaint;
    private Paint _backgroundPaint, _loadingIndicatorPaint, _backgroundOutlinePaint;
    /**
     * Colors the background paint switches between: the normal color, the color held while a touch
     * is down, and the color used while disabled.
     */
    private int _backgroundColor, _backgroundPressedColor, _backgroundDisabledColor;
    private String _text = "";
    @Nullable
    private Drawable _iconDrawable;
    private RectF _buttonBounds;
    private Rect _textViewBounds;
    private ViewTreeObserver.OnScrollChangedListener _onScrollChangedListener;
    /**
     * _iconSize and _iconMargin are set to zero by setDrawable when no icon is loaded, so the
     * layout math then reserves no room for an icon.
     */
    private int _iconOffsetY, _imageOffsetX, _buttonMargin, _iconSize, _iconMargin;
    /**
     * _textCenterOffsetY is the vertical center of the label's bounds measured from the baseline;
     * it is negative because glyphs sit above the baseline.
     */
    private float _textOffsetY, _textWidth, _loadingIndicatorDrawAngle, _textCenterOffsetY;
    private boolean _expanded, _shouldShowLoadingIndicator;
    /**
     * The label as actually drawn: _text, or an ellipsized copy when it does not fit even at the
     * smallest size.
     */
    private String _visibleText;
    private BottomButtonStyle _style;
    private int _buttonHeight, _buttonCornerRadius;
    private ObjectAnimator _currentAnimator;
    private boolean _isRtl;
    /**
     * _animationProgress is 0 when collapsed and 1 when expanded; _buttonRounding is the outline's
     * corner radius derived from it.
     */
    private float _animationProgress, _buttonRounding;

    public enum BottomButtonStyle {
        POSITIVE, SECONDARY_NEGATIVE
    }

    public BottomButton(Context context) {
        this(context, null);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Also makes the label the content description for accessibility. The first measurement uses
     * the current paint size, and updateButtonSize then re-measures with the shrink-to-fit loop
     * and overwrites _textWidth and _textCenterOffsetY. text must not be null, because its length
     * is read.
     */
    public void setText(String text) {
        Rect textBounds = new Rect();
        this.setContentDescription(text);
        this._text = text;
        _textPaint.getTextBounds(text, 0, text.length(), textBounds);
        _textWidth = textBounds.width();
        _textCenterOffsetY = textBounds.exactCenterY();
        updateTextOffsetY();
        updateButtonSize();

        invalidate();
    }

    public void setText(@StringRes int id){
        this.setText(getContext().getText(id).toString());
    }

    /**
     * Places the baseline so the label's bounds are centered in the button: with a center of 60
     * and a bounds center of -12, the baseline lands at 72.
     */
    private void updateTextOffsetY(){
        _textOffsetY = _buttonBounds.centerY() - _textCenterOffsetY;
    }

    @SuppressWarnings("ConstantConditions")
    public void setDrawable(@DrawableRes int id) {
        // A non-zero id must name a bitmap drawable, because of the cast; an id of 0 clears the
        // icon.
        BitmapDrawable drawable = id != 0 ? (BitmapDrawable) getResources().getDrawable(id) : null;
        IPETheme t = ContextProvider.getThemeForCurrentOrganization();
        // The icon is scaled to a square _iconSize bitmap and tinted with the theme's positive
        // text color. If no theme is found, the icon is cleared. This method neither redraws nor
        // updates the size, so the new icon width reaches the text layout on the next measure,
        // text change or animation step.
        if (drawable != null && t != null) {
            _iconMargin = getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
            _iconSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
            _iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(drawable.getBitmap(), _iconSize, _iconSize, true));
            UiUtil.colorifyDrawable(_iconDrawable, t.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        } else {
            _iconDrawable = null;
            _iconMargin = 0;
            _iconSize = 0;
        }
    }

    /**
     * Only the background color follows the enabled state; the text color stays. onTouchEvent
     * ignores all touches while disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) {
            _backgroundPaint.setColor(_backgroundColor);
        } else {
            _backgroundPaint.setColor(_backgroundDisabledColor);
        }
        invalidate();
    }

    private void initialize(Context context, AttributeSet attrs) {
        _isRtl = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        _buttonMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        _buttonCornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        // The desired size includes the margin on both sides; for example, a 48 px button with 16
        // px margins asks for 80 px.
        _buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + _buttonMargin * 2;
        _iconMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        _iconSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);

        _buttonBounds = new RectF();
        _textViewBounds = new Rect();

        // Without a theme these colors stay 0, which is fully transparent.
        IPETheme t = ContextProvider.getThemeForCurrentOrganization();
        if(t!=null) {
            _backgroundColor = _backgroundPressedColor = t.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
            _backgroundDisabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor);
        }

        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(_backgroundColor);
        _backgroundPaint.setAntiAlias(true);

        _backgroundOutlinePaint = new Paint();
        _backgroundOutlinePaint.setColor(_backgroundColor);
        _backgroundOutlinePaint.setAntiAlias(true);
        _backgroundOutlinePaint.setStyle(Paint.Style.STROKE);
        _backgroundOutlinePaint.setStrokeWidth(UiUtil.convertDPtoPX(getContext(), 20));

        // Size, style and color come from the text style, but updateButtonSize later replaces the
        // size with its shrink-to-fit result.
        _textPaint = getPaintFromTextStyle(getContext(), R.style.WP_Text_Button_Big);

        _loadingIndicatorPaint = new Paint();
        _loadingIndicatorPaint.setAntiAlias(true);
        _loadingIndicatorPaint.setStyle(Paint.Style.STROKE);
        _loadingIndicatorPaint.setStrokeJoin(Paint.Join.ROUND);
        _loadingIndicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        _loadingIndicatorPaint.setStrokeWidth(10);
        _loadingIndicatorPaint.setPathEffect(new CornerPathEffect(50));
        if(t!=null) {
            _loadingIndicatorPaint.setColor(t.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        }

        // Must run after every paint is built, since it recolors the background, outline and text
        // paints.
        setStyle(BottomButtonStyle.POSITIVE);

        // The outline follows the animated bounds and rounding, so clipping to it turns the
        // full-view fill in onDraw into the pill or circle shape, and the elevation shadow follows
        // that shape. setAnimation calls invalidateOutline so the outline tracks each frame.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect((int) _buttonBounds.left, (int) _buttonBounds.top, (int) _buttonBounds.right, (int) _buttonBounds.bottom, _buttonRounding);
            }
        });
        setClipToOutline(true);
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        // When inflated from XML, reads android:src as a drawable id and android:text as the
        // label.
        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res/android";
            int drawResId = attrs.getAttributeResourceValue(namespace, "src", 0);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            setText(a.getText(0).toString());
            setDrawable(drawResId);
        }

        // Starts expanded without a redraw. The measured size is still zero here, so onMeasure
        // recomputes the real bounds.
        _expanded = true;
        setAnimation(1f, false);
    }

    /**
     * POSITIVE uses the theme's button color with its contrasting text color. SECONDARY_NEGATIVE
     * uses the negative text color for both the outline and the label, which onDraw places on
     * white.
     */
    public void setStyle(BottomButtonStyle style) {
        _style = style;
        IPETheme t = ContextProvider.getThemeForCurrentOrganization();
        if(t!=null) {
            switch (_style) {
                case POSITIVE:
                    _backgroundColor = t.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                    _textPaint.setColor(t.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
                    _backgroundPaint.setColor(_backgroundColor);
                    _backgroundOutlinePaint.setColor(_backgroundColor);
                    break;
                case SECONDARY_NEGATIVE:
                    int negativeColor = t.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);
                    _backgroundColor = negativeColor;
                    _textPaint.setColor(negativeColor);
                    _backgroundPaint.setColor(_backgroundColor);
                    _backgroundOutlinePaint.setColor(_backgroundColor);
                    break;
            }
        }
        invalidate();
    }

    /**
     * Reads the three attributes by index in the order of the array. The size defaults to 0 px,
     * the text style to 0 (normal) and the color to opaque black.
     */
    private static TextPaint getPaintFromTextStyle(Context c, int styleResId) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        int[] attrs = { android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor };
        TypedArray a = c.obtainStyledAttributes(styleResId, attrs);
        paint.setTextSize(a.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, a.getInt(1, 0)));
        paint.setColor(a.getColor(2, 0xFF000000));
        return paint;
    }

    /**
     * Asks for _buttonHeight in both directions, so the parent's spec usually decides the width.
     * The bounds depend on the measured size, so they are recomputed here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSizeAndState(_buttonHeight, widthMeasureSpec, 1),
                resolveSizeAndState(_buttonHeight, heightMeasureSpec, 1));
        updateButtonSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // POSITIVE fills the whole view, which the outline clips. SECONDARY_NEGATIVE paints white,
        // then strokes a rounded rectangle in the negative color.
        if(_style == BottomButtonStyle.POSITIVE) {
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), _backgroundPaint);
        } else if (_style == BottomButtonStyle.SECONDARY_NEGATIVE) {
            canvas.drawColor(Color.WHITE);
            canvas.drawRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), _buttonCornerRadius, _buttonCornerRadius, _backgroundOutlinePaint);
        }

        // The content is the label plus the icon and its margin scaled by progress, centered in
        // the bounds; LTR puts the icon left of the label, RTL puts it right. With left 16, width
        // 300, text 100, icon 24, margin 8 and progress 1, the content is 132 wide, so the icon
        // starts at 100 and the label at 132. At progress 0 the icon is centered at 154.
        int textDrawX;
        if (_isRtl) {
            textDrawX = (int) (_buttonBounds.left + (_buttonBounds.width() - (_textWidth + (_iconSize + _iconMargin) * _animationProgress)) / 2);
            _imageOffsetX = (int) (_buttonBounds.left + (_buttonBounds.width() - (_iconSize + (_textWidth + _iconMargin) * _animationProgress)) / 2);
            _imageOffsetX = (int) (_imageOffsetX + (_textWidth + _iconMargin) * _animationProgress);
        } else {
            textDrawX = (int) (_buttonBounds.left + (_buttonBounds.width() - (_textWidth + (_iconSize + _iconMargin) * _animationProgress)) / 2);
            textDrawX = (int) (textDrawX + (_iconSize + _iconMargin) * _animationProgress);
            _imageOffsetX = (int) (_buttonBounds.left + (_buttonBounds.width() - (_iconSize + (_textWidth + _iconMargin) * _animationProgress)) / 2);
        }


        // At progress 0 the label is still drawn, but with alpha 0 set by setAnimation.
        canvas.drawText(_visibleText, textDrawX, _textOffsetY, _textPaint);

        // The spinner uses the icon's slot, so the icon is hidden while loading.
        if(_shouldShowLoadingIndicator){
            drawLoadingIndicator(canvas);
        } else if (_iconDrawable != null) {
            _iconDrawable.setBounds(_imageOffsetX, _iconOffsetY, _imageOffsetX + _iconSize, _iconOffsetY + _iconSize);
            _iconDrawable.draw(canvas);
        }
    }

    /**
     * Presses count only inside _buttonBounds, not the margins or the empty area beside a
     * collapsed button. Returning true on a down press is what makes the up event arrive here. A
     * release inside plays the click sound and calls the click listener; a release outside only
     * restores the color.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()){
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (_buttonBounds.contains(event.getX(), event.getY())) {
                _backgroundPaint.setColor(_backgroundPressedColor);
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean bIsClick = false;
            if (_buttonBounds.contains(event.getX(), event.getY())) {
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
                bIsClick = true;
            }
            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
            return bIsClick;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
            return true;
        }
        return false;
    }


    /**
     * The _expanded flag makes repeated calls do nothing. Each animation starts from the current
     * progress, so reversing in mid-animation continues from where the shape is.
     */
    public void expandButton() {
        if (_expanded) {
            return;
        }
        _expanded = true;
        doAnimation(_animationProgress, 1.0f);
    }

    public void shrinkButton() {
        if (!_expanded) {
            return;
        }
        _expanded = false;
        doAnimation(_animationProgress, 0.0f);
    }

    /**
     * Cancels any running animator so two animators never write progress at once. ObjectAnimator
     * finds setAnimation(float) from the property name "animation" and runs it for 300 ms after a
     * 50 ms delay.
     */
    private void doAnimation(float from, float to) {
        if (from == to) {
            return;
        }

        if (_currentAnimator != null && _currentAnimator.isRunning()) {
            _currentAnimator.cancel();
        }
        _currentAnimator = ObjectAnimator.ofFloat(this, "animation", from, to);
        _currentAnimator.setDuration(300);
        _currentAnimator.setStartDelay(50);
        _currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _currentAnimator.start();
    }

    // Target of the "animation" property animated in doAnimation; ObjectAnimator finds public setters only
    @SuppressWarnings("unused")
    public void setAnimation(float val) {
        setAnimation(val, true);
    }

    /**
     * The label's alpha follows progress, so 0.5 gives alpha 127 and the label fades out as the
     * button shrinks.
     */
    private void setAnimation(float val, boolean shouldRedraw) {
        _animationProgress = val;
        _textPaint.setAlpha((int) (val * 255));
        updateButtonSize();
        if(shouldRedraw) {
            invalidate();
            invalidateOutline();
        }
    }

    /**
     * Interpolates the width between a square of the button's height and the full width minus
     * margins. For example, a height of 80, a width of 400, a margin of 16 and progress 0.5 give a
     * collapsed size of 48, an expanded width of 368 and a width of 208.
     */
    private void updateButtonSize() {
        int buttonHeight = getMeasuredHeight();
        int screenWidth = getMeasuredWidth();

        int collapsedWidth = buttonHeight  - _buttonMargin * 2; // make button height-wide
        int expandedWidth = screenWidth  - _buttonMargin * 2; // full width minus the margins
        int buttonWidth = (int) (collapsedWidth + _animationProgress * (expandedWidth - collapsedWidth));
        float buttonLeft, buttonRight;
        // LTR anchors the button to the right edge, giving left 176 and right 384 in the example
        // above; RTL anchors it to the left, giving 16 to 224.
        if (_isRtl) {
            buttonRight = buttonWidth + _buttonMargin;
            buttonLeft = _buttonMargin;
        } else {
            buttonLeft = screenWidth - (buttonWidth + _buttonMargin);
            buttonRight = screenWidth - _buttonMargin;
        }
        _buttonBounds.set(buttonLeft, _buttonMargin , buttonRight, buttonHeight - _buttonMargin);
        // The rounding is half the collapsed width at progress 0, which with the square bounds
        // makes a circle, and _buttonCornerRadius at progress 1.
        _buttonRounding = collapsedWidth / 2 + _animationProgress * (_buttonCornerRadius - collapsedWidth / 2);

        float measuredTextWidth;
        float textSize = MAX_TEXT_SIZE;
        // The label must fit beside the icon and its margin, with an extra margin on each side.
        final float availableWidth = _buttonBounds.width() - _iconSize - _iconMargin - _buttonMargin * 2;
        _visibleText = _text;
        // The size is decremented after each measurement, so sizes 16 through 8 sp are tried. The
        // paint keeps the last size tried.
        do {
            _textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
            _textPaint.getTextBounds(_text, 0, _text.length(), _textViewBounds);
            measuredTextWidth =  _textWidth = _textViewBounds.width();
            textSize --;
        } while(measuredTextWidth > availableWidth && textSize >= MIN_TEXT_SIZE);
        // If the label is still too wide at 8 sp, it is cut at the end with an ellipsis, and its
        // width is capped so centering stays inside the bounds.
        if(_textWidth > availableWidth){
            _visibleText = TextUtils.ellipsize(_text, _textPaint, availableWidth, TextUtils.TruncateAt.END).toString();
            _textWidth = availableWidth;
        }

        // The vertical centers are taken from the final size's bounds, so the icon and label stay
        // centered as the height changes.
        _textCenterOffsetY = _textViewBounds.exactCenterY();
        _iconOffsetY = ((int)(_buttonBounds.centerY() - _iconSize / 2));
        updateTextOffsetY();
    }

    /**
     * When TalkBack is on, no listener is attached, so scrolling never collapses the button. dy is
     * this scroll step and computeVerticalScrollOffset is the total offset.
     */
    public void setRecyclerView(RecyclerView view) {
        if (!AccessibilityUtil.isTalkBackEnabled(getContext())) {
            if (view != null) {
                view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        onViewScrolled(dy, recyclerView.computeVerticalScrollOffset());
                    }
                });
            }
        }
    }

    /**
     * Removes the previous listener before adding a new one, so repeated calls do not stack
     * listeners. Scroll Y is passed as both step and total, so any position past the threshold
     * counts as a downward move.
     */
    public void setScrollView(final NestedScrollView view) {
        if (!AccessibilityUtil.isTalkBackEnabled(getContext())) {
            if (view != null) {
                if(_onScrollChangedListener != null){
                    view.getViewTreeObserver().removeOnScrollChangedListener(_onScrollChangedListener);
                }
                _onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        int scrolledY = view.getScrollY();
                        onViewScrolled(scrolledY, scrolledY);
                    }
                };
                view.getViewTreeObserver().addOnScrollChangedListener(_onScrollChangedListener);
            }
        }
    }

    /**
     * Expands only at the very top and shrinks only on a downward step past the threshold
     * dimension; scrolling up anywhere else leaves the state unchanged.
     */
    private void onViewScrolled(int dy, int totalScrollY){
        if (totalScrollY == 0) {
            expandButton();
        } else if (dy > 0 && totalScrollY > getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
            shrinkButton();
        }
    }

    /**
     * @param approxCellHeight The approximate height of the cells in the view.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void setListView(ListView view, int approxCellHeight) {
        // Replaces the list's single scroll listener with an estimating one.
        if (!AccessibilityUtil.isTalkBackEnabled(getContext())) {
            if (view != null) {
                view.setOnScrollListener(new ListViewScrollListener(approxCellHeight));
            }
        }
    }

    /**
     * Estimates the scroll offset as firstVisibleItem × approxCellHeight, so it changes only in
     * whole-cell steps. With cells of 100 and item 3 first after item 2, y is 300 and the step is
     * 100. _lastY starts at 0.
     */
    private class ListViewScrollListener implements AbsListView.OnScrollListener{

        private int _approxCellHeight, _lastY;

        ListViewScrollListener(@SuppressWarnings("SameParameterValue") int approxCellHeight){
            _approxCellHeight = approxCellHeight;
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int y = firstVisibleItem * _approxCellHeight;
            onViewScrolled(y - _lastY, y);
            _lastY = y;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
    }

    /**
     * @param approxCellHeight The approximate height of the cells in the view.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void setGrowableListView(ListView view, int approxCellHeight) {
        // Attaches the same estimating listener as setListView.
        if (!AccessibilityUtil.isTalkBackEnabled(getContext())) {
            if (view != null) {
                view.setOnScrollListener(new ListViewScrollListener(approxCellHeight));
            }
        }
    }

    private void drawLoadingIndicator(Canvas canvas) {
        // Each frame advances the arc by 30 degrees and asks for the next frame 50 ms later, so
        // the spinner keeps redrawing as long as loading is shown.
        _loadingIndicatorDrawAngle += 30f;
        // The arc sweeps 240 degrees inside the icon's square, shifted 8 px left, starting at the
        // advancing angle.
        canvas.drawArc(new RectF(_imageOffsetX - 8, _iconOffsetY, _imageOffsetX + _iconSize - 8, _iconOffsetY + _iconSize), _loadingIndicatorDrawAngle, 240f, false, _loadingIndicatorPaint);
        postInvalidateDelayed(50);
    }

    /**
     * Disabling turns the background to the disabled color and blocks touches until hideLoading.
     */
    public void showLoading(){
        _shouldShowLoadingIndicator = true;
        setEnabled(false);
        invalidate();
    }

    /**
     * Re-enables the button on every call.
     */
    public void hideLoading(){
        _shouldShowLoadingIndicator = false;
        setEnabled(true);
        invalidate();
    }
}
