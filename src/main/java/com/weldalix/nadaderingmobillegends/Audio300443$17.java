package com.weldalix.nadaderingmobillegends;

final class Audio300443$17 implements TrackInfoListener {
    final Audio300443 outer;
    final AudioItem   item;

    Audio300443$17( Audio300443 paramAudio300443, AudioItem audioItem_ ) {
        this.outer = paramAudio300443;
        this.item  = audioItem_;
    }

    @Override
    public final void onTrackInfo( TrackInfo item ) {
        // Dialog 3 is dismissed and blinking stops before the fields are filled and dialog 2
        // opens.
        this.outer.removeDialog( 3 );
        this.outer.stopTitleBlink();
        // Title and description always come from the audio item, never from the looked-up track
        // info.
        outer.trackTitle = this.item.title;

        if ( item != null ) {
            outer.trackArtist = item.artist;
            outer.trackAlbum  = item.album;
            outer.trackYear   = item.year;
        } else {
            // Empty strings, not null, so no value from an earlier track survives.
            outer.trackArtist = "";
            outer.trackAlbum  = "";
            outer.trackYear   = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = this.item.description;

        outer.updateRefreshItem();

        outer.showingTrackInfo = true;
        outer.refreshPlaylistAdapter();
        outer.showDialog( 2 );
    }
}
