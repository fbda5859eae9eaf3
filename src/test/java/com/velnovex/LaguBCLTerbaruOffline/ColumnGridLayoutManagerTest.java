/*
 * Checks, under Robolectric with screen qualifiers set for each test, the span count a
 * ColumnGridLayoutManager reports for a RecyclerView set as an activity's content. On a 600dp
 * portrait screen it keeps the minimum of 2. On an 1800dp landscape screen it stays at 2 until the
 * main looper has run, then becomes 3, and stays 3 after the view is detached and attached again.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid's span count on a RecyclerView in an activity, by screen. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    @Config(qualifiers = "w600dp-h1000dp-port-mdpi")
    public void portraitKeepsTheMinimum() {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
    public void wideScreenTakesMoreColumnsOnceItHasAWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // The view is attached here, but the main looper has not run yet, so no layout pass has
        // given the view a width.
        assertEquals("no width yet", 2, layoutManager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // ideal 1200 with 2 columns gives 600; a width of 1800 picks 3
        assertEquals(3, layoutManager.getSpanCount());

        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);   // attached again: still from the minimum of 2
        assertEquals(3, layoutManager.getSpanCount());
    }
}
