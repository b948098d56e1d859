/*
 * Runnable that shows the track info dialog for an item whose asset failed. It closes the progress
 * dialog, stops the title blink and refreshes the playlist, then fills the track fields from the
 * item.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300443_AssetErrorCallback implements Runnable {
    final Audio300443 outer;
    final AudioItem   item;

    Audio300443_AssetErrorCallback( Audio300443 outer, AudioItem item ) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( Audio300443.DIALOG_GETTING_TRACK_INFO );
        this.outer.stopTitleBlink();

        outer.refreshPlaylistAdapter();

        outer.trackTitle = this.item.title;

        // No metadata is available on this path, so artist, album and year are blanked rather than
        // keeping the previous track's values.
        outer.trackArtist = "";
        outer.trackAlbum  = "";
        outer.trackYear   = "";

        outer.trackShoutcast = "";
        outer.trackDescription = this.item.description;

        outer.updateRefreshItem();

        outer.showingTrackInfo = true;
        outer.showDialog( Audio300443.DIALOG_TRACK_INFO );
    }
}
