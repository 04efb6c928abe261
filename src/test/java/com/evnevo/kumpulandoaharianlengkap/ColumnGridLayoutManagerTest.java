/*
 * Checks how ColumnGridLayoutManager settles its span count under two Robolectric device
 * configurations. A RecyclerView twice the screen's width is laid out in a bare activity with a
 * base count of 3, and the count the manager reports afterwards is compared with the one expected
 * for a landscape tablet and for a portrait phone.
 */
package com.evnevo.kumpulandoaharianlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The span count once a view twice the screen's width is laid out in an activity. */
    private static int spanCountInDoubleWidthView() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The width is the display width in pixels times two. On the mdpi tablet, 1280dp is 1280
        // px, so the view is 2560 px wide.
        frame.addView(view, new FrameLayout.LayoutParams(2 * activity.getResources().getDisplayMetrics().widthPixels,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        controller.start().resume().visible();
        // Idling the main looper lets the pending layout pass run, so the span count is read after
        // the manager has measured the view.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletPicksTheCountWhoseColumnsAreNearestAThirdOfTheScreen() {
        // 2560 px split into 6 columns gives 426 px, nearest 1280 / 3 = 426 px.
        assertEquals(6, spanCountInDoubleWidthView());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port-mdpi")
    public void phoneKeepsTheGivenCount() {
        // On a 360dp normal-size phone, the count given to the constructor is expected back
        // unchanged.
        assertEquals(3, spanCountInDoubleWidthView());
    }
}
