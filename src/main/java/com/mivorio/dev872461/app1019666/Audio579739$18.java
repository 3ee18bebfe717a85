package com.mivorio.dev872461.app1019666;

final class ShowTrackInfoRunnable
	implements Runnable
{

	final Audio579739 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio579739 audio579739, AudioItem audioitem)
	{
		activity = audio579739;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio579739.hideTrackInfoLoading(activity);
		// Unlike the callback path, the display is updated before the flag and fields are set, so
		// it reflects the state from before.
		Audio579739.updateTrackInfoDisplay(activity);
		activity.trackInfoTitle = item.title;
		// No track info is loaded on this path, so only the item's title and description are
		// shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio579739.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
