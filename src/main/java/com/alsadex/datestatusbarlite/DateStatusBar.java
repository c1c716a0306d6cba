/*
 * Settings screen for a notification that shows today's date as a status-bar icon. On creation it
 * asks for the notification permission on Android 13 and later, starts a banner ad and loads one
 * interstitial, and reads four saved settings. It then wires the checkboxes, the colour spinner
 * and the start/stop buttons, and restarts the notification if the settings say it was running.
 * Every change goes through startService or stopService, which hand off to DateStatusBarChanged;
 * their restart flag decides whether the saved flags and the controls change too. saveState writes
 * all four fields together, so set the fields before calling it.
 */
package com.alsadex.datestatusbarlite;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class DateStatusBar extends Activity {



    public static final boolean IS_AMAZON	= false;
    public static final boolean IS_SAMSUNG	= false;


    public static final String PUBLISHER_SEARCH_AMAZON_DATESTATUSBAR 		= "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.datestatusbar";
    public static final String PUBLISHER_SEARCH_AMAZON			= "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.datestatusbarlite&showAll=1";
    public static final String PUBLISHER_SEARCH_GOOGLE  		= "market://search?q=pub:Acme Studio";
    public static final String PUBLISHER_SEARCH_GOOGLE_HTTP    = "https://play.google.com/store/apps/developer?id=Acme+Studio";
    public static final String PUBLISHER_SEARCH_GOOGLE_PRO		= "market://details?id=com.alsadex.datestatusbar";
    public static final String PUBLISHER_SEARCH_GOOGLE_PRO_HTTP    = "https://play.google.com/store/apps/details?id=com.alsadex.datestatusbar";
    public static final String PUBLISHER_SEARCH_SAMSUNG_DATE_PRO ="samsungapps://ProductDetail/com.alsadex.datestatusbar";
    public static final String PUBLISHER_SEARCH_SAMSUNG_COUNTDOWN_APP ="samsungapps://ProductDetail/com.alsadex.countdownstatusbar";
    /**
     * Store links held in static fields; onCreate sets them back to the Google Play values each
     * time the activity is created.
     */
    static String proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
    static String ourAppsLink = PUBLISHER_SEARCH_GOOGLE;

    /**
     * The preference file name and its keys are shared with DateStatusBarService and StartOnBoot,
     * so renaming any of them loses saved settings and breaks what those classes read.
     */
    public static final String PREFS_NAME = "com.alsadex.datestatusbarlite";
    public static final String TEXT_COLOUR = "intTextColour";
    public static final String START_BOOT = "startOnBoot";
    public static final String SERVICE_RUNNING = "serviceRunning";
    public static final String MAX_PRIOITY = "maxpriority";

    public static final int SAMSUNG_WHITE   = 0;
    public static final int SAMSUNG_GREEN 	= 1;
    public static final int SAMSUNG_PINK 	= 2;

    /**
     * These colour codes are spinner positions and the stored value at once; the service turns
     * each one into a drawable name prefix.
     */
    public static final int WHITE 	= 0;
    public static final int GREEN 	= 1;
    public static final int PINK 	= 2;
    public static final int BLACK 	= 3;


    SharedPreferences settings;
    /**
     * Mirrors SERVICE_RUNNING. It drives setControls, and it decides whether a settings change
     * starts the notification or restarts it.
     */
    boolean isServiceSavedToRun	= false;
    boolean isStartOnBoot 		= false;

    /**
     * Index into the colour_icons spinner, stored under TEXT_COLOUR.
     */
    public int intTextColour	= WHITE;
    boolean isMaxPriority 		= true;
    boolean hasAdShown = false;

    /**
     * Stays null until a load succeeds and is set back to null after the ad is dismissed or fails
     * to show; displayInterstitial checks it before showing.
     */
    private InterstitialAd interstitialAd;
    private AdView mAdView1;
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String test_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.date_status_bar_notification);

        // Display-popup-notification requires Manifest.permission.POST_NOTIFICATIONS
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // has no permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 101);
            }
        }
        hasAdShown = false;

        // The completion listener is empty, so the ad loads below go ahead without waiting for
        // initialisation.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        mAdView1 = findViewById(R.id.adView1);

        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest1);

        loadAd();

        // The spinner position is saved directly as the colour code, so this array's order must
        // match WHITE, GREEN, PINK and BLACK.
        String[] icons = getResources().getStringArray(R.array.colour_icons);
        DateStatusBar.proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
        DateStatusBar.ourAppsLink = PUBLISHER_SEARCH_GOOGLE;

        Spinner sprIcons = findViewById(R.id.spSelectIcon);

        // Settings are loaded before any control is set up, because the checkboxes and the spinner
        // take their first state from these fields.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isServiceSavedToRun = settings.getBoolean(SERVICE_RUNNING, false);
        isStartOnBoot = settings.getBoolean(START_BOOT, false);
        isMaxPriority = settings.getBoolean(MAX_PRIOITY, true);
        intTextColour = settings.getInt(TEXT_COLOUR, WHITE);

        CheckBox chkPri = findViewById(R.id.chkPriority);
        // Set before the listener is attached, so the initial value does not save, restart or show
        // an ad.
        chkPri.setChecked(isMaxPriority);
        chkPri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is set before maxPriorityChanged, which saves it and starts or
                // restarts the notification.
                isMaxPriority = isChecked;
                maxPriorityChanged();
                displayInterstitial();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            chkPri.setVisibility(View.GONE);
        }

        // A stored PINK (2) is shown as WHITE, position 0. The value 0 is only written back at the
        // next saveState.
        if (intTextColour == PINK) {
            intTextColour = WHITE;
        }

        CheckBox chkStart = findViewById(R.id.chkStartOnBoot);
        // Set before the listener is attached, for the same reason as the priority box.
        chkStart.setChecked(isStartOnBoot);
        chkStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setControls unchecks the box when stopped: that is not the user's choice.
                if (!isServiceSavedToRun) {
                    return;
                }
                isStartOnBoot = isChecked;
                saveState();
                displayInterstitial();
            }
        });


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, icons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprIcons.setAdapter(adapter);
        sprIcons.setSelection(intTextColour);


        sprIcons.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Only a position that differs from the current colour saves and restarts.
                // Reselecting the current position only tries to show an interstitial.
                if (intTextColour != position) {
                    iconChanged(position);
                }
                displayInterstitial();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btnStart = findViewById(R.id.notifyStart);
        btnStart.setOnClickListener(mStartListener);

        Button btnStop = findViewById(R.id.notifyStop);
        btnStop.setOnClickListener(mStopListener);

        ExternalButtonManager ebm = new ExternalButtonManager(this);
        ebm.setupAllButtons();

        // Passing restart=true stops and starts the notification and alarm without touching the
        // saved flags or the controls. This refreshes the date and picks up current settings.
        if (isServiceSavedToRun) {
            stopService(true);
            startService(true);
        }

        // Runs last, so the buttons and the start-on-boot box reflect the loaded state.
        setControls();
    }

    /**
     * Saves before starting, so the service reads the new colour from preferences. If the
     * notification is not running, startService(false) also marks it running and sets
     * start-on-boot.
     */
    public void iconChanged (int clr) {
        intTextColour = clr;
        saveState();

        Toast.makeText(this, R.string.restart_colour, Toast.LENGTH_LONG).show();

        if (!isServiceSavedToRun) {
            startService(false);
        } else {
            stopService(true);
            startService(true);
        }
    }

    /**
     * The field was already set by the checkbox listener. The service applies priority only below
     * Android 8.
     */
    public void maxPriorityChanged () {
        saveState();

        if (!isServiceSavedToRun) {
            startService(false);
        } else {
            stopService(true);
            startService(true);
        }
    }

    /**
     * startService(false) marks the notification running, turns on start-on-boot, updates the
     * controls and saves.
     */
    private View.OnClickListener mStartListener = new View.OnClickListener() {
        public void onClick(View v) {
            startService(false);
            displayInterstitial();
        }
    };

    /**
     * stopService(false) clears isServiceSavedToRun before calling setControls. Because of that
     * order, the start-on-boot uncheck is ignored by its listener and START_BOOT keeps its value.
     */
    private View.OnClickListener mStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            stopService(false);
            displayInterstitial();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * loadAd is called only from onCreate, so each creation of the activity shows at most one
     * interstitial.
     */
    public void loadAd() {
        // Use the test ID instead of the real ID while testing.
        InterstitialAd.load(
                this,
                DateStatusBar.AD_UNIT_ID,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        interstitialAd = ad;

                        // Set the callback for dismiss
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad was dismissed.");
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });                            }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // On failure the reference stays null, and a short toast shows the error's
                        // domain, code and message.
                        interstitialAd = null;

                        String error = String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Toast.makeText(DateStatusBar.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }
    /**
     * Called after every user change; it shows the ad only when one has loaded and has not yet
     * been dismissed.
     */
    public void displayInterstitial(){
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitialAd != null) {
            interstitialAd.show(DateStatusBar.this);
            hasAdShown = true;
        }
    }
    @Override
    protected void onPause() {
        // The banner is paused, resumed and destroyed in step with the activity lifecycle.
        mAdView1.pause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mAdView1.resume();
    }

    @Override
    protected void onDestroy() {
        mAdView1.destroy();
        super.onDestroy();
    }

    /**
     * Each call uses a new receiver instance. With restart=true only the notification and alarm
     * are restarted; the saved state is left as it is.
     */
    private void startService(boolean restart) {
        DateStatusBarChanged dsa = new DateStatusBarChanged();
        dsa.start(this);
        if (!restart) {
            isServiceSavedToRun = true;
            isStartOnBoot = true;
            setControls();
            saveState();
        }
    }

    /**
     * stop rebuilds a matching PendingIntent itself, so a fresh instance can still cancel the
     * alarm scheduled earlier.
     */
    private void stopService(boolean restart) {
        DateStatusBarChanged dsa = new DateStatusBarChanged();
        dsa.stop(this);

        if (!restart) {
            isServiceSavedToRun = false;
            setControls();
            saveState();
        }
    }

    /**
     * Running: the Start button is disabled, Stop is enabled, and the box is enabled and shows
     * isStartOnBoot. Stopped: the reverse, with the box cleared and disabled.
     */
    private void setControls() {
        CheckBox chkStart = findViewById(R.id.chkStartOnBoot);
        Button btnStart = findViewById(R.id.notifyStart);
        Button btnStop = findViewById(R.id.notifyStop);

        if (isServiceSavedToRun) {
            chkStart.setChecked(isStartOnBoot);
            chkStart.setEnabled(true);

            btnStart.setEnabled(false);
            btnStop.setEnabled(true);
        } else {
            chkStart.setChecked(false);
            chkStart.setEnabled(false);

            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
        }
    }

    /**
     * Writes all four settings in one edit. commit writes them before returning, so a service
     * started right after reads the new values.
     */
    private void saveState() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SERVICE_RUNNING, isServiceSavedToRun);
        editor.putBoolean(START_BOOT, isStartOnBoot);
        editor.putInt(TEXT_COLOUR, intTextColour);
        editor.putBoolean(MAX_PRIOITY, isMaxPriority);

        // Commit the edits!
        editor.commit();
    }
}
