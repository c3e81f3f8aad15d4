package com.dralerio.tembangkenanganindonesia;

/**
 * Show the track info dialog with empty details, using only the item's own
 * title and description.
 */
final class Audio599160$18 implements Runnable {

	final AudioItem item;
	final Audio599160 audio;
	
	Audio599160$18(final Audio599160 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		Audio599160.access$5300(audio);
		Audio599160.access$5500(audio);
		audio.trackInfoTitle = item.title;
		// Empty strings rather than null, the same values Audio599160$17 uses when there is no
		// result.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio599160.access$5100(audio);
	
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
