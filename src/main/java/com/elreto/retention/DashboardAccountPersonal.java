/*
 * Edits the user's personal profile. onCreate fills the form from the launching intent's extras,
 * and initializeUI wires the click, focus and editor listeners. The province and city spinners are
 * filled from DatabaseHandler only when the country reads "Philippines". Saving runs the field
 * checks in updateUserDetails and, if all pass, volleyChangePersonalInfo posts one JSON string to
 * a URL kept in shared preferences. A reply containing "success" returns the edited values with
 * RESULT_OK; every other outcome shows an error dialog. The onFirstLoad flag links the two spinner
 * loaders so that only the first fill restores the saved province and city.
 */
package com.elreto.retention;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.elreto.retention.app.AppController;
import com.elreto.retention.utils.DatabaseHandler;
import com.elreto.retention.utils.Validation;
import com.elreto.waveapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the save button, the gender checkboxes and the
 * birthday field, and the focus listener for the text fields.
 */
public class DashboardAccountPersonal extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText etFirstName, etLastName, etBirthday,etProfession,etPhone,etHouseNo,etStreet,etCountry;
	private TextView tvErrFirstName,tvErrLastName,tvErrPhone,tvErrHouseNo,tvErrStreet,tvErrCountry;
	private Spinner spProvince,spCity;
	private CheckBox cbFemale, cbMale;

	private Button btnSave;
	private Bundle extras;
	private Toolbar toolbar;

	/**
	 * Hold the last date confirmed in the picker; nMonth is stored 1-based (January is 1).
	 */
	private int nDay, nMonth, nYear;

	private Validation validate;

	/**
	 * "Male", "Female" or "" when neither box is checked; sent to the server as "sex".
	 */
	private String userGender;
	private String urlFromBase;

	/**
	 * True while the spinners should snap to the saved Province and City extras; loadCityPH clears
	 * it after its first restore.
	 */
	private Boolean onFirstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_account_personal);

		toolbar = (Toolbar) findViewById(R.id.tab_account_personal_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Personal Info");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		SharedPreferences getSharedPref = getSharedPreferences(getString(R.string.pref_url),MODE_PRIVATE);
		// The endpoint comes from the preferences file named by pref_url, and the fallback is used
		// only when the key is missing.
		urlFromBase = getSharedPref.getString("url_edit_personal","https://portal.example/editprofile.php");

		// Must run before the extras are applied below, because the view fields stay null until
		// initializeUI looks them up.
		initializeUI();

		validate = new Validation();
		extras = this.getIntent().getExtras();

		//Initialize First Name
		etFirstName.setText(extras.getString("FirstName"));
		//Initialize Last Name
		etLastName.setText(extras.getString("LastName"));
		//Initialize Birthday
		etBirthday.setText(extras.getString("Birthday"));
		//Initialize Profession
		etProfession.setText(extras.getString("Profession"));
		//Initialize Mobile Number
		etPhone.setText(extras.getString("Phone"));
		//Initialize House Number
		etHouseNo.setText(extras.getString("HouseNo"));
		//Initialize Street
		etStreet.setText(extras.getString("Street"));
		//Initialize Country
		etCountry.setText(extras.getString("Country"));

		//Initialize User Gender
		userGender = extras.getString("Gender");

		//Check if Country is Philippines
		if(extras.getString("Country").equals("Philippines")) {
			//Load Province Spinner
			loadProvincePH();
		}

		//Check the gender CheckBox
		if(userGender.equals("Male")){
			// setChecked does not fire the click listener, so cBoxCheck is not run here;
			// userGender was already taken from the extras.
			cbMale.setChecked(true);
		}else if(userGender.equals("Female")){
			cbFemale.setChecked(true);
		}
	}

	//Check for network connectivity
	private boolean checkInternet(){
		// Returns true only when there is an active network and it reports itself connected.
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected()){
			return true;
		}
		return false;
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	/**
	 * Makes the two checkboxes behave like a radio pair. The click listener runs after the box has
	 * toggled, so isChecked is the new state. Example: tapping a checked Male box unchecks it,
	 * clears Female and leaves userGender as "".
	 */
	private void cBoxCheck( int checkBoxID ) {
		switch ( checkBoxID) {
		case R.id.tab_account_personal_checkbox_gender_female:
			cbMale.setChecked(false);
			if (cbFemale.isChecked()) {
				userGender = "Female";
			} else {
				userGender = "";
			}
			break;
		case R.id.tab_account_personal_checkbox_gender_male:
			cbFemale.setChecked(false);
			if (cbMale.isChecked()) {
				userGender = "Male";
			} else {
				userGender = "";
			}
			break;
		}
	}
	
	private void initializeUI() {

		//Initialize EditTexts
		etFirstName = (EditText) findViewById(R.id.tab_account_personal_edittext_first_name);
		etLastName = (EditText) findViewById(R.id.tab_account_personal_edittext_last_name);
		etBirthday = (EditText) findViewById(R.id.tab_account_personal_edittext_bday);
		etProfession = (EditText) findViewById(R.id.tab_account_personal_edittext_profession);
		etPhone = (EditText) findViewById(R.id.tab_account_personal_edittext_contact);
		etHouseNo = (EditText) findViewById(R.id.tab_account_personal_edittext_houseno);
		etStreet = (EditText) findViewById(R.id.tab_account_personal_edittext_street);
		etCountry = (EditText) findViewById(R.id.tab_account_personal_edittext_country);

		//Initialize Spinners
		spCity = (Spinner) findViewById(R.id.tab_account_personal_spinner_city);
		spProvince = (Spinner) findViewById(R.id.tab_account_personal_spinner_province);

		//Initialize CheckBox
		cbFemale = (CheckBox) findViewById(R.id.tab_account_personal_checkbox_gender_female);
		cbMale = (CheckBox) findViewById(R.id.tab_account_personal_checkbox_gender_male);
		
		//Initialize Button
		btnSave = (Button) findViewById(R.id.tab_account_personal_button_save);

		//Initialize Error TextView
		tvErrFirstName = (TextView)findViewById(R.id.tab_account_personal_error_firstname);
		tvErrLastName = (TextView)findViewById(R.id.tab_account_personal_error_lastname);
		tvErrPhone= (TextView)findViewById(R.id.tab_account_personal_error_phone);
		tvErrHouseNo = (TextView)findViewById(R.id.tab_account_personal_error_houseno);
		tvErrStreet = (TextView)findViewById(R.id.tab_account_personal_error_street);
		tvErrCountry = (TextView)findViewById(R.id.tab_account_personal_error_country);

		//Set Listener of the UI
		btnSave.setOnClickListener(this);
		cbMale.setOnClickListener(this);
		cbFemale.setOnClickListener(this);
		etBirthday.setOnClickListener(this);
		etFirstName.setOnFocusChangeListener(this);
		etLastName.setOnFocusChangeListener(this);
		etStreet.setOnFocusChangeListener(this);
		etHouseNo.setOnFocusChangeListener(this);
		etPhone.setOnFocusChangeListener(this);
		etBirthday.setOnFocusChangeListener(this);

		// On the keyboard's Done action, an exact "Philippines" re-arms onFirstLoad and reloads
		// provinces so the saved province and city come back; any other country empties both
		// spinners. Returning false leaves the keyboard's default Done handling in place.
		etCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE ){
					//Check if Country is Philippines
					if(etCountry.getText().toString().equals("Philippines")){
						//Set the first load flag to true
						onFirstLoad = true;
						//Load Province Spinner
						loadProvincePH();
					}else{
						spProvince.setAdapter(null);
						spCity.setAdapter(null);
					}
				}
				return false;
			}
		});

		//Check if Country is Philippines
		etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The same reload runs when the country field loses focus, but here the match
				// ignores case, so "philippines" also loads the provinces.
				if(!hasFocus){
					//Check if Country is Philippines
					if(etCountry.getText().toString().equalsIgnoreCase("Philippines")){
						onFirstLoad = true;
						loadProvincePH();
					}else{
						spProvince.setAdapter(null);
						spCity.setAdapter(null);
					}
				}
			}
		});

		// Spinner positions are 0-based and loadCityPH gets position plus one, so the first
		// province (position 0) asks for city list 1. Setting an adapter or a selection on
		// spProvince also fires this callback, which is how a province load leads on to a city
		// load.
		spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//Load City Spinner from selected Province
				loadCityPH(position+1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	//Overridden for Back button of ActionBar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// The home arrow is consumed after finishing, so it closes this screen instead of being
		// passed on.
		return true;
	}

	/**
	 * Builds a new adapter from every province on each call. While onFirstLoad is true it selects
	 * the saved province by looking its name up in that adapter. The flag is not cleared here, so
	 * the city load triggered by this selection can still restore the saved city.
	 */
	private void loadProvincePH(){
		//Get List of all Province
		DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());

		List<String> provinceList = databaseHandler.getAllProvince();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,provinceList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		//Initialize the adapter for Spinner
		spProvince.setAdapter(adapter);

		//Restore the saved Province on first load
		if(onFirstLoad){
			int setProvinceDropDown = adapter.getPosition(extras.getString("Province"));
			//Set the selection for Spinner
			spProvince.setSelection(setProvinceDropDown);
		}
	}

	/**
	 * Replaces the city list for the given province id. On the first load it restores the saved
	 * city and then clears onFirstLoad, so later province changes are not snapped back to the
	 * saved city.
	 */
	private void loadCityPH(int provinceID){
		//Get List of City from selected Province
		DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());

		List<String> cityList = databaseHandler.getAllCity(provinceID);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cityList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		//Initialize the adapter for Spinner
		spCity.setAdapter(adapter);

		//Restore the saved City on first load
		if(onFirstLoad){
			int setCityDropDown = adapter.getPosition(extras.getString("City"));
			//Set the selection for Spinner
			spCity.setSelection(setCityDropDown);

			onFirstLoad = false;
		}
	}

	/**
	 * Shows a title-less dialog with a DatePicker, preset to the current birthday, and writes the
	 * chosen date back into etBirthday when OK is pressed.
	 */
	private void showDialogDatePicker(){
		//Initialize Dialog
		final Dialog dialog = new Dialog(DashboardAccountPersonal.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_datepicker);

		//Initialize Button
		Button btnOK = (Button) dialog.findViewById(R.id.activity_datepicker_button_ok);
		//Initialize DatePicker
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);

		// The birthday is expected as year-month-day with a 1-based month. DatePicker months are
		// 0-based, hence the minus one: "1990-5-7" becomes updateDate(1990, 4, 7). Text that does
		// not parse, or has fewer than three parts, is caught and the picker stays on its default
		// date.
		String[] currentDate = etBirthday.getText().toString().split("-");
		//Update the DatePicker; without a year-month-day birthday it stays on today
		try {
			datePicker.updateDate(Integer.parseInt(currentDate[0]),Integer.parseInt(currentDate[1])-1,Integer.parseInt(currentDate[2]));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The month goes back to 1-based and no zero padding is added. For example, 1990,
				// month index 4, day 7 is written as "1990-5-7", which the split above parses
				// again on the next open.
				nYear = datePicker.getYear();
				nMonth = datePicker.getMonth() + 1;
				nDay = datePicker.getDayOfMonth();
				dialog.dismiss();
				etBirthday.setText(nYear+"-"+nMonth+"-"+nDay);
			}
		});
		
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tab_account_personal_checkbox_gender_female:
			cBoxCheck(R.id.tab_account_personal_checkbox_gender_female);
			break;
		case R.id.tab_account_personal_checkbox_gender_male:
			cBoxCheck(R.id.tab_account_personal_checkbox_gender_male);
			break;
		case R.id.tab_account_personal_button_save:
			updateUserDetails();
			break;
		// The birthday field opens the picker on click here and also when it gains focus (see
		// onFocusChange), so either a tap or keyboard focus brings it up.
		case R.id.tab_account_personal_edittext_bday:
			showDialogDatePicker();
			break;
		}
	}

	/**
	 * Checks run in a fixed order (first name, last name, house number, street, phone, country)
	 * and stop at the first failure, so only that field's error is shown. Nothing is sent unless
	 * every check passes.
	 */
	private void updateUserDetails() {
		
		if(!validate.validateField(etFirstName, tvErrFirstName)) {
			return;
		}
		if(!validate.validateField(etLastName, tvErrLastName)) {
			return;
		}
		if(!validate.validateField(etHouseNo, tvErrHouseNo)) {
			return;
		}
		if(!validate.validateField(etStreet, tvErrStreet)) {
			return;
		}
		if(!validate.validateField(etPhone, tvErrPhone)) {
			return;
		}
		if(!validate.validateCountry(etCountry)){
			return;
		}

		volleyChangePersonalInfo();
	}

	/**
	 * Text fields are validated when they lose focus, so errors appear as the user moves on rather
	 * than only on save.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()){

		//Validate field status
		case R.id.tab_account_personal_edittext_first_name:
			if(!hasFocus) {
				validate.validateField(etFirstName, tvErrFirstName);
            }
			break;

		case R.id.tab_account_personal_edittext_last_name:
			if(!hasFocus) {
				validate.validateField(etLastName, tvErrLastName);
            }
			break;
			
		case R.id.tab_account_personal_edittext_street:
			if(!hasFocus) {
				validate.validateField(etStreet, tvErrStreet);
            }
			break;
			
		case R.id.tab_account_personal_edittext_houseno:
			if(!hasFocus) {
				validate.validateField(etHouseNo, tvErrHouseNo);
            }
			break;
			
		case R.id.tab_account_personal_edittext_contact:
			if(!hasFocus) {
				validate.validateField(etPhone, tvErrPhone);
            }
			break;
			
		case R.id.tab_account_personal_edittext_country:
			if(!hasFocus) {
				validate.validateField(etPhone, tvErrCountry);
            }
			break;
			
		case R.id.tab_account_personal_edittext_bday:
			if(hasFocus) {
                showDialogDatePicker();
            }

            break;
		}
	}

	/**
	 * Uses a progress dialog that cannot be cancelled, so the form stays blocked until Volley
	 * calls back. All values are captured into finals when the request is built, which means later
	 * edits do not change what is sent or returned.
	 */
	private void volleyChangePersonalInfo(){

		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("Please wait...");
		pDialog.setCancelable(false);
		pDialog.show();

		final String mFirstName = etFirstName.getText().toString();
		final String mLastName = etLastName.getText().toString();
		final String mHouseNumber = etHouseNo.getText().toString();
		final String mStreetName = etStreet.getText().toString();
		// City and province come from the spinners' current selections, not from text fields.
		final String mCity = spCity.getSelectedItem().toString();
		final String mProvince = spProvince.getSelectedItem().toString();
		final String mCountry = etCountry.getText().toString();
		final String mBday = etBirthday.getText().toString();
		final String mPhone = etPhone.getText().toString();
		final String mGender = userGender;
		final String mProfession = etProfession.getText().toString();

		SharedPreferences getSharedPref = getSharedPreferences(getString(R.string.pref_name),MODE_PRIVATE);
		// The user id is read from the preferences file named by pref_name under "uID", with
		// "00000" when it is absent.
		final String userID = getSharedPref.getString("uID","00000");

		StringRequest sr = new StringRequest(Request.Method.POST,urlFromBase, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if(pDialog.isShowing()){
					pDialog.dismiss();
				}

				// A null reply is handled the same way as a failed save.
				if(response == null){
					callErrorDialog();
				}else {
					// Success is a plain substring test on the reply body; any reply without
					// "success" counts as a failure.
					if(response.contains("success")){
						// The launching intent is reused as the result data, so its original
						// extras travel back along with the new result keys.
						Intent returnData = getIntent();
						returnData.putExtra("resultFirstName",mFirstName);
						returnData.putExtra("resultLastName",mLastName);
						returnData.putExtra("resultFullName",mFirstName+ " "+mLastName);
						returnData.putExtra("resultHouseNo",mHouseNumber);
						returnData.putExtra("resultStreet",mStreetName);
						returnData.putExtra("resultCity",mCity);
						returnData.putExtra("resultProvince",mProvince);
						returnData.putExtra("resultCountry",mCountry);
						returnData.putExtra("resultBday",mBday);
						returnData.putExtra("resultMobile",mPhone);
						returnData.putExtra("resultProfession",mProfession);
						returnData.putExtra("resultGender",mGender);

						setResult(RESULT_OK, returnData);
						finish();
					} else {
						callErrorDialog();
					}
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("KESTREL", "Error: " + error.getMessage());
				if (pDialog.isShowing()){
					pDialog.dismiss();
				}
				// Network and server errors end in the same dialog as a rejected save, after the
				// progress dialog is closed.
				callErrorDialog();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				// Every field is packed into one JSON object and sent as the single form parameter
				// "data". If a put throws, the exception is only printed and whatever was added
				// before it is still sent.
				JSONObject myObj = new JSONObject();
				try {
					myObj.put("userid",userID);
					myObj.put("fname",mFirstName);
					myObj.put("lname",mLastName);
					myObj.put("fullname",mFirstName+" "+mLastName);
					myObj.put("street",mStreetName);
					myObj.put("houseno",mHouseNumber);
					myObj.put("city",mCity);
					myObj.put("province",mProvince);
					myObj.put("country",mCountry);
					myObj.put("bday",mBday);
					myObj.put("mobileno",mPhone);
					myObj.put("profession",mProfession);
					myObj.put("sex",mGender);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String,String> params = new HashMap<String, String>();
				params.put("data",myObj.toString());
				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(sr, "json_obj_req");
	}

	/**
	 * Shared failure dialog for null replies, non-success replies and Volley errors. Its window is
	 * given a transparent background and anchored to the top centre, then shifted down by wmlp.y.
	 */
	private void callErrorDialog(){
		Dialog alertDialog = new DialogInternetConnection(DashboardAccountPersonal.this);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
		wmlp.y = 500;
		alertDialog.show();
	}
}
