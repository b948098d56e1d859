package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class Audio300443$19 implements Runnable {
    Audio300443$19( Audio300443 paramAudio300443 ) {
        this.outer = paramAudio300443;
    }

    final Audio300443 outer;

    @Override
    public final void run() {
        this.outer.removeDialog( 3 );
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, 1 ).show();
    }
}
