package com.mivorio.dev872461.app1019666;

/**
 * Forwards track info fetch results for one item to its owning screen.
 */
final class Audio579705ResultListener implements TrackInfoFetcher.ResultListener
{
	private final AudioItem item;
	private final Audio579705 owner;
	
	Audio579705ResultListener(final Audio579705 ownerActivity, final AudioItem mediaItem)
	{
		owner = ownerActivity;
		item = mediaItem;
	}
	
	@Override
	public final void onResult(final TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
    }

	@Override
	public final void onStatus(final String uri, final int status)
	{
		// Statuses -3 and -1 record the uri as the owner's last bad HTML. Other statuses are
		// ignored.
		if( status == -3 || status == -1 )
			owner.lastBad7Html = uri;
	}
}
