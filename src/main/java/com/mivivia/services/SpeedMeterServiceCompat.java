/*
 * Measures device-wide network throughput about once a second in a foreground service and shows
 * the down and up speeds in an ongoing NotificationCompat notification. The status-bar icon is a
 * drawable picked by speed band instead of a drawn bitmap. onCreate takes the first TrafficStats
 * sample and builds the notification. onStartCommand applies settings from the start intent,
 * enters the foreground and starts a self-reposting Handler task that calls updateSpeed. A screen
 * receiver stops that task and lowers the priority while the screen is off and resumes both once
 * the screen is usable; every update also broadcasts its text.
 */
package com.mivivia.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.mivivia.MainActivity;
import com.mivivia.R;

import java.util.Locale;

public final class SpeedMeterServiceCompat extends Service
{

	private static final String TAG = SpeedMeterServiceCompat.class.getSimpleName();

	/**
	 * Bound to the main thread's looper when the service is created, so the update task and the
	 * screen receiver run on one thread and share fields without locking.
	 */
	private final Handler handler = new Handler();

	private NotificationManager notificationManager;
	/**
	 * A single builder reused for the service's life; updates change its icon, content and
	 * priority and rebuild the notification from it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The template cloned on each update, so the per-tick text never accumulates on it.
	 */
	private RemoteViews notificationViews;

	/**
	 * CompatSpeedValue keeps only text, so the numeric total for the icon is recomputed separately
	 * in updateSpeed.
	 */
	private CompatSpeedValue totalSpeed;
	private CompatSpeedValue downSpeed;
	private CompatSpeedValue upSpeed;

	private KeyguardManager keyguardManager;

	/* Network Stats */
	private long lastRxBytes = 0;
	/**
	 * Counters and wall-clock time of the last sample; each update computes deltas against them
	 * and then stores the new values.
	 */
	private long lastTxBytes = 0;
	private long lastTimeMillis = 0;
	/**
	 * True only when the indicatorSpeedUnit setting is exactly bps; it makes CompatSpeedValue
	 * scale by 8 and use bit units.
	 */
	private boolean useBits = false;

	/* Icon drawings */
	private Paint textPaint;
	private Paint unitPaint;
	private Bitmap iconBitmap;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.e(TAG, "Lollipop and below");
		// The baseline counters start here, so the first update covers only traffic since
		// creation.
		this.lastRxBytes = TrafficStats.getTotalRxBytes();
		this.lastTxBytes = TrafficStats.getTotalTxBytes();
		this.lastTimeMillis = System.currentTimeMillis();
		this.totalSpeed = new CompatSpeedValue();
		this.downSpeed = new CompatSpeedValue();
		this.upSpeed = new CompatSpeedValue();

		this.initPaints();
		// initPaints must come first because buildNotification hands iconBitmap to the layout.
		this.buildNotification();
	}


	/**
	 * Each run performs one update and schedules the next a second later; stopUpdates breaks the
	 * chain by removing the pending run.
	 */
	private final Runnable updateTask = new Runnable()
	{
		@Override
		public void run()
		{
			SpeedMeterServiceCompat.this.updateSpeed();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.stopUpdates();
		// Undoes the registration from the latest applySettings call.
		this.unregisterReceiver(this.screenReceiver);
		this.stopForeground(true);
	}

	/**
	 * Restored by restorePriority after the screen-off drop to PRIORITY_MIN.
	 */
	private int priority;
	private boolean onLockScreen;
	/**
	 * Set after the first startForeground call; from then on applySettings knows the receiver is
	 * already registered and unregisters it before registering again.
	 */
	private boolean foregroundStarted = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings arrive as start-intent extras; START_REDELIVER_INTENT hands the last intent
		// back after a restart.
		// An intent without extras applies the defaults, which also registers the screen receiver
		// that later starts and onDestroy unregister.
		Bundle settings = intent.getExtras();
		this.applySettings(settings != null ? settings : new Bundle());

		if (!this.foregroundStarted) {
			this.startForeground(1, this.notificationBuilder.build());
			this.foregroundStarted = true;
		}

		this.startUpdates();

		return START_REDELIVER_INTENT;
	}

	private void applySettings(Bundle settings) {
		boolean showSettingsButton = settings.getBoolean("showSettingsButton", false);
		if (showSettingsButton)
			this.notificationViews.setViewVisibility(R.id.notificationSettings, View.VISIBLE);
		else
			this.notificationViews.setViewVisibility(R.id.notificationSettings, View.GONE);

		// A value outside the four cases leaves priority unchanged, which is 0 until some setting
		// is applied.
		String notifPriority = settings.getString("notificationPriority", "max");
		switch (notifPriority) {
			case "low":
				this.priority = Notification.PRIORITY_LOW;
				break;
			case "max":
				this.priority = Notification.PRIORITY_MAX;
				break;
			case "high":
				this.priority = Notification.PRIORITY_HIGH;
				break;
			case "default":
				this.priority = Notification.PRIORITY_DEFAULT;
				break;
		}
		this.notificationBuilder.setPriority(priority);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// When the notification is hidden on the lock screen, USER_PRESENT is added so updates can
		// resume after an unlock, not merely when the screen turns on.
		this.onLockScreen = settings.getBoolean("notificationOnLockScreen", false);
		if (this.onLockScreen) {
			this.notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		else {
			this.notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.setPriority(999);
		}

		if (this.foregroundStarted)
			this.unregisterReceiver(this.screenReceiver);

		this.registerReceiver(this.screenReceiver, intentFilter);

		// Changing units takes effect on the next update, since CompatSpeedValue reads useBits on
		// each call.
		this.useBits = settings.getString("indicatorSpeedUnit", "Bps").equals("bps");

	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
				return;

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				// After stopping the loop, one manual update reissues the notification so the
				// lowered priority is applied at once.
				SpeedMeterServiceCompat.this.stopUpdates();
				if (!SpeedMeterServiceCompat.this.onLockScreen)
					SpeedMeterServiceCompat.this.setMinPriority();
				SpeedMeterServiceCompat.this.updateSpeed();
				return;
			}

			boolean shouldRestore = false;

			// The screen may turn on while still locked; with lock-screen display off, restoring
			// then waits for USER_PRESENT.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				shouldRestore = SpeedMeterServiceCompat.this.onLockScreen || !SpeedMeterServiceCompat.this.keyguardManager.isKeyguardLocked();
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				shouldRestore = true;

			if (shouldRestore)
			{
				SpeedMeterServiceCompat.this.restorePriority();
				SpeedMeterServiceCompat.this.startUpdates();
			}

		}
	};


	private void setMinPriority() {
		this.notificationBuilder.setPriority(Notification.PRIORITY_MIN);
	}

	private void restorePriority() {
		this.notificationBuilder.setPriority(this.priority);
	}


	private void stopUpdates() {
		this.handler.removeCallbacks(this.updateTask);
	}

	private void startUpdates() {
		// Removing any pending run before posting prevents two interleaved one-second loops.
		this.handler.removeCallbacks(this.updateTask);
		this.handler.post(this.updateTask);
	}

	/**
	 * Total speed in bytes per second from the last update; it is 0 before the first one, when
	 * buildNotification picks the initial icon.
	 */
	long iconLevel = 0;

	private void updateSpeed()
	{
		long currentRxBytes = TrafficStats.getTotalRxBytes();
		long currentTxBytes = TrafficStats.getTotalTxBytes();
		long rxBytes = currentRxBytes - this.lastRxBytes;
		long txBytes = currentTxBytes - this.lastTxBytes;
		long currentTimeMillis = System.currentTimeMillis();
		long timeDiff = currentTimeMillis - this.lastTimeMillis;
		this.totalSpeed.setSpeedOverTime(rxBytes + txBytes, timeDiff);
		this.downSpeed.setSpeedOverTime(rxBytes, timeDiff);
		this.upSpeed.setSpeedOverTime(txBytes, timeDiff);

		// The icon level is the total speed in bytes per second, as getIconResource expects.
		this.iconLevel = timeDiff > 0 ? (rxBytes + txBytes) * 1000L / timeDiff : 0L;
		// The compat builder is given a drawable resource id here, so the icon is chosen by band
		// rather than drawn.
		this.notificationBuilder.setSmallIcon(this.getIconResource(this.iconLevel));

		// The clone takes the new text, leaving the template unchanged for the next tick.
		RemoteViews views = this.notificationViews.clone();

		String notifString = String.format(Locale.ENGLISH, this.getString(R.string.notif_up_down_speed), this.downSpeed.text, this.downSpeed.unit, this.upSpeed.text, this.upSpeed.unit);
		views.setTextViewText(R.id.notificationText, notifString);
		this.notificationBuilder.setContent(views);

		Intent speedBroadcast = new Intent();
		speedBroadcast.setAction("com.mivivia.broadcast.string");
		speedBroadcast.putExtra("Data", notifString);
		// Sent with only an action, so registered receivers get the same text as the notification.
		this.sendBroadcast(speedBroadcast);

		// Id 1 matches startForeground, so this updates the foreground notification in place.
		this.notificationManager.notify(1, this.notificationBuilder.build());

		// Stored last, so the next tick measures from this sample.
		this.lastRxBytes = currentRxBytes;
		this.lastTxBytes = currentTxBytes;
		this.lastTimeMillis = currentTimeMillis;
	}

	private void initPaints() {
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextSize(65);
		this.textPaint.setShadowLayer(1, 0, 1, Color.WHITE);
		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		Typeface tf = ResourcesCompat.getFont(this, R.font.condensed_numeric_bold);
		this.textPaint.setTypeface(tf);

		this.unitPaint = new Paint();
		this.unitPaint.setAntiAlias(true);
		this.unitPaint.setTextSize(40);
		this.unitPaint.setTextAlign(Paint.Align.CENTER);
		this.unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.unitPaint.setShadowLayer(1, 0, 1, Color.WHITE);
		this.unitPaint.setColor(Color.WHITE);

		this.iconBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ALPHA_8);
	}

	// Looks up the drawable whose name encodes the speed range
	private int getIconResource(long value) {
		// Uses binary 1024-based thresholds, unlike the decimal ones in CompatSpeedValue.
		String res ="0";

		if(value<1024)
		{
			int cifra = (int)(value/1024)*10;
			res="b" +cifra;
		}
		else
		{
			// Example: 5,000 B/s gives k4, since 5000 / 1024 is 4.
			if((value>=1024)&&(value<1048576))
			{res="k" +(value/1024);}
			else
			{
				// Tenths of a MiB: 2,000,000 / 104857.6 is about 19.07, giving m19; this band
				// spans m10 to m99.
				if((value>=1048576)&&(value<10485760))
				{res="m" +((int)(value/104857.6));}
				else
				{
					// Whole MiB with an inclusive upper bound: 15,000,000 gives mm14, and
					// 20,971,520 gives mm20.
					if((value>=10485760)&&(value<=20971520))
					{
						res="mm" +(value/1048576);
					}
					else
					{
						if(value>20971520)
						{
							// Every speed above 20 MiB/s shares this one drawable.
							res="mmm20";
						}
					}
				}
			}

		}
		// Resolves the name among this package's drawables at run time, so each name built above
		// must exist as a drawable resource; getIdentifier returns 0 when none matches.
		return getResources().getIdentifier(res, "drawable", this.getPackageName());
	}

	/**
	 * Builds the template and builder once, using NotificationCompat and a channel id without
	 * creating a channel here.
	 */
	private void buildNotification() {
		this.notificationViews = new RemoteViews(this.getPackageName(), R.layout.view_indicator_notification_compat);
		this.notificationViews.setImageViewBitmap(R.id.notificationIcon, this.iconBitmap);

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		this.notificationViews.setOnClickPendingIntent(R.id.notificationSettings, pIntent);

		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		String channelId = this.getString(R.string.default_notification_channel_id);

		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		this.notificationBuilder = new NotificationCompat.Builder(this,channelId);
		this.notificationBuilder.setSmallIcon(getIconResource(this.iconLevel));
		this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		// Initial visibility and priority; the first applySettings call replaces both.
		this.notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
		this.notificationBuilder.setContent(this.notificationViews);
		this.notificationBuilder.setOngoing(true);
		this.notificationBuilder.setAutoCancel(false);
		// A null sound keeps the once-a-second reissue silent.
		this.notificationBuilder.setSound(null);
		this.notificationBuilder.setShowWhen(false);
		this.notificationBuilder.setLocalOnly(true);

		// Needed by screenReceiver to test whether the keyguard is still locked when the screen
		// turns on.
		this.keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
	}


	/**
	 * Formats one speed as text and unit: below 1,000,000 it shows whole kilo units, below
	 * 10,000,000 mega with one decimal, below 100,000,000 whole mega, and otherwise the plus99
	 * string.
	 */
	private class CompatSpeedValue
	{
		String text;
		String unit;

		CompatSpeedValue()
		{
			this.setSpeed(0L);
		}

		CompatSpeedValue setSpeed(long bytesPerSec)
		{
			long value;

			// Example in bits: 500,000 B/s becomes 4,000,000, shown as 4.0 in the Mbps unit.
			if (SpeedMeterServiceCompat.this.useBits)
				bytesPerSec *= 8;

			if (bytesPerSec < 1000000L) {
				unit = SpeedMeterServiceCompat.this.getString(SpeedMeterServiceCompat.this.useBits ? R.string.kbps : R.string.kBps);
				// Truncating division: 640,500 gives 640.
				value = bytesPerSec / 1000L;
			}
			else if (bytesPerSec < 1000000) {
				this.text = SpeedMeterServiceCompat.this.getString(R.string.dash);
				this.unit = SpeedMeterServiceCompat.this.getString(R.string.dash);
				return this;
			}
			else {
				unit = SpeedMeterServiceCompat.this.getString(SpeedMeterServiceCompat.this.useBits ? R.string.Mbps : R.string.MBps);
				if (bytesPerSec < 10000000L) {
					// One decimal, formatted in Locale.ENGLISH so the separator is always a dot:
					// 2,340,000 gives 2.3.
					this.text = String.format(Locale.ENGLISH, "%.1f", ((double) bytesPerSec) / 1000000.0);
					return this;
				}
				else if (bytesPerSec >= 100000000) {
					this.text = SpeedMeterServiceCompat.this.getString(R.string.plus99);
					return this;
				}
				// Example: 48,900,000 gives 48.
				value = bytesPerSec / 1000000L;
			}

			this.text = String.valueOf(value);
			return this;
		}

		/**
		 * Converts a byte delta over a time gap into bytes per second, falling back to 0 when the
		 * gap is zero or negative. Example: 10,000 bytes over 2000 ms give 5,000 B/s, shown as 5.
		 */
		CompatSpeedValue setSpeedOverTime(long bytes, long millis)
		{
			long bytesPerSec = 0L;
			if (millis > 0)
				bytesPerSec = bytes * 1000L / millis;
			return this.setSpeed(bytesPerSec);
		}
	}

}
