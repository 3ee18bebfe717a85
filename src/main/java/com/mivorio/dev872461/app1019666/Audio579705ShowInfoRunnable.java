/*
 * A Runnable that opens the owner's track info dialog using only the item's title and description.
 * It first clears the progress dialog, the info task and the context menu, and empties the artist,
 * album, year and shoutcast fields before adding the info image.
 */
package com.mivorio.dev872461.app1019666;

final class Audio579705ShowInfoRunnable implements Runnable
{
	private final Audio579705 owner;
	private final AudioItem item;

	Audio579705ShowInfoRunnable(final Audio579705 ownerActivity, final AudioItem mediaItem)
	{
		owner = ownerActivity;
		item = mediaItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3); // progress dialog
		owner.cancelInfoTask();
		owner.removeContextMenu();
			
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.addInfoImage();

		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}
}
