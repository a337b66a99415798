package gpp.remote.viewer.services.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The processes screen against the stand-in host office-pc, which runs two `sleep` children. */
@RunWith(RobolectricTestRunner.class)
public class ProcessesTest extends ConnectedHost {
    @Test
    public void listsRefreshesSearchesTerminatesAndLeavesOnTheSecondBack() {
        ActivityController<ProcessesActivity> screen = start(ProcessesActivity.class);
        ProcessesActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.processesList);
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        StandIn.await(() -> list.getAdapter() != null);
        layOut(list);
        assertEquals(2, list.getChildCount());
        assertEquals("sleep", ((TextView) list.getChildAt(0).findViewById(R.id.processName)).getText().toString());

        // Pull to refresh: the layout shows its spinner and calls the fragment, which asks the host again.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        RecyclerView.Adapter<?> before = list.getAdapter();
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentByTag(ProcessesFragment.TAG)).onRefresh();
        StandIn.await(() -> !refresh.isRefreshing());
        assertNotSame(before, list.getAdapter());

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("nothing-like-it", false);
        assertEquals(2, flipper.getDisplayedChild());
        searchView.setQuery("SLE", false);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(2, list.getAdapter().getItemCount());

        // Both children are named sleep, so ending one by name ends both.
        layOut(list);
        list.getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A refreshed list arrives while the question is open; Yes still ends the tapped process.
        RecyclerView.Adapter<?> asked = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentByTag(ProcessesFragment.TAG)).onRefresh();
        StandIn.await(() -> list.getAdapter() != asked);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> list.getAdapter().getItemCount() == 0);

        back(activity);
        assertEquals(activity.getString(R.string.toExitPressText), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        StandIn.await(() -> !mSession.isConnected());
    }

    private static void layOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private static void back(ProcessesActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
