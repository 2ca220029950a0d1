/*
 * Checks three custom controls under Robolectric: the span count ColumnGridLayoutManager settles
 * on for screens of different configured sizes, the animation duration of SlidingPanel and its
 * hiding once the hide animation ends, and line wrapping in a bound CustomCheckboxPreference
 * title. Each test builds a plain Activity and attaches its own views. It then idles the main
 * looper so that posted layout and animation work runs before anything is asserted.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Attaches the same RecyclerView `attaches` times at a fixed 1000 by 600 size and idles the
     * main looper after each attach so a layout pass runs. It then returns the span count the
     * manager holds. With three attaches the result must match a single attach, so a count that
     * grew on every attach would fail.
     */
    private static int spanCountOnScreen(int attaches) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The constructor's span count of 2 is the handset value both grid tests measure against.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        for (int i = 0; i < attaches; i++) {
            activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 600));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenGridKeepsHandsetItemWidth() {
        // Handset width 360 and span 2: a width of 1000 gives 6 spans, again after a re-attach.
        assertEquals(6, spanCountOnScreen(3));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-mdpi")
    public void handsetGridKeepsItsSpanCount() {
        // On a 360dp-wide handset configuration the count stays at the constructor's 2.
        assertEquals(2, spanCountOnScreen(1));
    }

    @Test
    public void slidingPanelTakesItsDurationAndHidesWhenTheAnimationEnds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Built without the slideDuration attribute, so the assertion below expects the 300 ms
        // default.
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideDuration, "500").build());
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(unset);
        parent.addView(panel);
        panel.addView(new TextView(activity), new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent);

        // setShown with animation on starts an animation on the view, and getAnimation exposes its
        // duration.
        unset.setShown(true, true);
        assertEquals(300, unset.getAnimation().getDuration());
        panel.setShown(true, true);
        assertEquals(500, panel.getAnimation().getDuration());
        // One second of looper time is past the 500 ms duration, so the show animation has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.setShown(false, true);
        // While the hide animation is still running the panel stays visible; it turns GONE only
        // after idling past the animation's end.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void boundCheckboxPreferenceTitleMayWrap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView title = new TextView(activity);
        // The android.R.id.title id lets the bind step find this view, and starting it single-line
        // means a max line count above 1 can only come from the bind.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(activity);
        item.addView(title);

        new CustomCheckboxPreference(activity)
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertTrue(title.getMaxLines() > 1);
    }
}
