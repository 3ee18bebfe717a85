package com.mivorio.dev872461.app1019666;

final class TrackInfoLoadListener implements TrackInfoFetcher.ResultListener
{
	final Audio579739 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio579739 audio579739, AudioItem audioitem)
	{
		activity = audio579739;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		activity.onTrackInfoLoaded(item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// The URL is remembered only for these two status codes; any other code is ignored.
		if (i == -3 || i == -1)
		{
			activity.lastMetadataUrl = s;
		}
	}
}
