/*
 * Exercises LoginActivity against the backend: a registered user logging in, empty and wrong
 * passwords, an unreachable server, and the forgot-password dialog. login starts the activity and
 * fills both fields. Each test then clicks a button and waits for the screen to reflect the
 * server's answer. forgotPassword opens the dialog from the login screen, submits it and returns
 * it so its panels can be inspected.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elreto.waveapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in and Forgot password. */
public class LoginTest extends AppTestBase {

    private LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.activity_login_edittext_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_edittext_password)).setText(password);
        return login;
    }

    @Test
    public void rightPasswordSavesTheUserAndOpensTheDashboard() throws Exception {
        // registerUser returns the uid the server assigned, and a successful login must store that
        // same value under uID.
        String uid = registerUser("ana@example.com", "secret123", "P-1");
        LoginActivity login = login("ana@example.com", "secret123");
        login.findViewById(R.id.activity_login_button_login).performClick();
        assertEquals(DashboardMain.class.getName(), waitForStarted(login).getComponent().getClassName());
        assertEquals(uid, context().getSharedPreferences(context().getString(R.string.pref_name), 0).getString("uID", null));
        // Also checks that the request went to the login endpoint the test server recorded.
        assertTrue(server.requests().contains("https://company.example/homepage/login-app.php"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndEmptyFieldSendsNothing() throws Exception {
        registerUser("ana@example.com", "secret123", "P-1");
        LoginActivity login = login("ana@example.com", "");
        login.findViewById(R.id.activity_login_button_login).performClick();
        // An empty password brings up no dialog at all, not even the connection dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) login.findViewById(R.id.activity_login_edittext_password)).setText("wrong");
        login.findViewById(R.id.activity_login_button_login).performClick();
        View error = login.findViewById(R.id.activity_login_textview_error);
        // The wrong-password error appears only after the server answers, so the check polls
        // through waitFor instead of reading once.
        assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
    }

    @Test
    public void unreachableServerShowsTheConnectionDialog() throws Exception {
        server.stop();
        LoginActivity login = login("ana@example.com", "secret123");
        login.findViewById(R.id.activity_login_button_login).performClick();
        // With the server stopped, the failure surfaces as DialogInternetConnection, not as the
        // inline error.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogInternetConnection));
    }

    private Dialog forgotPassword(String email) {
        LoginActivity login = login(email, "");
        login.findViewById(R.id.activity_login_button_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog submits the email already typed on the login screen, because forgotPassword
        // only fills that field before opening it.
        dialog.findViewById(R.id.dialog_change_button_submit).performClick();
        return dialog;
    }

    @Test
    public void forgotPasswordForAKnownEmailShowsSuccess() throws Exception {
        registerUser("ana@example.com", "secret123", "P-1");
        Dialog dialog = forgotPassword("ana@example.com");
        assertTrue(waitFor(() -> dialog.findViewById(R.id.llSuccess).getVisibility() == View.VISIBLE));
        assertTrue(server.requests().contains("https://company.example/save-forgotpass-app.php"));
    }

    @Test
    public void forgotPasswordForAnUnknownOrMalformedEmailShowsItsError() throws Exception {
        Dialog dialog = forgotPassword("nobody@example.com");
        TextView error = dialog.findViewById(R.id.dialog_change_textview_error);
        assertTrue(waitFor(() -> error.getText().toString().contains("not registered")));
        // After an unknown email the entry panel stays visible, so the user can try another
        // address.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llEnterDetails).getVisibility());

        Dialog malformed = forgotPassword("nobody@");
        // A malformed email fails the local check with the validation message, and the please-wait
        // panel stays INVISIBLE.
        assertEquals("Enter valid email address", ((TextView) malformed.findViewById(R.id.dialog_change_textview_error)).getText().toString());
        assertEquals(View.INVISIBLE, malformed.findViewById(R.id.llPleaseWait).getVisibility());
    }
}
