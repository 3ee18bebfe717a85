/*
 * A callback that fills the owner's track info fields and opens the track info dialog. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * empty strings when it is null. The progress dialog and info task are cleared first, and the
 * context menu is removed just before showing.
 */
package com.mivorio.dev872461.app1019666;

final class Audio579705TrackInfoCallback implements TrackInfoCallback
{
	private final Audio579705 owner;
	private final AudioItem item;

	Audio579705TrackInfoCallback(final Audio579705 ownerActivity, final AudioItem mediaItem)
	{
		owner = ownerActivity;
		item = mediaItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3); // progress dialog
		owner.cancelInfoTask();
		owner.trackInfoTitle = item.title;
				
		if( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.addInfoImage();

		owner.showingTrackInfo = true;
		owner.removeContextMenu();
		owner.showDialog(2); // track info dialog
	}
}
