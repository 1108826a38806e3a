/*
 * Main screen that shows the speed text broadcast by the indicator service, starts or stops that
 * service as settings change, and offers share, rate and contact actions. The broadcast receiver
 * and the preference listener are added in onResume and removed in onPause, so the text and
 * setting reactions only update while the screen is in front. The default shared preferences are
 * the common state: this activity reads indicatorEnabled, and ServiceController copies the stored
 * settings into the service intent and writes indicatorStarted.
 */
package com.mivivia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.mivivia.util.ServiceController;
import com.mivivia.util.ShareImage;

public final class MainActivity extends AppCompatActivity {
    private TextView speedText;
    private SharedPreferences prefs;
    private ImageView contactButton, shareButton, rateButton;
    /**
     * Built in onCreate and first used in onResume, which the lifecycle always runs afterwards.
     */
    private IntentFilter receiverFilter;

    /**
     * Toggling indicatorEnabled starts or stops the service and shows or hides the text. Any other
     * setting change calls start again, because start copies the current preferences into the
     * intent, so the running service gets the new values.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("indicatorEnabled")) {
                if (!prefs.getBoolean("indicatorEnabled", true)) {
                    stopIndicator();
                    speedText.setVisibility(View.GONE);
                } else {
                    startIndicator();
                    speedText.setVisibility(View.VISIBLE);
                }

                return;
            }

            // indicatorStarted is written by ServiceController on every start and stop, so
            // reacting to it would set off another start from inside this listener.
            if (key.equals("startOnBoot") || key.equals("indicatorStarted")) {
                return;
            }

            //Restart the indicator with the changed settings, unless the user turned it off
            if (!prefs.getBoolean("indicatorEnabled", true)) {
                return;
            }
            startIndicator();
            speedText.setVisibility(View.VISIBLE);
        }
    };
    private BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The null check comes first because getAction can return null and calling equals on
            // it would throw.
            if (intent.getAction() != null && intent.getAction().equals("com.mivivia.broadcast.string")) {
                String receivedValue = intent.getStringExtra("Data");
                //set Speed in TextView
                speedText.setText(receivedValue);
            }
        }
    };

    private void shareApp() {
        String message = "Hey guys,\nLook at awesome Internet Speed Meter App\n" +
                "https://play.google.com/store/apps/details?id=" + getPackageName();

        // Stays null if building the image fails, and the share then goes out with the text only.
        Uri uri = null;
        try {
            uri = ShareImage.getImageUri(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        if (uri != null) {
            share.putExtra(Intent.EXTRA_STREAM, uri);
        }
        share.setType("image/*");

        startActivity(Intent.createChooser(share, "Share with..."));
    }

    private void startIndicator() {
        ServiceController.start(this);
    }

    private void stopIndicator() {
        ServiceController.stop(this);
    }

    /**
     * shareApp runs only from onGranted, so nothing is shared until every permission in
     * ShareImage.permissions is granted.
     */
    public void checkPermissionsThenShare() {
        String[] permissions = ShareImage.permissions;
        String rationale = getString(R.string.permission);
        Permissions.Options options = new Permissions.Options();
        options.a("Permissions");
        Permissions.check(this, permissions, rationale, options, new PermissionHandler() {
            @Override
            public void onGranted() {
                shareApp();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        speedText = findViewById(R.id.txtSpeed);
        contactButton = findViewById(R.id.imgContactUs);
        shareButton = findViewById(R.id.imgShare);
        rateButton = findViewById(R.id.imgRate);

        // The default preferences are the store ServiceController reads and writes; PrefsHelper
        // uses a separate named file.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On a first launch the key is absent, the default true applies, and the service starts.
        if (prefs.getBoolean("indicatorEnabled", true)) {
            startIndicator();
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsThenShare();
            }
        });
        ///rate
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme opens a store app; if none is installed,
                    // ActivityNotFoundException sends the user to the web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        //Contact us
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The leading blank lines leave room for the user's message above the device
                // details; the version text here is also used in the subject below and must be
                // kept in step with it.
                String result = "\n\n\n\n\n---------------------" +
                        "\nAPPLICATION : " + MainActivity.this.getString(R.string.app_name) +
                        "\nSDK.VERSION : " + Build.VERSION.SDK_INT +
                        "\nBRAND : " + Build.BRAND +
                        "\nMANUFACTURER : " + Build.MANUFACTURER +
                        "\nMODEL : " + Build.MODEL +
                        "\nCOUNTRY : " + getResources().getConfiguration().locale.getCountry() +
                        "\nVERSION : 1.1.3";

                String appName = MainActivity.this.getString(R.string.app_name);

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " - 1.1.3");
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_TEXT, result);
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });

        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.mivivia.broadcast.string");

    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(speedReceiver);
        super.onPause();

        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Registered last, after the listener, so both are live before any speed update is shown.
        registerReceiver(speedReceiver, receiverFilter);
    }
}
