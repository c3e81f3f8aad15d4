/*
 * Binds playlist rows into a RecyclerView. Each bind sets the title, a subtitle and a state label,
 * and looks up the cache index through AudioCacheService every time rather than holding a
 * reference to it. Clicks and context menus are passed to the screen by the row's adapter
 * position. setPlaylist swaps the list and redraws every row, because no finer change notices are
 * sent.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Locale;

/**
 * The screen's track list. Rows mark the playlist's current track and show the state the
 * screen's cache index holds for each track (the index is found by the screen's cache file
 * name, "<screen class>_cache.dat").
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private final String cacheFileName;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Computed once from the context's class, so the adapter must be given the screen itself
        // as context. An application context would name a different index.
        this.cacheFileName = context.getClass().getSimpleName() + "_cache.dat";
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = (Row) holder;
        AudioItem item = getItem(position);
        // Reads playlist directly, unlike getItem. Binding only happens for positions below
        // getItemCount, which is 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        row.itemView.setActivated(current);
        row.title.setText(item != null ? item.title : null);
        // An empty or null artist falls back to the description.
        row.subtitle.setText(item == null ? null : TextUtils.isEmpty(item.artist) ? item.description : item.artist);
        row.state.setText(stateText(item, current));
    }

    /**
     * Priority order: an active or error state from the index shows its lowercase name, so
     * DOWNLOADING gives "downloading". Failing that, a completed download shows "downloaded", then
     * the current track shows "current", and any other row shows nothing. While the index is not
     * yet registered, every row falls to the last rule.
     */
    private String stateText(AudioItem item, boolean current) {
        AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
        if (item != null && cache != null && cache.hasEntry(item.url)) {
            CacheItem.CacheState status = cache.getStatus(item.url);
            switch (status) {
                case PLAYING:
                case STREAMING:
                case PAUSED:
                case QUEUED:
                case DOWNLOADING:
                case ERROR:
                    // Locale.US keeps the label the same under locales such as Turkish, where
                    // lowercasing "I" gives a different letter.
                    return status.name().toLowerCase(Locale.US);
                default:
                    if (cache.isCached(item.url)) {
                        return "downloaded";
                    }
            }
        }
        return current ? "current" : "";
    }

    private class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final TextView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the layout is being updated, and
            // the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
