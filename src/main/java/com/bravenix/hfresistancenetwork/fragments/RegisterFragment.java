/*
 * Collects sign-up details in a form, checks them field by field, sends them through
 * HomefrontApi's signUp call and then reacts to the SignupEvent that the EventBus delivers back.
 * onCreateView binds the views and fills the country and gender spinners. It also wires the
 * per-field keyboard checks, the register button, the terms links and the birth-date picker, and
 * registers the fragment on the default EventBus, which onDestroy undoes. The register button runs
 * isValid, shows a loading popup and calls signUp; onEventMainThread later dismisses that popup
 * and either opens RegisterConfirmActivity or shows the error. The date of birth is entered only
 * through the picker, which rejects under-age dates when the selected country text contains United
 * States.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.RegisterConfirmActivity;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.SignupEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.CommonUtil;
import com.bravenix.hfresistancenetwork.util.LoadingUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RegisterFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Years taken from today for the picker's starting date, and added to the picked year to test
     * whether the user has reached that age.
     */
    public static final int MIN_AGE = 18;

    EditText dob, email, reenter_email, password, reenter_pass, nickname, first_name, last_name;
    Spinner country, gender;
    private DatePickerDialog datePickerDialog;

    /**
     * Loading popup shown while a sign-up request is pending; replaced on each submit and
     * dismissed when the SignupEvent arrives.
     */
    private PopupWindow popupWindow;

    /**
     * Codes read from country_abbrs; entry i matches entry i of country_arrays shown in the
     * country spinner, so both arrays must keep the same order and length.
     */
    private String [] countryCodes;

    /**
     * The same formatter writes the picked date into dob and parses it back in isValid and on
     * submit, so changing the pattern changes both sides together.
     */
    private SimpleDateFormat dateFormatter;

    Button btn_register;
    private final static String TAG = "SignUp";

    @Override
    protected String getTitle() {
        return "SignUp";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        first_name = (EditText) rootView.findViewById(R.id.first_name);
        last_name = (EditText) rootView.findViewById(R.id.last_name);
        nickname = (EditText) rootView.findViewById(R.id.nickname);
        dob = (EditText) rootView.findViewById(R.id.dob);
        country = (Spinner) rootView.findViewById(R.id.country);
        gender = (Spinner) rootView.findViewById(R.id.gender);
        email = (EditText) rootView.findViewById(R.id.email_signup);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action is checked; other actions, and valid input, fall through to
                // false so the keyboard's default handling moves focus on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String strEmail = email.getText().toString().trim();
                    // Keep the focus here while the input is not valid
                    if (!isEmailValid(strEmail)) {
                        AlertUtil.showAlert(getActivity(), getString(R.string.not_valid_email), getString(R.string.alert));
                        return true;
                    }
                }
                return false;
            }
        });
        reenter_email = (EditText) rootView.findViewById(R.id.reenter_email);
        // Same single-field check as the first email field; whether the two addresses match is
        // left to isValid.
        reenter_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String strEmail = reenter_email.getText().toString().trim();
                    // Keep the focus here while the input is not valid
                    if (!isEmailValid(strEmail)) {
                        AlertUtil.showAlert(getActivity(), getString(R.string.not_valid_email), getString(R.string.alert));
                        return true;
                    }
                }
                return false;
            }
        });
        password = (EditText) rootView.findViewById(R.id.password_signup);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String strPsswd = password.getText().toString().trim();
                    // Keep the focus here while the input is not valid
                    if (strPsswd.length() < 5) {
                        AlertUtil.showAlert(getActivity(), getString(R.string.at_least_5_password), getString(R.string.alert));
                        return true;
                    }
                }
                return false;
            }
        });
        reenter_pass = (EditText) rootView.findViewById(R.id.reenter_pass);
        // While registered, onEventMainThread receives SignupEvent posts; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);

        countryCodes = getResources().getStringArray(R.array.country_abbrs);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item, getResources().getStringArray(R.array.country_arrays));
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        country.setAdapter(dataAdapter);

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item, getResources().getStringArray(R.array.genders));
        dataAdapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(dataAdapter1);

        // TYPE_NULL keeps the soft keyboard closed, so dob is filled only by the date picker set
        // up in setDateTimeField.
        dob.setInputType(InputType.TYPE_NULL);

        btn_register = (Button) rootView.findViewById(R.id.btn_register);
        btn_register.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isValid()) {
                    String strBirth = dob.getText().toString().trim();
                    Date birth;
                    try {
                        // isValid has already parsed this text, so the catch is a silent guard: on
                        // failure nothing is sent and no popup appears.
                        birth = dateFormatter.parse(strBirth);
                    } catch (ParseException ignore) {
                        return;
                    }
                    // The spinner position indexes the parallel countryCodes array.
                    String country_code = countryCodes[country.getSelectedItemPosition()];

                    CheckBox cb_updates = (CheckBox) getView().findViewById(R.id.cb_updates);

                    // Dismissing any earlier popup first keeps a single tracked popup if the
                    // button is pressed again before a reply arrives.
                    LoadingUtil.dismissLoadingPopup(popupWindow);
                    popupWindow = LoadingUtil.createLoadingPopup(getActivity());
                    // Gender is sent as text: position 0 maps to Male, any other position to
                    // Female.
                    String s = "Female";
                    if (gender.getSelectedItemPosition() == 0)
                        s = "Male";
                    // Email is lowercased and trimmed and the password trimmed, matching how
                    // isValid compared them; the names and nickname are sent as typed.
                    HomefrontApi.getInstance(getActivity()).signUp(first_name.getText().toString(),
                            last_name.getText().toString(),
                            nickname.getText().toString(),
                            password.getText().toString().trim(),
                            country_code,
                            s,
                            email.getText().toString().toLowerCase().trim(),
                            birth,
                            cb_updates.isChecked());
                }
            }
        } );

        TextView tv = (TextView) rootView.findViewById(R.id.tv_jointherevo);
        tv.setTypeface(FontFactory.get(getActivity()).getHomefrontFont());

        TextView txtLink = (TextView)rootView.findViewById(R.id.cb_accept_terms_link1);
        txtLink.setOnClickListener(this);
        // The whole text is underlined so it reads as a link; both link views route to this
        // fragment's onClick.
        SpannableString content = new SpannableString(txtLink.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtLink.setText(content);

        TextView txtLink1 = (TextView)rootView.findViewById(R.id.cb_accept_terms_link2);
        txtLink1.setOnClickListener(this);
        SpannableString content1 = new SpannableString(txtLink1.getText());
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        txtLink1.setText(content1);

        // Runs after dob and country are bound, since the picker callbacks read both.
        setDateTimeField();
        return rootView;
    }

    /**
     * Shared handler for both terms links; the clicked view is not inspected, so each link opens
     * the same prompt.
     */
    public void onClick(View v) {

        showUrlOpenDialog();

    }
    private void showUrlOpenDialog() {
        // Any exception while building the dialog is logged under TAG instead of propagating.
        try {
            AlertUtil.showAlert(getActivity(), getString(R.string.you_are_about_to_leave), getString(R.string.open_browser), getString(R.string.open), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW with an https URI lets the system choose an app, usually a
                    // browser, to open the page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://publisher.example/terms-of-use/"));
                    startActivity(intent);
                }
            }, getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
    /**
     * Checks fields in form order and stops at the first failure, showing one alert and returning
     * false; true means every field passed and the terms box is checked. Names need at least 2
     * characters after trimming, so " A " trims to "A" and fails.
     */
    public boolean isValid() {

        //let's validate
        String strFirstname = first_name.getText().toString().trim();
        if (strFirstname.trim().length() < 2) {
            AlertUtil.showAlert(getActivity(), getString(R.string.enter_a_valid_name), getString(R.string.alert));
            return false;
        }

        String strLastname = last_name.getText().toString().trim();
        if (strLastname.trim().length() < 2) {
            AlertUtil.showAlert(getActivity(), getString(R.string.enter_a_valid_name), getString(R.string.alert));
            return false;
        }

        String strNickname = nickname.getText().toString().trim();
        if (strNickname.trim().length() == 0) {
            AlertUtil.showAlert(getActivity(), getString(R.string.enter_nickname), getString(R.string.alert));
            return false;
        } else if (strNickname.length() < 3 || strNickname.length() > 20) {
            AlertUtil.showAlert(getActivity(), getString(R.string.nickname_criteria), getString(R.string.alert));
            return false;
        } else if (CommonUtil.containSpecialChars(strNickname)) {
            AlertUtil.showAlert(getActivity(), getString(R.string.nickname_no_speecial_chars), getString(R.string.alert));
            return false;
        }

        String strBirth = dob.getText().toString().trim();
        if (strBirth.isEmpty()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.select_your_birthday), getString(R.string.alert));
            return false;
        }

        try {
            // A second guard: the text must also parse with dateFormatter, not just be non-empty.
            dateFormatter.parse(dob.getText().toString());
        } catch (ParseException ignore) {
            AlertUtil.showAlert(getActivity(), getString(R.string.select_your_birthday), getString(R.string.alert));
            return false;
        }
        String strEmail = email.getText().toString().toLowerCase().trim();
        if (strEmail.isEmpty()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.enter_email), getString(R.string.alert));
            return false;
        } else if (!isEmailValid(strEmail)) {
            AlertUtil.showAlert(getActivity(), getString(R.string.not_valid_email), getString(R.string.alert));
            return false;
        }

        String strConfirmEmail = reenter_email.getText().toString().toLowerCase().trim();
        if (strConfirmEmail.isEmpty()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.re_enter_email), getString(R.string.alert));
            return false;
        } else if (strEmail.compareTo(strConfirmEmail) != 0) {
            AlertUtil.showAlert(getActivity(), getString(R.string.email_not_match), getString(R.string.alert));
            return false;
        }
        String strPsswd = password.getText().toString().trim();
        if (strPsswd.isEmpty()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.enter_password), getString(R.string.alert));
            return false;
        } else if (strPsswd.length() < 5) {
            AlertUtil.showAlert(getActivity(), getString(R.string.at_least_5_password), getString(R.string.alert));
            return false;
        }

        String strConfirmPsswd = reenter_pass.getText().toString().trim();
        if (strConfirmPsswd.isEmpty()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.re_enter_password), getString(R.string.alert));
            // Passwords are compared case-sensitively after trimming.
            return false;
        } else if (strPsswd.compareTo(strConfirmPsswd) != 0) {
            AlertUtil.showAlert(getActivity(), getString(R.string.password_not_match), getString(R.string.alert));
            return false;
        }

        // Looked up through getView, so isValid needs the fragment's view to exist.
        CheckBox cb_accept_terms = (CheckBox)getView().findViewById(R.id.cb_accept_terms);
        if (!cb_accept_terms.isChecked()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.accept_terms_updates), getString(R.string.alert));
            return false;
        }

        return true;
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS and requires the whole string to match, not just a
     * part of it.
     */
    public boolean isEmailValid(String email) {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return true;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Called by EventBus on the main thread for each posted SignupEvent, so it may touch views and
     * start activities. The loading popup is dismissed in both branches; on error the event's
     * title is used when present, else the generic error title.
     */
    public void onEventMainThread(SignupEvent event) {

        LoadingUtil.dismissLoadingPopup(popupWindow);
        if(!event.isError()) {
            Intent intent = new Intent(getActivity(), RegisterConfirmActivity.class);
            startActivity(intent);
            // Finishing the host activity takes the sign-up screen off the back stack once the
            // confirmation screen starts.
            getActivity().finish();
        } else {
            String s = event.getErrorTitle() != null ? event.getErrorTitle() :
                    getResources().getString(R.string.error_dialog_title);
            AlertUtil.showAlert(getActivity(), event.getErrorMessage(), s);
        }
    }

    private void setDateTimeField() {
        dob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker when the finger lifts; returning false lets the EditText still
                // handle the touch itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        datePickerDialog.show();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        Calendar newCalendar = Calendar.getInstance();
        // The picker starts MIN_AGE years before today, on the same month and day.
        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar c = Calendar.getInstance();

                // Adds MIN_AGE to the picked year and checks whether that birthday falls after
                // now. Picking the current year minus 17 puts the 18th birthday about a year
                // ahead, so the date is rejected when the selected country contains United States;
                // other countries accept any date.
                if (new GregorianCalendar(year + MIN_AGE, monthOfYear, dayOfMonth).after(c) &&
                        country.getSelectedItem().toString().contains("United States")) {
                    AlertUtil.showAlert(getActivity(), getString(R.string.under_18_age),
                            getString(R.string.alert), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK on the alert reopens the picker so the user must choose again;
                            // dob keeps its earlier value.
                            datePickerDialog.show();
                        }
                    });
                } else {
                    Calendar newDate = Calendar.getInstance();
                    // monthOfYear is zero-based, as Calendar.set expects; only the date part is
                    // formatted into dob.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    dob.setText(dateFormatter.format(newDate.getTime()));
                }
            }

        }, newCalendar.get(Calendar.YEAR) - MIN_AGE, newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
