package com.dralerio.tembangkenanganindonesia;

/**
 * Show track info once the track info lookup has finished.
 */
final class Audio599160$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio599160 audio;
	
	/**
	 * Constructor.
	 */
	Audio599160$17(final Audio599160 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);
		
		Audio599160.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result shows empty strings instead of an error, so the dialog still opens.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			/*
			 * Just show empty info if there was no track info,
			 * rather than show an error
			 */
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		/*
		 * No shoutcast info for this track.
		 */
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio599160.access$5100(audio);
	
		// Set before access$5500 here, whereas Audio599160$18 calls access$5500 before setting it.
		audio.showingTrackInfo = true;
		
		Audio599160.access$5500(audio);
		audio.showDialog(2);
	}
}
