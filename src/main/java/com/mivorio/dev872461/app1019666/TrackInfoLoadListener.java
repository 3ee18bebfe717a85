package com.mivorio.dev872461.app1019666;

/**
 * Bound to one item when made, so a result arriving late still reports the item it was fetched
 * for.
 */
final class TrackInfoLoadListener implements TrackInfoFetcher.ResultListener
{
	final Audio579739 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio579739 ownerActivity, AudioItem mediaItem)
	{
		activity = ownerActivity;
		item = mediaItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		activity.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onStatus(String uri, int status)
	{
		// The URL is remembered only for these two status codes; any other code is ignored.
		if (status == -3 || status == -1)
		{
			activity.lastMetadataUrl = uri;
		}
	}
}
