package com.dralerio.tembangkenanganindonesia;

import android.widget.Toast;

/**
 * Show an error when the track info could not be retrieved.
 */
final class Audio599160$19 implements Runnable {

	final Audio599160 audio;

	Audio599160$19(final Audio599160 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			 .show();
	}
}
