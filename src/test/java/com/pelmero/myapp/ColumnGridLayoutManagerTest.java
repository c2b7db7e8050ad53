package com.pelmero.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // The span count once a RecyclerView in an activity's window has had its layout.
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // Three columns requested; the manager may change this from the screen width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        Host.idle();
        int spanCount = manager.getSpanCount();
        // Attached again, it adapts the requested count anew, not the adapted one.
        activity.setContentView(new RecyclerView(activity));
        activity.setContentView(view);
        Host.idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    public void landscapeRaisesTheSpanCountToTheBaseColumnWidth() {
        // Portrait (320 x 470 dp): the base count stays.
        assertEquals(3, spanCountAfterLayout());
        // Landscape, 470 wide on a 320 base: 4 columns of 117 come nearest the base column of 106.
        RuntimeEnvironment.setQualifiers("+land");
        // The base column is 320 / 3 = 106. 470 / 4 = 117 is 11 off, and 470 / 5 = 94 is 12 off,
        // so 4 wins.
        assertEquals(4, spanCountAfterLayout());
    }
}
