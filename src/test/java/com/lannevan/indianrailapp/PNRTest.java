/*
 * Checks the PNR flow from home tile 0. Typing a PNR and tapping Check starts the status screen
 * with the ticket page in the allPNRData extra. The status screen shows the train, both stations
 * with their dates, and one row per passenger. Unknown, empty and incomplete tickets toast Invalid
 * PNR. Checked PNRs are kept as a recent list that outlives the screen instance and can be
 * cleared. The check helper waits for the list screen's fetch to start the status screen, then
 * starts that screen by hand.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PNRTest {

    @Test
    public void aBookedPnrShowsItsTrainStationsDatesAndPassengers() {
        Activity list = Screens.openTile(0);
        // check returns the status screen itself, so the assertions below read it directly.
        Activity status = check(list, "2345678901");
        assertTrue(status instanceof PNRStatusActivity);
        // The toolbar title is set once the ticket has been parsed, so it serves as the sign that
        // the screen has loaded.
        Screens.waitFor(() -> "12002 - Bhopal Shatabdi".equals(((Toolbar) status.findViewById(R.id.toolbar)).getTitle()));
        Calendar travel = Calendar.getInstance();
        travel.add(Calendar.DATE, 3);
        // The journey is three days from today, written as a short weekday, the day and a short
        // month, as the start and end dates show it.
        String day = new SimpleDateFormat("EEE, d MMM").format(travel.getTime());
        assertEquals("2345678901 | CC | NDLS | New Delhi | " + day + " at 06:00 | BPL | Bhopal Jn | " + day + " at 14:25",
                Screens.fields(status.getWindow().getDecorView(), R.id.pnrNum, R.id.seatClass, R.id.start_station_code,
                        R.id.start_station_name, R.id.start_date, R.id.end_station_code, R.id.end_station_name, R.id.end_date));
        // Each passenger row shows a name and two statuses; the two statuses differ for Passenger
        // 2.
        assertEquals(Arrays.asList("Passenger 1 | CNF/C3/45 | CNF/C3/45", "Passenger 2 | RAC 12 | CNF/C3/46"),
                Screens.rows(status, R.id.mRecyclerView));
    }

    @Test
    public void anUnknownOrEmptyPnrToastsInvalid() {
        Activity list = Screens.openTile(0);
        for (String pnr : new String[]{"1111111111", ""}) {
            // Reset between the two PNRs so the second wait cannot pass on the first PNR's toast.
            ShadowToast.reset();
            ((EditText) list.findViewById(R.id.mEditText)).setText(pnr);
            Screens.tap(list, "Check");
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Invalid PNR", ShadowToast.getTextOfLatestToast());
            // Neither input starts the status screen.
            assertNull(shadowOf(list).getNextStartedActivity());
        }
    }

    @Test
    public void aTicketWithoutItsStationsToastsInvalid() {
        // The status screen is started directly with a page that holds a train name but no station
        // data.
        Activity status = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PNRStatusActivity.class).putExtra("allPNRData",
                "<section class=\"tripTicket\"><span class=\"trainName\">12002 - Bhopal Shatabdi</span></section>"));
        // The screen finishes itself after its toast, so isFinishing is the signal the test waits
        // on.
        Screens.waitFor(status::isFinishing);
        assertEquals("Invalid PNR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkedPnrsAreKeptNewestFirstWithoutRepeatsAcrossARestartUntilCleared() {
        Activity list = Screens.openTile(0);
        check(list, "2345678901");
        check(list, "4567890123");
        // Checking 2345678901 again moves it to the top instead of adding a second entry, so two
        // entries remain.
        check(list, "2345678901");

        // A new instance built from the same intent must read the saved list, so the list has to
        // outlive the screen object.
        Activity restarted = Screens.start(list.getIntent());
        ListView recent = restarted.findViewById(R.id.mListView);
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("2345678901", Screens.text(recent.getAdapter().getView(0, null, recent)));
        assertEquals("4567890123", Screens.text(recent.getAdapter().getView(1, null, recent)));

        // Position 1 is the older 4567890123. Tapping it checks that PNR again, and its page comes
        // back in allPNRData.
        recent.performItemClick(null, 1, 1);
        Screens.waitFor(() -> shadowOf(restarted).peekNextStartedActivity() != null);
        assertTrue(shadowOf(restarted).getNextStartedActivity().getStringExtra("allPNRData").contains("4567890123"));

        Screens.tap(restarted, "Clear");
        // Clear hides the list view instead of leaving an empty one on screen.
        assertEquals(View.GONE, recent.getVisibility());
        // After clearing, a fresh instance finds nothing saved and sets no adapter.
        assertNull(((ListView) Screens.start(list.getIntent()).findViewById(R.id.mListView)).getAdapter());
    }

    /** Types the PNR and taps Check; the status screen that opens. */
    private static Activity check(Activity list, String pnr) {
        ((EditText) list.findViewById(R.id.mEditText)).setText(pnr);
        Screens.tap(list, "Check");
        // peekNextStartedActivity waits without removing the intent, which the next line then
        // takes.
        Screens.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent opened = shadowOf(list).getNextStartedActivity();
        return Screens.start(opened);
    }
}
