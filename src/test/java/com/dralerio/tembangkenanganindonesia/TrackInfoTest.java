/*
 * Opens the Track info entry of a row's context menu and checks the dialog the lookup ends in, for
 * bundled, remote and live rows. Every test starts from an Audio599160 launched in setUp, and
 * remote and live cases also start a StandInServer on 8765. Tags come from Robolectric's
 * MediaMetadataRetriever shadow, keyed by data source. setUp maps an asset's file descriptor to
 * the string asset@OFFSET, so a test can register tags for a bundled file. A lookup first shows a
 * ProgressDialog and, after driver.settle(), the info dialog; tearDown resets the shadow state so
 * no key or tag reaches the next test.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Context menu > Track info on the screens' rows: bundled, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row positions in Audio599160's list: the bundled asset at 0, the live stream at 2 and the
     * remote file at 3.
     */
    private static final int ASSET = 0, LIVE = 2, REMOTE = 3;
    private static final String REMOTE_URL = "http://127.0.0.1:8765/lagu_jauh.mp3";

    private AppDriver driver;
    private StandInServer server;
    private ActivityController<Audio599160> controller;

    @Before
    public void setUp() {
        driver = new AppDriver();
        // An asset's file descriptor and start offset become the data source key asset@OFFSET, the
        // same key bundledTrackShowsItsTags builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = driver.launch(Audio599160.class);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // Both hold static shadow state, so they are reset to keep this test's keys and tags from
        // the next one.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    /** Opens the row's context menu as the list does and picks Track info. */
    private void trackInfo(int position) {
        trackInfo(controller.get(), position);
    }

    /**
     * Builds the context menu a long press would show on the row, checks that its first entry is
     * Track info and hands it to the activity; the row must be laid out, as findViewByPosition
     * gives null otherwise.
     */
    private static void trackInfo(Activity activity, int position) {
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull also covers a view the dialog hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be on screen; a dismissed one fails here.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // openFd gives the asset's start offset within its package file, the value the transform
        // turns into this key.
        long offset = driver.app.getAssets().openFd("irama_desa.mp3").getStartOffset();
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Desa");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");

        trackInfo(ASSET);
        // A ProgressDialog shows while the lookup runs; after settle the info dialog has replaced
        // it.
        assertTrue(latest() instanceof ProgressDialog);
        driver.settle();

        Dialog dialog = latest();
        assertEquals("Desa", text(dialog, R.id.title_text));
        assertEquals("Penyanyi", text(dialog, R.id.artist_text));
        assertEquals("1975", text(dialog, R.id.year_text));
        // No album tag was registered, so the album heading and text are hidden, and a bundled row
        // has no Shoutcast statistics.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // No description tag exists, so this text comes from the row's own data.
        assertEquals("A short village tune", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTagsFromItsUrl() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // A remote file is looked up by its URL string, so its tags are keyed by REMOTE_URL.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jauh");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kenangan");

        trackInfo(REMOTE);
        assertTrue(latest() instanceof ProgressDialog);
        driver.settle();

        Dialog dialog = latest();
        assertEquals("Jauh", text(dialog, R.id.title_text));
        assertEquals("Kenangan", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Remote file on the stand-in server", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // One listener holds the stream open through the lookup so the statistics count it.
        InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream();
        listener.read();

        trackInfo(LIVE);
        assertTrue(latest() instanceof ProgressDialog);
        driver.settle();
        // Closed only after the lookup has settled.
        listener.close();

        Dialog dialog = latest();
        String nl = System.getProperty("line.separator");
        // The title is the station name, a blank line, then the track the station clock is in;
        // that track varies with timing, hence the alternatives, and the actual text is the
        // failure message.
        assertTrue(text(dialog, R.id.title_text),
                text(dialog, R.id.title_text).matches("Radio Kenangan" + nl + nl + "(episode_1|episode_2|lagu_jauh)"));
        // Each line is a field of the parsed statistics: one current and one unique listener, a
        // peak of 1, and the server's default maximum of 32 and bitrate of 32.
        assertEquals("Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live stream from the stand-in server", text(dialog, R.id.description_text));
    }

    @Test
    public void cancelledOrFailedLookups() {
        // Tasks are queued instead of run, so the progress dialog can be cancelled before the
        // lookup does any work.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        trackInfo(LIVE);
        Dialog progress = latest();
        progress.cancel();
        driver.settle();
        // Running the lookup after the cancel must open no result dialog: the cancelled progress
        // dialog stays the latest and stays hidden.
        for (Runnable task : queued) task.run();
        driver.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        // No server on 8765: the live row shows its title alone, without statistics.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tasks now run inline on the calling thread.
        trackInfo(LIVE);
        driver.settle();
        Dialog dialog = latest();
        // The result dialog has replaced the progress dialog.
        assertFalse(dialog instanceof ProgressDialog);
        assertEquals("Radio Kenangan", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void dialogSurvivesRotation() {
        // Only an artist tag is registered and no server runs, so the expected title is the row's
        // own, not a tag.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        trackInfo(REMOTE);
        driver.settle();
        Dialog before = latest();
        // Kept so that the same managed dialog can be shown again after recreation.
        int dialogId = shadowOf(controller.get()).getLastShownDialogId();

        // Robolectric keeps managed dialogs out of the saved state: show it again as Android restores it.
        controller.recreate();
        controller.get().showDialog(dialogId);
        driver.settle();

        Dialog dialog = latest();
        // The recreated activity builds a new dialog object, which must still hold the same
        // contents.
        assertNotSame(before, dialog);
        assertEquals("Lagu dari Jauh", text(dialog, R.id.title_text));
        assertEquals("Penyanyi", text(dialog, R.id.artist_text));
        assertEquals("Remote file on the stand-in server", text(dialog, R.id.description_text));
    }

    @Test
    public void bundledTrackLookupSurvivesRotationWhileTheFeedListLoads() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Each of the two screens is launched with the server running.
        for (Class<? extends Activity> type : Arrays.asList(Audio599155.class, Audio599156.class)) {
            ActivityController<? extends Activity> screen = driver.launch(type);
            // Queued tasks are dropped, so neither the lookup nor other queued work runs before
            // recreation.
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            trackInfo(screen.get(), ASSET);
            int dialogId = shadowOf(screen.get()).getLastShownDialogId();
            // The row's title, read before recreation, is what the restored dialog must show.
            String title = ((AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(ASSET).title;

            // The list comes back from the manager only after the restored dialog is prepared.
            screen.recreate();
            // From here tasks run inline again, for the recreated activity.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            screen.get().showDialog(dialogId);
            driver.settle();
            assertEquals(title, text(latest(), R.id.title_text));
        }
    }

    @Test
    public void shoutcastStatisticsPage() {
        // Fields come in order: current listeners, online, peak, maximum, unique, bitrate;
        // everything after the sixth comma is the description, its commas kept.
        ShoutcastStats stats = ShoutcastStats.parse(
                "<html><body>3,1,7,32,5,128,Song, with, commas</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(7, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(5, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Song, with, commas", stats.getDescription());

        // Too few fields, a non-numeric field or a page that is not statistics each give the one
        // shared empty instance, compared by identity.
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>3,1,7,32</body></html>"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>a,1,7,32,5,128,Song</body></html>"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse(
                "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>"));
        assertEquals("", ShoutcastStats.empty().getDescription());
    }
}
