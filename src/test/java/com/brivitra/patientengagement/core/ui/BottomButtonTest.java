/*
 * Verifies that BottomButton, once linked to a scrolling RecyclerView, changes its outline from a
 * full-width bar to a circle when the list scrolls away from the top, and back when it returns.
 * The shape is read through the view's outline provider. The main looper is idled after each
 * change so that layout and any timed change have finished before the width is compared.
 */
package com.brivitra.patientengagement.core.ui;

import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.TestHostActivity;
import com.brivitra.patientengagement.core.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BottomButtonTest {

    @Test
    public void buttonShrinksToACircleWhenTheContentScrollsAndGrowsBackAtTheTop() throws Exception {
        new TestSession();
        TestHostActivity activity = Robolectric.setupActivity(TestHostActivity.class);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        RecyclerView content = new RecyclerView(activity);
        content.setLayoutManager(new LinearLayoutManager(activity));
        // Fifty rows of 200 px each give far more content than the screen holds, so a 1000 px
        // scroll really moves the list and can be fully reversed.
        content.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        // Height 0 with weight 1 lets the list take all the space left after the button's
        // wrap-content height.
        screen.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        BottomButton button = new BottomButton(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Schedule an appointment").build());
        screen.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
        button.setRecyclerView(content);
        shadowOf(Looper.getMainLooper()).idle();
        // Both expected widths subtract the margin on each side; for example, a 400 px wide button
        // with a 16 px margin would give a 368 px wide outline.
        int margin = activity.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        assertEquals(button.getWidth() - 2 * margin, buttonBounds(button).width());

        content.scrollBy(0, 1000);
        // idleFor moves the clock on by one second rather than only draining queued tasks, which
        // gives any delayed or animated change time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In the circle state the outline width must equal the button height minus the two
        // margins, so its width is set by the height, not the width.
        assertEquals(button.getHeight() - 2 * margin, buttonBounds(button).width());

        content.scrollBy(0, -1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(button.getWidth() - 2 * margin, buttonBounds(button).width());
    }

    /**
     * Reads the rect the outline provider reports; Outline.getRect fills bounds only for a rect or
     * rounded-rect outline, so any other shape would leave them empty.
     */
    private static Rect buttonBounds(BottomButton button) {
        Outline outline = new Outline();
        button.getOutlineProvider().getOutline(button, outline);
        Rect bounds = new Rect();
        outline.getRect(bounds);
        return bounds;
    }
}
