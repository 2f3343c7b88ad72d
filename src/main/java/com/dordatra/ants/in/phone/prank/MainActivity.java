/*
 * Shows a settings screen that starts a floating creature overlay service now, or after 10 seconds
 * or a typed number of seconds through a one-shot alarm, and then closes itself after the button
 * press. Alongside this it loads StartApp and AdMob ads, shows an AdMob interstitial on every
 * fourth button press, and offers a rating dialog on every fifth launch until the user accepts it.
 * onCreate must run setView, which assigns mContext and finds the views, before loadAdMb and
 * setListeners, because both read those fields. The press and launch counters live in a
 * package-named SharedPreferences file, so they persist across launches.
 */
package com.dordatra.ants.in.phone.prank;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dordatra.ants.in.phone.prank.classes.Utils;
import com.dordatra.ants.in.phone.prank.receivers.TimerReceiver;
import com.dordatra.ants.in.phone.prank.services.FloatingCreatureService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity
{

    /**
     * Assigned to this activity in setView and stays null until then; the rate dialog and the
     * click handler depend on it.
     */
    private Context mContext;
    /**
     * Holds the btn_click and app_entry counters and the is_rated flag across launches.
     */
    private SharedPreferences mPrefs;
    private AdView admob_banner_view_bottom;
    private AdRequest banner_adRequest, interstial_adRequest;
    private Button btnShowLizard;
    private RadioGroup rgDelaytime;
    private RadioButton rbImmediately, rbAfter10Secs, rbCustomSecs;
    private EditText etCustomSecs;
    private CheckBox chkTransparentIcon;
    private InterstitialAd admob_interstitial;
    /**
     * Set when the fourth press arrives before the interstitial has loaded; onAdLoaded then shows
     * the ad at once and clears the flag.
     */
    private boolean adRequested = false;

    /**
     * Created at construction time, so it exists before onCreate calls loadAd on it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    private AdEventListener startappLoadListener = new AdEventListener() {
        @Override
        public void onReceiveAd(Ad ad) {

            // Shows the StartApp ad as soon as it arrives, so every load started in loadAdMb ends
            // in a display.
            startAppAd.showAd();
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Every step sits in one try, so an exception in any step skips the ones after it; for
            // example, if setContentView throws, no ads load and no listeners are attached.
            StartAppSDK.init(this, getString(R.string.stapp_developer_id), getString(R.string.stapp_app_id), true);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Must be ready before loadAdMb reads app_entry and before any press touches
            // btn_click.
            mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            setView();
            loadAdMb();
            setListeners();
        }
        catch (Exception ex)
        {
            Log.e("onCreate: ", "" + ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startAppAd.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        startAppAd.onPause();
    }

    private void setView()
    {
        try
        {
            mContext = MainActivity.this;
            setToolBar();
            init();

            // The service is stopped only when the extra is present and true; an extra set to
            // false leaves it running. In either case the screen still opens normally.
            if (getIntent().getExtras() != null)
            {
                if (getIntent().getExtras().containsKey("remove_lizard"))
                {
                    if (getIntent().getBooleanExtra("remove_lizard", true))
                    {
                        stopService(new Intent(mContext, FloatingCreatureService.class));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("setView: ", "" + ex);
        }
    }

    private void init()
    {
        btnShowLizard = (Button) findViewById(R.id.btnShowLizard);
        rgDelaytime = (RadioGroup) findViewById(R.id.rgDelaytime);
        rbImmediately = (RadioButton) findViewById(R.id.rbImmediately);
        rbAfter10Secs = (RadioButton) findViewById(R.id.rbAfter10Secs);
        rbCustomSecs = (RadioButton) findViewById(R.id.rbCustomSecs);
        etCustomSecs = (EditText) findViewById(R.id.etCustomSecs);
        chkTransparentIcon = (CheckBox) findViewById(R.id.chkTransparentIcon);
        // createFromAsset throws if a font file is missing; setView catches this, so the
        // remove_lizard check is skipped but loadAdMb and setListeners still run.
        Typeface tfCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface tfMed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        TextView txtSetting = (TextView) findViewById(R.id.txt_settings);
        txtSetting.setTypeface(tfCondensed);
        TextView txtShowDelay = (TextView) findViewById(R.id.txt_showdelay);
        txtShowDelay.setTypeface(tfMed);
    }

    private void setToolBar()
    {
        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar_main);
            toolbar.setTitle(getString(R.string.app_name));
            setSupportActionBar(toolbar);
        }
        catch (Exception ex)
        {
            Log.e("setToolBar: ", "" + ex);
        }
    }

    private void setListeners()
    {
        try
        {

            btnShowLizard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The counter starts at 1 and goes 1→2→3→4 on the first three presses; the
                    // press that reads 4 resets it to 1 and tries the interstitial, so the ad is
                    // attempted on every fourth press across launches.
                    int count = mPrefs.getInt("btn_click", 1);
                    if((count % 4) == 0)
                    {
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putInt("btn_click", 1);
                        edit.commit();
                        if (admob_interstitial.isLoaded())
                        {
                            admob_interstitial.show();
                        }
                        else
                        {
                            // finish() runs right after this, so the deferred show only happens if
                            // onAdLoaded fires before the activity is torn down.
                            adRequested = true;
                        }
                    }
                    else
                    {
                        count++;
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putInt("btn_click", count);
                        edit.commit();
                    }
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etCustomSecs.getWindowToken(), 0);

                        // Saves the checkbox state under isTransparent before any service start or
                        // alarm is set.
                        Utils.setPreference(mContext, "isTransparent", chkTransparentIcon.isChecked());

                        // If no radio button is checked, no case matches and nothing is scheduled,
                        // but the activity still finishes.
                        switch (rgDelaytime.getCheckedRadioButtonId())
                        {
                            case R.id.rbImmediately:
                                startService(new Intent(mContext, FloatingCreatureService.class));
                                break;
                            case R.id.rbAfter10Secs:
                                Intent alarmIntent = new Intent(mContext, TimerReceiver.class);
                                // The request code and flags are both 0 and the intent is the same
                                // in both timer branches, so the PendingIntent matches any earlier
                                // one. A new timer therefore replaces a pending one instead of
                                // adding a second.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.SECOND, 10);
                                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // RTC does not wake the device, so if the time passes while the
                                // device is asleep, the broadcast waits until it wakes.
                                manager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
                                Toast.makeText(mContext, "Timer Started", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.rbCustomSecs:
                                if (etCustomSecs.getText().toString().length() > 0)
                                {
                                    Intent alarmIntent1 = new Intent(mContext, TimerReceiver.class);
                                    PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0, alarmIntent1, 0);
                                    Calendar cal1 = Calendar.getInstance();
                                    // For example, "30" schedules the alarm 30 seconds from now.
                                    // Non-digit or overflowing text makes parseInt throw; the
                                    // catch below logs it and no alarm is set.
                                    cal1.add(Calendar.SECOND, Integer.parseInt(etCustomSecs.getText().toString()));
                                    AlarmManager manager1 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    manager1.set(AlarmManager.RTC, cal1.getTimeInMillis(), pendingIntent1);
                                    Toast.makeText(mContext, "Timer Started", Toast.LENGTH_SHORT).show();
                                }
                                else
                                    Toast.makeText(mContext, "Enter Delay Interval", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("btnShowLizard: ", "" + ex);
                    }
                    finally
                    {
                        // Runs after every press, including the "Enter Delay Interval" case and
                        // any exception, so the user must reopen the screen to try again.
                        finish();
                    }
                }
            });

            rgDelaytime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        switch (checkedId)
                        {
                            case R.id.rbCustomSecs:
                                // Showing the field also clears any earlier value, so a stale
                                // delay is not reused.
                                etCustomSecs.setVisibility(View.VISIBLE);
                                etCustomSecs.setText("");
                                break;
                            default:
                                etCustomSecs.setVisibility(View.GONE);
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("onCheckedChanged: ", "" + ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Log.e("setListeners: ", "" + ex);
        }
    }

    /**
     * Besides loading the ads, this method drives the rate prompt counter, so it runs once per
     * onCreate.
     */
    private void loadAdMb()
    {
        try
        {
            startAppAd.loadAd(startappLoadListener);

            admob_banner_view_bottom = (AdView) findViewById(R.id.main_adView_bottom1);
            banner_adRequest = new AdRequest.Builder().build();
            admob_banner_view_bottom.loadAd(banner_adRequest);

            admob_interstitial = new InterstitialAd(MainActivity.this);
            admob_interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
            interstial_adRequest = new AdRequest.Builder().build();
            // The listener is attached right after loadAd is called; onAdLoaded is what delivers a
            // show that was deferred through adRequested.
            admob_interstitial.loadAd(interstial_adRequest);

            admob_interstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded() {
                    Log.e("Ad mob", "Ad loading...");

                    // Shows the ad here only when a fourth press has already asked for it;
                    // otherwise the loaded ad waits for isLoaded in the click handler.
                    if (admob_interstitial != null && adRequested) {
                        adRequested = false;
                        admob_interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("Ad mob", "Ad Failed to Load...");
                }

                @Override
                public void onAdClosed() {
                    // Reuses the same request to load a fresh interstitial, so a later fourth
                    // press has one ready.
                    admob_interstitial.loadAd(interstial_adRequest);
                }
            });
            // Once is_rated is true the counter is never read again. Otherwise launches with
            // stored values 1 to 4 increment it, and the fifth resets it to 1 and shows the
            // dialog.
            if (!mPrefs.getBoolean("is_rated", false)) {
                int count = mPrefs.getInt("app_entry", 1);
                if ((count % 5) == 0) {
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putInt("app_entry", 1);
                    edit.commit();
                    showRateUs();
                } else {
                    count++;
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putInt("app_entry", count);
                    edit.commit();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showRateUs() {
        // mContext has to be set already, so onCreate runs setView, which assigns it, before loadAdMb.
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rateus);
        dialog.setCancelable(true);
        dialog.show();
        // Cancel only dismisses, so is_rated stays false and the prompt returns five launches
        // later.
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before the store opens, which stops the prompt for good once
                // the user continues.
                mPrefs.edit().putBoolean("is_rated", true).commit();
                dialog.dismiss();
                try {
                    // The market scheme opens the store app; if no activity handles it,
                    // ActivityNotFoundException triggers the web URL below.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        Log.e("onUserLeaveHint: ", "onUserLeaveHint");
    }

    @Override
    public void onBackPressed()
    {
        // StartApp gets the back press first; finish after super makes sure the activity closes.
        startAppAd.onBackPressed();
        super.onBackPressed();
        finish();
    }
}
