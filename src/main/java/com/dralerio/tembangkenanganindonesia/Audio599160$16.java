package com.dralerio.tembangkenanganindonesia;

/**
 * Listens for track info load results and hands them to the activity.
 */
final class Audio599160$16 implements UrlTrackInfoTask.LoadListener {

	/**
	 * Fixed at construction, so each result goes with the item that started the lookup.
	 */
	final AudioItem item;
	final Audio599160 audio;
	
	/**
	 * Constructor.
	 */
	Audio599160$16(final Audio599160 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResponse(final String html, final int statusCode) {
		/*
		 * Keep the returned HTML for status codes -1 and -3
		 */
		switch (statusCode) {
		// Only -1 and -3 store the HTML. Any other code leaves lastHtml as it was.
		case -1:
		case -3:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStatsLoaded(final ShoutcastStats result) {
		// Hand the stats over to the activity
		Audio599160
		  .access$3300(audio, item, result);
	}
}
