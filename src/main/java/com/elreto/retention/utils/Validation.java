/*
 * Form-field checks that each return true when the input passes, and most of them show or hide a
 * caller-supplied error TextView as a side effect. Emptiness is tested on trimmed text, while the
 * password-match check compares raw text. Instances built with a Context use it for the
 * password-length messages, and the no-argument constructor leaves that Context null.
 */
package com.elreto.retention.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elreto.waveapp.R;

public class Validation extends Activity {

    private Context mContext;
    private String blockCharacterSet = "!@#$%^&*(){}|'\":;<>?~`_=+/\\";

    /**
     * validateChars rejects any text that contains one of these entries, and every entry is a
     * single character.
     */
    String specChars[] = {
            "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "{", "}",
            "|", "'", "\"", ":", ";", "<", ">", "?", "~", "`", "=", "+", "/",
            "\\", "[", "]", "_", "£", "¢", "€", "¥", "^", "°", "•", "√", "π", "÷", "×", "¶", "∆", "¿", "¡", "℅", "™", "®", "©"
    };

    public Validation(){

    }
    public Validation(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Validating form
     */
    public static boolean validateLogin(EditText editText) {
        // Input made only of whitespace counts as empty.
        if (editText.getText().toString().trim().isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Validating email
     */
    public static boolean isValidEmail(String email)
    {
        // A null or empty email fails before the pattern runs. Otherwise the whole string must
        // match Android's email address pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean validateCountry(EditText editText) {
        if (editText.getText().toString().trim().isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Validating blank form
     */
    public boolean validateField(EditText myEditText, TextView errorText) {
        // The error is set VISIBLE on failure and INVISIBLE on success, so it keeps its layout
        // space either way.
        if (myEditText.getText().toString().trim().isEmpty()) {
            errorText.setVisibility(View.VISIBLE);
            return false;
        }
        else
        {
            errorText.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Validating Special Characters
     */

    public  boolean validateChars(CharSequence myEditText, TextView errorText) {

        // A null text fails no test in the loop and returns true.
        for( String specChar : specChars ) {
            if (myEditText != null && myEditText.toString().contains(specChar)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validating email
     */
    public boolean validateEmail(EditText myEditText, TextView errorText) {
        String email = myEditText.getText().toString().trim();

        // The trimmed value is checked, so spaces around an address do not fail it.
        if (email.isEmpty() || !isValidEmail(email)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("Enter valid email address");
            return false;
        }
        else
        {
            errorText.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * Validating new email
     */
    public boolean validateNewEmail(EditText myEditText, EditText myEditText2,TextView errorText) {
        String email = myEditText.getText().toString().trim();

        if (email.equals(myEditText2.getText().toString().trim())) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("Nothing to be changed~");
            return false;
        }
        else
        {
            errorText.setVisibility(View.INVISIBLE);
        }

        return true;
    }


    /**
     * Validating password
     */

    public boolean validatePassword(EditText myEditText, EditText myEditText2, TextView errorText) {

        // The texts are compared without trimming, so "pass1234" and "pass1234 " do not match.
        if (!myEditText.getText().toString().equals(myEditText2.getText().toString())) {
            errorText.setVisibility(View.VISIBLE);
            return false;
        }
        else
        {
            errorText.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * Needs an instance built with a Context and a non-null flag. "  abc1234 " trims to 7
     * characters and fails the length rule, while "abcd1234" passes. For empty input, flag "reg"
     * selects the registration message and any other value selects the edit message.
     */
    public boolean validatePasswordLength(EditText myEditText, TextView errorText, String flag) {
        if (myEditText.getText().toString().trim().isEmpty())
        {
            if(flag.equals("reg"))
                errorText.setText(mContext.getString(R.string.reg_error_password));
            else
                errorText.setText(mContext.getString(R.string.edit_error_password));
            errorText.setVisibility(View.VISIBLE);
            return false;
        }
        else if (myEditText.getText().toString().trim().length() < 8)
        {
            errorText.setText(mContext.getString(R.string.reg_error_password_length));
            errorText.setVisibility(View.VISIBLE);
            return false;
        }
        else
        {
            errorText.setVisibility(View.INVISIBLE);
        }

        return true;
    }


    private void requestFocus(View view) {
        // Shows the soft keyboard through this activity's window, and only when the view actually
        // took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
