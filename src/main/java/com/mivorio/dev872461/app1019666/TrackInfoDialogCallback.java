/*
 * Receives the TrackInfo for one AudioItem and copies it into the owning Audio579739 activity's
 * track-info fields before showing dialog 2. Artist, album and year come from the result, or are
 * blanked when it is null; title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package com.mivorio.dev872461.app1019666;

final class TrackInfoDialogCallback implements TrackInfoCallback
{

	final Audio579739 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio579739 ownerActivity, AudioItem mediaItem)
	{
		activity = ownerActivity;
		item = mediaItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.cancelInfoTask();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.addInfoImage();
		// The flag is set before dialog 2 is shown, because onPrepareDialog depends on it.
		activity.showingTrackInfo = true;
		activity.removeContextMenu();
		activity.showDialog(2);
	}
}
