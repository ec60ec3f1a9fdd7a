package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** Starts screens as the app does and waits for what they fetch on their own threads. */
final class Screens {

    private Screens() {
    }

    /** The launcher entry of the manifest, started as Android starts it. */
    static Activity launch() {
        // Uses the manifest's launcher intent, so losing the launcher entry fails every test that
        // starts here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher entry", intent);
        return start(intent);
    }

    /** Starts the app and taps the home tile at {@code index}, giving the screen it opens. */
    static <T extends Activity> T openTile(int index) {
        Activity home = launch();
        RecyclerView grid = home.findViewById(R.id.mRecyclerView);
        // The home grid always has nine tiles, and getChildAt needs them laid out.
        waitFor(() -> grid.getChildCount() == 9);
        grid.getChildAt(index).performClick();
        return next(home);
    }

    /** Taps the home tile at {@code tile}, picks the first train {@code typed} gives, and starts the screen it opens. */
    static <T extends Activity> T openTrain(int tile, String typed) {
        Activity picker = openTile(tile);
        pick(picker.findViewById(R.id.actv), typed, 0);
        return next(picker);
    }

    /** Types {@code typed} into a picker's box and picks the suggestion at {@code index}. */
    static void pick(AutoCompleteTextView box, String typed, int index) {
        type(box, typed);
        // Taps the suggestion in the drop-down list that the box shows (here the test window has
        // no focus, so the list is opened as the box opens it when it has).
        box.showDropDown();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Rows appear only after the drop-down's layout, and index must be below the row count.
        waitFor(() -> list.getChildCount() > index);
        // The adapter's own item id is passed, so the listener sees the same values as for a real
        // tap.
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        idle();
    }

    /** Types into a picker's box; the entries it suggests once its filter has run. */
    static List<String> type(AutoCompleteTextView box, String typed) {
        box.requestFocus();
        box.setText(typed);
        // Several idle passes let the filter's posted results reach the box before its adapter is
        // read.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            // convertResultToString gives the text the box would show for an entry, such as "Agra
            // Cantt#AGC".
            shown.add(((Filterable) box.getAdapter()).getFilter().convertResultToString(box.getAdapter().getItem(i)).toString());
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name its component; an implicit intent has none to start.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the screen through create, start and resume, so its views are ready.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown as an assertion so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The screen that {@code from} opened last, started with the intent it was given. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return start(intent);
    }

    /** Hands {@code picker}'s result back to the screen that asked for it. */
    static void returnResult(Activity caller, Activity picker) {
        // The picker's own intent stands in for the request. Code and data are what the picker
        // passed to setResult.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Runs {@code steps} as on a device without a network: no site's name can be looked up. */
    static void offline(Runnable steps) {
        ProxySelector online = ProxySelector.getDefault();
        // Every connection goes through a proxy whose host, in the reserved .invalid domain, never
        // resolves, so requests fail as with no network.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 80)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            steps.run();
        } finally {
            // ProxySelector is global to the JVM. Restoring it in finally keeps a failing step
            // from leaving later tests offline.
            ProxySelector.setDefault(online);
        }
    }

    /** Waits for the toast that tells a screen could not fetch its page. */
    static void waitForOfflineToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // Reset so a later wait needs a new toast.
        ShadowToast.reset();
    }

    static void idle() {
        // Advances the main looper's clock 20 ms, running everything due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds, before failing. The
        // sleep lets fetch threads run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Taps the button or text labelled {@code label} in a screen, as its onClick names. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any text containing the label, ignoring case, so only an
            // exact match is tapped.
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("no " + label + " in " + activity);
    }

    /** The texts of the views {@code ids} in {@code root}, joined by " | ". */
    static String fields(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(root.findViewById(id)));
        }
        return String.join(" | ", texts);
    }

    /** The texts of a row's text views, joined by " | ". */
    static String text(View view) {
        if (view instanceof TextView) {
            // Hidden views count as empty, and text is trimmed.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString().trim() : "";
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                // Empty parts are skipped so hidden or blank views leave no empty " | " slots.
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return String.join(" | ", parts);
    }

    /** The rows that a list shows once what it loads has come. */
    static List<String> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Needs at least one laid-out row, so an empty list times out here instead of giving an
        // empty result.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        // Every item is read, scrolling each into view, since off-screen rows are not children.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(row(list, i)));
        }
        return rows;
    }

    /** The row at {@code position}, scrolled to as a user does. */
    static View row(RecyclerView list, int position) {
        // findViewByPosition gives only laid-out rows, so the row is scrolled to and laid out
        // first.
        list.scrollToPosition(position);
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }
}
