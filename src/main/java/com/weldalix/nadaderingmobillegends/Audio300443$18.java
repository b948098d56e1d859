package com.weldalix.nadaderingmobillegends;

/**
 * Used when no track info is available. Clears artist, album, year and Shoutcast text, keeping
 * only the item's title and description.
 */
final class Audio300443$18 implements Runnable {
    final Audio300443 outer;
    final AudioItem   item;

    Audio300443$18( Audio300443 paramAudio300443, AudioItem audioItem_ ) {
        this.outer = paramAudio300443;
        this.item  = audioItem_;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( 3 );
        this.outer.stopTitleBlink();

        outer.refreshPlaylistAdapter();

        outer.trackTitle = this.item.title;

        outer.trackArtist = "";
        outer.trackAlbum  = "";
        outer.trackYear   = "";

        outer.trackShoutcast = "";
        outer.trackDescription = this.item.description;

        outer.updateRefreshItem();

        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
