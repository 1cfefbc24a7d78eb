package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elreto.waveapp.R;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start screen and Sign up with Facebook. */
public class StartScreenTest extends AppTestBase {

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void showsTheAdCopiesTheCountryDataAndOpensLoginAndRegister() throws Exception {
        AdvertisementActivity start = start(AdvertisementActivity.class, new Intent());
        ImageView ad = start.findViewById(R.id.activity_advertisement_networkimageview_ad);
        assertTrue(waitFor(() -> ad.getDrawable() != null));
        assertTrue(context().getDatabasePath("mcpDB").length() > 0);
        assertTrue(server.requests().contains("https://www.company.example/base-url.php"));

        start.findViewById(R.id.fragment_advertisement_options_button_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.fragment_advertisement_options_button_register).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredProductIdHidesTheSignUpOptions() throws Exception {
        registerUser("ana@example.com", "secret123", "SERIAL-1");
        AdvertisementActivity start = start(AdvertisementActivity.class, new Intent());
        View register = start.findViewById(R.id.fragment_advertisement_options_button_register);
        assertTrue(waitFor(() -> register.getVisibility() == View.GONE));
        assertEquals(View.GONE, start.findViewById(R.id.fragment_advertisement_options_button_facebook).getVisibility());
        assertTrue(context().getSharedPreferences(context().getString(R.string.pref_name), 0).getBoolean("isRegistered", false));
    }

    @Test
    public void facebookUserIsRegisteredFromTheFacebookProfile() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject()
                .put("id", "10001").put("first_name", "Bea").put("last_name", "Santos").put("email", "bea@example.com")));
        AdvertisementActivity start = start(AdvertisementActivity.class, new Intent());
        start.findViewById(R.id.fragment_advertisement_options_button_facebook).performClick();
        Intent form = waitForStarted(start);
        assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());

        RegistrationActivity registration = start(RegistrationActivity.class, form);
        assertEquals("Bea", ((EditText) registration.findViewById(R.id.activity_registration_textview_firstname)).getText().toString());
        assertEquals("bea@example.com", ((EditText) registration.findViewById(R.id.activity_registration_textview_email)).getText().toString());
        RegistrationTest.fillTheRest(registration);
        registration.findViewById(R.id.activity_registration_button_register).performClick();
        Intent message = waitForStarted(registration);
        assertEquals(RegistrationMessageFacebook.class.getName(), message.getComponent().getClassName());
        RegistrationMessageFacebook greeting = start(RegistrationMessageFacebook.class, message);
        assertEquals("Congratulations Bea!", ((TextView) greeting.findViewById(R.id.activity_registration_message_facebook_textview_congrats)).getText().toString());
    }

    @Test
    public void facebookSignUpWithoutASignedInUserStaysOnTheStartScreen() throws Exception {
        AdvertisementActivity start = Robolectric.buildActivity(AdvertisementActivity.class).setup().recreate().get();
        assertEquals(1, start.getSupportFragmentManager().getFragments().size());
        start.findViewById(R.id.fragment_advertisement_options_button_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
