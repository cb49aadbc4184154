/*
 * Drives the sign-in flows end to end through Robolectric activities against the backend that
 * AppTestBase starts, then checks the screens and what Shared and the backend hold afterwards.
 * Most tests begin with login(), which walks LoginActivity, SplashActivity and MainActivity. They
 * then change backend state, such as the password, the token or the version record, before
 * launching the next screen. Network answers arrive on other threads, so each check of a toast,
 * dialog or started activity goes through waitUntil or nextStarted, which idle the main looper
 * until the condition holds. The preferences helper sp is read with whichever activity is at hand
 * as its context.
 */
package com.lorrelix.kriyo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.CheckPinActivity;
import com.lorrelix.kriyo.activities.LoginActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.activities.SetPasswordActivity;
import com.lorrelix.kriyo.activities.SplashActivity;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.utils.UpdatePopUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs: log in, reopen, expired session, update check, forgot password, log out. */
public class AccountTest extends AppTestBase {

    /**
     * Built without a context; each getter is handed an activity, so values stored while one
     * screen ran are read back through another.
     */
    private final Shared sp = new Shared();

    @Test
    public void logInOpensTheHomeScreenOnAChild() {
        // login() returns only once MainActivity is launched, so the profile, current child and
        // child list below were stored during the login and splash steps.
        MainActivity main = login();
        assertEquals("Aarav", sp.getCurrentChiled(main).getFirstname());
        assertEquals("Priya", sp.getuserProfile(main).getFirstname());
        // The parent has two children; the next test switches to the one at index 1, which is not
        // the default current child.
        assertEquals(2, sp.getDetails(main).size());
    }

    @Test
    public void loginChecksTheFormAndTheServerAnswer() {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText("abc");
        // The number is valid, so the short password is what the local check refuses before any
        // request is sent.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_mobile_number)).setText("98765");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter a valid Mobile Number", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrongpass");
        // A well-formed but wrong password passes the local checks and goes to the backend, so the
        // refusal toast arrives later and must be waited for.
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no further activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void reopeningRefreshesAndOpensTheChildANotificationNames() {
        MainActivity main = login();
        // The second child is chosen so that a switch away from the default current child can be
        // seen.
        Details child = sp.getDetails(main).get(1);
        String second = child.get_id();
        // The extras mimic a notification payload: a JSON string naming a child and its school,
        // handed to LoginActivity as "jsonResult".
        Intent launcher = new Intent().putExtra("jsonResult", "{\"childid\":\"" + second + "\",\"schoolid\":\"" + child.getSchoolid() + "\"}");
        LoginActivity login = launch(LoginActivity.class, launcher);
        Intent splash = nextStarted(login);
        // With a saved session the app goes straight to SplashActivity, and this intent lacks the
        // "fromLogin" extra.
        assertFalse(splash.hasExtra("fromLogin"));
        SplashActivity splashActivity = launch(SplashActivity.class, splash);
        Intent next = nextStarted(splashActivity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // sp is read through the first MainActivity; the current child is now the one named in the
        // payload, so the splash refresh stored it.
        assertEquals(second, sp.getCurrentChiled(main).get_id());
    }

    @Test
    public void aRefusedOrUnreachableRefreshIsToldAndEndsTheWait() {
        login();
        // Once the password on the backend changes, the saved one no longer matches and the splash
        // refresh is refused.
        backend.find("parents", "mobile", MOBILE).addProperty("password", "changed1");
        launch(SplashActivity.class, new Intent());
        waitUntil(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        // The wait dialog opened for the refresh must be closed after a refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Nothing listens on port 1 of loopback, so the request fails with a connection error, and
        // the wait dialog must close in that case too.
        System.setProperty(VolleyService.BACKEND_SETTING, "http://127.0.0.1:1");
        launch(SplashActivity.class, new Intent());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExpiredSessionEndsInTheLoginScreen() {
        MainActivity main = login();
        // Invalidating the token on the backend makes the next splash request fail as an expired
        // session.
        backend.invalidate(sp.getUserToken(main));
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // The expired session is reported in a TextWithSingleButtonPopup, and its one button leads
        // back to login.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TextWithSingleButtonPopup);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((Button) popup.findViewById(R.id.popup_btn)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Confirming clears the saved token, so a later launch cannot reuse it.
        assertNull(sp.getUserToken(splash));
    }

    @Test
    public void aScreenRefusedForAnExpiredTokenLogsOutThroughMainActivity() {
        MainActivity main = login();
        String token = sp.getUserToken(main);
        // Called directly with a null argument, as a screen whose token was refused would; it
        // first shows the popup.
        main.calAPILogout(null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ((Button) popup.findViewById(R.id.popup_btn)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The logout reaches the backend asynchronously, so its effect is polled.
        waitUntil(() -> !backend.isValid(token));
    }

    @Test
    public void aNewerVersionIsOffered() {
        JsonObject version = backend.data.getAsJsonObject("version");
        // The version record is raised and marked forced before the login screen is set up, which
        // is when the update check runs.
        version.addProperty("version", "9.9");
        version.addProperty("forceUpdate", true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdatePopUp);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // A forced update hides the later button, so the popup cannot be skipped.
        assertFalse(popup.findViewById(R.id.later_btn).isShown());
    }

    @Test
    public void forgotPasswordSetsANewOneAndLogsIn() {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(MOBILE);
        // This number's PIN goes by email, so the intent carries the parent's email address.
        login.findViewById(R.id.forget_password).performClick();
        Intent pinIntent = nextStarted(login);
        assertEquals("priya.sharma@mail.example", pinIntent.getStringExtra("email"));
        // The default of true makes this assertion fail if the extra is missing.
        assertFalse(pinIntent.getBooleanExtra("isShowNo", true));

        CheckPinActivity check = launch(CheckPinActivity.class, pinIntent);
        ((EditText) check.findViewById(R.id.pin_edit)).setText("00000");
        // A wrong PIN is tried first to check the refusal toast.
        check.findViewById(R.id.verify_btn).performClick();
        waitUntil(() -> "Invalid PIN".equals(ShadowToast.getTextOfLatestToast()));
        // The real PIN is read from the first mail the backend recorded.
        String pin = backend.list("mails").get(0).getAsJsonObject().get("pin").getAsString();
        ((EditText) check.findViewById(R.id.pin_edit)).setText(pin);
        check.findViewById(R.id.verify_btn).performClick();

        // A correct PIN leads on to SetPasswordActivity.
        SetPasswordActivity set = launch(SetPasswordActivity.class, nextStarted(check));
        ((EditText) set.findViewById(R.id.phoneedit)).setText("newpass1");
        set.findViewById(R.id.subbtn).performClick();
        Intent splash = nextStarted(set);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The new password is saved both locally and on the backend, and the flow ends at
        // SplashActivity.
        assertEquals("newpass1", sp.getpassword(set));
        assertEquals("newpass1", backend.find("parents", "mobile", MOBILE).get("password").getAsString());
    }

    @Test
    public void aRefusedNewPasswordIsToldAndEndsTheWait() {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(MOBILE);
        login.findViewById(R.id.forget_password).performClick();
        // The forgot-password request is made, but the PIN screen is skipped.
        nextStarted(login);
        // the PIN was never verified
        SetPasswordActivity set = launch(SetPasswordActivity.class, new Intent());
        ((EditText) set.findViewById(R.id.phoneedit)).setText("newpass1");
        set.findViewById(R.id.subbtn).performClick();
        // The refusal must show as a toast, close the wait dialog and leave the backend password
        // unchanged.
        waitUntil(() -> "Please verify the PIN first".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // PASSWORD is the seeded password that login() uses.
        assertEquals(PASSWORD, backend.find("parents", "mobile", MOBILE).get("password").getAsString());
    }

    @Test
    public void aPinSentBySmsIsNamedByTheNumberAgainAfterGoingBack() {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText("9123456780");
        login.findViewById(R.id.forget_password).performClick();
        Intent pinIntent = nextStarted(login);
        // This number gets its PIN by SMS, marked by isShowNo being true.
        assertTrue(pinIntent.getBooleanExtra("isShowNo", false));
        CheckPinActivity check = launch(CheckPinActivity.class, pinIntent);
        // The PIN screen names the number with the +91 code of the country that loginScreen
        // picked.
        assertEquals("Enter the PIN sent to +91 9123456780", text(check.findViewById(android.R.id.content), R.id.pin_info));
        // The SMS is sent asynchronously, so the test waits for the backend to record exactly one.
        waitUntil(() -> backend.list("sms").size() == 1);
        ((EditText) check.findViewById(R.id.pin_edit)).setText(backend.list("sms").get(0).getAsJsonObject().get("pin").getAsString());
        check.findViewById(R.id.verify_btn).performClick();

        // the back arrow on the new-password screen reopens the PIN screen
        SetPasswordActivity set = launch(SetPasswordActivity.class, nextStarted(check));
        Toolbar toolbar = set.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is an ImageButton child with no id, so it is found by
        // type and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        CheckPinActivity again = launch(CheckPinActivity.class, nextStarted(set));
        // The reopened PIN screen still names the number after going back.
        assertEquals("Enter the PIN sent to +91 9123456780", text(again.findViewById(android.R.id.content), R.id.pin_info));
    }

    @Test
    public void logOutFromTheDrawerForgetsTheSession() {
        MainActivity main = login();
        String token = sp.getUserToken(main);
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the drawer's logout item as a tap would; idling runs the navigation that follows.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The token is cleared locally at once, while its invalidation on the backend is polled
        // below.
        assertNull(sp.getUserToken(main));
        waitUntil(() -> !backend.isValid(token));
    }
}
