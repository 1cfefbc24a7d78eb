/*
 * Checks RegistrationActivity as reached from the start screen. It covers the place spinners for
 * the country the backend reports, a valid registration through RegistrationMessage to the
 * dashboard, and refusals for a taken email, a taken product id and bad fields. openForm clicks
 * Register on AdvertisementActivity and starts the queued intent. filledForm sets the names and
 * email, then fillTheRest waits for the city list and fills the remaining fields. Spinner contents
 * are compared through items, which turns each adapter entry into a string.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elreto.waveapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Register, opened from the start screen's Register option. */
public class RegistrationTest extends AppTestBase {

    private RegistrationActivity openForm() throws Exception {
        AdvertisementActivity start = start(AdvertisementActivity.class, new Intent());
        start.findViewById(R.id.fragment_advertisement_options_button_register).performClick();
        // The click only queues the intent; starting it here builds the form with whatever extras
        // the start screen put in.
        return start(RegistrationActivity.class, shadowOf(start).getNextStartedActivity());
    }

    private static void set(RegistrationActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        // The null check lets a spinner with no adapter yet read as empty, so waitFor can poll it
        // before the places arrive.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Fills what a Facebook profile does not give, once the country's places have loaded. */
    static void fillTheRest(RegistrationActivity form) throws Exception {
        // A non-empty city list is taken as the sign that the places have loaded, since cities
        // depend on the selected province.
        Spinner cities = form.findViewById(R.id.activity_registration_spinner_city);
        assertTrue(waitFor(() -> items(cities).size() > 0));
        set(form, R.id.activity_registration_textview_password, "secret123");
        set(form, R.id.activity_registration_textview_confirm_password, "secret123");
        set(form, R.id.activity_registration_textview_houseno, "12");
        set(form, R.id.activity_registration_textview_street, "Rizal St");
        set(form, R.id.activity_registration_textview_phone, "09171234567");
    }

    private RegistrationActivity filledForm(String email) throws Exception {
        // Only the names and email are set here; everything else comes from fillTheRest.
        RegistrationActivity form = openForm();
        set(form, R.id.activity_registration_textview_firstname, "Ana");
        set(form, R.id.activity_registration_textview_surname, "Cruz");
        set(form, R.id.activity_registration_textview_email, email);
        fillTheRest(form);
        return form;
    }

    @Test
    public void philippinesListsProvincesAndTheChosenProvincesCities() throws Exception {
        RegistrationActivity form = openForm();
        Spinner provinces = form.findViewById(R.id.activity_registration_spinner_province);
        Spinner cities = form.findViewById(R.id.activity_registration_spinner_city);
        assertTrue(waitFor(() -> items(cities).size() > 0));
        assertEquals("Philippines", ((EditText) form.findViewById(R.id.activity_registration_textview_country)).getText().toString());
        // The expected order is not alphabetical, so the spinner must keep the order it was given
        // and not sort it.
        assertEquals(Arrays.asList("Metro Manila", "Cebu", "Davao del Sur", "Laguna", "Pampanga"), items(provinces));
        // Selecting index 1 must replace the cities with that province's list; idling runs the
        // selection callback first.
        provinces.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Cebu City", "Lapu-Lapu City", "Mandaue"), items(cities));
    }

    @Test
    public void unitedStatesListsStatesAndTheirCities() throws Exception {
        // With this country reported, the province spinner holds states instead of provinces.
        server.setCountry("United States");
        RegistrationActivity form = openForm();
        Spinner states = form.findViewById(R.id.activity_registration_spinner_province);
        Spinner cities = form.findViewById(R.id.activity_registration_spinner_city);
        assertTrue(waitFor(() -> items(cities).size() > 0));
        assertEquals(Arrays.asList("California", "New York", "Texas"), items(states));
        // Index 2 is the third state, whose three cities are expected below.
        states.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Austin", "Dallas", "Houston"), items(cities));
    }

    @Test
    public void validFormRegistersAndLeadsToTheDashboard() throws Exception {
        // The registration request then goes to the form's own endpoint, which is checked below.
        server.setAnswer("base-url.php", "unavailable"); // the form keeps its own default URL
        RegistrationActivity form = filledForm("ana@example.com");
        form.findViewById(R.id.activity_registration_button_register).performClick();
        Intent message = waitForStarted(form);
        assertEquals(RegistrationMessage.class.getName(), message.getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences(context().getString(R.string.pref_name), 0);
        // Success writes isRegistered together with the uID.
        assertTrue(prefs.getBoolean("isRegistered", false));
        assertTrue(server.requests().contains("https://appmaker.example/registration-app.php"));
        // Logging in with the same credentials must return "success" followed by the stored uID,
        // which ties the stored value to the account the server created.
        assertEquals("success " + prefs.getString("uID", null), call("login-app.php", "{\"email\":\"ana@example.com\",\"password\":\"secret123\"}"));

        RegistrationMessage done = start(RegistrationMessage.class, message);
        // The goto button on the message screen leads on to the dashboard.
        done.findViewById(R.id.activity_registration_message_button_goto).performClick();
        assertEquals(DashboardMain.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenEmailOrProductIdIsRefused() throws Exception {
        // The existing account shares only the email, not the product id, so the email clash is
        // the only refusal expected first.
        registerUser("ana@example.com", "secret123", "OTHER");
        RegistrationActivity form = filledForm("ana@example.com");
        form.findViewById(R.id.activity_registration_button_register).performClick();
        TextView emailError = form.findViewById(R.id.activity_registration_error_email);
        // The email refusal is shown inline, under the email field.
        assertTrue(waitFor(() -> emailError.getText().toString().equals("This email is already registered")));

        // A second account now holds product id SERIAL-1. With a fresh email, the refusal left is
        // the device one, and it arrives in DialogInternetConnection rather than inline.
        registerUser("bea@example.com", "secret123", "SERIAL-1");
        set(form, R.id.activity_registration_textview_email, "carla@example.com");
        form.findViewById(R.id.activity_registration_button_register).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogInternetConnection));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_connection_textview_message);
        assertEquals("This device is already registered", message.getText().toString());
    }

    @Test
    public void specialCharactersAndShortPasswordsAreStoppedBeforeSending() throws Exception {
        RegistrationActivity form = filledForm("ana@example.com");
        set(form, R.id.activity_registration_textview_firstname, "Ana#1");
        // The # in the first name fails the special-character check before anything is sent.
        form.findViewById(R.id.activity_registration_button_register).performClick();
        TextView nameError = form.findViewById(R.id.activity_registration_error_firstname);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals("Special characters are not allowed", nameError.getText().toString());

        set(form, R.id.activity_registration_textview_firstname, "Ana");
        set(form, R.id.activity_registration_textview_password, "short");
        // With the name fixed, only the five-character password fails, below the eight required.
        form.findViewById(R.id.activity_registration_button_register).performClick();
        assertEquals("Password must have at least 8 characters",
                ((TextView) form.findViewById(R.id.activity_registration_error_password)).getText().toString());
        // Neither attempt brought up a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
