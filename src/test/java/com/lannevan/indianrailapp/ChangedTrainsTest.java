/*
 * Checks the cancelled and diverted train lists opened from home tiles 7 and 8. Each list shows
 * its rows with dates counted from today. A search narrows the rows, a search that matches nothing
 * toasts and empties the list, and clearing the search brings back every row. Offline, each list
 * toasts the failure, closes its progress dialog and never gets an adapter, even after a search.
 * The shared assertSearch helper drives the toolbar's SearchView, so the rows read after each
 * query are the ones the adapter then shows.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangedTrainsTest {

    @Test
    public void cancelledTrainsAreListedAndSearched() {
        // Tile 7 is the Cancelled tile in the home grid order that MainActivityTest checks.
        Activity cancelled = Screens.openTile(7);
        // Dates come from day() at run time, so the expected rows match whatever day the test
        // runs: the first train is dated today and the second tomorrow.
        List<String> rows = Arrays.asList(
                "12050 | Gatimaan Express | Hazrat Nizamuddin  ➔  Virangana Lakshmibai Jhansi | " + day(0),
                "12280 | Taj Express | Hazrat Nizamuddin  ➔  Virangana Lakshmibai Jhansi | " + day(1));
        assertEquals(rows, Screens.rows(cancelled, R.id.mRecyclerView));
        // "TAJ" in capitals finds only the Taj Express row, so the match does not depend on case.
        assertSearch(cancelled, rows, "TAJ", rows.get(1));
    }

    @Test
    public void divertedTrainsAreListedWithTheirRouteAndSearched() {
        Activity diverted = Screens.openTile(8);
        List<String> rows = Arrays.asList(
                "12301 | Howrah Rajdhani Express | Howrah Junction  ➔  New Delhi | GAYA ➔ DDU ➔ PRYJ ➔ CNB | " + day(0),
                "12156 | Bhopal Express | Hazrat Nizamuddin  ➔  Rani Kamlapati | MTJ ➔ AGC ➔ GWL | " + day(2));
        assertEquals(rows, Screens.rows(diverted, R.id.mRecyclerView));
        // "agc" appears only in the Bhopal Express route MTJ ➔ AGC ➔ GWL, so the search also
        // reaches the diversion route text, and lower case finds the upper-case code.
        assertSearch(diverted, rows, "agc", rows.get(1));
    }

    @Test
    public void offlineTheListsSayItAndIgnoreASearch() {
        // offline swaps the default ProxySelector for one that points at an unresolved host, and
        // restores the old one even when an assertion fails.
        Screens.offline(() -> {
            for (int tile : new int[]{7, 8}) {
                Activity screen = Screens.openTile(tile);
                Screens.waitForOfflineToast();
                // After the failed fetch the progress dialog must be closed, not left over the
                // screen.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                search(screen).setQuery("taj", false);
                Screens.idle();
                // No adapter was ever set, so the search has nothing to narrow and must not create
                // one.
                assertNull(((RecyclerView) screen.findViewById(R.id.mRecyclerView)).getAdapter());
            }
        });
    }

    private static SearchView search(Activity screen) {
        // The search box is the action view of the action_search item in the toolbar's menu.
        return (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Searching narrows the rows to those holding the words, toasts when none does, and clearing shows all. */
    private static void assertSearch(Activity screen, List<String> rows, String words, String found) {
        SearchView search = search(screen);
        // Passing false filters as the user types, without submitting the query.
        search.setQuery(words, false);
        assertEquals(Collections.singletonList(found), Screens.rows(screen, R.id.mRecyclerView));
        // A match raises no toast at all during this test.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Howrah appears in a diverted row but mumbai appears in none, so a row that holds only
        // some of the words does not match.
        search.setQuery("howrah mumbai", false);
        Screens.idle();
        // The count is read from the adapter, because Screens.rows waits for child views that an
        // empty list never gets.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());

        // An empty query brings back every row in its first order.
        search.setQuery("", false);
        assertEquals(rows, Screens.rows(screen, R.id.mRecyclerView));
    }

    /**
     * Formats the date fromToday days away as a two-digit day, a short month name and a four-digit
     * year; Locale.ENGLISH keeps the month names English whatever the default locale is.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
    }
}
