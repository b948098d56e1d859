package com.weldalix.nadaderingmobillegends;

/**
 * Metadata result callback for one audio item.
 */
final class Audio300461_OnlineInfoCallback implements OnlineInfoLoader.ResultListener	
{
    final Audio300461 owner;
    final AudioItem item;

    Audio300461_OnlineInfoCallback (Audio300461 owner, AudioItem item)
	{
	this.owner=owner;
	this.item=item;
	}
    @Override
    public final void onError(String uri, int responseCode)
	{
	// Only codes -3 and -1 keep the failed uri in owner.lastHtml; other errors are dropped.
	if (responseCode == -3 || responseCode == -1)
	    owner.lastHtml=uri;
	}
    @Override
    public final void onLoaded(ShoutcastMetadata metadata)
	{
	owner.showTrackInfo(item, metadata);
	}
}
