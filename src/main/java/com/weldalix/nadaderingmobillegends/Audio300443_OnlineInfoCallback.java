package com.weldalix.nadaderingmobillegends;

/**
 * Passes the Shoutcast lookup result for one item back to the activity.
 */
final class Audio300443_OnlineInfoCallback implements OnlineInfoLoader.ResultListener {
    Audio300443_OnlineInfoCallback( Audio300443 outer, AudioItem audioItem ) {
        this.outer = outer;
        this.item  = audioItem;
    }

    final Audio300443 outer;
    final AudioItem   item;

    @Override
    public final void onLoaded( ShoutcastMetadata metadata ) {
        this.outer.showTrackInfo( this.item, metadata );
    }

    @Override
    public final void onError( String uri, int code ) {
        // Only error codes -3 and -1 keep the failed uri in lastBadHtml; every other code is
        // dropped.
        if ( ( code != -3 ) && ( code != -1 ) )
            return;

        this.outer.lastBadHtml = uri;
    }
}
