/*
 * Runs the app as a single Robolectric test: it launches AudioplayerActivity with an AndroidHost,
 * waits up to 20000 for the grid and prints each row's title. The system properties play and
 * details, when set, tap or long-tap the given row. It then prints either the player's state and
 * whether it plays the cached file, or the details dialog's title and message.
 */
package com.dorretec.temollaarnon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: launches AudioplayerActivity under Robolectric, plays the system's part for its
 * services (AndroidHost) and prints the rows the screen shows. -Dplay=N taps row N and prints what
 * AudioService plays (the track server must be serving); -Ddetails=N long-taps row N and prints
 * the details dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart
{
	@Test
	public void start()
	{
		AndroidHost host = new AndroidHost();
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.track_list);
		// Only prints on timeout and carries on; the loop then prints no rows.
		if (!host.runUntil(() -> list.getChildCount() > 0, 20000))
			System.out.println("No playlist shown");
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println(i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());

		String play = System.getProperty("play"), details = System.getProperty("details");
		if (play != null)
		{
			int n = Integer.parseInt(play);
			AudioService audio = host.service(AudioService.class);
			// Row n must be laid out, because findViewHolderForAdapterPosition returns null for a
			// position that has no view.
			list.findViewHolderForAdapterPosition(n).itemView.performClick();
			// Waits for either outcome with a limit of 60000 and ignores the result; the outcome
			// is read from the player afterwards.
			host.runUntil(() -> (audio.player != null) || (activity.trackErrorMessage != null), 60000);
			if (audio.player == null)
				System.out.println("Not played: " + activity.trackErrorMessage);
			else
			{
				ShadowMediaPlayer player = shadowOf(audio.player);
				// The adapter position is used as the index into the manager's current playlist,
				// so the rows must follow track order.
				String file = host.service(AudioCacheService.class).getFilePath(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(n).path);
				System.out.println("AudioService " + player.getState() + ": " + (DataSource.toDataSource(file).equals(player.getDataSource()) ? file : "not the cached file"));
			}
		}
		if (details != null)
		{
			list.findViewHolderForAdapterPosition(Integer.parseInt(details)).itemView.performLongClick();
			// trackInfoReady must be set before the latest dialog is read, or the dialog printed
			// could be an older one.
			if (host.runUntil(() -> activity.trackInfoReady, 20000))
			{
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			}
			else
				System.out.println("No details shown");
		}
	}
}
