package com.dralerio.tembangkenanganindonesia;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio599156 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio599156 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio599156.cancelTrackInfoTimeout(this.owner);
        Audio599156.refreshControls(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio599156.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
