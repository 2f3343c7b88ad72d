/*
 * Checks MainActivity's settings screen under Robolectric. It covers the controls and fonts shown,
 * and how the delay choice starts FloatingCreatureService at once or sets an RTC alarm for
 * TimerReceiver. It also covers the interstitial on every fourth press, the rating dialog on every
 * fifth launch, and the StartApp ad's lifecycle calls. Ad behaviour is observed only through the
 * log lines the ad classes write, counted with logCount. Saved state is read from the shared
 * preferences file named after the package. After each test, any error-level log naming an
 * exception fails the test.
 */
package com.dordatra.ants.in.phone.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordatra.ants.in.phone.prank.receivers.TimerReceiver;
import com.dordatra.ants.in.phone.prank.services.FloatingCreatureService;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These fields and the preferences start empty in each test; the counting tests rely on that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file and mode as Utils: the package name and private mode, whose value is 0.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /** Fails on any exception that the app caught and only logged. */
    @After
    public void noExceptionLogged() {
        assertNoExceptionLogged();
    }

    /**
     * Scans every captured log line. An error line fails the test if its message contains a word
     * ending in Exception or Error. Messages mentioning NumberFormatException are exempt, so a
     * logged failure to parse a number, as the input abc may cause, does not fail a test.
     */
    static void assertNoExceptionLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && !item.msg.contains("NumberFormatException")) {
                // (?s) lets the dot match line breaks, so a stack trace in the message is searched
                // whole. \b keeps names such as ErrorCode from matching. The tag and message
                // become the failure text.
                assertFalse(item.tag + item.msg, item.msg.matches("(?s).*(Exception|Error)\\b.*"));
            }
        }
    }

    /**
     * setup() runs create, start, post-create, resume and visible. Idling the looper afterwards
     * delivers the ad loads those steps posted.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Counts every captured message containing text, across all launches in the test, so tests
     * that launch several times compare totals.
     */
    private int logCount(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) n++;
        }
        return n;
    }

    /**
     * Chooses a delay option, fills the custom seconds field if given, presses the show button and
     * requires the activity to finish. The text is entered after check() because choosing the
     * custom option clears the field.
     */
    private void press(MainActivity activity, int delayOption, String customSeconds) {
        ((RadioGroup) activity.findViewById(R.id.rgDelaytime)).check(delayOption);
        if (customSeconds != null) ((EditText) activity.findViewById(R.id.etCustomSecs)).setText(customSeconds);
        activity.findViewById(R.id.btnShowLizard).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Peeks at the earliest alarm without removing it. It must be an RTC alarm due seconds from
     * now whose PendingIntent targets TimerReceiver, and a Timer Started toast must have been
     * shown. The 2000 ms tolerance covers the time between scheduling and this check; for 30 the
     * trigger must fall within now + 30000 ± 2000 ms.
     */
    private void assertAlarmIn(int seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(System.currentTimeMillis() + seconds * 1000L, alarm.getTriggerAtMs(), 2000);
        assertEquals(TimerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Timer Started", ShadowToast.getTextOfLatestToast());
    }

    /**
     * On launch, the toolbar serves as the action bar with the app name, both headings use a
     * non-default typeface, Immediately is preselected and the custom field is hidden.
     */
    @Test
    public void settingsScreenShowsEveryControl() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.layoutToolbar_main)).getTitle());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(((TextView) activity.findViewById(R.id.txt_settings)).getTypeface() != Typeface.DEFAULT);
        assertTrue(((TextView) activity.findViewById(R.id.txt_showdelay)).getTypeface() != Typeface.DEFAULT);
        assertEquals(R.id.rbImmediately, ((RadioGroup) activity.findViewById(R.id.rgDelaytime)).getCheckedRadioButtonId());
        assertEquals(View.GONE, activity.findViewById(R.id.etCustomSecs).getVisibility());
        assertTrue(activity.findViewById(R.id.chkTransparentIcon).isShown());
        assertTrue(activity.findViewById(R.id.btnShowLizard).isShown());
        assertTrue(activity.findViewById(R.id.main_adView_bottom1) instanceof AdView);
    }

    @Test
    public void showNowSavesTheIconChoiceAndStartsTheService() {
        MainActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkTransparentIcon)).setChecked(true);
        press(activity, R.id.rbImmediately, null);
        assertTrue(prefs.getBoolean("isTransparent", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCreatureService.class.getName(), started.getComponent().getClassName());
        // The service is run from the exact intent the activity started, so its notification
        // reflects the saved choice.
        FloatingCreatureService service = Robolectric.buildService(FloatingCreatureService.class, started).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_transparent, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void afterTenSecondsTheAlarmStartsTheService() throws Exception {
        press(launch(), R.id.rbAfter10Secs, null);
        assertAlarmIn(10);
        // With the 10-second option nothing starts at the press; the service starts only once the
        // alarm fires.
        assertNull(shadowOf(app).getNextStartedService());
        // Sending the alarm's PendingIntent and idling the looper delivers it to TimerReceiver,
        // which must start the service.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(FloatingCreatureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void customDelayFieldShowsClearedOnlyForCustom() {
        MainActivity activity = launch();
        EditText field = (EditText) activity.findViewById(R.id.etCustomSecs);
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.rgDelaytime);
        // Text typed beforehand must be cleared when Custom is chosen, so an old value is never
        // reused.
        field.setText("7");
        group.check(R.id.rbCustomSecs);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("", field.getText().toString());
        group.check(R.id.rbAfter10Secs);
        assertEquals(View.GONE, field.getVisibility());
    }

    @Test
    public void customDelaySetsAnAlarmOnlyForANumber() {
        // Each case uses a new activity because press() finishes it. Empty text gives the Enter
        // Delay Interval toast and no alarm, abc sets no alarm, and 30 sets one 30 seconds ahead.
        press(launch(), R.id.rbCustomSecs, "");
        assertEquals("Enter Delay Interval", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());

        press(launch(), R.id.rbCustomSecs, "abc");
        assertNull(alarms.getNextScheduledAlarm());

        press(launch(), R.id.rbCustomSecs, "30");
        assertAlarmIn(30);
    }

    @Test
    public void everyFourthPressShowsTheInterstitialAndLoadsTheNext() {
        // Presses 1 to 3 show nothing. After the fourth press btn_click reads 1, not 4.
        for (int press = 1; press <= 3; press++) {
            press(launch(), R.id.rbAfter10Secs, null);
            assertEquals(0, logCount("interstitial shown"));
        }
        // The baseline is taken before the fourth press because every earlier launch has already
        // logged loads.
        int loads = logCount("Ad loading...");
        press(launch(), R.id.rbAfter10Secs, null);
        assertEquals(1, logCount("interstitial shown"));
        assertEquals(1, prefs.getInt("btn_click", 0));
        ShadowLooper.idleMainLooper();
        // Two more loads after idling: the fourth launch's own, plus the next interstitial loaded
        // after this one was shown.
        assertEquals(loads + 2, logCount("Ad loading..."));
    }

    @Test
    public void aPressBeforeTheInterstitialLoadsShowsItOnLoad() {
        // btn_click starts at 4, so this first press is due to show the interstitial. Only
        // create() runs, so no ad load has been logged yet.
        prefs.edit().putInt("btn_click", 4).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(0, logCount("Ad loading..."));
        press(controller.get(), R.id.rbImmediately, null);
        // Nothing shows while the ad is unloaded. The press must leave the show pending until
        // idling delivers the load, and then it is shown.
        assertEquals(0, logCount("interstitial shown"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, logCount("interstitial shown"));
    }

    @Test
    public void everyFifthLaunchAsksForARatingAndCancelDismisses() {
        // Launches 1 to 4 show no dialog, and the fifth shows the rating dialog.
        for (int launch = 1; launch <= 4; launch++) {
            launch();
            assertNull(ShadowDialog.getLatestDialog());
        }
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("is_rated", false));
        // Cancel closes the dialog without setting is_rated or starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void continueSavesTheRatingAndOpensTheStoreOrItsWebPage() {
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // what opens depends on the handlers registered.
        shadowOf(app).checkActivities(true);
        String details = "details?id=" + app.getPackageName();
        addHandler("http://play.google.com/store/apps/" + details);
        // In the first pass only the web page resolves, so it is opened. A market handler is then
        // added, and the second pass expects the market URI, so market wins when both resolve.
        for (String expected : new String[] {"http://play.google.com/store/apps/" + details, "market://" + details}) {
            // Each pass resets app_entry to 5 and is_rated to false so the dialog appears again.
            prefs.edit().putInt("app_entry", 5).putBoolean("is_rated", false).commit();
            launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btnContinue).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(prefs.getBoolean("is_rated", false));
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse(expected), store.getData());
            addHandler("market://" + details);
        }
        // With is_rated left true, a fifth launch shows no dialog. Resetting ShadowDialog first
        // makes getLatestDialog reflect only this launch.
        prefs.edit().putInt("app_entry", 5).commit();
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Registers an activity for ACTION_VIEW on this exact URI so the package manager resolves it;
     * the package and class names are arbitrary.
     */
    private void addHandler(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void startAppAdsFollowTheScreenAndGetTheBackPressFirst() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // init is logged once with the developer id from resources, and after the looper idles the
        // StartApp ad is shown once.
        assertEquals(1, logCount("init " + app.getString(R.string.stapp_developer_id)));
        assertEquals(1, logCount("ad shown"));
        assertEquals(1, logCount("onResume"));
        controller.pause();
        assertEquals(1, logCount("onPause"));
        // The back press is passed to the StartApp ad, which logs it, and the activity still
        // finishes.
        controller.get().onBackPressed();
        assertEquals(1, logCount("onBackPressed"));
        assertTrue(controller.get().isFinishing());
    }
}
