/*
 * Exercises Playlist's cursor rules, the JSON round trip through PlaylistStore, PlaylistExpander's
 * feed expansion and cancellation, and the intent-driven playlist managers, all under Robolectric.
 * Most tests start from playlists built by assets. manager() registers a local receiver that
 * collects every manager reply into broadcasts before it builds the service. lastBroadcast then
 * reads the newest reply once AppDriver.idle has drained pending work. Network tests serve feeds
 * on the loopback address through StandInServer or StallingFeed. StallingFeed's two latches let a
 * test cancel an expansion while the feed is only half served.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.tembangkenanganindonesia.Playlist.AdvanceReason;
import com.dralerio.tembangkenanganindonesia.Playlist.PlaylistExpander;
import com.dralerio.tembangkenanganindonesia.Playlist.PlaylistStore;
import com.dralerio.tembangkenanganindonesia.Playlist.RepeatMode;
import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Playlist rules, its store and expander, and the playlist managers' load, age check, expansion and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Manager action and broadcast names hang off MANAGER_PREFIX, e.g. MANAGER_PREFIX +
     * "action.LOAD". Extras use EXTRA_PREFIX, which carries no screen name, so all three managers
     * read the same extra keys.
     */
    private static final String MANAGER_PREFIX = AppDriver.PREFIX + "Audio599155.PlaylistManager.";
    private static final String EXTRA_PREFIX = AppDriver.PREFIX + "PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an n-track asset playlist with files t0.mp3, t1.mp3… and titles T0, T1…. The
     * descriptions array holds n nulls. An n of 0 gives an empty playlist, which the expansion
     * tests later fill.
     */
    private static Playlist assets(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        return new PlaylistExpander(id, "Title").addTracks(files, titles, new String[n], types).build();
    }

    @Test
    public void cursorFollowsRepeatModeAndShuffleOrder() {
        // A new playlist has no current track: its index is -1, so the first advance lands on item
        // 0.
        Playlist p = assets("p", 3);
        assertEquals(-1, p.getCurrentIndex());
        // With repeat off, END_OF_TRACK walks 0, 1, 2 in list order, and each call returns the
        // item it moved to.
        for (int i = 0; i < 3; i++) {
            assertSame(p.getItem(i), p.advance(AdvanceReason.END_OF_TRACK));
        }
        // Past the last item, advance returns null and leaves the cursor on the last index rather
        // than resetting it.
        assertNull(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on END_OF_TRACK. From index 1 it returns item 1 again, while a
        // MANUAL advance still moves on to item 2.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertSame(p.getItem(1), p.advance(AdvanceReason.END_OF_TRACK));
        assertSame(p.getItem(2), p.advance(AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: from index 2 the next track is 0, and previous from 0 goes
        // back to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertSame(p.getItem(0), p.advance(AdvanceReason.END_OF_TRACK));
        assertSame(p.getItem(2), p.previous());
        // With repeat off, previous at the first item stays on item 0 instead of returning null.
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertSame(p.getItem(0), p.previous());

        // The shuffle is drawn after the current index is set to 4. The loop then records every
        // index the cursor reaches until advance returns null.
        Playlist s = assets("s", 6);
        s.playOrder = Playlist.PlayOrder.SHUFFLE;
        s.setCurrentIndex(4);
        s.shuffle();
        List<Integer> visited = new ArrayList<>();
        visited.add(4);
        while (s.advance(AdvanceReason.END_OF_TRACK) != null) {
            visited.add(s.getCurrentIndex());
        }
        // Six visits with six distinct indices: the shuffled order plays every track once,
        // starting from 4 and never revisiting it.
        assertEquals(6, new HashSet<>(visited).size());
        assertEquals(6, visited.size());
        // previous steps back along the shuffled order, not the list order: from the last visit,
        // visited[5], it returns to visited[4].
        s.previous();
        assertEquals(visited.get(4).intValue(), s.getCurrentIndex());
    }

    @Test
    public void storeRoundTripsJsonAndReportsAMissingFile() throws Exception {
        // Id, playlistId, author, repeat mode, shuffle, index and one item's artist are all given
        // non-default values, so the round trip shows that each one is kept.
        Playlist p = assets("Audio599155/playlist_0", 4);
        p.playlistId = "Owner";
        p.author = "A";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Artist";
        // before bounds the saved timestamp from below; the check after loading bounds it from
        // above by the current time.
        long before = System.currentTimeMillis();
        new PlaylistStore(p).save(app, "x.json");

        // load fills an empty PlaylistStore, then toPlaylist builds the Playlist from it with the
        // context.
        PlaylistStore store = new PlaylistStore();
        store.load(app, "x.json");
        Playlist q = store.toPlaylist(app);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        // isEquivalent checks the content and hasSameOrder the play order. The shuffle drawn
        // before saving is therefore restored rather than redrawn.
        assertTrue(q.isEquivalent(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals(2, q.getCurrentIndex());
        assertEquals("Owner", q.playlistId);
        assertEquals("A", q.author);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Artist", q.getItem(1).artist);
        assertTrue(q.getItem(0).isAsset());

        // A file that was never written makes load throw FileNotFoundException rather than leave
        // an empty store.
        try {
            new PlaylistStore().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Every reply the manager broadcasts, in arrival order; filled by the receiver registered in
     * manager().
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Registers the receiver before the service is created, so no reply the service sends is
     * missed. The filter lists the five reply actions plus CATEGORY_DEFAULT.
     */
    private Audio599155_PlaylistManager manager() {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return Robolectric.buildService(Audio599155_PlaylistManager.class).create().get();
    }

    /**
     * Drains pending work, then returns the text after the last reply action's final dot, e.g.
     * ...broadcast.PLAYLIST_LOADED gives PLAYLIST_LOADED. Throws if nothing was broadcast yet.
     */
    private String lastBroadcast() {
        AppDriver.idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
    }

    /**
     * LOAD request for list.json. maxAge is the oldest file age accepted, in milliseconds; the
     * test below shows 0 accepts any age.
     */
    private static Intent load(long maxAge) {
        return new Intent(MANAGER_PREFIX + "action.LOAD").putExtra(EXTRA_PREFIX + "FILENAME", "list.json").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void managerLoadsOnlyAFreshReadableFile() throws Exception {
        Audio599155_PlaylistManager manager = manager();
        // One day in milliseconds, the age limit for most loads in this test.
        long day = 86400000L;
        // No list.json exists yet, so the status is NOT_FOUND and the reply is
        // PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        Playlist p = assets("Audio599155/playlist_0", 2);
        new PlaylistStore(p).save(app, "list.json");
        // A file saved moments ago is within a day, so it loads as FRESH and the loaded playlist
        // matches what was saved.
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.FRESH, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertTrue(Audio599155_PlaylistManager.getLoadedPlaylist().isEquivalent(p));

        // Rewrites the saved JSON with a timestamp two days back. Under a one-day limit it is
        // STALE and not loaded, yet with maxAge 0 the same file loads as FRESH.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("list.json").toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * day);
        writeFile("list.json", json.toString());
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.STALE, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        manager.onHandleIntent(load(0));
        assertEquals(PlaylistStatus.FRESH, Audio599155_PlaylistManager.readStatus(manager));

        // A truncated JSON body gives ERROR_LOADING, not NOT_FOUND, with the same
        // PLAYLIST_NOT_LOADED reply.
        writeFile("list.json", "{\"timestamp\":");
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    /**
     * Writes text as UTF-8 into the app's private files. Without MODE_APPEND it replaces anything
     * already in that file.
     */
    private void writeFile(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * EXPAND request aimed at the named screen's manager. The track arrays always come from the
     * Audio599160 resources, whichever screen is named.
     */
    private static Intent expand(String screen) {
        return new Intent(AppDriver.PREFIX + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio599160_track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio599160_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio599160_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio599160_track_types);
    }

    @Test
    public void eachManagerHandsItsExpandedListToTheAudioService() {
        // All three managers hand off to this one AudioService. Each held playlist carries the
        // manager's id and no tracks, and is set as both the service's playlist and the manager's
        // own.
        AudioService audio = new AppDriver().audio();
        Playlist held = assets("Audio599155/playlist_0", 0);
        audio.setPlaylist(held);
        Audio599155_PlaylistManager.setLoadedPlaylist(held);
        manager().onHandleIntent(expand("Audio599155"));
        AppDriver.idle();
        // After expansion, the service has four tracks and holds the very object the manager now
        // reports as loaded.
        assertEquals(4, audio.getPlaylist().size());
        assertSame(Audio599155_PlaylistManager.getLoadedPlaylist(), audio.getPlaylist());

        // The Audio599156 and Audio599160 managers keep their list under setCurrentPlaylist and
        // getCurrentPlaylist; each hand-off is checked by identity the same way.
        held = assets("Audio599156/playlist_1", 0);
        audio.setPlaylist(held);
        Audio599156_PlaylistManager.setCurrentPlaylist(held);
        Robolectric.buildService(Audio599156_PlaylistManager.class).create().get().onHandleIntent(expand("Audio599156"));
        AppDriver.idle();
        assertSame(Audio599156_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());

        held = assets("Audio599160/playlist_2", 0);
        audio.setPlaylist(held);
        Audio599160_PlaylistManager.setCurrentPlaylist(held);
        Robolectric.buildService(Audio599160_PlaylistManager.class).create().get().onHandleIntent(expand("Audio599160"));
        AppDriver.idle();
        assertSame(Audio599160_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
    }

    @Test
    public void feedChannelAndItemsBecomeRemoteTracks() throws Exception {
        // Port 0 lets the system pick a free port; the feed URL and the expected episode URLs are
        // built from it.
        StandInServer server = StandInServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            // One asset entry and one podcast entry. The podcast entry expands into its feed's
            // items, so two entries give three tracks.
            PlaylistExpander expander = new PlaylistExpander("id", "Title").addTracks(
                    new String[] {"a.mp3", base + "/podcast.xml"}, new String[] {"A", "Feed"},
                    new String[] {"d", "f"}, new String[] {"asset", "podcast"});
            Playlist p = expander.build();
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isAsset());
            // Item 2 is the feed's second episode. Its enclosure URL is on the server's base, and
            // it is downloadable, not an asset and not a live stream.
            AudioItem episode = p.getItem(2);
            assertEquals("Cerita Lama, Episode 2", episode.title);
            assertEquals("Episode kedua: tembang penutup.", episode.description);
            assertEquals(base + "/episode_2.mp3", episode.url);
            assertTrue(episode.isDownloadable() && !episode.isAsset() && !episode.type.isLiveStream());
            // The feed channel's description, image, author and category end up on the playlist
            // itself.
            assertEquals("Cerita dan tembang lama, dua episode pendek.", p.description);
            assertEquals(base + "/cover.png", p.imageUrl);
            assertEquals("Orkes Kenangan Contoh", p.author);
            assertEquals("Music", p.category);
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            server.stop();
        }
    }

    /** Serves the head of a feed, then the rest once released; counts down accepted when a client connects. */
    static final class StallingFeed extends Thread {
        /**
         * Bound to loopback with a backlog of 5. With port 0 a free port is chosen, read back
         * through socket.getLocalPort().
         */
        final ServerSocket socket;
        /**
         * Counted down only after the first item has been flushed, so a waiting test knows the
         * client is mid-download.
         */
        final CountDownLatch accepted = new CountDownLatch(1);
        /**
         * Holds back the second half of the feed until the test lets go. The wait gives up after
         * 10 seconds, so the thread cannot block for good.
         */
        final CountDownLatch release = new CountDownLatch(1);

        StallingFeed(int port) throws Exception {
            socket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            // A daemon thread, so a thread still waiting does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        /**
         * Serves a single connection. It reads the request headers up to the blank line, then
         * writes an HTTP/1.0 reply with no Content-Length, so the body ends only when the socket
         * closes.
         */
        @Override
        public void run() {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // The loop body is empty; reading stops at the blank line that ends the headers.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = s.getOutputStream();
                // First half of the feed: rss and channel left open, with one complete item.
                out.write(("HTTP/1.0 200 OK\r\n\r\n<rss><channel><item><title>E1</title>"
                        + "<enclosure url=\"http://127.0.0.1/e1.mp3\"/></item>").getBytes(StandardCharsets.UTF_8));
                out.flush();
                accepted.countDown();
                release.await(10, TimeUnit.SECONDS);
                // Rest of the feed, sent after release; closing the socket at the end of the try
                // ends the body.
                out.write("<item><title>E2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item></channel></rss>"
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts the job on a new thread and returns the thread so the test can join it.
     */
    private static Thread worker(Runnable job) {
        Thread thread = new Thread(job);
        thread.start();
        return thread;
    }

    @Test
    public void expanderCancelFromAnotherThreadStopsBuild() throws Exception {
        StallingFeed feed = new StallingFeed(0);
        final PlaylistExpander expander = new PlaylistExpander("id", "Title").addTracks(
                new String[] {"http://127.0.0.1:" + feed.socket.getLocalPort() + "/feed"}, new String[] {"F"},
                new String[] {"f"}, new String[] {"podcast"});
        // built starts out non-null, so the later assertNull proves build returned null rather
        // than never ran.
        final Playlist[] built = {assets("x", 1)};
        Thread thread = worker(() -> built[0] = expander.build());
        // Waits until the expander has the first item, then cancels while build is still blocked
        // reading.
        assertTrue(feed.accepted.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // Releasing the rest of the feed lets the blocked read finish. Even so, build must end
        // with null and the expander must report cancelled.
        feed.release.countDown();
        // Joins with a 10-second limit; if the thread is still running, built[0] keeps its initial
        // value and assertNull fails.
        thread.join(10000);
        assertNull(built[0]);
        assertTrue(expander.isCancelled());
        feed.socket.close();
    }

    @Test
    public void managerCancelStopsARunningExpansionAndALoad() throws Exception {
        final Audio599155_PlaylistManager manager = manager();
        // The loaded playlist starts empty, and after the cancel it must still be empty.
        Audio599155_PlaylistManager.setLoadedPlaylist(assets("Audio599155/playlist_0", 0));
        // Listens on StandInServer.DEFAULT_PORT, where the Audio599155 expansion connects, as the
        // accepted latch confirms.
        StallingFeed feed = new StallingFeed(StandInServer.DEFAULT_PORT);
        // Expands from the Audio599155 arrays and asks for a save to list.json afterwards; once
        // cancelled, that save must not happen.
        final Intent expand = new Intent(MANAGER_PREFIX + "action.EXPAND").putExtra(EXTRA_PREFIX + "FILENAME", "list.json")
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio599155_track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio599155_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio599155_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio599155_track_types);
        // onHandleIntent runs on the worker, while CANCEL arrives through onStartCommand on the
        // test thread as the expansion is blocked.
        Thread thread = worker(() -> manager.onHandleIntent(expand));
        assertTrue(feed.accepted.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio599155_PlaylistManager.readStatus(manager));
        manager.onStartCommand(new Intent(MANAGER_PREFIX + "action.CANCEL"), 0, 1);
        feed.release.countDown();
        thread.join(10000);
        feed.socket.close();
        // Cancelling mid-expansion gives CANCELLED_EXPANDING, an ERROR reply, an unchanged empty
        // playlist and no list.json on disk.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(0, Audio599155_PlaylistManager.getLoadedPlaylist().size());
        assertFalse(app.getFileStreamPath("list.json").exists());

        // A later LOAD on the same manager, with a readable file and maxAge 0, also ends in
        // CANCELLED_LOADING with an ERROR reply and nothing loaded.
        new PlaylistStore(assets("Audio599155/playlist_0", 2)).save(app, "list.json");
        manager.onHandleIntent(load(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio599155_PlaylistManager.readStatus(manager));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(0, Audio599155_PlaylistManager.getLoadedPlaylist().size());
    }
}
