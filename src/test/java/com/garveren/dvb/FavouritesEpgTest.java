/*
 * Robolectric tests of the per-row buttons in the channel drawer, run against a live Headend. The
 * star toggles a channel in the player's favourite list, and that choice survives an activity
 * restart. The EPG button starts an EpgActivity listing that channel's programmes. Each test
 * prepares the Headend and the stored connection through Host before building MainActivity, then
 * waits in Host until the drawer holds the scanned channels.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dou361.ijkplayer.widget.PlayerView;
import com.garveren.modellibrary.model.Channel;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesEpgTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh Host, and its
     * constructor resets the app's static flags.
     */
    private final Host host = new Host();

    /**
     * Stops the Headend and destroys any services Host created, so the ports and service state are
     * free for the next test.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    private ActivityController<MainActivity> start() throws Exception {
        final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The lambda reads through c on every poll. Three rows is the count these tests get from
        // the one frequency they scan.
        host.waitFor("the channel list", 30, () -> ((ListView) c.get().findViewById(R.id.lv_left)).getAdapter().getCount() == 3);
        return c;
    }

    /**
     * Builds the drawer row for the named channel by scanning the adapter's items. A missing name
     * fails the test, with the name as the message.
     */
    private View row(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.lv_left);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Channel) adapter.getItem(i)).name.equals(name)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError(name);
    }

    private MaterialFavoriteButton star(View row) {
        return (MaterialFavoriteButton) row.findViewById(R.id.faverite_bt_channel_item_collect);
    }

    private List<?> favourites(MainActivity main) {
        // Reaches MainActivity's private player field by reflection and returns the player's
        // favourite list, which holds Channel objects.
        return ((PlayerView) ReflectionHelpers.getField(main, "player")).getCollectChannelData();
    }

    @Test
    public void theStarMarksAndUnmarksAChannelAndStaysAfterARestart() throws Exception {
        host.startHeadend().scanned(474000000);
        host.storeConnection("", "");
        ActivityController<MainActivity> first = start();
        MainActivity main = first.get();
        View zdf = row(main, "ZDF HD");
        assertFalse(star(zdf).isFavorite());
        star(zdf).performClick();
        assertTrue(star(zdf).isFavorite());
        // One click updates both the button state and the player's list.
        assertEquals(1, favourites(main).size());
        assertEquals("ZDF HD", ((Channel) favourites(main).get(0)).name);
        star(zdf).performClick();
        assertFalse(star(zdf).isFavorite());
        assertTrue(favourites(main).isEmpty());
        // The third click leaves ZDF HD marked when the activity is torn down. The second
        // MainActivity therefore has to restore the mark from storage, not from memory.
        star(zdf).performClick();
        first.pause().stop().destroy();

        // start() again waits for three rows before any row is rebuilt for the new activity.
        MainActivity again = start().get();
        assertTrue(star(row(again, "ZDF HD")).isFavorite());
        // Checking Das Erste HD proves that only the clicked channel came back marked, not every
        // row.
        assertFalse(star(row(again, "Das Erste HD")).isFavorite());
        assertEquals(1, favourites(again).size());
    }

    @Test
    public void theEpgButtonListsThatChannelsProgrammesInTimeOrder() throws Exception {
        host.startHeadend().scanned(474000000);
        host.storeConnection("", "");
        MainActivity main = start().get();
        row(main, "Das Erste HD").findViewById(R.id.bt_channel_item_EPG).performClick();
        // Robolectric only records the started activity. The test feeds that Intent to a new
        // EpgActivity by hand, so its extras select the channel.
        Intent intent = shadowOf(main).getNextStartedActivity();
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        ListView list = (ListView) epg.findViewById(R.id.lv_epg);
        // Two programmes, with Tagesschau in row 0 ahead of Tatort, is how this checks the time
        // order.
        assertEquals(2, list.getAdapter().getCount());
        View firstRow = list.getAdapter().getView(0, null, list);
        assertEquals("Tagesschau", ((TextView) firstRow.findViewById(R.id.tv_epg_title)).getText().toString());
        assertEquals("Tatort", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_epg_title)).getText().toString());

        // Bayern 3 has no programmes here, so the list is empty and the tv_epg_empty view is
        // shown.
        row(main, "Bayern 3").findViewById(R.id.bt_channel_item_EPG).performClick();
        EpgActivity empty = Robolectric.buildActivity(EpgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ListView) empty.findViewById(R.id.lv_epg)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_epg_empty).getVisibility());
    }
}
