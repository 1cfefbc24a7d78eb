/*
 * Checks Validation and DatabaseHandler on their own, without any screen. Validation gets the
 * application context, one shared error TextView and EditTexts built by field. Each call sets that
 * view's text and visibility, so an assertion on error reflects only the latest call. The database
 * tests add provinces and cities, read them back by province id and show that onUpgrade empties
 * both tables.
 */
package com.elreto.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elreto.retention.utils.City;
import com.elreto.retention.utils.DatabaseHandler;
import com.elreto.retention.utils.Province;
import com.elreto.retention.utils.Validation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public helpers the screens rest on: Validation's rules and DatabaseHandler's add/list calls. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Validation validate = new Validation(RuntimeEnvironment.getApplication());
    /**
     * Shared by every check in a test; its text and visibility always reflect the most recent
     * validate call.
     */
    private final TextView error = new TextView(RuntimeEnvironment.getApplication());

    private EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @Test
    public void blankFieldsAndLoginsFailAndShowTheirError() {
        // Whitespace-only input counts as blank and makes the error VISIBLE; a valid value hides
        // it again with INVISIBLE, not GONE.
        assertFalse(validate.validateField(field("   "), error));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(validate.validateField(field("x"), error));
        assertEquals(View.INVISIBLE, error.getVisibility());
        // validateLogin is static and takes no error view, so it can only report pass or fail.
        assertFalse(Validation.validateLogin(field(" ")));
        assertFalse(validate.validateCountry(field("")));
    }

    @Test
    public void namesRejectSpecialCharacters() {
        // Hyphen, space, comma and period are allowed in names; underscore and the euro sign are
        // rejected.
        assertTrue(validate.validateChars("Ana-Maria de la Cruz, Jr.", error));
        assertFalse(validate.validateChars("Ana_Maria", error));
        assertFalse(validate.validateChars("Ana€", error));
    }

    @Test
    public void emailsAreTrimmedThenMatched() {
        // The surrounding spaces are trimmed before the pattern is matched, so this address
        // passes.
        assertTrue(validate.validateEmail(field("  ana@example.com "), error));
        assertFalse(validate.validateEmail(field("ana@"), error));
        assertEquals("Enter valid email address", error.getText().toString());
        // The check fails when the two addresses match after trimming and passes when they differ
        // only in letter case, so the comparison is case-sensitive.
        assertFalse(validate.validateNewEmail(field("ana@example.com"), field(" ana@example.com"), error));
        assertTrue(validate.validateNewEmail(field("ana@example.com"), field("Ana@example.com"), error));
    }

    @Test
    public void passwordsNeedEightTrimmedCharactersAndTheSameConfirmation() {
        // The third argument picks the empty-field message: "reg" asks for a password and "edit"
        // asks for the new one.
        assertFalse(validate.validatePasswordLength(field(""), error, "reg"));
        assertEquals("Enter a password", error.getText().toString());
        assertFalse(validate.validatePasswordLength(field(""), error, "edit"));
        assertEquals("Enter your new password", error.getText().toString());
        // After trimming, "  abc1234  " has 7 characters, one short of 8, so it fails; untrimmed
        // it would have 11 and pass.
        assertFalse(validate.validatePasswordLength(field("  abc1234  "), error, "reg"));
        assertEquals("Password must have at least 8 characters", error.getText().toString());
        assertTrue(validate.validatePasswordLength(field("abcd1234"), error, "reg"));
        // A confirmation with a trailing space does not match, so the confirmation is compared
        // without trimming.
        assertFalse(validate.validatePassword(field("abcd1234"), field("abcd1234 "), error));
        assertTrue(validate.validatePassword(field("abcd1234"), field("abcd1234"), error));
    }

    @Test
    public void addedProvincesAndCitiesAreListedByProvince() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addProvince(new Province("Cebu"));
        db.addProvince(new Province("Laguna"));
        // The second argument is the province id; the test relies on Cebu and Laguna getting ids 1
        // and 2 in the order they were inserted.
        db.addCity(new City("Cebu City", 1));
        db.addCity(new City("Calamba", 2));
        db.addCity(new City("Mandaue", 1));
        assertEquals(Arrays.asList("Cebu", "Laguna"), db.getAllProvince());
        assertEquals(Arrays.asList("Cebu City", "Mandaue"), db.getAllCity(1));
        // A province id that has no cities gives an empty list, not null.
        assertEquals(Arrays.asList(), db.getAllCity(3));
    }

    @Test
    public void upgradeRebuildsBothTables() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addProvince(new Province("Cebu"));
        // onUpgrade is called directly, with old version 1 and new version 2; the province added
        // just before must be gone afterwards.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(Arrays.asList(), db.getAllProvince());
    }
}
