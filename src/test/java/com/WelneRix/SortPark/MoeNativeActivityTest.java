/*
 * Robolectric tests that launch the app's launcher activity and drive its consent flow. Each test
 * resolves the manifest's launcher intent and builds the activity class that the intent names. It
 * runs the activity up to resumed, then works the latest shown dialog, idling the main looper
 * after each action. It then checks the "isFirstStart" flag in the "base" preferences, the next
 * started activity, whether the activity is finishing and whether the process was killed. The
 * tests assume the preferences start empty, as Robolectric gives each test a fresh application.
 */
package com.WelneRix.SortPark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Starts MoeNativeActivity as the launcher would, through the manifest's MAIN/LAUNCHER entry. */
@RunWith(RobolectricTestRunner.class)
public class MoeNativeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tests read the same file name and key that the activity's writes must go to, or the flag
     * checks would see only defaults.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("base", Context.MODE_PRIVATE);
    }

    private Intent launcherIntent() {
        // getLaunchIntentForPackage returns null when no MAIN/LAUNCHER activity is declared, so
        // the test fails here rather than with a NullPointerException later.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest has no launcher entry", intent);
        return intent;
    }

    /**
     * The unchecked cast is needed because Class.forName returns Class<?>. Building from the
     * component, not a fixed class, tests whatever class the manifest names.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> launched =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launched, intent);
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // setup() runs create, start, postCreate and resume, so anything the activity shows or
        // starts during those steps is visible afterwards.
        return controller(intent).setup().get();
    }

    private AlertDialog consentDialog() {
        // getLatestDialog is the most recently shown dialog, or null when none was shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no consent dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks any
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the game did not start", started);
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstStartAsksForConsent() throws Exception {
        Activity activity = start(launcherIntent());
        assertTrue(activity instanceof MoeNativeActivity);
        AlertDialog dialog = consentDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("隐私协议", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().startsWith("隐私政策发布日期"));
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Null here means the game waits for an answer instead of starting alongside the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeStoresConsentAndStartsTheGame() throws Exception {
        Activity activity = start(launcherIntent());
        click(consentDialog(), AlertDialog.BUTTON_POSITIVE);
        // The default is true, so false can come only from a stored value.
        assertFalse(prefs().getBoolean("isFirstStart", true));
        assertGameStarted(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refuseKillsTheProcessAndAsksAgainNextTime() throws Exception {
        start(launcherIntent());
        AlertDialog dialog = consentDialog();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A refusal must leave the flag absent or true, so the next launch asks again.
        assertTrue(prefs().getBoolean("isFirstStart", true));
    }

    @Test
    public void backDismissesWithoutConsentOrGame() throws Exception {
        Activity activity = start(launcherIntent());
        AlertDialog dialog = consentDialog();
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Unlike the refuse case, this demands that nothing at all was written for the key.
        assertFalse(prefs().contains("isFirstStart"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentStartsTheGameAtOnce() throws Exception {
        // commit() writes synchronously, so the value is stored before the activity reads it
        // during setup.
        prefs().edit().putBoolean("isFirstStart", false).commit();
        Activity activity = start(launcherIntent());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertGameStarted(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherIntentOnANonRootInstanceOnlyFinishes() throws Exception {
        ActivityController<? extends Activity> controller = controller(launcherIntent());
        // The flag is set before setup so that it is already in effect when onCreate runs.
        shadowOf(controller.get()).setIsTaskRoot(false);
        Activity activity = controller.setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the launcher category but no action, the intent is not the launcher's: the flow runs.
        Intent noAction = launcherIntent().setAction(null);
        // A second instance in the same test: because the first showed no dialog, consentDialog
        // below can only find this one's.
        controller = controller(noAction);
        shadowOf(controller.get()).setIsTaskRoot(false);
        activity = controller.setup().get();
        assertFalse(activity.isFinishing());
        consentDialog();
    }
}
