/*
 * Runnable that shows the track info dialog for an item whose asset failed. It closes the progress
 * dialog, stops the status blink and refreshes the playlist view, then fills the info fields from
 * the item.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300453_AssetErrorCallback implements Runnable {
    final Audio300453 outer;
    final AudioItem item;

    Audio300453_AssetErrorCallback( Audio300453 outer, final AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( Audio300453.DIALOG_GETTING_TRACK_INFO );
        this.outer.stopStatusBlink();

        outer.refreshPlaylistView();

        outer.infoTitle = this.item.title;

        // No metadata is available on this path, so artist, album and year are blanked rather than
        // keeping the previous track's values.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";

        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;

        // Called after the fields are set and before showingInfo is set and the dialog is shown.
        outer.startRefreshProgress();

        outer.showingInfo = true;
        outer.showDialog( Audio300453.DIALOG_TRACK_INFO );
    }
}
