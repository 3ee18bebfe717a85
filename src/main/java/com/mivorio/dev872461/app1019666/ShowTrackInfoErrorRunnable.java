/*
 * Runnable that removes dialog 3 on its Audio579739 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev872461.app1019666;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
	implements Runnable
{

	final Audio579739 activity;

	ShowTrackInfoErrorRunnable(Audio579739 ownerActivity)
	{
		activity = ownerActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
