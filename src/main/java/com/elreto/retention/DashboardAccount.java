/*
 * Shows the user's account details in a tab. onCreateView binds the edit texts, labels and two
 * buttons, and every onResume refills the fields from getters on the hosting DashboardMain, which
 * holds the profile values. The product labels come from Build values; the type is chosen by
 * matching the model against RegistrationActivity.MODEL_NAME. Each edit button passes the current
 * field text to an editor activity started for a result, and onActivityResult writes the returned
 * values back into DashboardMain and shows a centred Snackbar. The next onResume then shows those
 * values in the fields.
 */
package com.elreto.retention;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elreto.waveapp.R;

/**
 * DashboardAccount is the Fragment where the users can see and edit their information
 */
public class DashboardAccount extends Fragment implements View.OnClickListener {

    /**
     * This holds the inflated layout so that initializeUI can look up every view through it.
     */
    private View rootView;

    private String getURL = "http://192.168.1.180/homepage/getuserdetails.php?id="; //+id

    private String postURL = "http://192.168.1.180/homepage/editprofile.php";

    private static final String TAG = "DashboardAccount";

    enum checkGender {MALE,FEMALE};

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etGender;
    private EditText etBirthday;
    private EditText etProfession;

    private EditText etPhone;

    private EditText etHouseNo;
    private EditText etStreet;
    private EditText etCity;
    private EditText etProvince;
    private EditText etCountry;

    private EditText etEmail;
    private EditText etPassword;

    private Button btnEditPersonal;
    private Button btnEditEmailPass;

    //Snackbar
    private LinearLayout llParent;

    private TextView tvProdID;
    private TextView tvProdModel;
    private TextView tvProdType;


    public DashboardAccount() {
        // Required empty public constructor
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * initializeUI must run before the view is returned so that all fields are assigned by the
     * time onResume reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tab_account, container, false);

        initializeUI();

        return rootView;
    }

    @Override
    public void onResume() {

        // The host is cast to DashboardMain, so this fragment only works inside that activity; any
        // other host throws ClassCastException.
        DashboardMain dm = (DashboardMain)getActivity();

        //Sets all the etText parameters with values from the "DashboardMain" class.
        etFirstName.setText(dm.getFirstName());
        etLastName.setText(dm.getLastName());
        etGender.setText(dm.getSex());
        etBirthday.setText(dm.getBday());
        etProfession.setText(dm.getProfession());
        etPhone.setText(dm.getMobile());
        etHouseNo.setText(dm.getHouseNo());
        etStreet.setText(dm.getStreet());
        etCity.setText(dm.getCity());
        etProvince.setText(dm.getProvince());
        etCountry.setText(dm.getCountry());
        etEmail.setText(dm.getEmail());
        etPassword.setText(dm.getPassword());

        //In case there's a specific part of the entire name that we could not separate
        if (dm.getFirstName() == null && dm.getLastName() == null)
            etFirstName.setText(dm.getFullName());

        // The fields are filled before super.onResume, and every refill overwrites whatever the
        // user typed but did not save through an editor.
        super.onResume();
    }

    private void initializeUI() {

        etFirstName = (EditText) rootView.findViewById(R.id.tab_account_edittext_first_name);
        etLastName = (EditText) rootView.findViewById(R.id.tab_account_edittext_last_name);
        etGender = (EditText) rootView.findViewById(R.id.tab_account_edittext_gender);
        etBirthday = (EditText) rootView.findViewById(R.id.tab_account_edittext_bday);
        etProfession = (EditText) rootView.findViewById(R.id.tab_account_edittext_profession);

        etPhone = (EditText) rootView.findViewById(R.id.tab_account_edittext_contact);

        etHouseNo = (EditText) rootView.findViewById(R.id.tab_account_edittext_houseno);
        etStreet = (EditText) rootView.findViewById(R.id.tab_account_edittext_street);
        etCity = (EditText) rootView.findViewById(R.id.tab_account_edittext_city);
        etProvince = (EditText) rootView.findViewById(R.id.tab_account_edittext_province);
        etCountry = (EditText) rootView.findViewById(R.id.tab_account_edittext_country);

        etEmail = (EditText) rootView.findViewById(R.id.tab_account_edittext_email);
        etPassword = (EditText) rootView.findViewById(R.id.tab_account_edittext_password);

        btnEditPersonal = (Button) rootView.findViewById(R.id.tab_account_button_edit_personal);
        btnEditEmailPass = (Button) rootView.findViewById(R.id.tab_account_button_edit_emailpass);

        tvProdID = (TextView) rootView.findViewById(R.id.tab_account_textview_prodID);
        tvProdModel = (TextView) rootView.findViewById(R.id.tab_account_textview_prodModel);
        tvProdType = (TextView) rootView.findViewById(R.id.tab_account_textview_prodType);

        llParent = (LinearLayout) rootView.findViewById(R.id.tab_account_parent);

        btnEditPersonal.setOnClickListener(this);
        btnEditEmailPass.setOnClickListener(this);

        //Sets TextView for Product ID and Model
        tvProdID.setText(Build.SERIAL);
        tvProdModel.setText(Build.MODEL);

        //Sets TextView for Product Type depending on the Model of the device
        if (Build.MODEL.equals(RegistrationActivity.MODEL_NAME[0])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[1])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[2])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[3])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[5])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[6])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[7])) {

            tvProdType.setText(RegistrationActivity.WAVE8);
        }
        else if (Build.MODEL.equals(RegistrationActivity.MODEL_NAME[4])
                || Build.MODEL.equals(RegistrationActivity.MODEL_NAME[8])) {

            tvProdType.setText(RegistrationActivity.WAVEPHONE);
        }
        else tvProdType.setText("UNKNOWN");

    }

    /**
     * Gets the values from the child activities of this class.
     * @param requestCode distinguishes one child activity from another.
     * @param resultCode approves the values of the child activity if ok.
     * @param data Intent data, from where to get the new set of information from the edited categories (personal or email/pass)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the personal-details editor and 2 is the email editor, matching the
        // codes passed to startActivityForResult in onClick. Results other than RESULT_OK leave
        // DashboardMain unchanged.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {


                DashboardMain dm = (DashboardMain)getActivity();

                //Sets the new values into the DashboardMain class
                dm.setFirstName(data.getStringExtra("resultFirstName"));
                dm.setLastName(data.getStringExtra("resultLastName"));
                dm.setFullName(data.getStringExtra("resultFullName"));
                dm.setHouseNo(data.getStringExtra("resultHouseNo"));
                dm.setStreet(data.getStringExtra("resultStreet"));
                dm.setCity(data.getStringExtra("resultCity"));
                dm.setProvince(data.getStringExtra("resultProvince"));
                dm.setCountry(data.getStringExtra("resultCountry"));
                dm.setBday(data.getStringExtra("resultBday"));
                dm.setMobile(data.getStringExtra("resultMobile"));
                dm.setProfession(data.getStringExtra("resultProfession"));
                dm.setSex(data.getStringExtra("resultGender"));


                // The message TextView is found by the design library's snackbar_text id so its
                // text can be centred before show().
                Snackbar s = Snackbar.make(llParent, getResources().getString(R.string.dashboard_account_save_personal), Snackbar.LENGTH_LONG);
                View sv = s.getView();
                TextView tv = (TextView) sv.findViewById(R.id.snackbar_text);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                s.show();
            }

        }
        else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

                DashboardMain dm = (DashboardMain)getActivity();

                //Sets the new values into the DashboardMain class
                dm.setEmail(data.getStringExtra("resultEmail"));

                Snackbar s = Snackbar.make(llParent, getResources().getString(R.string.dashboard_account_save_email), Snackbar.LENGTH_LONG);
                View sv = s.getView();
                TextView tv = (TextView) sv.findViewById(R.id.snackbar_text);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                s.show();

            }
        }

    }



    /**
     * Dispatches on the view id; a click from any other view using this listener does nothing.
     */
    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {


            case R.id.tab_account_button_edit_personal:

                intent = new Intent(getActivity(), DashboardAccountPersonal.class);
                intent.putExtra("FirstName", etFirstName.getText().toString());
                intent.putExtra("LastName", etLastName.getText().toString());
                // The full name is rebuilt from the two fields joined by one space. For example,
                // "A" and "B" give "A B", and two empty fields give a single space.
                intent.putExtra("FullName", etFirstName.getText().toString() + " " + etLastName.getText().toString());
                intent.putExtra("Gender", etGender.getText().toString());
                intent.putExtra("Birthday", etBirthday.getText().toString());
                intent.putExtra("Profession", etProfession.getText().toString());
                intent.putExtra("Phone", etPhone.getText().toString());
                intent.putExtra("HouseNo", etHouseNo.getText().toString());
                intent.putExtra("Street", etStreet.getText().toString());
                intent.putExtra("City", etCity.getText().toString());
                intent.putExtra("Province", etProvince.getText().toString());
                intent.putExtra("Country", etCountry.getText().toString());

                // The fragment, not the activity, starts the editor, so the result comes back to
                // this fragment's onActivityResult with request code 1, as long as the host
                // activity forwards results through super.
                startActivityForResult(intent,1);

                break;

            case R.id.tab_account_button_edit_emailpass:

                intent = new Intent(getActivity(), DashboardAccountMailPassword.class);
                // Only the email is sent; the email editor gets no password value from this
                // screen.
                intent.putExtra("Email", etEmail.getText().toString());

                // Request code 2 sends the result to the email branch of onActivityResult.
                startActivityForResult(intent,2);

                break;

        }

    }


    private void checkBoxChecker(checkGender gender) {

        switch (gender) {

        }

    }



}
