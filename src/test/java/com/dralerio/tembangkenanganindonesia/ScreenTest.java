package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The three playlist screens as the launcher opens them: list, controls, menus and modes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppDriver driver;
    private StandInServer server;

    @Before
    public void setUp() {
        // The managers' playlists are set through static calls, so each is cleared before every
        // test and no playlist from an earlier test is in place when a screen opens.
        Audio599155_PlaylistManager.setLoadedPlaylist(null);
        Audio599156_PlaylistManager.setCurrentPlaylist(null);
        Audio599160_PlaylistManager.setCurrentPlaylist(null);
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void screensOpenWithTitleControlsAndMarkedRows() throws Exception {
        // Started before any screen opens, on the fixed port the track data name, and stopped in
        // tearDown.
        server = startServer();
        // screens and titles are parallel arrays: index s pairs each activity class with the
        // action bar title it must show.
        Class<?>[] screens = { Audio599155.class, Audio599156.class, Audio599160.class };
        int[] titles = { R.string.Audio599155_activity_title, R.string.Audio599156_activity_title,
                R.string.Audio599160_activity_title };
        for (int s = 0; s < screens.length; s++) {
            // The cast is unchecked because the array holds Class<?>; every entry is an
            // AppCompatActivity subclass.
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = driver.launch((Class<AppCompatActivity>) screens[s]).get();
            assertEquals(activity.getString(titles[s]), activity.getSupportActionBar().getTitle());
            View controls = activity.findViewById(R.id.music_controls);
            assertTrue(controls instanceof LinearLayout);
            assertNotNull(activity.findViewById(R.id.play));
            // The control bar must take exactly the toolbar's colour; both backgrounds must be
            // ColorDrawables or the casts fail.
            int toolbarColor = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
            assertEquals(toolbarColor, ((ColorDrawable) controls.getBackground()).getColor());
            // The play icon must carry opaque white applied with SRC_IN, the filter tint() builds.
            assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioListAdapter rows = (AudioListAdapter) list.getAdapter();
            // At least two rows must be laid out, since row 1 is clicked below.
            assertTrue(list.getChildCount() > 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The adapter position, not the child index, picks the item, because the laid-out
                // children need not start at position 0.
                assertEquals(rows.getItem(list.getChildAdapterPosition(row)).title,
                        ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            }

            // Clicking row 1 must make its URL the service's current item and put it in the
            // Playing state.
            row(activity, 1).performClick();
            driver.settle();
            assertEquals(rows.getItem(1).url, driver.audio().getCurrentItem().url);
            assertEquals(AudioService.PlaybackState.Playing, driver.audio().getState());
            // Only the playing row is activated: for each laid-out child, isActivated is true
            // exactly when its adapter position is 1.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                assertEquals(list.getChildAdapterPosition(row) == 1, row.isActivated());
            }
        }
    }

    @Test
    public void longPressBuildsTheRowMenu() {
        Audio599160 activity = driver.launch(Audio599160.class).get();
        // performLongClick returns true only when a listener handled the long press.
        assertTrue(row(activity, 0).performLongClick());
        driver.settle();
        // The row menu is the newest dialog, titled with row 0's title and listing these five
        // actions in this order.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Irama Desa", shadowOf(menu).getTitle().toString());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals(java.util.Arrays.asList(
                activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), items);
    }

    @Test
    public void modesChangeShowToastAndSurviveRecreation() {
        ActivityController<Audio599160> controller = driver.launch(Audio599160.class);
        Audio599160 activity = controller.get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // 0x7FFFFFFF is white at alpha 0x7F, the same alpha getInactiveColor gives in
        // timeFormatAndIconColours; both indicators start in this tint.
        PorterDuffColorFilter inactive = tint(0x7FFFFFFF);
        assertEquals(inactive, shuffle.getColorFilter());

        // Each indicator click changes one mode and announces it in a toast; shuffle goes from off
        // to on and turns opaque white.
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tint(Color.WHITE), shuffle.getColorFilter());
        // Repeat cycles off, one track, all tracks, off again, so three clicks bring it back to
        // the inactive tint.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());

        // The options menu sets modes another way; the choices land in the activity's preferences
        // as ONE_TRACK and SEQUENTIAL.
        activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_off));
        assertEquals("ONE_TRACK", modes(activity).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes(activity).getString("PLAYLIST_MODE", null));

        // After recreation the repeat indicator and a freshly built menu must both show the stored
        // modes again.
        activity = controller.recreate().get();
        driver.settle();
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(Color.WHITE), repeat.getColorFilter());
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentAndStops() {
        Audio599160 activity = driver.launch(Audio599160.class).get();
        // A track must be playing so that share has a title to put in its text.
        row(activity, 0).performClick();
        driver.settle();

        activity.onOptionsItemSelected(menuItem(activity, R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with row 0's title.
        assertEquals(activity.getString(R.string.listening_to, "Irama Desa"), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menuItem(activity, R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Stop must leave the audio service stopped once settled.
        activity.onOptionsItemSelected(menuItem(activity, R.id.stop));
        driver.settle();
        assertTrue(driver.audio().isStopped());
    }

    /**
     * A 300dp-high screen keeps some rows off view, so scrolling to position 3 moves the first
     * fully visible row past 0, which first > 0 then proves.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listPositionKeptAcrossPauseAndReopen() {
        ActivityController<Audio599160> controller = driver.launch(Audio599160.class);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(3);
        driver.settle();
        int first = layout(controller.get()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // The first activity is destroyed and a new one launched, not recreated, so the kept
        // position cannot come from saved instance state.
        controller.pause().stop().destroy();

        Audio599160 reopened = driver.launch(Audio599160.class).get();
        assertEquals(first, layout(reopened).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void timeFormatAndIconColours() {
        // Milliseconds become m:ss, truncated to whole seconds: 59999 ms is 59 s, giving 0:59, and
        // 125000 ms is 125 s, that is 2 minutes and 5 seconds padded to 2:05.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("2:05", TimeFormat.format(125000));
        // getActiveColor keeps the RGB and sets the alpha to 0xFF. getInactiveColor keeps the
        // second colour's RGB, with alpha 0x7F when the first argument is 0xFFFFFFFF and 0xFF when
        // it is 0.
        assertEquals(0xFF123456, ThemeUtil.getActiveColor(0x00123456));
        assertEquals(0x7F123456, ThemeUtil.getInactiveColor(0xFFFFFFFF, 0xFF123456));
        assertEquals(0xFF123456, ThemeUtil.getInactiveColor(0, 0xFF123456));
    }

    private static StandInServer startServer() throws Exception {
        // Binding throws if another process already holds this fixed port.
        return StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The holder is null for a row that is not laid out, which makes this throw, so callers
        // use only rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static LinearLayoutManager layout(Activity activity) {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    private static android.content.SharedPreferences modes(Activity activity) {
        // The preferences file the activity keeps its modes in: AppDriver.PREFIX followed by
        // AudioActivity.
        return activity.getSharedPreferences(AppDriver.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private static Menu optionsMenu(Activity activity) {
        // The PopupMenu only supplies an empty Menu; the activity fills it in onCreateOptionsMenu,
        // then onPrepareOptionsMenu runs on it as it would before the menu is shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.toolbar)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static android.view.MenuItem menuItem(Activity activity, int id) {
        // Each call builds a new menu, so the item reflects the activity's state at that moment.
        return optionsMenu(activity).findItem(id);
    }
}
