/*
 * Drives the Audio599160 screen together with the AudioService from AppDriver under Robolectric.
 * Taps, menu items, seek-bar drags and elapsed looper time must change both the service's state
 * and what the screen shows. Every interaction helper ends with driver.settle(), so queued service
 * work and broadcasts have run before an assertion reads state. setUp opens the screen without an
 * auto-play extra; tests that need a new screen destroy the controller and call open again.
 * Timings assume every track reports a 4000 ms duration.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio599160's playlist played by the real AudioService (ShadowMediaPlayer: 4 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = AppDriver.PREFIX;
    /**
     * Order matches both the adapter rows and the playlist indices, so TITLES[i] is the expected
     * title after tapping row i or landing on index i.
     */
    private static final String[] TITLES = {"Irama Desa", "Irama Kota", "Radio Kenangan", "Lagu dari Jauh"};
    /**
     * Only the error test uses these: REMOTE is made to throw on setDataSource, and LIVE gets a
     * preparation that never finishes by itself.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/lagu_jauh.mp3";
    private static final String LIVE = "http://127.0.0.1:8765/stream";

    private AppDriver driver;
    /**
     * The service instance outlives the screens built here, which is why a reopened screen can be
     * checked against the same playlist object.
     */
    private AudioService audio;
    /**
     * Kept so a test can run the full pause/stop/destroy lifecycle before opening a new screen.
     */
    private ActivityController<Audio599160> controller;
    private Audio599160 screen;

    @Before
    public void setUp() {
        driver = new AppDriver();
        audio = driver.audio();
        controller = open(-1);
        screen = controller.get();
    }

    /**
     * Builds a launcher intent aimed at Audio599160 and adds AutoPlayTrack only for a non-negative
     * index; open(-1) launches plain, while open(2) carries extra 2 and the auto-play test then
     * expects TITLES[2] playing. setup() runs create through resume, and settle lets the service
     * binding and any auto-play finish before the controller is returned.
     */
    private ActivityController<Audio599160> open(int autoPlayTrack) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(driver.app, Audio599160.class));
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<Audio599160> controller = Robolectric.buildActivity(Audio599160.class, intent).setup();
        driver.settle();
        return controller;
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // assumes all four rows are bound; otherwise the tap throws a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        driver.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        driver.settle();
    }

    private void menu(int id) {
        // clickMenuItem routes the id through the activity's options-item handling, the same path
        // a real menu selection takes.
        shadowOf(screen).clickMenuItem(id);
        driver.settle();
    }

    private void advance(long ms) {
        // idleFor moves the main looper clock forward by ms and runs every task that falls due.
        // That is what drives position updates and end-of-track completion here; settle then
        // flushes the work those tasks queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        driver.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the service and the screen together, so it fails if the title text or the play/pause
     * buttons have not caught up with the service state.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(title, audio.getTrackTitle());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    /**
     * Returns a live list that keeps growing as broadcasts arrive after the call, so a test can
     * clear it to watch only what follows.
     */
    private List<Intent> record() {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // A filter matches an intent only if all of the intent's categories are in the filter.
        // Adding DEFAULT still admits broadcasts that carry it, and intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Keeps STATE_CHANGED extras in arrival order; the broadcast test expects Preparing, Playing,
     * Paused, Playing, Stopped.
     */
    private static List<String> states(List<Intent> broadcasts) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Scans from the end so the most recent broadcast of that action wins. It returns null when
     * none arrived, so chaining getStringExtra on a missing action throws instead of failing an
     * assertion.
     */
    private static Intent last(List<Intent> broadcasts, String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playAndRowTapPlayTheTrackAndTheScreenShowsIt() {
        // Before anything plays, the title shows the no_track string; after a stop it is empty
        // instead.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        click(R.id.play);
        assertPlaying(TITLES[0]);

        tapRow(1);
        assertPlaying(TITLES[1]);
        assertTrue(audio.getPlaylist().isCurrentIndex(1));
        // 4000 ms is formatted as m:ss, giving "0:04". After 2000 ms of looper time, current reads
        // "0:02", and the seek bar's progress is in milliseconds, checked within 100.
        assertEquals("0:04", text(R.id.time_total));
        advance(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksPlayResumesStopShowsNoTrack() {
        tapRow(0);
        advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertTrue(shows(R.id.play));
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four 500 ms steps span two seconds. Only a mix of VISIBLE and INVISIBLE is required, not
        // a particular blink period.
        for (int i = 0; i < 4; i++) {
            advance(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        // Position stays near 1000 ms while paused, and resuming continues from there, so another
        // 1000 ms reads "0:02".
        assertEquals(1000, audio.getPosition(), 100);

        click(R.id.play);
        assertPlaying(TITLES[0]);
        assertEquals(1000, audio.getPosition(), 100);
        advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertFalse(audio.hasTrack());
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        tapRow(0);
        click(R.id.next);
        assertPlaying(TITLES[1]);
        click(R.id.next);
        assertPlaying(TITLES[2]);
        click(R.id.prev);
        assertPlaying(TITLES[1]);
        click(R.id.prev);
        // A second prev from index 0 still leaves the first track playing.
        click(R.id.prev);
        assertPlaying(TITLES[0]);

        // Shuffled: the service goes where the shared list's order leads, not to the next row.
        menu(R.id.stop);
        // Repeat-all makes advancing past index 3 wrap to 0, so four MANUAL advances from 0 visit
        // every position.
        menu(R.id.repeat_mode_all);
        Playlist list = audio.getPlaylist();
        List<Integer> expected;
        // Computes the order that next must follow by advancing the service's own Playlist object.
        // The loop repeats until that order differs from plain row order 1,2,3,0, so the checks
        // prove next follows the shuffled list. It ends only if some shuffle_mode_on selection
        // yields a different order.
        do {
            menu(R.id.shuffle_mode_on);
            list.setCurrentIndex(0);
            expected = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                list.advance(Playlist.AdvanceReason.MANUAL);
                expected.add(list.getCurrentIndex());
            }
        } while (expected.equals(Arrays.asList(1, 2, 3, 0)));
        // Tapping row 0 resets the cursor that the calculation above moved.
        tapRow(0);
        for (int index : expected) {
            click(R.id.next);
            assertPlaying(TITLES[index]);
        }
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // In the default mode the last track ends and playback stops, while track 2 ending moves
        // on to track 3.
        tapRow(3);
        advance(4500);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(shows(R.id.play));

        tapRow(2);
        advance(4500);
        assertPlaying(TITLES[3]);

        menu(R.id.repeat_mode_single);
        tapRow(1);
        // With repeat-single, the same track restarts. Only about 500 ms pass after its 4000 ms
        // end, hence position below 1000.
        advance(4500);
        assertPlaying(TITLES[1]);
        assertTrue(audio.getPosition() < 1000);

        // Repeat-all wraps from the last track to the first.
        menu(R.id.repeat_mode_all);
        tapRow(3);
        advance(4500);
        assertPlaying(TITLES[0]);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum equals the track duration in ms, so progress maps directly to a seek
        // position.
        assertEquals(4000, bar.getMax());
        // fromUser true marks this as a user drag, which is the case that seeks the service to
        // 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        driver.settle();
        assertEquals(3000, audio.getPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));
        // The extra 1500 ms crosses the 4000 ms end 1000 ms in, so the default mode advances to
        // track 2.
        advance(1500);
        assertPlaying(TITLES[2]);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        // The first screen is destroyed so the auto-play extra is handled by a newly created
        // screen.
        controller.pause().stop().destroy();
        screen = open(2).get();
        assertPlaying(TITLES[2]);
        // Track 2 is the one the service reports as streaming.
        assertTrue(audio.isStreaming());
    }

    @Test
    public void reopenedScreenShowsThePlayingStateAgain() {
        tapRow(1);
        Playlist playing = audio.getPlaylist();
        // The service keeps playing with no screen, and the next 1000 ms advance its position to
        // "0:01".
        controller.pause().stop().destroy();
        advance(1000);

        screen = open(-1).get();
        assertPlaying(TITLES[1]);
        assertEquals("0:04", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        // Identity (==), not equality: the reopened screen must show the service's own list
        // object.
        assertTrue(audio.getPlaylist() == playing);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The activated row marks the current track, and next then continues from it.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        click(R.id.next);
        assertPlaying(TITLES[2]);
    }

    @Test
    public void stateChangesAreBroadcast() {
        List<Intent> broadcasts = record();
        tapRow(0);
        advance(1000);
        click(R.id.pause);
        click(R.id.play);
        menu(R.id.stop);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states(broadcasts));
        // The last state change carries player type 0, and the last position report is the pause
        // point near 1000 ms.
        assertEquals(0, last(broadcasts, "STATE_CHANGED").getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
        assertEquals(TITLES[0], last(broadcasts, "NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1000, last(broadcasts, "POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1), 100);
        assertTrue(last(broadcasts, "TRACK_CHANGED") != null);
        // Once stopped, the service reports -1 for both position and duration.
        assertEquals(-1, audio.getPosition());
        assertEquals(-1, audio.getDuration());
    }

    @Test
    public void sourceThatCannotBePreparedStopsWithAnError() {
        // Holds the most recently created player's shadow so the test can later fire its error
        // listener.
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                created[0] = shadow;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo(duration, preparationDelay): every source gets 4000 ms. LIVE gets
                // delay -1, which in ShadowMediaPlayer means preparation never completes by
                // itself, while 0 prepares at once.
                return new ShadowMediaPlayer.MediaInfo(4000, source.equals(DataSource.toDataSource(LIVE)) ? -1 : 0);
            }
        });
        // setDataSource on REMOTE throws this IOException, so tapping row 3 fails without reaching
        // Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreadable"));
        List<Intent> broadcasts = record();

        tapRow(3);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        String message = last(broadcasts, "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        assertFalse(message.isEmpty());
        // The error message replaces the title on screen, and the play button returns.
        assertEquals(message, text(R.id.track_title));
        assertTrue(shows(R.id.play));

        // Cleared so the states checked next belong only to the row 2 attempt.
        broadcasts.clear();
        tapRow(2);
        // Row 2's source never finishes preparing, so the state stays Preparing until the error
        // below is injected.
        assertEquals(AudioService.PlaybackState.Preparing, audio.getState());
        // Simulates a player error during preparation; the service must go straight from Preparing
        // to Stopped and broadcast an ERROR message.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        driver.settle();
        assertEquals(Arrays.asList("Preparing", "Stopped"), states(broadcasts));
        assertNotEquals(null, last(broadcasts, "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void playForAListTheServiceLacksLoadsItThenPlays() throws Exception {
        // Builds a list from the same resource arrays as Audio599160 but gives it Audio599155's
        // playlist id, then saves it under the file name the Audio599155 manager loads from.
        Playlist saved = new Playlist.PlaylistExpander("Audio599155/playlist_0", "Saved").withResources(driver.app,
                R.array.Audio599160_track_files, R.array.Audio599160_track_titles,
                R.array.Audio599160_track_descriptions, R.array.Audio599160_track_types).build();
        saved.playlistId = Audio599155.class.getName();
        new Playlist.PlaylistStore(saved).save(driver.app, "Audio599155_playlist.json");
        Intent load = Audio599155_PlaylistManager.createLoadIntent(driver.app, "Audio599155_playlist.json");
        // The play intent names the track index, playlist id, manager prefix and title, plus a
        // PendingIntent wrapping the load intent for a list the service does not hold.
        Intent play = new Intent(audio.getPlayAction(), null, driver.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.playlistId)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio599155_PlaylistManager.getPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Irama Kota")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(driver.app, 7, load, 0));

        // Started without settling, so the first checks see the service preparing under the title
        // from the intent before the load has run.
        driver.start(play);
        assertTrue(audio.isPreparing());
        assertEquals("Irama Kota", audio.getTrackTitle());
        driver.settle();
        assertTrue(audio.isPlaying());
        // After settling, the service holds the saved list (same id) and plays item 1 from it.
        assertEquals(saved.id, audio.getPlaylist().id);
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        // Removed so a later test does not pick up this saved list.
        driver.app.deleteFile("Audio599155_playlist.json");
    }
}
