package com.dralerio.tembangkenanganindonesia;

/**
 * Forwards loaded stats to the owner together with the item they were requested for.
 */
final class ShoutcastLoadListener implements ShoutcastStatsLoader.LoadListener {
    final Audio599156 owner;
    final AudioItem item;

    ShoutcastLoadListener(final Audio599156 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(final ShoutcastStats shoutCastStats) {
        Audio599156.showShoutcastStats(this.owner, this.item, shoutCastStats);
    }

    @Override
    public void onLoadFailed(final String html, int responseStatus) {
        // Only statuses -1 and -3 keep the returned HTML on the owner. Other failures are ignored.
        switch(responseStatus) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = html;
                break;
            }
        }
    }
}
