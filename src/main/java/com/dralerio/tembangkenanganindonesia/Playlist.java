/*
 * Holds AudioItem tracks with a cursor (currentIndex, an index into tracks) and a permutation
 * (order) that advance and previous walk when shuffling. PlaylistExpander fills tracks from
 * parallel string arrays, fetching RSS podcast feeds over HTTP as remote tracks, and then sets
 * order. PlaylistStore serialises the whole playlist, including order and cursor, to JSON and
 * back. Both nested classes keep volatile progress fields, so another thread can poll them or
 * cancel. Cancellation is checked between tracks, feed parser events and read chunks. Shuffle
 * navigation needs order to hold one entry per track.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor, a play order and a repeat mode. Built from a screen's string
 * arrays by PlaylistExpander and kept between runs by PlaylistStore.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skips; END_OF_TRACK: the current track finished playing. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** AUTOMATIC: build() fetches podcast feeds into tracks. */
    public enum ExpandMode { AUTOMATIC }

    /** A podcast feed entry in a screen's _types array; "asset", "remote", "live" name AudioItem.Type. */
    private static final String TYPE_PODCAST = "podcast";

    /**
     * Namespace URI of itunes: elements. With namespace processing on, getNamespace returns it for
     * those tags.
     */
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Only id is compared by isSamePlaylist, so two lists with the same id count as the same
     * playlist even when their tracks differ.
     */
    public String id;
    public String title, description, imageUrl, author, category, websiteUrl, source;
    public String folder = "";
    public String playlistId;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Track indices in shuffled order; read when playOrder is SHUFFLE. */
    private int[] order = new int[0];
    /**
     * An index into tracks, not into order. -1 means there is no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public boolean isSamePlaylist(Playlist o) {
        return o != null && TextUtils.equals(id, o.id);
    }

    /**
     * Requires the same id, the same size and pairwise isSameTrack in stored order. Play order is
     * not compared.
     */
    public boolean isEquivalent(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); ++i) {
            if (!tracks.get(i).isSameTrack(((Playlist) o).tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares tracks position by position through each list's order array, so two shuffles of the
     * same tracks match only if they play in the same sequence. Both order arrays must have one
     * entry per track.
     */
    public boolean hasSameOrder(Playlist o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.size() != size()) {
            return false;
        }
        for (int k = 0; k < order.length; ++k) {
            if (!tracks.get(order[k]).isSameTrack(o.tracks.get(o.order[k]))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check is made. An out-of-range value makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Linear scan by isSameTrack that returns the first match, or -1 if there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null url matches the first track that has
     * none.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (TextUtils.equals(tracks.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order and returns it. END_OF_TRACK under
     * ONE_TRACK stays on the current track. Past the last track ALL_TRACKS wraps; otherwise the
     * cursor stays on the last track and null is returned (playback stops).
     */
    public AudioItem advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return null;
        }
        // Only automatic advances repeat one track. A MANUAL skip under ONE_TRACK moves on as
        // under OFF.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // With no current track, positionOf gives -1, so the first track in play order is chosen.
        // Example: with 3 sequential tracks and currentIndex 2, position is 3. Under OFF or
        // ONE_TRACK, null is returned and currentIndex stays 2; under ALL_TRACKS, it wraps to
        // index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /** Moves back in play order; before the first track ALL_TRACKS wraps, otherwise it stays. */
    public AudioItem previous() {
        if (tracks.isEmpty()) {
            return null;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With no current track, position is -2 and the cursor lands on the first track, even
            // under ALL_TRACKS. Example: at play position 0 of 4 tracks with ALL_TRACKS, the
            // cursor moves to position 3.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? tracks.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    public int size() {
        return tracks.size();
    }

    /** New random order, starting with the current track if there is one. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); ++i) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // The current index is moved to the front, so the playing track sits at position 0 and
        // later advances walk the remaining tracks without repeating it.
        if (isValidIndex(currentIndex)) {
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int k = 0; k < order.length; ++k) {
            order[k] = indices.get(k);
        }
    }

    public static void ensureLoaded() {
    }

    /** True when a track is a podcast feed that only the manager's background expansion reads. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Scans only as far as both arrays reach; files is read for its length alone. Any
        // "podcast" entry means build must fetch over the network.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (TYPE_PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Position of a track in play order, -1 for none. */
    private int positionOf(int index) {
        // Outside shuffle, the position equals the index, because sequential play walks tracks in
        // stored order.
        if (!isValidIndex(index) || playOrder != PlayOrder.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // Returns -1 when order lacks the index, for example while order is still empty.
        for (int k = 0; k < order.length; ++k) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Inverse of positionOf. In shuffle mode, position must lie within order's length or the array
     * access throws.
     */
    private int indexAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Identity permutation, so hasSameOrder and shuffle-mode navigation see one entry per track.
     */
    private void resetOrder() {
        order = new int[tracks.size()];
        for (int k = 0; k < order.length; ++k) {
            order[k] = k;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and types ("asset",
     * "remote", "live" or "podcast"). Podcast feeds are fetched in build(), so a list holding one
     * is built on a manager's worker thread, which may cancel() it from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * IDLE until tracks are given, STARTED once addTracks has run, RUNNING inside build, and
         * DONE after build returns by any path.
         */
        private enum Stage { IDLE, STARTED, RUNNING, DONE }

        /** The playlist id. */
        public String name;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, imageUrl, author, category, websiteUrl, source;

        private final String title;
        /**
         * Parallel arrays: titles, descriptions and types need at least files.length entries. An
         * expander given no tracks builds an empty playlist.
         */
        private String[] files = new String[0], titles, descriptions, types;
        private volatile Stage stage = Stage.IDLE;
        /**
         * Volatile because build runs on a worker thread while isRunning and cancel are called
         * from the main thread.
         */
        private volatile boolean cancelled;

        /** The screens' form; the context is not kept (withResources takes its own). */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /**
         * Each call replaces the arrays given earlier rather than appending to them.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            stage = Stage.STARTED;
            return this;
        }

        /** The built playlist, or null when cancelled or a feed could not be read. */
        public Playlist build() {
            stage = Stage.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = name;
                playlist.title = title;
                playlist.playlistId = activityClassName;
                playlist.playOrder = playOrder;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.websiteUrl = websiteUrl;
                playlist.source = source;
                // Cancellation is checked once per entry. A feed in progress also stops between
                // parser events. Non-podcast types go through valueOf on the upper-cased name, so
                // "remote" becomes REMOTE, and an unknown name throws IllegalArgumentException,
                // which build does not catch.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    if (!TYPE_PODCAST.equals(types[i])) {
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US));
                        playlist.tracks.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    } else {
                        readFeed(files[i], playlist);
                    }
                }
                // A cancelled build discards the tracks already gathered.
                if (cancelled) {
                    return null;
                }
                // order was empty when the playlist was created, so it is rebuilt once tracks are
                // filled. shuffle then replaces it, and because currentIndex is still -1, the
                // whole order is random.
                playlist.resetOrder();
                if (playOrder == PlayOrder.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                stage = Stage.DONE;
            }
        }

        /**
         * Adds each item with an enclosure as a remote track; the channel gives description,
         * image (itunes:image or image/url), author (itunes:author) and category.
         */
        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            // With these limits, a stalled server ends in SocketTimeoutException, an IOException,
            // instead of blocking the worker.
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the feed and therefore the build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the XML declaration or byte
                // order.
                parser.setInput(connection.getInputStream(), null);
                // Image and category are gathered separately per source, so the itunes values can
                // be preferred at the end whatever the element order.
                String itunesImage = null, rssImage = null, itunesCategory = null, rssCategory = null;
                String itemTitle = null, itemDescription = null, enclosure = null;
                // inItem separates episode fields from channel fields. inImage keeps the RSS image
                // block's url and description apart from the channel's.
                boolean inItem = false, inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    // Only non-itunes end tags matter. Closing an item adds it as a track if it
                    // had an enclosure url, so items without one are dropped.
                    if (event == XmlPullParser.END_TAG && !itunes) {
                        if ("item".equals(tag)) {
                            if (enclosure != null) {
                                playlist.tracks.add(new AudioItem(AudioItem.Type.REMOTE, enclosure, itemTitle, itemDescription));
                            }
                            inItem = false;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (inItem) {
                        // Inside an item, itunes elements are skipped so they cannot overwrite the
                        // plain title or description.
                        if (itunes) {
                            continue;
                        } else if ("title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // Only the url attribute is kept. A later enclosure in the same item
                            // replaces it.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (itunes) {
                        // The first itunes:image href wins. itunes:author is read every time, so
                        // the last one outside items is kept.
                        if ("image".equals(tag) && itunesImage == null) {
                            itunesImage = parser.getAttributeValue(null, "href");
                        } else if ("author".equals(tag)) {
                            playlist.author = parser.nextText();
                        } else if ("category".equals(tag) && itunesCategory == null) {
                            // Only the first itunes:category is kept, so nested subcategories
                            // after it are ignored.
                            itunesCategory = parser.getAttributeValue(null, "text");
                        }
                    } else if ("item".equals(tag)) {
                        inItem = true;
                        // Clears the previous item's fields so an item without a title or
                        // description does not inherit them.
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("url".equals(tag) && inImage) {
                        rssImage = parser.nextText();
                    } else if ("description".equals(tag) && !inImage) {
                        playlist.description = parser.nextText();
                    } else if ("category".equals(tag) && rssCategory == null) {
                        rssCategory = parser.nextText();
                    }
                }
                // itunes values win over RSS ones. When the feed has neither, the playlist keeps
                // its existing image or category. Example: a feed with both itunes:image and
                // image/url keeps the itunes href.
                if (itunesImage != null || rssImage != null) {
                    playlist.imageUrl = itunesImage != null ? itunesImage : rssImage;
                }
                if (itunesCategory != null || rssCategory != null) {
                    playlist.category = itunesCategory != null ? itunesCategory : rssCategory;
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isStarted() {
            return stage == Stage.STARTED;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag. build notices it at the next entry or parser event and returns null.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with its save time:
     * {"timestamp": ms, "playlist": {...}}. The state field may be set to CANCELLED from another
     * thread; load and save poll it.
     */
    public static class PlaylistStore {

        /**
         * CANCELLED is final: enter refuses every later state, FAILED included.
         */
        public enum StoreState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen at the next poll in load or save.
         */
        public volatile StoreState state = StoreState.IDLE;
        /**
         * Save time in epoch milliseconds, set only after a successful load or save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is missing; returns early when cancelled. */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled load returns without error and leaves playlist and timestamp unchanged.
            if (!enter(StoreState.STARTED)) {
                return;
            }
            Reader reader = null;
            try {
                reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                if (!enter(StoreState.RUNNING)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                // Reads the whole file in 8192-char chunks, checking for cancellation between
                // chunks.
                for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                // playlist and timestamp are assigned only after both have parsed, so a failed
                // load keeps the previous values.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                enter(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /** Writes the playlist with the current time; a cancelled save throws, leaving the file as it was. */
        public void save(Context context, String fileName) throws IOException {
            try {
                // Taken before serialising so the file and the timestamp field hold the same time.
                long now = System.currentTimeMillis();
                if (!enter(StoreState.STARTED)) {
                    // InterruptedIOException is an IOException, so it reaches the catch below.
                    // There failed cannot leave CANCELLED, so the state stays CANCELLED.
                    throw new InterruptedIOException("Saving " + fileName + " cancelled");
                }
                byte[] bytes = new JSONObject().put("timestamp", now).put("playlist", toJson(playlist))
                        .toString().getBytes("UTF-8");
                // The JSON bytes are ready before this check, so a cancel arriving up to here
                // never opens the file.
                if (!enter(StoreState.RUNNING)) {
                    throw new InterruptedIOException("Saving " + fileName + " cancelled");
                }
                // Without MODE_APPEND, any existing file of that name is replaced.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
                enter(StoreState.DONE);
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /**
         * The context is unused. Returns the playlist given to the constructor or read by the last
         * successful load, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isStarted() {
            return state == StoreState.STARTED;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /** Moves to the given state unless cancelled. */
        private boolean enter(StoreState newState) {
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * Records FAILED unless cancelled, and returns the exception so callers can write throw
         * failed(e).
         */
        private IOException failed(IOException e) {
            enter(StoreState.FAILED);
            return e;
        }

        /**
         * Writes every track with its type name, plus all playlist fields, order and cursor.
         * org.json's put drops a key whose value is null, and fromJson's optString fallbacks turn
         * those absent keys back into null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("type", item.type.name()).put("url", item.url)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            return new JSONObject().put("id", p.id).put("playlistId", p.playlistId).put("title", p.title)
                    .put("description", p.description).put("imageUrl", p.imageUrl).put("author", p.author)
                    .put("category", p.category).put("websiteUrl", p.websiteUrl).put("source", p.source)
                    .put("folder", p.folder).put("playOrder", p.playOrder.name())
                    .put("repeatMode", p.repeatMode.name()).put("state", p.state.name())
                    .put("currentIndex", p.currentIndex).put("order", order).put("tracks", tracks);
        }

        /**
         * playOrder, repeatMode, state, tracks, order and currentIndex must be present, with
         * matching enum names, or this throws. Text fields are optional.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.playlistId = o.optString("playlistId", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.author = o.optString("author", null);
            p.category = o.optString("category", null);
            p.websiteUrl = o.optString("websiteUrl", null);
            p.source = o.optString("source", null);
            p.folder = o.optString("folder", "");
            p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.state = AudioService.PlaybackState.valueOf(o.getString("state"));
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(t.getString("type")), t.optString("url", null),
                        t.optString("title", null), t.optString("description", null));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.tracks.add(item);
            }
            // order is restored as saved rather than rebuilt, so a shuffled sequence survives a
            // restart.
            JSONArray order = o.getJSONArray("order");
            p.order = new int[order.length()];
            for (int k = 0; k < p.order.length; ++k) {
                p.order[k] = order.getInt(k);
            }
            // The cursor is restored as saved. An out-of-range value makes getCurrentItem return
            // null.
            p.currentIndex = o.getInt("currentIndex");
            return p;
        }
    }
}
