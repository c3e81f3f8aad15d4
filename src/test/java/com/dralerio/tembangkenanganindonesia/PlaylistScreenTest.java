/*
 * Launches the playlist screens through AppDriver and checks the titles their RecyclerView
 * adapters list. It covers how Audio599155 and Audio599156 fetch a feed from StandInServer, how
 * Audio599155 saves to Audio599155_playlist.json and reuses it, and that the screen's next/prev
 * buttons move only the screen's own playlist cursor. setUp deletes the saved file so each test
 * starts without a kept list. tearDown stops any server still running and clears standin.content
 * so a rewritten feed does not reach later tests.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The three screens' playlists, driven as the app joins screen, manager and services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private AppDriver driver;
    /**
     * Left null whenever no server runs; tests that stop it early also null it so tearDown does
     * not stop it again.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        driver = new AppDriver();
        driver.app.deleteFile("Audio599155_playlist.json");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("standin.content");
    }

    private static List<String> rows(Activity activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A screen with no adapter yet yields an empty list rather than a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        // Idling after destroy lets pending work finish before the next launch reads the saved
        // file.
        AppDriver.idle();
    }

    @Test
    public void bundledScreenShowsItsTracksAtOnce() {
        Audio599160 screen = driver.launch(Audio599160.class).get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio599160_track_titles)), rows(screen));
        // A bundled screen lists its resource titles at once and writes no saved file.
        assertFalse(new File(driver.app.getFilesDir(), "Audio599160_playlist.json").exists());
    }

    @Test
    public void feedScreenExpandsSavesAndReloadsWithinADay() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        ActivityController<Audio599155> first = driver.launch(Audio599155.class);
        assertEquals(Arrays.asList("Kenangan Pagi", "Kenangan Senja", "Kenangan Malam",
                "Cerita Lama, Episode 1", "Cerita Lama, Episode 2"), rows(first.get()));
        File saved = new File(driver.app.getFilesDir(), "Audio599155_playlist.json");
        assertTrue(read(saved).contains("Episode 2"));
        close(first);

        // With the server stopped, the five rows on the second launch must come from what the
        // first launch kept.
        server.stop();
        server = null;
        Audio599155 second = driver.launch(Audio599155.class).get();
        assertEquals(5, rows(second).size());
        assertEquals("Cerita Lama, Episode 2", rows(second).get(4));
    }

    @Test
    public void refreshExpandsAgainAndShowsTheNewList() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        Audio599155 screen = driver.launch(Audio599155.class).get();
        assertEquals(5, rows(screen).size());
        server.stop();

        File content = Files.createTempDirectory("feed").toFile();
        String feed = read(new File("stubs/content/podcast.xml"));
        // cut is the start of the second <item>. The rewrite drops everything from there through
        // its closing tag (+7 is the length of "</item>") and renames the first episode.
        int cut = feed.indexOf("<item>", feed.indexOf("<item>") + 1);
        feed = (feed.substring(0, cut) + feed.substring(feed.indexOf("</item>", cut) + 7))
                .replace("Cerita Lama, Episode 1", "Episode Baru");
        try (FileOutputStream out = new FileOutputStream(new File(content, "podcast.xml"))) {
            out.write(feed.getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("standin.content", content.getPath());
        server = StandInServer.start(StandInServer.DEFAULT_PORT);

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once settled.
        assertTrue(refresh.isActionViewExpanded());
        driver.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Kenangan Pagi", "Kenangan Senja", "Kenangan Malam", "Episode Baru"), rows(screen));
        String saved = read(new File(driver.app.getFilesDir(), "Audio599155_playlist.json"));
        assertTrue(saved.contains("Episode Baru"));
        assertFalse(saved.contains("Episode 2"));
    }

    @Test
    public void rotationWhileARefreshRunsKeepsShowingTheList() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        ActivityController<Audio599156> screen = driver.launch(Audio599156.class);
        server.stop();
        server = null;
        // Listens on the port the server just freed, accepting the feed request and holding it
        // until release is counted down.
        PlaylistTest.StallingFeed feed = new PlaylistTest.StallingFeed(StandInServer.DEFAULT_PORT);
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        Intent expand = shadowOf(driver.app).getNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        // The EXPAND intent is handled by hand on a separate thread because onHandleIntent blocks
        // on the held request.
        Audio599156_PlaylistManager manager = Robolectric.buildService(Audio599156_PlaylistManager.class, expand).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waiting for accepted ensures the refresh is mid-request before the screen is recreated.
        assertTrue(feed.accepted.await(10, TimeUnit.SECONDS));

        screen.recreate();
        driver.settle();
        // During the held request, the recreated screen still shows the four rows it had.
        assertEquals(4, rows(screen.get()).size());
        feed.release.countDown();
        worker.join(10000);
        feed.socket.close();
        driver.settle();
        // Once the feed is released and the worker finishes, the recreated screen shows the newly
        // expanded list.
        assertEquals(Arrays.asList("Rindu Pantai", "Rindu Gunung", "E1", "E2"), rows(screen.get()));
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListCursorWhileTheServicePlaysAnotherList() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("other", null).withResources(driver.app,
                R.array.Audio599160_track_files, R.array.Audio599160_track_titles,
                R.array.Audio599160_track_descriptions, R.array.Audio599160_track_types).build();
        // The service plays a separate list built from the same resources, at track 3, so any
        // cursor moves on the screen's list can be told apart.
        driver.audio().setPlaylist(other);
        driver.start(new Intent(driver.audio().getPlayAction(), null, driver.app, AudioService.class)
                .putExtra(AppDriver.PREFIX + "extra.TRACK_INDEX", 3));
        assertTrue(driver.audio().isPlaying());

        Audio599160 screen = driver.launch(Audio599160.class).get();
        // The screen's list is read from its private field to observe its cursor directly.
        java.lang.reflect.Field field = Audio599160.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        driver.settle();
        // Two nexts leave the screen's cursor at 1 and prev takes it to 0, while the service keeps
        // the same list object at index 3 and keeps playing.
        assertEquals(1, playlist.getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        driver.settle();
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(other, driver.audio().getPlaylist());
        assertEquals(3, other.getCurrentIndex());
        assertTrue(driver.audio().isPlaying());
    }

    @Test
    public void nextMovesOnlyTheListCursorWhileNothingPlays() throws Exception {
        Audio599160 screen = driver.launch(Audio599160.class).get();
        java.lang.reflect.Field field = Audio599160.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        int before = playlist.getCurrentIndex();
        screen.findViewById(R.id.next).performClick();
        driver.settle();
        // With nothing playing, next only moves the screen's cursor by one and the service stays
        // stopped.
        assertEquals(before + 1, playlist.getCurrentIndex());
        assertTrue(driver.audio().isStopped());
    }
}
