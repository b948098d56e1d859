package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class Audio300453$19 implements Runnable {
    Audio300453$19( Audio300453 paramAudio300453 ) {
        this.outer = paramAudio300453;
    }

    final Audio300453 outer;

    @Override
    public final void run() {
        this.outer.removeDialog( 3 );
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, 1 ).show();
    }
}
