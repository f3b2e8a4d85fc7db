/*
 * Robolectric tests of MainActivity's search: a query submitted in the options-menu SearchView
 * fills recView, a load-more row at the end fetches more pages, and toasts report no hits or an
 * error. setUp starts the site through StandIns before building the activity, then builds the
 * options menu by hand to reach the SearchView. Results arrive outside the test's own flow, so
 * each test waits on the adapter's item count or the latest toast with waitUntil.
 */
package com.talmerio.rmdownload.view;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity activity;
    private SearchView searchView;
    private RecyclerView recView;

    @Before
    public void setUp() throws Exception {
        StandIns.startSite();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options menu is made by calling onCreateOptionsMenu on a MenuBuilder, so the
        // actionSearch item's SearchView can be fetched.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        recView = activity.findViewById(R.id.recView);
    }

    private int count() {
        return recView.getAdapter().getItemCount();
    }

    @Test
    public void searchListsResultsAndLoadMoreAddsPages() {
        searchView.setQuery("o", true);
        // Counts include the load-more row at the end: 6 here, 11 after the next page, and 10 when
        // a further page has nothing, as the row is then removed.
        waitUntil("first page", 10000, () -> count() == 6);
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecHolder).getVisibility());

        clickLoadMore();
        waitUntil("second page", 10000, () -> count() == 11);

        clickLoadMore();
        waitUntil("no more results", 10000, () -> count() == 10);
        assertEquals(activity.getString(R.string.no_more_results), ShadowToast.getTextOfLatestToast());
    }

    private void clickLoadMore() {
        // Scroll first so the last row gets a view holder, then wait for it before clicking its
        // txtLoadMore.
        recView.scrollToPosition(count() - 1);
        waitUntil("load-more row", 5000, () -> recView.findViewHolderForAdapterPosition(count() - 1) != null);
        TextView loadMore = recView.findViewHolderForAdapterPosition(count() - 1).itemView.findViewById(R.id.txtLoadMore);
        loadMore.performClick();
    }

    @Test
    public void searchWithoutHitsShowsItsMessage() {
        searchView.setQuery("nothing matches this", true);
        waitUntil("no results", 10000, () -> activity.getString(R.string.no_results_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecHolder).getVisibility());
    }

    @Test
    public void searchWithSiteDownShowsError() throws Exception {
        // The site is stopped for this test and started again in finally, even if an assertion
        // fails.
        StandIns.stopSite();
        try {
            searchView.setQuery("piano", true);
            waitUntil("error", 10000, () -> activity.getString(R.string.an_error_occurred_try_again).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, count());
        } finally {
            StandIns.startSite();
        }
    }
}
