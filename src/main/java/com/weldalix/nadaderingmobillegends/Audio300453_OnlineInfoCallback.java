package com.weldalix.nadaderingmobillegends;

/**
 * Passes the Shoutcast lookup result for one item back to the activity.
 */
final class Audio300453_OnlineInfoCallback implements OnlineInfoLoader.ResultListener {
    Audio300453_OnlineInfoCallback( Audio300453 outer, final AudioItem audioItem ) {
        this.outer = outer;
        this.item = audioItem;
    }

    final Audio300453 outer;
    final AudioItem item;

    @Override
    public final void onLoaded( final ShoutcastMetadata result ) {
        this.outer.showTrackInfo( item, result );
    }

    @Override
    public final void onError( String uri, int code ) {
        // Only error codes -3 and -1 keep the failed uri in lastBadHtml; other codes are
        // ignored.
        if ( ( code != -3 ) && ( code != -1 ) )
            return;

        this.outer.lastBadHtml = uri;
    }
}
