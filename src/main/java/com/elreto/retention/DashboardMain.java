/*
 * Builds the logged-in dashboard as a ViewPager of five tab fragments and fetches the current
 * user's details in the background. The details URL comes from the pref_url preferences and the
 * user id comes from the pref_name preferences. The JSON answer fills the fields, and an Account
 * tab that is already resumed is then made to re-read them through the getters. Until the answer
 * arrives, every getter returns null. Each creation also opens LikeOnFacebookActivity while the
 * fbLike preference is not true.
 */
package com.elreto.retention;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elreto.retention.app.AppController;
import com.elreto.waveapp.R;

import org.json.JSONObject;

/**
 * Dashboard of a logged-in user: the tabs Home, News, Account, Diagnostic and Support, and the
 * user's details that the Account tab shows.
 */
public class DashboardMain extends AppCompatActivity {

    private static final String TAG = DashboardMain.class.getSimpleName();

    /**
     * Order must match the positions in TabAdapter.getItem, and the array length sets the tab
     * count: index 2 is both tab_account and DashboardAccount.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.tab_home,
            R.string.tab_news,
            R.string.tab_account,
            R.string.tab_diagnostic,
            R.string.tab_support
    };

    /**
     * Fields stay null until the details answer arrives; after it, keys missing from the JSON
     * become "" because optString is used.
     */
    private String firstName, lastName, fullName, sex, bday, profession, mobile;
    private String houseNo, street, city, province, country, email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_dashboard_main_viewpager);
        viewPager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_dashboard_main_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The request is asynchronous, so the tabs are built first and the Account tab can show
        // empty values until the answer arrives.
        getUserDetails();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This preference is read on every creation, so the like screen opens each time until
        // fbLike is stored as true.
        if (!prefs.getBoolean("fbLike", false)) {
            startActivity(new Intent(this, LikeOnFacebookActivity.class));
        }
    }

    private void getUserDetails() {
        // Falls back to LauncherActivity.DEF_URL_USER_DETAILS when no URL has been saved under
        // url_get_details.
        String urlFromBase = getSharedPreferences(getString(R.string.pref_url), MODE_PRIVATE)
                .getString("url_get_details", LauncherActivity.DEF_URL_USER_DETAILS);
        // "000" is used as the id when no uID has been stored.
        String userID = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE)
                .getString("uID", "000");

        // The id is appended as a query parameter: a base of .../getuserdetails.php and uID 42
        // give .../getuserdetails.php?id=42.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, urlFromBase + "?id=" + userID, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        firstName = response.optString("fname");
                        lastName = response.optString("lname");
                        fullName = response.optString("fullname");
                        street = response.optString("street");
                        houseNo = response.optString("houseno");
                        city = response.optString("city");
                        province = response.optString("province");
                        country = response.optString("country");
                        bday = response.optString("bday");
                        mobile = response.optString("mobileno");
                        profession = response.optString("profession");
                        sex = response.optString("sex");
                        email = response.optString("email");

                        // Refresh the Account tab if it is already showing
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            // Calling onResume directly makes an already visible Account tab pick
                            // up the new values. Fragments that are not resumed are skipped, since
                            // they read the values when they next resume anyway.
                            if (fragment instanceof DashboardAccount && fragment.isResumed()) {
                                fragment.onResume();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null message into "null", which Log.d would not
                        // accept as a message.
                        Log.d(TAG, String.valueOf(error.getMessage()));
                    }
                });
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * An inner, non-static class, so it can use the activity's getString for the titles.
     */
    private class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 to 4 occur because getCount is 5, so the default branch serves
            // position 4, the Support tab.
            switch (position) {
                case 0:
                    return new DashboardHome();
                case 1:
                    return new DashboardNews();
                case 2:
                    return new DashboardAccount();
                case 3:
                    return new DashboardDiagnostic();
                default:
                    return new DashboardSupport();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }

    /**
     * These accessors expose the fields filled by getUserDetails. Setters change only this
     * in-memory copy, which the next details answer overwrites.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBday() {
        return bday;
    }

    public void setBday(String bday) {
        this.bday = bday;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }
}
