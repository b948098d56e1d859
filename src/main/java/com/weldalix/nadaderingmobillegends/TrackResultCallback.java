package com.weldalix.nadaderingmobillegends;

/**
 * Passes metadata on to showTrackInfo and keeps the uri of some failures.
 */
final class TrackResultCallback implements OnlineInfoLoader.ResultListener {
	
    final Audio300469 audio300469;
    final AudioItem audioItem;
    
    TrackResultCallback(Audio300469 audio300469, AudioItem audioItem) {
    	this.audio300469 = audio300469;
    	this.audioItem = audioItem;
    }
		        	
	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
		audio300469.showTrackInfo(audioItem, metadata);
	}
			        	
	@Override
	public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the failed uri in lastBadHtml; other codes are ignored.
        if ((code == -3) ||
        	(code == -1)) {
        	audio300469.lastBadHtml = uri;
        }
	}
}
