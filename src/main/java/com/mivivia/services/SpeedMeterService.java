/*
 * Runs as a foreground service that measures device-wide network throughput about once a second
 * and shows it in an ongoing notification. The total speed is drawn into the status-bar icon, and
 * the down and up speeds appear in a custom layout. onCreate samples the TrafficStats counters and
 * builds the notification. onStartCommand applies settings from the start intent, enters the
 * foreground and starts a Handler loop whose task calls updateSpeed and reposts itself. A screen
 * receiver pauses that loop and lowers the priority while the screen is off, restoring both when
 * the screen is usable again; each update also broadcasts the formatted text.
 */
package com.mivivia.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import com.mivivia.MainActivity;
import com.mivivia.R;

import java.util.Locale;

public final class SpeedMeterService extends Service
{

	private static final String TAG = SpeedMeterService.class.getSimpleName();

	/**
	 * Created on the thread running onCreate, which for a service is the main thread, so
	 * updateTask and the receiver callbacks all run on one thread and share the fields below
	 * without locking.
	 */
	private final Handler handler = new Handler();

	private NotificationManager notificationManager;
	/**
	 * Kept for the whole service life and changed in place; each update sets a new icon, content
	 * and priority on it and then builds a fresh Notification.
	 */
	private Notification.Builder notificationBuilder;
	/**
	 * Base template holding the settings-button visibility and click intent; updateSpeed clones it
	 * on each tick, so the speed text is always applied to a copy of this template.
	 */
	private RemoteViews notificationViews;

	/**
	 * One formatter per figure: totalSpeed feeds the drawn icon, while downSpeed and upSpeed feed
	 * the notification text.
	 */
	private SpeedValue totalSpeed;
	private SpeedValue downSpeed;
	private SpeedValue upSpeed;

	private KeyguardManager keyguardManager;

	/* Network Stats */
	private long lastRxBytes = 0;
	/**
	 * Together with lastRxBytes, these hold the counters and wall-clock time of the previous
	 * sample; updateSpeed measures from them and then overwrites them.
	 */
	private long lastTxBytes = 0;
	private long lastTimeMillis = 0;
	/**
	 * Set from the indicatorSpeedUnit setting; when true, SpeedValue multiplies bytes by 8 and
	 * picks bit units.
	 */
	private boolean useBits = false;

	/* Icon drawings */
	private Paint textPaint;
	private Paint unitPaint;
	/**
	 * A 96x96 alpha-only bitmap reused for every icon; canvas draws into it.
	 */
	private Bitmap iconBitmap;
	private Canvas canvas;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.e(TAG, "Marshmallow and above");
		// The baseline is sampled here so the first update measures only traffic since creation,
		// not the counters' totals since boot.
		this.lastRxBytes = TrafficStats.getTotalRxBytes();
		this.lastTxBytes = TrafficStats.getTotalTxBytes();
		this.lastTimeMillis = System.currentTimeMillis();
		this.totalSpeed = new SpeedValue();
		this.downSpeed = new SpeedValue();
		this.upSpeed = new SpeedValue();

		// Must run before buildNotification, which calls drawIcon and so needs the paints, the
		// canvas and the SpeedValue objects created above.
		this.initPaints();
		this.buildNotification();
	}


	/**
	 * Self-rescheduling loop: each run updates once and then reposts itself one second later,
	 * until stopUpdates removes it.
	 */
	private final Runnable updateTask = new Runnable()
	{
		@Override
		public void run()
		{
			SpeedMeterService.this.updateSpeed();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.stopUpdates();
		// Pairs with the registration that applySettings performs on every start command.
		this.unregisterReceiver(this.screenReceiver);
		// Passing true also removes the ongoing notification.
		this.stopForeground(true);
	}

	/**
	 * Priority chosen by the settings; restorePriority returns to it after the screen-off drop to
	 * PRIORITY_MIN.
	 */
	private int priority;
	private boolean onLockScreen;
	/**
	 * Becomes true after the first start command; applySettings uses it to tell that a receiver is
	 * already registered.
	 */
	private boolean foregroundStarted = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_REDELIVER_INTENT the last start intent comes back after a restart, so the
		// same settings are applied again.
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

	/**
	 * Applies a start intent's settings to the shared builder and template, then registers the
	 * screen receiver with a filter that depends on the lock-screen option; missing keys take the
	 * defaults shown.
	 */
	private void applySettings(Bundle settings) {
		boolean showSettingsButton = settings.getBoolean("showSettingsButton", false);
		if (showSettingsButton)
			this.notificationViews.setViewVisibility(R.id.notificationSettings, View.VISIBLE);
		else
			this.notificationViews.setViewVisibility(R.id.notificationSettings, View.GONE);

		String notifPriority = settings.getString("notificationPriority", "max");
		// An unrecognised string matches no case and keeps the previous priority, which is 0
		// before any setting has been applied.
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

		// With lock-screen display on, the notification is public there. Otherwise it is secret,
		// and USER_PRESENT is also watched, because SCREEN_ON alone does not mean the device was
		// unlocked.
		this.onLockScreen = settings.getBoolean("notificationOnLockScreen", false);
		if (this.onLockScreen) {
			this.notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		else {
			this.notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.setPriority(999);
		}

		// On later start commands the receiver is still registered from the previous call, so it
		// is removed before being registered again with the new filter.
		if (this.foregroundStarted)
			this.unregisterReceiver(this.screenReceiver);
		this.registerReceiver(this.screenReceiver, intentFilter);

		// Only the exact string bps selects bits; the default Bps and any other value keep bytes.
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
				// The loop is stopped first, and then one update is run by hand so the
				// notification is reissued with the lowered priority and the latest figures.
				SpeedMeterService.this.stopUpdates();
				if (!SpeedMeterService.this.onLockScreen)
					SpeedMeterService.this.setMinPriority();
				SpeedMeterService.this.updateSpeed();
				return;
			}

			boolean shouldRestore = false;

			// When the screen turns on behind a locked keyguard and the notification is hidden
			// there, resuming waits for USER_PRESENT instead.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				shouldRestore = SpeedMeterService.this.onLockScreen || !SpeedMeterService.this.keyguardManager.isKeyguardLocked();
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				shouldRestore = true;

			if (shouldRestore)
			{
				SpeedMeterService.this.restorePriority();
				SpeedMeterService.this.startUpdates();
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
		// Removing first keeps a single pending run, so repeated starts from start commands and
		// screen events never stack several one-second loops.
		this.handler.removeCallbacks(this.updateTask);
		this.handler.post(this.updateTask);
	}

	/**
	 * Example: 1,200,000 bytes received and 300,000 sent over 1000 ms give a total of 1,500,000
	 * B/s, shown as 1.5 in the MBps unit, with down 1.2 and up 300 in the kBps unit.
	 */
	private void updateSpeed()
	{
		long currentRxBytes = TrafficStats.getTotalRxBytes();
		long currentTxBytes = TrafficStats.getTotalTxBytes();
		long rxBytes = currentRxBytes - this.lastRxBytes;
		long txBytes = currentTxBytes - this.lastTxBytes;
		long currentTimeMillis = System.currentTimeMillis();
		// Uses wall-clock time, so timeDiff is the real gap between samples and can be much longer
		// than a second after a screen-off pause; a zero or negative gap yields a speed of 0 in
		// setSpeedOverTime.
		long timeDiff = currentTimeMillis - this.lastTimeMillis;
		this.totalSpeed.setSpeedOverTime(rxBytes + txBytes, timeDiff);
		this.downSpeed.setSpeedOverTime(rxBytes, timeDiff);
		this.upSpeed.setSpeedOverTime(txBytes, timeDiff);

		this.notificationBuilder.setSmallIcon(this.drawIcon(this.totalSpeed));

		// Cloning keeps the text set below off the template, which keeps only the fixed settings.
		RemoteViews views = this.notificationViews.clone();

		String notifString = String.format(Locale.ENGLISH, this.getString(R.string.notif_up_down_speed), this.downSpeed.text, this.downSpeed.unit, this.upSpeed.text, this.upSpeed.unit);
		views.setTextViewText(R.id.notificationText, notifString);
		this.notificationBuilder.setContent(views);

		Intent speedBroadcast = new Intent();
		speedBroadcast.setAction("com.mivivia.broadcast.string");
		speedBroadcast.putExtra("Data", notifString);
		// Carries only an action, so receivers registered for com.mivivia.broadcast.string get the
		// same text as the notification.
		this.sendBroadcast(speedBroadcast);

		// Uses the same id as startForeground, so this replaces the foreground notification rather
		// than adding another.
		this.notificationManager.notify(1, this.notificationBuilder.build());

		// Saved only after all of the above, so the next tick measures from this sample.
		this.lastRxBytes = currentRxBytes;
		this.lastTxBytes = currentTxBytes;
		this.lastTimeMillis = currentTimeMillis;
	}

	private void initPaints() {
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextSize(65);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		Typeface tf = ResourcesCompat.getFont(this, R.font.condensed_numeric_bold);
		this.textPaint.setTypeface(tf);

		this.unitPaint = new Paint();
		this.unitPaint.setAntiAlias(true);
		this.unitPaint.setTextSize(40);
		this.unitPaint.setTextAlign(Paint.Align.CENTER);
		this.unitPaint.setTypeface(Typeface.DEFAULT_BOLD);

		this.iconBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ALPHA_8);
		this.canvas = new Canvas(this.iconBitmap);
	}

	private Icon drawIcon(SpeedValue currentSpeedValue) {
		// CLEAR mode wipes the previous frame, since the same bitmap is reused. An x of 48 centres
		// both texts; the number's baseline sits at 52 and the smaller unit's at 95, near the
		// bottom edge.
		this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		this.canvas.drawText(currentSpeedValue.text, 48, 52, textPaint);
		this.canvas.drawText(currentSpeedValue.unit, 48, 95, unitPaint);
		return Icon.createWithBitmap(this.iconBitmap);
	}

	/**
	 * Builds the template and builder once; later code only changes priority, visibility, icon and
	 * content on them.
	 */
	private void buildNotification() {
		this.notificationViews = new RemoteViews(this.getPackageName(), R.layout.view_indicator_notification);
		this.notificationViews.setImageViewBitmap(R.id.notificationIcon, this.iconBitmap);

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		this.notificationViews.setOnClickPendingIntent(R.id.notificationSettings, pIntent);

		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		String channelId = this.getString(R.string.default_notification_channel_id);
		String channelName = this.getString(R.string.app_name);

		// Notification channels exist from Android O; low importance and a null sound keep the
		// once-a-second reissue silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			chan.setSound(null, null);
			this.notificationManager.createNotificationChannel(chan);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.notificationBuilder = new Notification.Builder(this, channelId);
		}
		else {
			this.notificationBuilder = new Notification.Builder(this);
		}

		this.notificationBuilder.setSmallIcon(this.drawIcon(this.totalSpeed));
		// Initial values only; applySettings overrides priority and visibility on the first start
		// command.
		this.notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		this.notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
		this.notificationBuilder.setContent(this.notificationViews);
		// Ongoing and not auto-cancelled, so the notification stays until stopForeground removes
		// it.
		this.notificationBuilder.setOngoing(true);
		this.notificationBuilder.setAutoCancel(false);
		this.notificationBuilder.setShowWhen(false);
		this.notificationBuilder.setLocalOnly(true);

		// Fetched here for the keyguard check in screenReceiver.
		this.keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
	}


	/**
	 * Turns a speed into display text and unit using decimal thresholds: below 1,000,000 it shows
	 * whole kilo units, below 10,000,000 mega with one decimal, below 100,000,000 whole mega, and
	 * from there up the plus99 string. It is an inner class because it reads useBits and the
	 * service's strings.
	 */
	private class SpeedValue
	{
		String text;
		String unit;

		SpeedValue()
		{
			this.setSpeed(0L);
		}

		SpeedValue setSpeed(long bytesPerSec)
		{
			long value;

			// Example: 200,000 B/s becomes 1,600,000 and shows as 1.6 in the Mbps unit.
			if (SpeedMeterService.this.useBits)
				bytesPerSec *= 8;

			if (bytesPerSec < 1000000L) {
				unit = SpeedMeterService.this.getString(SpeedMeterService.this.useBits ? R.string.kbps : R.string.kBps);
				// Integer division truncates: 999,999 gives 999, and anything under 1,000 gives 0.
				value = bytesPerSec / 1000L;
			}
			else if (bytesPerSec < 1000000) {
				this.text = SpeedMeterService.this.getString(R.string.dash);
				this.unit = SpeedMeterService.this.getString(R.string.dash);
				return this;
			}
			else {
				unit = SpeedMeterService.this.getString(SpeedMeterService.this.useBits ? R.string.Mbps : R.string.MBps);
				if (bytesPerSec < 10000000L) {
					this.text = String.format(Locale.ENGLISH, "%.1f", ((double) bytesPerSec) / 1000000.0);
					return this;
				}
				else if (bytesPerSec >= 100000000) {
					this.text = SpeedMeterService.this.getString(R.string.plus99);
					return this;
				}
				// Example: 25,600,000 gives 25.
				value = bytesPerSec / 1000000L;
			}

			this.text = String.valueOf(value);
			return this;
		}

		/**
		 * Example: 3,000 bytes over 1500 ms give 3,000,000 / 1500 = 2,000 B/s, shown as 2.
		 * Multiplying before dividing keeps precision for short gaps.
		 */
		SpeedValue setSpeedOverTime(long bytes, long millis)
		{
			long bytesPerSec = 0L;
			if (millis > 0)
				bytesPerSec = bytes * 1000L / millis;
			return this.setSpeed(bytesPerSec);
		}
	}

}
