/*
 * Plays a continuous sine tone at a frequency the user picks between 5 and 22 kHz, with an
 * optional countdown that switches it off. genTone fills a 10-second 16-bit mono buffer from
 * freqOfTone, and playSound copies that buffer into a new static AudioTrack. While the tone is on,
 * a background thread posts a restart to the UI thread every 9 seconds, before the buffer runs
 * out. Two shared fields drive the screen: isOn gates the timer and frequency panels and the
 * restarts, and time is -1 with no timer or the started length in seconds. Switching off, leaving
 * through the back dialog and the countdown's end each release the playing track, cancel the
 * countdown and stop the restart thread.
 */
package com.dravatro.mosquitool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.triggertrap.seekarc.SeekArc;
import com.xh.qf.StartupHelper;

import java.util.Random;

/**
 * Holds the view references looked up in InitView and the audio and timer state the listeners
 * share; listeners and CountDownTimer callbacks run on the UI thread, and the worker thread
 * reaches the track only through runOnUiThread.
 */
public class MainActivity extends Activity
{
	/**
	 * SharedPreferences file holding the SHOW flag, which is 1 (the default) until the start
	 * dialog is dismissed with its box ticked, then 0.
	 */
	private static final String PERF_NAME = "MosquitoolPerf";
	private static final String SHOW = "show";

	LinearLayout background;
	RelativeLayout timerview, onview, frequencyview;
	SeekArc mTimerArc, mSeekArc;
	ImageView reset, aboveonimage, timerimg, onimg, frequencyimg, mos1, mos2, mos3,
			creditBtn;
	TextView currentfrequency;
	EditText currenthour, currentminute, currentsecond;
	LinearLayout timer, on, frequency;
	Button startbtn, onbtn;
	View timerchoose, onchoose, frequencychoose;

	private int height, width;
	/**
	 * Worker that restarts the track every 9 seconds while the tone is on; interrupting it ends
	 * its loop, and it is replaced or set to null on each switch.
	 */
	private Thread thread;
	/**
	 * playSound replaces this with a new track on every call, so callers release the old one first
	 * through clearSound or stopSound.
	 */
	private AudioTrack audioTrack;
	/**
	 * Ten seconds of 16-bit little-endian PCM built by genTone from freqOfTone: 441000 samples,
	 * 882000 bytes.
	 */
	private byte generatedSnd[];
	private final int sampleRate = 44100;
	/**
	 * The seek arc sets this to MIN_FREQUENCY + progress * DIFFERENCE, so progress 0 gives 5000 Hz
	 * and progress 100 gives 5000 + 17000 = 22000 Hz, the value Init starts with.
	 */
	private double freqOfTone = 440;
	private boolean isOn = false, lock = true;

	private static final double MIN_FREQUENCY = 5000;
	private static final double MAX_FREQUENCY = 22000;
	// frequency step in Hz per seek arc progress unit
	private static final int DIFFERENCE = 170;
	private static final int TEN = 10;
	private static final int ONE_HOUR = 3600;

	/**
	 * time is -1 with no timer, or the length in seconds the start button last set; timeremain
	 * holds the seconds left, rounded up, refreshed on each countdown tick so switching back on
	 * resumes from there.
	 */
	private int time = -1, timeremain = 0;
	private CountDownTimer countdowntimer;

	/**
	 * choose1 marks the selected tab's indicator bar and the bottom colours mark the others; bg1
	 * and bg2 are the off and on backgrounds, ontext colours the on label and start colours the
	 * enabled start button.
	 */
	private int bottom1 = Color.parseColor("#9FA0A0");
	private int bottom2 = Color.parseColor("#DCDDDD");
	private int bottom3 = Color.parseColor("#C9CACA");
	private int choose1 = Color.parseColor("#898989");
	private int bg1 = Color.parseColor("#B5B5B5");
	private int bg2 = Color.parseColor("#EFEFEF");
	private int ontext = Color.parseColor("#00BFA5");
	private int start = Color.parseColor("#727171");

	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartupHelper.initialize(this);
		setContentView(R.layout.activity_main);

		easyTracker = EasyTracker.getInstance(this);

		easyTracker.send(MapBuilder.createEvent("Start Main", getString(R.string.app_name), "MainScreen", null).build());

		// Views must be looked up before Init configures them, and the first-run dialog comes
		// last, over the ready screen.
		InitView();
		Init();
		ShowAlert();
	}

	@Override
	public void onBackPressed()
	{
		// Asks for confirmation instead of closing at once; only the leave button stops audio and
		// timers and finishes the activity.
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialog_layout = inflater.inflate(R.layout.exit_msg, (ViewGroup) findViewById(R.id.exitmsg));
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setView(dialog_layout);
		final AlertDialog dialog = db.create();
		Button cancelmsg = (Button) dialog_layout.findViewById(R.id.cancelmsg);
		cancelmsg.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		Button leave = (Button) dialog_layout.findViewById(R.id.leave);
		leave.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Each stop is guarded: the track is released only while on, and the countdown and
				// thread may never have been created.
				if (isOn == true)
				{
					stopSound();
				}
				if (countdowntimer != null)
				{
					countdowntimer.cancel();
				}
				if (thread != null)
				{
					thread.interrupt();
					thread = null;
				}
				MainActivity.this.finish();
			}
		});

		dialog.show();
	}

	private void ShowAlert()
	{
		// For example, a stored 0 skips the dialog, while a missing key reads as 1 and shows it on
		// every launch.
		final SharedPreferences preference = this.getSharedPreferences(PERF_NAME, MODE_PRIVATE);
		if (preference != null)
		{
			int show = preference.getInt(SHOW, 1);
			if (show == 1)
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialog_layout = inflater.inflate(R.layout.show_msg, (ViewGroup) findViewById(R.id.alertmsg));
				final CheckBox cb = (CheckBox) dialog_layout.findViewById(R.id.checkBox);
				AlertDialog.Builder db = new AlertDialog.Builder(this);
				db.setView(dialog_layout);
				final AlertDialog dialog = db.create();
				Button cancelmsg = (Button) dialog_layout.findViewById(R.id.cancelmsg);
				cancelmsg.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (cb.isChecked())
						{
							// commit writes before returning, so the choice is stored before the
							// dialog closes.
							preference.edit().putInt(SHOW, 0).commit();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	@SuppressLint("NewApi")
	private void Init()
	{
		// Starts with only the on panel showing, 22.0 on the frequency label and 01:00:00 in the
		// time fields.
		timerview.setVisibility(View.GONE);
		onview.setVisibility(View.VISIBLE);
		frequencyview.setVisibility(View.GONE);
		currentfrequency.setText(String.valueOf(MAX_FREQUENCY / 1000.0));
		secondToTimeString(ONE_HOUR);
		int sixdp = (int) convertDpToPixel(6, this);
		// The timer arc starts full at 1000, the scale countDown uses; the frequency arc at 100
		// corresponds to 22000 Hz.
		mTimerArc.setProgress(1000);
		mTimerArc.setArcWidth(sixdp);
		mTimerArc.setProgressWidth(sixdp);
		mSeekArc.setProgress(100);
		mSeekArc.setArcWidth(sixdp);
		mSeekArc.setProgressWidth(sixdp);
		isOn = false;
		thread = null;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

		aboveonimage.setVisibility(View.GONE);

		// no matter on or off always be this color
		timerchoose.setBackgroundColor(bottom1);
		onchoose.setBackgroundColor(choose1);
		frequencychoose.setBackgroundColor(bottom1);
		// The buffer is built now so the first switch-on can play without waiting for a seek arc
		// change.
		freqOfTone = MAX_FREQUENCY;
		genTone();
	}

	private void InitView()
	{
		background = (LinearLayout) findViewById(R.id.background);
		timerview = (RelativeLayout) findViewById(R.id.timerview);
		onview = (RelativeLayout) findViewById(R.id.onview);
		frequencyview = (RelativeLayout) findViewById(R.id.frequencyview);
		timer = (LinearLayout) findViewById(R.id.timer);
		on = (LinearLayout) findViewById(R.id.on);
		aboveonimage = (ImageView) findViewById(R.id.onimage);
		currenthour = (EditText) findViewById(R.id.currenthour);
		currentminute = (EditText) findViewById(R.id.currentminute);
		currentsecond = (EditText) findViewById(R.id.currentsecond);
		frequency = (LinearLayout) findViewById(R.id.frequency);
		currentfrequency = (TextView) findViewById(R.id.currentfrequency);
		onbtn = (Button) findViewById(R.id.onbutton);
		// Starts labelled off to match isOn being false.
		onbtn.setText(R.string.off);
		startbtn = (Button) findViewById(R.id.startbtn);
		mTimerArc = (SeekArc) findViewById(R.id.timerArc);
		mSeekArc = (SeekArc) findViewById(R.id.seekArc);
		reset = (ImageView) findViewById(R.id.resettimer);
		timerimg = (ImageView) findViewById(R.id.timerimg);
		onimg = (ImageView) findViewById(R.id.onimg);
		frequencyimg = (ImageView) findViewById(R.id.frequencyimg);
		mos1 = (ImageView) findViewById(R.id.mos1);
		mos2 = (ImageView) findViewById(R.id.mos2);
		mos3 = (ImageView) findViewById(R.id.mos3);
		creditBtn = (ImageView) findViewById(R.id.creditBtn);

		timerchoose = findViewById(R.id.timerchoose);
		onchoose = findViewById(R.id.onchoose);
		frequencychoose = findViewById(R.id.frequencychoose);

		// The timer and frequency tabs respond only while the tone is on; the on tab below always
		// responds.
		timer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isOn == true)
				{
					timerview.setVisibility(View.VISIBLE);
					onview.setVisibility(View.GONE);
					frequencyview.setVisibility(View.GONE);
					timerchoose.setBackgroundColor(choose1);
					onchoose.setBackgroundColor(bottom3);
					frequencychoose.setBackgroundColor(bottom2);
					easyTracker = EasyTracker.getInstance(MainActivity.this);

					easyTracker.send(MapBuilder.createEvent("Timer", getString(R.string.app_name),
							"Timer", null).build());
				}
			}

		});

		on.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				timerview.setVisibility(View.GONE);
				onview.setVisibility(View.VISIBLE);
				frequencyview.setVisibility(View.GONE);
				// While off, the other indicator bars keep the off colour that Init or switch-off
				// gave them.
				if (isOn == true)
					timerchoose.setBackgroundColor(bottom2);
				onchoose.setBackgroundColor(choose1);
				if (isOn == true)
					frequencychoose.setBackgroundColor(bottom2);
				easyTracker = EasyTracker.getInstance(MainActivity.this);

				easyTracker.send(MapBuilder.createEvent("Main", getString(R.string.app_name),
						"MainScreen", null).build());
			}
		});

		frequency.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isOn == true)
				{
					timerview.setVisibility(View.GONE);
					onview.setVisibility(View.GONE);
					frequencyview.setVisibility(View.VISIBLE);
					timerchoose.setBackgroundColor(bottom2);
					onchoose.setBackgroundColor(bottom3);
					frequencychoose.setBackgroundColor(choose1);
					easyTracker = EasyTracker.getInstance(MainActivity.this);

					easyTracker.send(MapBuilder.createEvent("Frequency", getString(R.string.app_name),
							"Frequency", null).build());
				}
			}
		});

		currenthour.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});

		onbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The state is flipped first, so both branches and the restart runnable already
				// see the new value.
				isOn = !isOn;
				Log.e("", "### time: " + time);
				// Change off button to on
				if (isOn == true)
				{
					onbtn.setText(R.string.on);
					onbtn.setTextColor(ontext);
					onbtn.setBackgroundResource(R.drawable.circle_on);
					aboveonimage.setVisibility(View.VISIBLE);
					((AnimationDrawable) aboveonimage.getDrawable()).start();
					timerimg.setImageResource(R.drawable.larger10);
					onimg.setImageResource(R.drawable.larger12);
					frequencyimg.setImageResource(R.drawable.larger14);
					background.setBackgroundColor(bg2);
					timer.setBackgroundColor(bottom2);
					frequency.setBackgroundColor(bottom2);
					timerchoose.setBackgroundColor(bottom2);
					frequencychoose.setBackgroundColor(bottom2);
					mosawayanim();
					// time > 0 means a timer was started, so the countdown restarts from the
					// remaining seconds. Either way, or with no timer (time == -1), the tone plays
					// and loops until switched off or the countdown ends.
					if (time > 0)
					{
						countDown(timeremain);
					}
					if (time > 0 || time == -1)
					{
						playSound();
						if (thread != null)
						{
							// Any earlier worker is stopped before the new one starts, so only one
							// restart loop stays referenced.
							thread.interrupt();
							thread = null;
						}
						thread = new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									while (true)
									{
										// The buffer lasts 10 seconds, so the track is restarted
										// every 9 seconds before it runs out. This keeps the tone
										// continuous while it is on, with or without a timer.
										Thread.sleep(9000);
										// The track is handled on the main thread, like every other
										// change to it. isOn is checked there, after the sleep,
										// because the user may have switched off in the meantime.
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (isOn == true)
												{
													clearSound();
												}
												if (isOn == true)
												{
													playSound();
												}
											}
										});
									}
								} catch (InterruptedException e)
								{
									// An interrupt from switch-off, exit or timer end lands in the
									// sleep, at once or at the next one, and ends the loop.
									e.printStackTrace();
								}
							}
						};

						thread.start();
					}
				}
				// Change on button to off
				else
				{
					onbtn.setText(R.string.off);
					onbtn.setTextColor(bottom2);
					onbtn.setBackgroundResource(R.drawable.circle);
					aboveonimage.setVisibility(View.GONE);
					timerimg.setImageResource(R.drawable.larger09);
					onimg.setImageResource(R.drawable.larger11);
					frequencyimg.setImageResource(R.drawable.larger13);
					background.setBackgroundColor(bg1);
					timer.setBackgroundColor(bottom1);
					frequency.setBackgroundColor(bottom1);
					timerchoose.setBackgroundColor(bottom1);
					frequencychoose.setBackgroundColor(bottom1);
					// The worker is stopped before the track is released; a runnable it already
					// posted sees isOn false and does nothing.
					if (thread != null)
					{
						thread.interrupt();
						thread = null;
					}
					stopSound();
					moscomeanim();
				}
			}
		});

		startbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are expected to hold integers. The focus listeners below clamp them
				// and replace bad text with "00". A tap on the button does not move the focus, so
				// the focused field's listener is run here.
				View f = MainActivity.this.getCurrentFocus();
				if (f instanceof EditText)
				{
					f.getOnFocusChangeListener().onFocusChange(f, false);
				}
				// For example 01:30:05 gives 3600 + 1800 + 5 = 5405 seconds; the largest clamped
				// value, 23:59:59, gives 86399.
				time = Integer.parseInt(currenthour.getText().toString()) * ONE_HOUR
						+ (Integer.parseInt(currentminute.getText().toString()) * 60)
						+ Integer.parseInt(currentsecond.getText().toString());

				InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				View o = MainActivity.this.getCurrentFocus();
				if (o != null)
				{
					inputMethodManager.hideSoftInputFromWindow(o.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// While off, only time is updated here.
				if (isOn == true)
				{
					onbtn.setText(R.string.on);

					// A zero total means no timer: time becomes -1 and the tone keeps playing with
					// no countdown.
					if (time > 0)
					{
						timeremain = time;
						// stopSound releases the current track and cancels any earlier countdown
						// before a fresh track and countdown start; the start button stays
						// disabled until reset or the countdown ends.
						stopSound();
						playSound();
						countDown(timeremain);
						startbtn.setEnabled(false);
						startbtn.setTextColor(bottom3);
						startbtn.setBackgroundResource(R.drawable.startbtnbg_on);
					}
					else
					{
						time = -1;
					}
				}
			}
		});

		mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekArc seekArc)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc)
			{
			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
			{
				// Progress 50, for example, gives 5000 + 50 * 170 = 13500 Hz, shown as 13.5.
				freqOfTone = MIN_FREQUENCY + (progress * DIFFERENCE);
				currentfrequency.setText(String.valueOf(freqOfTone / 1000.0));

				// The new buffer is built first so the restarted track plays the new frequency
				// straight away. While off, the buffer waits for the next switch-on.
				genTone();
				if (isOn == true)
				{
					clearSound();
					playSound();
				}
			}
		});

		currenthour.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				try
				{
					// Clamps to 0..23 and pads single digits, so "7" becomes "07" and "30" becomes
					// "23"; text that does not parse, including empty text, becomes "00". It runs
					// on gaining and on losing focus, since hasFocus is not checked.
					int h = Integer.parseInt(currenthour.getText().toString());
					if (h > 23)
					{
						currenthour.setText("23");
					}
					else
					{
						if (h < 0)
						{
							currenthour.setText("00");
						}
						else
						{
							if (h < 10)
							{
								currenthour.setText("0" + h);
							}
						}
					}
				} catch (Exception e)
				{
					currenthour.setText("00");
				}
			}
		});

		currentminute.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				try
				{
					// Same rule with a ceiling of 59, so "75" becomes "59".
					int m = Integer.parseInt(currentminute.getText().toString());
					if (m > 59)
					{
						currentminute.setText("59");
					}
					else
					{
						if (m < 0)
						{
							currentminute.setText("00");
						}
						else
						{
							if (m < 10)
							{
								currentminute.setText("0" + m);
							}
						}
					}
				} catch (Exception e)
				{
					currentminute.setText("00");
				}
			}
		});

		currentsecond.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				try
				{
					// Same clamping as the minutes, 0..59.
					int s = Integer.parseInt(currentsecond.getText().toString());
					if (s > 59)
					{
						currentsecond.setText("59");
					}
					else
					{
						if (s < 0)
						{
							currentsecond.setText("00");
						}
						else
						{
							if (s < 10)
							{
								currentsecond.setText("0" + s);
							}
						}
					}
				} catch (Exception e)
				{
					currentsecond.setText("00");
				}
			}
		});

		reset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acts only once a timer has been started; if the tone is on it keeps playing with
				// time at -1, so the restarts go on with no countdown.
				if (time > 0)
				{
					startbtn.setEnabled(true);
					startbtn.setTextColor(start);
					startbtn.setBackgroundResource(R.drawable.startbtnbg);
					timeremain = time = -1;
					secondToTimeString(ONE_HOUR);
					mTimerArc.setProgress(1000);
					if (countdowntimer != null)
						countdowntimer.cancel();
				}
			}
		});

		creditBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, CreditActivity.class);
				startActivity(intent);
			}
		});
	}

	private void genTone()
	{
		// 441000 samples at 44100 Hz last 10 seconds, at two bytes each.
		double sample[] = new double[441000];
		byte generatedSnd[] = new byte[2 * 441000];

		for (int i = 0; i < 441000; ++i)
		{
			// The phase advances by 2π·freq/sampleRate per sample; at 22000 Hz one cycle spans
			// 44100 / 22000, about 2.0 samples.
			sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
		}
		int idx = 0;
		for (final double dVal : sample)
		{
			// Each sample is scaled to 16 bits and stored low byte first, the order
			// ENCODING_PCM_16BIT uses; for example 1.0 becomes 32767, stored as 0xFF then 0x7F.
			final short val = (short) (dVal * Short.MAX_VALUE);
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
		// The field is replaced only once the buffer is complete, so playSound sees the old tone
		// or the new one as a whole.
		this.generatedSnd = generatedSnd;
	}

	private void playSound()
	{
		// In static mode the whole 10-second tone is written once and plays through once without
		// looping, which is why the worker restarts it.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		audioTrack.play();
	}

	private void clearSound()
	{
		// Used between restarts and on frequency changes; unlike stopSound it leaves the countdown
		// running, so a timer survives them.
		if (audioTrack != null)
		{
			audioTrack.stop();
			audioTrack.release();
		}
	}

	private void stopSound()
	{
		if (audioTrack != null)
		{
			try
			{
				// Exceptions from stop are ignored so the release and the countdown cancel below
				// still run.
				audioTrack.stop();
			} catch (Exception e)
			{
			}
			audioTrack.release();
		}
		// Cancelling here means every switch-off also ends any running countdown, while timeremain
		// keeps its last value.
		if (countdowntimer != null)
		{
			countdowntimer.cancel();
		}
	}

	private void countDown(int t)
	{
		Log.e("", "### start countdown");
		lock = false;
		// Ticks every 10 ms for t seconds; the largest input, 86399, gives 86399000 ms, within int
		// range.
		countdowntimer = new CountDownTimer(t * 1000, 10)
		{

			@Override
			public void onTick(long millisUntilFinished)
			{
				// Rounds the seconds up: 59500 ms left gives 59 + 1 = 60, so the display does not
				// drop a second early.
				timeremain = ((int) (millisUntilFinished / 1000)) + 1;
				secondToTimeString(timeremain);
				// countDown is only started with time above zero; since time is in seconds, millis
				// / time is the thousandths left of the full length, so with time 3600 and 1800000
				// ms left the arc shows 500 of 1000, even when resuming from timeremain.
				mTimerArc.setProgress((int) (millisUntilFinished / time));
			}

			@Override
			public void onFinish()
			{
				// The timer's end switches everything off as the on button does.
				resetCounter();
			}

		}.start();
	}

	/**
	 * Returns to the off state with no timer: audio stopped, controls recoloured, start
	 * re-enabled, time and timeremain at -1, 01:00:00 with a full arc, the on panel shown and the
	 * worker stopped; isOn is cleared directly, without the on button's toggle.
	 */
	private void resetCounter()
	{
		stopSound();
		onbtn.setText(R.string.off);
		onbtn.setTextColor(bottom2);
		onbtn.setBackgroundResource(R.drawable.circle);
		aboveonimage.setVisibility(View.GONE);
		timerimg.setImageResource(R.drawable.larger09);
		onimg.setImageResource(R.drawable.larger11);
		frequencyimg.setImageResource(R.drawable.larger13);
		background.setBackgroundColor(bg1);
		timer.setBackgroundColor(bottom1);
		frequency.setBackgroundColor(bottom1);
		timerchoose.setBackgroundColor(bottom1);
		onchoose.setBackgroundColor(choose1);
		frequencychoose.setBackgroundColor(bottom1);
		isOn = false;
		startbtn.setEnabled(true);
		startbtn.setTextColor(start);
		startbtn.setBackgroundResource(R.drawable.startbtnbg);
		time = timeremain = -1;
		secondToTimeString(ONE_HOUR);
		mTimerArc.setProgress(1000);
		if (countdowntimer != null)
			countdowntimer.cancel();
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		timerview.setVisibility(View.GONE);
		onview.setVisibility(View.VISIBLE);
		frequencyview.setVisibility(View.GONE);
		moscomeanim();

	}

	/**
	 * For example 3725 seconds gives 01:02:05; hours are not wrapped at 24.
	 */
	private void secondToTimeString(int second)
	{
		int h = second / ONE_HOUR;
		int m = (second / 60) % 60;
		int s = second % 60;
		currenthour.setText(String.format("%02d", h));
		currentminute.setText(String.format("%02d", m));
		currentsecond.setText(String.format("%02d", s));
	}

	/**
	 * Multiplies by densityDpi / 160, the DENSITY_DEFAULT baseline.
	 */
	private static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// For example, 6 dp at 480 dpi is 18 px.
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	private void mosawayanim()
	{
		// Moves each of the three images 240 dp diagonally away, mos1 up-left, mos2 down-left and
		// mos3 up-right, each over a random 1000 to 1999 ms; fill-after holds them at the end
		// position.
		Random r = new Random();

		int duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation1 = new TranslateAnimation(0, -convertDpToPixel(240, this), 0,
				-convertDpToPixel(240, this));
		tanimation1.setDuration(duration);
		tanimation1.setFillEnabled(true);
		tanimation1.setFillAfter(true);
		mos1.startAnimation(tanimation1);

		duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation2 = new TranslateAnimation(0, -convertDpToPixel(240, this), 0,
				convertDpToPixel(240, this));
		tanimation2.setDuration(duration);
		tanimation2.setFillEnabled(true);
		tanimation2.setFillAfter(true);
		mos2.startAnimation(tanimation2);

		duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation3 = new TranslateAnimation(0, convertDpToPixel(240, this), 0,
				-convertDpToPixel(240, this));
		tanimation3.setDuration(duration);
		tanimation3.setFillEnabled(true);
		tanimation3.setFillAfter(true);
		mos3.startAnimation(tanimation3);
	}

	/**
	 * The reverse of mosawayanim: each image starts from the offset it was left at and returns to
	 * its layout position.
	 */
	private void moscomeanim()
	{
		Random r = new Random();

		int duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation1 = new TranslateAnimation(-convertDpToPixel(240, this), 0,
				-convertDpToPixel(240, this), 0);
		tanimation1.setDuration(duration);
		tanimation1.setFillEnabled(true);
		tanimation1.setFillAfter(true);
		mos1.startAnimation(tanimation1);

		duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation2 = new TranslateAnimation(-convertDpToPixel(240, this), 0,
				convertDpToPixel(240, this), 0);
		tanimation2.setDuration(duration);
		tanimation2.setFillEnabled(true);
		tanimation2.setFillAfter(true);
		mos2.startAnimation(tanimation2);

		duration = r.nextInt(1000) + 1000;
		TranslateAnimation tanimation3 = new TranslateAnimation(convertDpToPixel(240, this), 0,
				-convertDpToPixel(240, this), 0);
		tanimation3.setDuration(duration);
		tanimation3.setFillEnabled(true);
		tanimation3.setFillAfter(true);
		mos3.startAnimation(tanimation3);
	}
}
