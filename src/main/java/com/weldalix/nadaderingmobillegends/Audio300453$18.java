package com.weldalix.nadaderingmobillegends;

/**
 * Used when no track info is available. Clears artist, album, year and Shoutcast text, keeping
 * only the item's title and description.
 */
final class Audio300453$18 implements Runnable {
    final Audio300453 outer;
    final AudioItem item;

    Audio300453$18( Audio300453 paramAudio300453, final AudioItem audioItem_ ) {
        this.outer = paramAudio300453;
        this.item = audioItem_;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( 3 );
        this.outer.stopStatusBlink();

        outer.refreshPlaylistView();

        outer.infoTitle = this.item.title;

        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";

        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;

        outer.startRefreshProgress();

        outer.showingInfo = true;
        outer.showDialog( 2 );
    }
}
