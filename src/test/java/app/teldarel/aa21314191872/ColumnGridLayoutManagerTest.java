/*
 * Checks the span count that ColumnGridLayoutManager settles on once its RecyclerView is laid out
 * at a given width, starting from a base count of 2.
 */
package app.teldarel.aa21314191872;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);

    /**
     * Each call gives the same view a new manager with base count 2 and lays it out at the given
     * width and 200 px high.
     */
    private int spanCountAfterLayout(int viewWidth) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(viewWidth, 200));
        Host.idle();
        return manager.getSpanCount();
    }

    @Test
    public void wideViewGetsColumnsNearestThePortraitColumnWidth() {
        // The portrait screen is 320 px wide, so 2 columns aim at 160 px: in 1000 px, 6 columns
        // give 166 px, the nearest.
        assertEquals(6, spanCountAfterLayout(1000));

        // Replacing the content view and then putting the grid back checks that a second layout at
        // the same width keeps 6 columns.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 200));
        Host.idle();
        assertEquals(6, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void narrowViewKeepsTheBaseCount() {
        // At 300 px, narrower than the 320 px portrait width, the base count of 2 stays.
        assertEquals(2, spanCountAfterLayout(300));
    }
}
