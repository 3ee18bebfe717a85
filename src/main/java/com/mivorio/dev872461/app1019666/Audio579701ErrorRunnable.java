/*
 * A Runnable that, when run, closes the owner's progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev872461.app1019666;

import android.widget.Toast;

final class Audio579701ErrorRunnable implements Runnable
{
	final Audio579701 owner;

	Audio579701ErrorRunnable(final Audio579701 ownerActivity)
	{
		owner = ownerActivity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3); // progress dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
