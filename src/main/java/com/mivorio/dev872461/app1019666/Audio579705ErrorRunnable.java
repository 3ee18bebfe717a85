/*
 * A Runnable that, when run, closes the owner's progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev872461.app1019666;

import android.widget.Toast;

final class Audio579705ErrorRunnable implements Runnable
{
	final Audio579705 owner;

	Audio579705ErrorRunnable(final Audio579705 ownerActivity)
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
