/*
 * Drives MainActivity under Robolectric through its on/off switch, tabs, frequency arc, countdown
 * timer, notice and exit dialogs, and checks both the views and the audio it produces. A shadow
 * audio listener records the last AudioTrack and byte buffer written, so tests can read the play
 * state and measure the tone from the raw samples. Analytics hits are checked through log lines
 * under the EasyTracker tag. Timed behaviour is advanced by idling the main looper, except the
 * replay thread, which needs real sleeping. Teardown switches the tone off and drops the listener
 * so nothing carries into the next test.
 */
package com.dravatro.mosquitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private AudioTrack track;
	private byte[] written;
	/**
	 * Keeps only the latest write, so after a replay track and written point at the newest
	 * AudioTrack and buffer.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (audioTrack, data, format) -> {
		track = audioTrack;
		written = data;
	};
	private MainActivity activity;

	@Before
	public void launch()
	{
		// Registered before the activity is built, so any audio written during start-up would be
		// caught and make the null check in the launch test fail.
		ShadowAudioTrack.addAudioDataListener(listener);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void switchOff()
	{
		// Stops the replay thread so that it does not play into the next test.
		if (text(R.id.onbutton).equals(activity.getString(R.string.on)))
		{
			click(R.id.onbutton);
		}
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void launchOpensOffOnTheOnTab()
	{
		assertEquals(View.VISIBLE, activity.findViewById(R.id.onview).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.timerview).getVisibility());
		assertEquals("22.0", text(R.id.currentfrequency));
		assertTime("01", "00", "00");
		assertEquals(activity.getString(R.string.off), text(R.id.onbutton));
		// Nothing is written until the tone is switched on.
		assertNull(track);
		assertTrue(logged("Start Main"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noticeStaysHiddenOnlyWhenTicked()
	{
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		notice.findViewById(R.id.cancelmsg).performClick();
		assertFalse(notice.isShowing());
		// A fresh activity shows the notice again because the box was left unticked.
		AlertDialog again = relaunchNotice();
		assertTrue(again != notice && again.isShowing());

		again.findViewById(R.id.checkBox).performClick();
		again.findViewById(R.id.cancelmsg).performClick();
		// The default of 1 makes a missing key fail this check, so the tick must really have
		// stored 0.
		assertEquals(0, activity.getSharedPreferences("MosquitoolPerf", Context.MODE_PRIVATE).getInt("show", 1));
		// With the notice turned off the new activity opens no dialog, so the latest one is still
		// the old one.
		assertSame(again, relaunchNotice());
	}

	@Test
	public void toneSwitchesOnAndOff()
	{
		click(R.id.onbutton);
		assertEquals(activity.getString(R.string.on), text(R.id.onbutton));
		assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.onimage)).getDrawable()).isRunning());
		assertNotNull(activity.findViewById(R.id.mos1).getAnimation());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// 882000 bytes are 441000 two-byte samples, the ten seconds that frequency assumes.
		assertEquals(882000, written.length);
		assertEquals(22000, frequency(written), 10);

		click(R.id.onbutton);
		assertEquals(activity.getString(R.string.off), text(R.id.onbutton));
		assertEquals(View.GONE, activity.findViewById(R.id.onimage).getVisibility());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void timerAndFrequencyTabsOpenOnlyWhileOn()
	{
		// While the tone is off the tab buttons do nothing: the On view stays up and no screen hit
		// is logged.
		click(R.id.timer);
		click(R.id.frequency);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.onview).getVisibility());
		assertFalse(logged("Timer") || logged("Frequency"));

		click(R.id.onbutton);
		click(R.id.timer);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.timerview).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.onview).getVisibility());
		click(R.id.frequency);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frequencyview).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.timerview).getVisibility());
		click(R.id.on);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.onview).getVisibility());
		assertTrue(logged("Timer") && logged("Frequency") && logged("Main"));
	}

	@Test
	public void frequencyArcSetsLabelAndTone()
	{
		click(R.id.onbutton);
		click(R.id.frequency);
		// Lets the layout run after the frequency view turns visible, so the arc has a real width
		// to aim touches at.
		shadowOf(Looper.getMainLooper()).idle();
		View arc = activity.findViewById(R.id.seekArc);
		int side = arc.getWidth();

		// A quarter turn clockwise from the top is progress 25: 5000 + 25 x 170 Hz.
		touch(arc, side, side / 2f);
		assertEquals("9.25", text(R.id.currentfrequency));
		assertEquals(9250, frequency(written), 10);

		// Half a turn is progress 50.
		touch(arc, side / 2f, side);
		// 5000 + 50 x 170 = 13500 Hz, shown in kHz as 13.5.
		assertEquals("13.5", text(R.id.currentfrequency));
		assertEquals(13500, frequency(written), 10);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
	}

	@Test
	public void timerCountsDownAndSwitchesOff()
	{
		click(R.id.onbutton);
		click(R.id.timer);
		startTimer("00", "00", "03");
		assertFalse(activity.findViewById(R.id.startbtn).isEnabled());

		// 1.5 s after starting at 3 s, one full second has ticked off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTime("00", "00", "02");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// At 3.5 s the countdown has passed zero: the tone stops, the fields go back to the
		// one-hour default and Start is usable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(activity.getString(R.string.off), text(R.id.onbutton));
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.onview).getVisibility());
		assertTime("01", "00", "00");
		assertTrue(activity.findViewById(R.id.startbtn).isEnabled());
	}

	@Test
	public void toneKeepsReplayingAfterSwitchingBackOnDuringATimer() throws InterruptedException
	{
		click(R.id.onbutton);
		click(R.id.timer);
		startTimer("00", "01", "00");
		// Back on the On tab the tone is switched off and on again while the timer still runs.
		click(R.id.on);
		click(R.id.onbutton);
		click(R.id.onbutton);
		AudioTrack first = track;

		// The ten-second buffer is played again every nine seconds.
		Thread.sleep(9500);
		// Runs any work the replay posted to the main thread before the track is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, track);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
	}

	@Test
	public void resetStopsTheCountdown()
	{
		click(R.id.onbutton);
		click(R.id.timer);
		startTimer("00", "00", "05");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(R.id.resettimer);
		assertTime("01", "00", "00");
		assertTrue(activity.findViewById(R.id.startbtn).isEnabled());

		// Idling past the original five seconds shows the countdown was cancelled: the fields stay
		// put and the tone stays on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTime("01", "00", "00");
		assertEquals(activity.getString(R.string.on), text(R.id.onbutton));
	}

	@Test
	public void timerFieldsAreClampedAndZeroMeansNoTimer()
	{
		click(R.id.onbutton);
		click(R.id.timer);
		blur(R.id.currenthour, "30");
		blur(R.id.currentminute, "75");
		blur(R.id.currentsecond, "7");
		// Hours clamp at 23, minutes at 59, and a single digit is padded to two.
		assertTime("23", "59", "07");
		blur(R.id.currenthour, "");
		blur(R.id.currentminute, "x");
		// Both an empty field and one that is not a number become 00.
		assertTime("00", "00", "07");

		// A field cleared and left focused counts as "00" when Start is tapped.
		View second = activity.findViewById(R.id.currentsecond);
		second.requestFocus();
		shadowOf(activity).setCurrentFocus(second);
		startTimer("00", "00", "");
		// A total of zero starts no countdown, so Start stays enabled and the tone is not switched
		// off.
		assertTrue(activity.findViewById(R.id.startbtn).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTime("00", "00", "00");
		assertEquals(activity.getString(R.string.on), text(R.id.onbutton));
	}

	@Test
	public void backAsksBeforeLeaving()
	{
		click(R.id.onbutton);
		// Back opens a confirm dialog instead of finishing; Cancel closes it and the activity
		// keeps running.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.findViewById(R.id.cancelmsg).performClick();
		assertFalse(exit.isShowing() || activity.isFinishing());

		activity.onBackPressed();
		// Leave finishes the activity and stops the tone.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.leave).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void creditButtonOpensCredits()
	{
		click(R.id.creditBtn);
		assertEquals(CreditActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The started intent is only recorded, not launched, so the credits screen is built here
		// to check its text.
		CreditActivity credits = Robolectric.buildActivity(CreditActivity.class).setup().get();
		// The layout's root view is the first child of the content frame; its second child holds
		// the credit text.
		ViewGroup page = (ViewGroup) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(credits.getString(R.string.credit_text), ((TextView) page.getChildAt(1)).getText().toString());
	}

	@Test
	public void startUpReportsTheAppKey()
	{
		// The start-up hit carries the app key given to Bootstrap, and the logged map includes it.
		assertTrue(logged("YOUR_APP_KEY"));
	}

	/**
	 * If the new activity opens no dialog, this returns the one shown before.
	 */
	private AlertDialog relaunchNotice()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * All three fields are set before Start is tapped, so Start reads the values given here.
	 */
	private void startTimer(String h, String m, String s)
	{
		((EditText) activity.findViewById(R.id.currenthour)).setText(h);
		((EditText) activity.findViewById(R.id.currentminute)).setText(m);
		((EditText) activity.findViewById(R.id.currentsecond)).setText(s);
		click(R.id.startbtn);
	}

	/**
	 * Clearing focus is what triggers the field's focus-loss handling, which clamps and pads the
	 * typed value.
	 */
	private void blur(int id, String typed)
	{
		EditText field = activity.findViewById(id);
		field.requestFocus();
		field.setText(typed);
		field.clearFocus();
	}

	private void assertTime(String h, String m, String s)
	{
		// Comparing the joined string shows all three fields at once when one is off.
		assertEquals(h + ":" + m + ":" + s,
				text(R.id.currenthour) + ":" + text(R.id.currentminute) + ":" + text(R.id.currentsecond));
	}

	private boolean logged(String part)
	{
		// Matches a substring of any message logged under the EasyTracker tag.
		return ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.contains(part));
	}

	private static void touch(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The arc sets progress on the down event; the up event only ends tracking.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The tone's frequency in Hz, from the sign changes of the 16-bit little-endian samples over 10 s. */
	private static double frequency(byte[] pcm)
	{
		int changes = 0;
		boolean negative = false;
		for (int i = 0; i < pcm.length; i += 2)
		{
			// The low byte is masked to stop sign extension, and the high byte shifted up carries
			// the sign.
			short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			// Zero samples are skipped so they neither count as a change nor reset the sign; the
			// first sample only sets the starting sign.
			if (sample != 0 && i > 0 && (sample < 0) != negative)
			{
				changes++;
			}
			if (sample != 0)
			{
				negative = sample < 0;
			}
		}
		// Each cycle of a sine crosses zero twice, so 440000 changes over ten seconds give 22000
		// Hz.
		return changes / 2.0 / 10;
	}
}
