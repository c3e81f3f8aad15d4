/*
 * Tests the cache code against real HTTP servers on the loopback address. Each test builds a fresh
 * AppDriver and serves the bundled MP3 from an HttpServer or a StandInServer. It then checks files
 * on disk, CacheItem states and the local broadcasts caught by record. The two latches pair the
 * test thread with the server thread answering /slow.mp3, so a download can be cancelled while it
 * is provably halfway.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dralerio.tembangkenanganindonesia.CacheItem.CacheState;
import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio cache: downloads through AudioCacheService and FileDownloader, the cache index, deletion. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = AppDriver.PREFIX;
    /**
     * File name of the cache index these tests select and register; it appears in the app's files
     * folder once a download completes.
     */
    private static final String INDEX = "Audio599160_cache.dat";
    /**
     * Read relative to the working directory when the class loads; a missing file fails every test
     * through the AssertionError from read.
     */
    private static final byte[] TRACK = read(new File("stubs/content/lagu_jauh.mp3"));

    private HttpServer server;
    /**
     * Server handler threads append here while the test thread reads, hence the synchronized list;
     * it gets one entry per request received.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down by the server once 2.5 MiB of /slow.mp3 have been sent.
     */
    private final CountDownLatch holding = new CountDownLatch(1);
    /**
     * Lets the held /slow.mp3 answer finish; tearDown counts it down too, so a handler still
     * waiting ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AppDriver driver;

    @Before
    public void setUp() {
        // Static state survives between tests in one JVM. The registry of cache maps and the
        // LocalBroadcastManager singleton are cleared so that no map or receiver from an earlier
        // test leaks in.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting on release before the server stops.
        release.countDown();
        if (server != null) {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Serves the stub track, recording each request's Accept header; /slow.mp3 holds after 2.5 MB. */
    private String serve(int port) throws Exception {
        // Port 0 lets the system choose a free port; the returned base URL reads the port back
        // from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
            // The declared length is 3 << 20 bytes (3 MiB) for /slow.mp3, otherwise the size of
            // TRACK.
            exchange.sendResponseHeaders(200, slow ? 3 << 20 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    // 5 << 19 bytes is 2.5 MiB; together with the later 1 << 19 (0.5 MiB) it makes
                    // up the declared 3 MiB.
                    out.write(new byte[5 << 19]);
                    out.flush();
                    holding.countDown();
                    // Waits up to 20 seconds to be released; after a timeout the rest is sent
                    // anyway.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[1 << 19]);
                } else {
                    out.write(TRACK);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
        // The trailing slash lets callers append a file name, e.g. base + "a.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter must list every category an
        // intent has in order to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers through the main looper, so the list fills only
                // once the looper is idled, as settle does.
                received.add(intent);
            }
        }, filter);
        // The receiver stays registered until setUp resets LocalBroadcastManager, and the list
        // grows with each matching broadcast.
        return received;
    }

    private void download(String url) {
        // The index is selected and loaded first, so the download is recorded in it.
        driver.cache().selectFile(INDEX);
        driver.settle();
        // download returns false when it refuses a request, as it does offline below.
        assertTrue(driver.cache().download(url, false, false, null));
        driver.settle();
        assertEquals(CacheState.DOWNLOADED, driver.cache().getCacheItem(url).state);
    }

    @Test
    public void downloadRequestFetchesStoresSavesAndAutoplays() throws Exception {
        String url = serve(StandInServer.DEFAULT_PORT) + "lagu_jauh.mp3";
        // The PLAY intent and DOWNLOAD request as the screen's download-and-play item builds them.
        Playlist list = ReflectionHelpers.getField(driver.launch(Audio599160.class).get(), "playlist");
        // The track's position in the loaded playlist becomes the PLAY intent's track index.
        int index = list.indexOfUrl(url);
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, driver.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", list.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio599160_PlaylistManager.getPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(driver.app, 1,
                        Audio599160_PlaylistManager.createLoadIntent(driver.app, "Audio599160_playlist.json"), 0));
        // No index file exists before the first completed download.
        assertFalse(driver.app.getFileStreamPath(INDEX).exists());
        driver.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, driver.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(driver.app, 2, play, 0)));
        driver.settle();

        assertEquals(Collections.singletonList("audio/*"), accepts);
        CacheItem item = driver.cache().getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.completed);
        File file = new File(driver.cache().getCachePath(url));
        // The file sits in a subfolder one level below getCacheDir().
        assertEquals(driver.app.getCacheDir().getPath(), file.getParentFile().getParent());
        assertEquals(TRACK.length, file.length());
        assertTrue(driver.app.getFileStreamPath(INDEX).exists());
        // The autoplay intent ran after the download, so AudioService now holds the downloaded
        // track as its current item.
        assertEquals(url, driver.audio().getCurrentItem().url);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        // Port 0: this test needs no particular port.
        String url = serve(0) + "a.mp3";
        download(url);
        List<Intent> answers = record(AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
        assertTrue(driver.cache().download(url, false, false, null));
        driver.settle();
        // Still one request: the second download was answered from the cache without contacting
        // the server.
        assertEquals(1, accepts.size());
        assertEquals(1, answers.size());
        assertEquals(driver.cache().getCachePath(url), answers.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // After answering, the cache service has left the foreground.
        assertTrue(shadowOf(driver.cache()).isForegroundStopped());

        // Offline, a request is refused and the service leaves the foreground again.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The "?new" suffix gives a URL not yet cached, so the request reaches the network check
        // instead of the cached answer.
        assertFalse(driver.cache().download(url + "?new", false, false, null));
        assertTrue(shadowOf(driver.cache()).isForegroundStopped());
    }

    @Test
    public void downloaderNamesAFolderTargetAfterTheUrlAndIgnoresAStaleCancel() throws Exception {
        String url = serve(0) + "a.mp3";
        List<Intent> answers = record(PREFIX + "FileDownloader.broadcast.DOWNLOADED", PREFIX + "FileDownloader.broadcast.ERROR");
        File folder = driver.app.getCacheDir();
        // driver.start runs the whole IntentService intent before returning, so the answer is
        // already recorded.
        driver.start(new Intent(driver.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", folder.getPath()));
        // TO_PATH names a folder, so the downloader appends the URL's last segment to it.
        assertEquals(new File(folder, "a.mp3").getPath(), answers.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));

        // The cancel reaches the downloader after the download it names has ended.
        String other = url.replace("a.mp3", "b.mp3");
        driver.cache().selectFile(INDEX);
        driver.settle();
        // The download and the cancel are both queued. settle runs them in that order, each to its
        // end, so the download finishes before the cancel is handled.
        driver.cache().download(other, false, false, null);
        driver.cache().cancelDownload(other);
        driver.settle();
        assertEquals(CacheState.DOWNLOADED, driver.cache().getCacheItem(other).state);
        // The first answer is the earlier a.mp3 download; the second, for b.mp3, is DOWNLOADED
        // rather than ERROR.
        assertEquals(2, answers.size());
        assertEquals(PREFIX + "FileDownloader.broadcast.DOWNLOADED", answers.get(1).getAction());
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        String url = serve(0) + "slow.mp3";
        driver.cache().selectFile(INDEX);
        driver.settle();
        driver.cache().download(url, false, false, null);
        // The driver runs an IntentService intent to its end: here Android's part is played for a
        // FileDownloader whose download runs on its worker while the cancel arrives.
        Intent request = shadowOf(driver.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Queues the intent on the IntentService's own worker thread with start id 1, so the
        // download runs alongside this test.
        downloader.onStartCommand(request, 0, 1);
        // The server signals after 2.5 MiB, which proves the download is under way before the
        // cancel.
        assertTrue(holding.await(10, TimeUnit.SECONDS));
        // Delivers the progress broadcasts posted so far to the cache service.
        AppDriver.idle();

        driver.cache().cancelDownload(url);
        // The cancel request queued by cancelDownload goes to the same running instance with start
        // id 2, while the first intent is still being handled.
        downloader.onStartCommand(shadowOf(driver.app).getNextStartedService(), 0, 2);
        // If the cancel made the service stop itself, onDestroy is called, which quits the worker
        // looper.
        if (shadowOf(downloader).isStoppedBySelf()) {
            downloader.onDestroy();
        }
        // Lets the server finish its answer so that the worker's read can end.
        release.countDown();
        // The worker thread is reached through the IntentService's private looper field; join
        // waits up to 10 seconds for the download to end.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        worker.getThread().join(10000);
        // Delivers the broadcasts the worker posted while ending.
        driver.settle();

        assertEquals(CacheState.CANCELLED, driver.cache().getCacheItem(url).state);
        // The partly written file is gone.
        assertFalse(new File(driver.cache().getCachePath(url)).exists());
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        String url = serve(0) + "a.mp3";
        download(url);
        File file = new File(driver.cache().getCachePath(url));
        List<Intent> answers = record(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED, AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR);
        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, driver.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url);
        driver.app.startService(delete);
        driver.settle();
        assertFalse(file.exists());
        assertFalse(driver.cache().isInCache(url));
        assertEquals(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED, answers.get(0).getAction());

        // The entry is downloaded again to the same path for the error case.
        driver.cache().download(url, false, false, null);
        driver.settle();
        // A directory holding an entry replaces the file, so deleting that path fails.
        assertTrue(file.delete() && new File(file, "busy").mkdirs());
        driver.app.startService(delete);
        driver.settle();
        assertEquals(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR, answers.get(1).getAction());
        // The message is the unable_to_delete_file string formatted with the file's path.
        assertEquals(driver.app.getString(R.string.unable_to_delete_file, file.getPath()),
                answers.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // A failed delete keeps the entry in the cache.
        assertTrue(driver.cache().isInCache(url));
    }

    @Test
    public void indexPersistsAndSharedIndexIsMergedAndDeleted() throws Exception {
        // Port 1 is never contacted: these entries exist only in the index.
        String own = "http://127.0.0.1:1/own.mp3";
        String shared = "http://127.0.0.1:1/shared.mp3";
        driver.cache().selectFile(INDEX);
        driver.settle();
        // Marks the entry completed and downloaded without fetching anything.
        driver.cache().setCompleted(own, true);
        driver.cache().setStatus(own, CacheState.DOWNLOADED);
        // Ends this driver's cache session; settle runs whatever work that queued.
        driver.cache().onDestroy();
        driver.settle();
        // The first argument bounds the map's size, as the eviction test below shows; the null
        // stands for no eviction listener.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setDownloaded(shared, true);
        // Registering lets AudioCacheSaver find the map under that file name and write it.
        AudioCacheService.registerCache("audio_cache.dat", old);
        driver.start(new Intent(driver.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));

        // A new driver with cleared registries, so the screen must read both index files from
        // disk.
        setUp();
        driver.launch(Audio599160.class);
        assertTrue(driver.cache().isInCache(own));
        assertEquals(CacheState.DOWNLOADED, driver.cache().getCacheItem(own).state);
        assertTrue(driver.cache().isInCache(shared));
        // Once its entries are merged, the shared index file is deleted and its registry entry
        // removed.
        assertFalse(driver.app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(AudioCacheService.findCache("audio_cache.dat"));
    }

    @Test
    public void boundScreenSyncsEntriesWithFilesAndRedraws() throws Exception {
        String remote = "http://127.0.0.1:8765/lagu_jauh.mp3";
        File file = new File(driver.app.getCacheDir(), "present.mp3");
        write(file, TRACK);
        AudioCacheMap index = new AudioCacheMap(8, null);
        index.setPath(remote, file.getPath());
        index.setStatus(remote, CacheState.DOWNLOADED);
        // Marked downloaded with no file behind it, and PLAYING as if playback had been running.
        index.setDownloaded("irama_desa.mp3", true);
        index.setStatus("irama_desa.mp3", CacheState.PLAYING);
        // Registered under the screen's index name, so the screen uses this map without loading a
        // file.
        AudioCacheService.registerCache(INDEX, index);

        Audio599160 screen = driver.launch(Audio599160.class).get();
        assertTrue(index.isCached(remote));
        // Binding synced the index with the disk: the entry without a file lost its cached mark,
        // and its PLAYING state became STOPPED.
        assertFalse(index.isCached("irama_desa.mp3"));
        assertEquals(CacheState.STOPPED, index.getStatus("irama_desa.mp3"));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("downloaded", stateText(rows, 3));

        // The file disappears without the cache being told.
        assertTrue(file.delete());
        ServiceConnection connection = ReflectionHelpers.getField(screen, "cacheConnection");
        // A simulated reconnect makes the screen sync again and redraw the row.
        connection.onServiceConnected(new ComponentName(driver.app, AudioCacheService.class), driver.cache().onBind(null));
        driver.settle();
        assertFalse(index.isCached(remote));
        assertEquals("", stateText(rows, 3));
    }

    private static String stateText(RecyclerView rows, int position) {
        // An explicit measure and layout make RecyclerView create view holders; without them
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        // The 4000 px height keeps the requested row inside the laid-out area.
        rows.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void indexRoundTrip() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("u1", "/x/u1.mp3");
        map.setDownloaded("u1", true);
        map.setPositionAndStatus("u1", 1200, CacheState.PAUSED);
        map.setStatus("u2", CacheState.QUEUED);
        // Registered so that the saver writes this map to r.dat.
        AudioCacheService.registerCache("r.dat", map);
        List<Intent> answers = record(PREFIX + "AudioCacheSaver.broadcast.SAVED", PREFIX + "AudioCacheLoader.broadcast.LOADED",
                PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", PREFIX + "AudioCacheLoader.broadcast.ERROR");
        driver.start(new Intent(driver.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "r.dat"));
        // Unregistering makes the loader read the file rather than return the registered map.
        AudioCacheService.registerCache("r.dat", null);
        driver.start(new Intent(driver.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "r.dat"));

        AudioCacheMap loaded = AudioCacheService.findCache("r.dat");
        // The loaded map is a new object holding the saved entries.
        assertTrue(loaded != map && loaded.isCached("u1"));
        assertEquals("/x/u1.mp3", loaded.getPath("u1"));
        assertEquals(CacheState.PAUSED, loaded.getStatus("u1"));
        assertEquals(CacheState.QUEUED, loaded.getStatus("u2"));
        // u2 had only a status, never a path or a downloaded mark, so it is not cached.
        assertFalse(loaded.isCached("u2"));

        driver.start(new Intent(driver.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat"));
        // Makes sure the files folder exists before writing into it.
        driver.app.getFileStreamPath("bad.dat").getParentFile().mkdirs();
        // Three bytes are not a valid index, so loading ends with ERROR.
        write(driver.app.getFileStreamPath("bad.dat"), new byte[] {1, 2, 3});
        driver.start(new Intent(driver.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "bad.dat"));
        // Answers arrive in request order: saved, loaded, not found, error.
        assertEquals(PREFIX + "AudioCacheSaver.broadcast.SAVED", answers.get(0).getAction());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.LOADED", answers.get(1).getAction());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", answers.get(2).getAction());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.ERROR", answers.get(3).getAction());
        assertEquals("bad.dat", answers.get(3).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mapPastItsBoundDropsEldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With a bound of 2, adding a third path evicts the eldest entry. The listener gets its
        // URI, its path and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(driver.app.getCacheDir(), "f" + i);
            write(files[i], TRACK);
            map.setPath("u" + i, files[i].getPath());
        }
        // Only u0 was evicted, and deleting its file succeeded.
        assertEquals(Collections.singletonList("u0 " + files[0].getPath() + " true"), deleted);
        assertFalse(map.hasEntry("u0") || files[0].exists());
        assertTrue(map.hasEntry("u1") && files[1].exists() && map.hasEntry("u2"));
    }

    @Test
    public void htmlAnswerIsRefusedAndLeavesNoFile() throws Exception {
        // Port 0 picks a free port, independent of any server already on the default one.
        StandInServer standIn = StandInServer.start(0);
        try {
            // StandInServer answers /7.html with an HTML page, the content type the last error
            // names.
            String url = "http://127.0.0.1:" + standIn.getPort() + "/7.html";
            List<Intent> errors = record(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR);
            driver.cache().selectFile(INDEX);
            driver.settle();
            driver.cache().download(url, false, false, null);
            driver.settle();
            assertEquals(CacheState.ERROR, driver.cache().getCacheItem(url).state);
            assertFalse(new File(driver.cache().getCachePath(url)).exists());
            // The newest error's extras mention text/html.
            assertTrue(errors.get(errors.size() - 1).getExtras().toString().contains("text/html"));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void downloaderStoppedByProgressLeavesNoFile() throws Exception {
        StandInServer standIn = StandInServer.start(0);
        try {
            File target = new File(driver.app.getCacheDir(), "part.mp3");
            final AtomicInteger calls = new AtomicInteger();
            Downloader.download("http://127.0.0.1:" + standIn.getPort() + "/lagu_jauh.mp3", target, "audio/*",
                    Collections.singletonList("text/html"), new Downloader.ProgressListener() {
                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public int getBufferSize() {
                            // Small 1024-byte steps make the transfer report progress several
                            // times.
                            return 1024;
                        }

                        @Override
                        public boolean onProgress(long transferredBytes) {
                            // Returning true on the second call stops the transfer; the count of 2
                            // asserted below shows that no third call came.
                            return calls.incrementAndGet() == 2;
                        }
                    });
            assertEquals(2, calls.get());
            // A stopped download removes its partial target file.
            assertFalse(target.exists());
        } finally {
            standIn.stop();
        }
    }

    private static void write(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            // An IOException becomes an AssertionError, failing the test at this setup step rather
            // than later.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs during class initialisation, for TRACK.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
