package com.mivorio.dev872461.app1019666;

/**
 * Shows dialog 2 without loading tags: the artist, album, year and Shoutcast fields are blanked so
 * an earlier track's values do not show.
 */
final class ShowTrackInfoRunnable
	implements Runnable
{

	final Audio579739 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio579739 ownerActivity, AudioItem mediaItem)
	{
		activity = ownerActivity;
		item = mediaItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelInfoTask();
		// Unlike the callback path, the context menu is closed before the fields and flag are set.
		activity.removeContextMenu();
		activity.trackInfoTitle = item.title;
		// No track info is loaded on this path, so only the item's title and description are
		// shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.addInfoImage();
		// Set before dialog 2 is shown, the same as in TrackInfoDialogCallback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
