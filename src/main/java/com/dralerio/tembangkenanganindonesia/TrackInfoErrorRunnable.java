package com.dralerio.tembangkenanganindonesia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements  Runnable{
    final Audio599156 owner;

    TrackInfoErrorRunnable(final Audio599156 owner){
        super();
        this.owner=owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
