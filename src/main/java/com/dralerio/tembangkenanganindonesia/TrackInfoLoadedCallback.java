package com.dralerio.tembangkenanganindonesia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio599156 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio599156 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio599156.cancelTrackInfoTimeout(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are assigned before the views update and before showingTrackInfo and the
        // dialog change.
        Audio599156.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio599156.refreshControls(this.owner);
        this.owner.showDialog(2);
    }
}
