/*
 * Covers the Account tab and its two edit screens against the local BackendServer. Before each
 * test, Ana's account is registered, AdvertisementActivity runs once, and her uid is stored so
 * that DashboardMain fetches her details; the Account tab is then selected. Edit screens are not
 * launched by Robolectric: each test starts the screen itself with the intent the dashboard
 * requested. It then feeds the editor's result back with returnFrom and restarts the dashboard to
 * see what changed. Saved values are checked both on screen and by asking the backend directly.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elreto.waveapp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Dashboard with the Account tab, Edit personal info and Edit e-mail/password. */
public class AccountTest extends AppTestBase {
    private String uid;
    private ActivityController<DashboardMain> controller;
    private DashboardMain dashboard;

    @Before
    public void signIn() throws Exception {
        uid = registerUser("ana@example.com", "secret123", "P-1");
        start(AdvertisementActivity.class, new Intent()); // the first start copies the country data
        // This must happen before the dashboard is built, because its onCreate reads uID to form
        // the details URL.
        context().getSharedPreferences(context().getString(R.string.pref_name), 0).edit().putString("uID", uid).commit();
        controller = Robolectric.buildActivity(DashboardMain.class).setup();
        dashboard = controller.get();
        ((TabLayout) dashboard.findViewById(R.id.activity_dashboard_main_tabs)).getTabAt(2).select();
        // Runs pending main-looper work so the selected Account tab gets its view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens an edit screen from its Account tab button; returns the request to answer later. */
    private ShadowActivity.IntentForResult edit(int button) throws Exception {
        // Waits until the details answer has reached the tab, so the edit screen is opened from
        // the loaded values.
        assertTrue(waitFor(() -> text(dashboard, R.id.tab_account_edittext_first_name).equals("Ana")));
        dashboard.findViewById(button).performClick();
        // Pausing and stopping mimics the dashboard going behind the editor; returnFrom reverses
        // this.
        controller.pause().stop();
        // Robolectric only records a start-for-result, so the test takes the intent and launches
        // the editor itself.
        return shadowOf(dashboard).getNextStartedActivityForResult();
    }

    /** Forgets the loaded base URLs, so that an edit screen posts to its own default. */
    private void forgetBaseUrls() throws Exception {
        SharedPreferences urls = context().getSharedPreferences(context().getString(R.string.pref_url), 0);
        // Waits until loading has written url_news before clearing, so a later write cannot refill
        // the preferences after they are cleared.
        assertTrue(waitFor(() -> urls.contains("url_news")));
        urls.edit().clear().commit();
    }

    private void returnFrom(Activity editor, ShadowActivity.IntentForResult request) throws Exception {
        // The editor finishes once its save has been answered and its result has been set.
        assertTrue(waitFor(editor::isFinishing));
        // Delivers the editor's result code and data to the dashboard as if the editor had closed.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Restarting and resuming lets the dashboard show the saved values; idle runs whatever it
        // posted.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userDetailsReachTheAccountTabWithTheProductType() throws Exception {
        assertTrue(waitFor(() -> text(dashboard, R.id.tab_account_edittext_first_name).equals("Ana")));
        assertEquals("Mandaue", text(dashboard, R.id.tab_account_edittext_city));
        assertEquals("ana@example.com", text(dashboard, R.id.tab_account_edittext_email));
        // "Wave 8" is what the tab shows for the WV8-L model set in AppTestBase.
        assertEquals("Wave 8", text(dashboard, R.id.tab_account_textview_prodType));

        // A second dashboard is started after the model changes, to check that the product type
        // follows Build.MODEL.
        ShadowBuild.setModel("WP1");
        DashboardMain phone = start(DashboardMain.class, new Intent());
        ((TabLayout) phone.findViewById(R.id.activity_dashboard_main_tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WavePhone", text(phone, R.id.tab_account_textview_prodType));
    }

    @Test
    public void editedPersonalInfoIsSavedAndShown() throws Exception {
        ShadowActivity.IntentForResult request = edit(R.id.tab_account_button_edit_personal);
        forgetBaseUrls();
        DashboardAccountPersonal personal = start(DashboardAccountPersonal.class, request.intent);
        Spinner city = personal.findViewById(R.id.tab_account_personal_spinner_city);
        // The spinners are filled asynchronously, so the test waits until the saved city is
        // selected.
        assertTrue(waitFor(() -> "Mandaue".equals(String.valueOf(city.getSelectedItem()))));
        assertEquals("Cebu", ((Spinner) personal.findViewById(R.id.tab_account_personal_spinner_province)).getSelectedItem());

        set(personal, R.id.tab_account_personal_edittext_first_name, "Anna");
        set(personal, R.id.tab_account_personal_edittext_street, "Mabini St");
        personal.findViewById(R.id.tab_account_personal_button_save).performClick();
        returnFrom(personal, request);

        assertEquals("Anna", text(dashboard, R.id.tab_account_edittext_first_name));
        assertEquals("Your personal info has been saved.", text(dashboard, R.id.snackbar_text));
        // Asks the backend directly, to prove the change was stored and not only shown.
        String details = call("getuserdetails.php?id=" + uid, null);
        assertTrue(details, details.contains("\"fname\":\"Anna\"") && details.contains("\"street\":\"Mabini St\""));
        assertTrue(server.requests().contains("https://portal.example/editprofile.php"));
    }

    @Test
    public void emptyFirstNameShowsItsErrorOnLeavingTheFieldAndIsNotSent() throws Exception {
        DashboardAccountPersonal personal = start(DashboardAccountPersonal.class, edit(R.id.tab_account_button_edit_personal).intent);
        View firstName = personal.findViewById(R.id.tab_account_personal_edittext_first_name);
        set(personal, R.id.tab_account_personal_edittext_first_name, " ");
        firstName.requestFocus();
        personal.findViewById(R.id.tab_account_personal_edittext_last_name).requestFocus();
        assertEquals(View.VISIBLE, personal.findViewById(R.id.tab_account_personal_error_firstname).getVisibility());
        personal.findViewById(R.id.tab_account_personal_button_save).performClick();
        // No dialog of any kind appears after Save, which the test takes to mean nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void birthdayPickerOpensWithoutASavedBirthday() throws Exception {
        // An empty Birthday extra overrides the saved birthday, so the picker must open with no
        // date to start from.
        Intent request = edit(R.id.tab_account_button_edit_personal).intent.putExtra("Birthday", "");
        DashboardAccountPersonal personal = start(DashboardAccountPersonal.class, request);
        personal.findViewById(R.id.tab_account_personal_edittext_bday).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.datePicker1).isShown());
    }

    @Test
    public void newEmailWithTheRightPasswordIsSaved() throws Exception {
        ShadowActivity.IntentForResult request = edit(R.id.tab_account_button_edit_emailpass);
        forgetBaseUrls();
        DashboardAccountMailPassword mail = start(DashboardAccountMailPassword.class, request.intent);
        assertEquals("ana@example.com", text(mail, R.id.tab_account_maillpassword_edittext_currmail));
        set(mail, R.id.tab_account_mailpassword_edittext_newmail, "anna@example.com");
        set(mail, R.id.tab_account_mailpassword_edittext_typepassword, "secret123");
        mail.findViewById(R.id.tab_account_mailpassword_button_save).performClick();
        returnFrom(mail, request);

        assertEquals("anna@example.com", text(dashboard, R.id.tab_account_edittext_email));
        assertTrue(call("getuserdetails.php?id=" + uid, null).contains("\"email\":\"anna@example.com\""));
        assertTrue(server.requests().contains("https://portal.example/change-email-password.php"));
    }

    @Test
    public void wrongPasswordsNothingToSaveAndBadNewPasswordsShowTheirErrors() throws Exception {
        DashboardAccountMailPassword mail = start(DashboardAccountMailPassword.class, edit(R.id.tab_account_button_edit_emailpass).intent);
        int save = R.id.tab_account_mailpassword_button_save;
        // Save with every field empty produces the "nothing to save" dialog.
        mail.findViewById(save).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_connection_textview_message);
        assertEquals("There is nothing to save.", message.getText().toString());

        set(mail, R.id.tab_account_mailpassword_edittext_current_password, "secret123");
        set(mail, R.id.tab_account_mailpassword_edittext_new_password, "short");
        mail.findViewById(save).performClick();
        // "short" has 5 characters, under the 8-character minimum.
        assertEquals("Password must have at least 8 characters", text(mail, R.id.tab_account_maillpassword_error_newpass));
        set(mail, R.id.tab_account_mailpassword_edittext_new_password, "newsecret1");
        set(mail, R.id.tab_account_mailpassword_edittext_confirm_password, "newsecret2");
        mail.findViewById(save).performClick();
        // A confirmation that differs from the new password shows the confirm error.
        assertEquals(View.VISIBLE, mail.findViewById(R.id.tab_account_maillpassword_error_confirmpass).getVisibility());

        set(mail, R.id.tab_account_mailpassword_edittext_current_password, "wrong");
        set(mail, R.id.tab_account_mailpassword_edittext_confirm_password, "newsecret1");
        mail.findViewById(save).performClick();
        TextView currentError = mail.findViewById(R.id.tab_account_maillpassword_error_currpass);
        // The wrong current password is only detected from the server's answer, so the test waits
        // for the error.
        assertTrue(waitFor(() -> currentError.getVisibility() == View.VISIBLE));
        assertEquals("Incorrect password", currentError.getText().toString());
    }
}
