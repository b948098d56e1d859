package com.weldalix.nadaderingmobillegends;

final class Audio300453$17 implements TrackInfoListener {
    final Audio300453 outer;
    final AudioItem item;

    Audio300453$17( Audio300453 paramAudio300453, final AudioItem item_ ) {
        this.outer = paramAudio300453;
        this.item = item_;
    }

    @Override
    public final void onTrackInfo( final TrackInfo item ) {
        // Dialog 3 is dismissed and blinking stops before the fields are filled and dialog 2
        // opens.
        this.outer.removeDialog( 3 );
        this.outer.stopStatusBlink();

        // Title and description always come from the audio item, never from the looked-up track
        // info.
        outer.infoTitle = this.item.title;

        if ( item != null ) {
            outer.infoArtist = item.artist;
            outer.infoAlbum = item.album;
            outer.infoYear = item.year;
        } else {
            // Empty strings, not null, so no value from an earlier track survives.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;

        outer.startRefreshProgress();

        outer.showingInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog( 2 );
    }
}
