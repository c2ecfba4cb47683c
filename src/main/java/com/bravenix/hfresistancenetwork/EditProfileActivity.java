/*
 * Loads the signed-in HomefrontUser into an edit form, checks the user's changes and saves them to
 * the backend in the background. onCreate fills the widgets from the user object and wires the
 * listeners. The save button runs isValid, copies the form values into that same user object, then
 * calls saveInBackground while the loading overlay is shown. On success the activity finishes,
 * first opening an email confirmation screen if the email changed. On failure the error code picks
 * an alert, and the old nickname or email is put back on the user object. The three link buttons
 * only change their own label and text color.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.HomefrontUser;
import com.bravenix.hfresistancenetwork.fragments.RegisterFragment;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.CommonUtil;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EditProfileActivity extends Activity {
    EditText first_name, last_name, nickname, email, reenter_email, dob;
    Spinner country, gender;
    TextView txt_change_pass;
    Button btn_delete, btn_xbox, btn_psn, btn_steam;

    CheckBox cb_updates;
    private DatePickerDialog datePickerDialog;
    /**
     * Shared by isValid, the save handler and the date picker, so it both parses and formats the
     * birth date field. Changing the pattern changes all three at once.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    /**
     * Set on each save before saveInBackground and read later in its callback. It decides whether
     * the confirmation screen opens and whether a duplicate error is reported as a taken email.
     */
    private boolean bChangeEmail = false;
    /**
     * Holds the values from before the form overwrote the user object, so a failed save can put
     * them back.
     */
    private String oldEmail = "";
    private String oldNickname = "";

    /** The loading overlay. */
    RelativeLayout loadingView;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the window features are fixed once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        setContentView(R.layout.edit_profile);

        first_name = (EditText)findViewById(R.id.first_name);
        last_name = (EditText)findViewById(R.id.last_name);
        nickname = (EditText)findViewById(R.id.nickname);
        dob = (EditText)findViewById(R.id.dob);
        country = (Spinner)findViewById(R.id.country);
        gender = (Spinner)findViewById(R.id.gender);
        email = (EditText)findViewById(R.id.email_signup);
        reenter_email = (EditText)findViewById(R.id.reenter_email);
        txt_change_pass = (TextView)findViewById(R.id.txt_change_pass);
        btn_delete = (Button)findViewById(R.id.btn_delete_Account);
        btn_xbox = (Button)findViewById(R.id.btn_linkXbox);
        btn_psn = (Button)findViewById(R.id.btn_linkPsn);
        btn_steam = (Button)findViewById(R.id.btn_linkSteam);
        cb_updates = (CheckBox)findViewById(R.id.cb_updates);

        // This is the live user object. The save handler fetches it again and changes it directly,
        // so form edits reach it only when Save is pressed.
        HomefrontUser user = HomefrontApi.getInstance(this).getUser();
        cb_updates.setChecked(user.getIsSubscribedToNewsletter());

        // Spinner Drop down elements
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.country_arrays));
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        country.setAdapter(dataAdapter);
        // Maps the stored code to its position in country_abbrs. This assumes country_arrays lists
        // the same countries in the same order. An unknown or null code selects the first entry.
        country.setSelection(getCountryIndex(user.getCountry()));

        // Spinner Drop down elements
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.genders));
        genderAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(genderAdapter);
        // The stored gender is found only when it exactly equals an entry of the genders array;
        // otherwise the first entry is selected.
        gender.setSelection(getGenderIndex(user.getGender()));

        first_name.setText(user.getFirstname());
        last_name.setText(user.getLastname());
        nickname.setText(user.getNickname());
        // With no stored birth date the field stays empty, and isValid rejects the form until a
        // date is picked.
        if(user.getDob()!=null)
        {
            String date = new SimpleDateFormat("MM/dd/yyyy").format(user.getDob());
            dob.setText(date);
        }
        email.setText(user.getEmail());
        // Both email fields are filled with the same value, so the match check passes unless the
        // user edits one of them.
        reenter_email.setText(user.getEmail());

        // The underline flag is OR-ed in so that the text view's existing paint flags are kept.
        txt_change_pass.setPaintFlags(txt_change_pass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txt_change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EditProfileActivity.this, ChangePasswordActivity.class);
                startActivity(i);
            }
        });

        btn_delete.setPaintFlags(btn_delete.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfileActivity.this,DeleteAccountActivity.class);
                startActivity(intent);
            }
        });

        // The linked state is read only from the button's label. An unlinked button becomes linked
        // at once, while a linked one asks for confirmation first. Choosing cancel sets it back to
        // linked. Nothing is written to the user or the backend.
        btn_xbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btn_xbox.getText().toString().toLowerCase().equalsIgnoreCase("NOT LINKED")) {
                    btn_xbox.setText("LINKED");
                    btn_xbox.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    AlertUtil.showAlert(EditProfileActivity.this,
                            getString(R.string.unlink_acc),
                            getString(R.string.please_confirm),
                            getString(R.string.unlink),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_xbox.setText("NOT LINKED");
                                    // The grey color marks the unlinked state; white marks the
                                    // linked one.
                                    btn_xbox.setTextColor(Color.parseColor("#ff777777"));
                                }
                            },
                            getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_xbox.setText("LINKED");
                                    btn_xbox.setTextColor(Color.parseColor("#ffffff"));
                                }
                            });
                }
            }
        });
        // Same label toggle as the first link button, applied to btn_psn.
        btn_psn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btn_psn.getText().toString().toLowerCase().equalsIgnoreCase("NOT LINKED")) {
                    btn_psn.setText("LINKED");
                    btn_psn.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    AlertUtil.showAlert(EditProfileActivity.this,
                            getString(R.string.unlink_acc),
                            getString(R.string.please_confirm),
                            getString(R.string.unlink),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_psn.setText("NOT LINKED");
                                    btn_psn.setTextColor(Color.parseColor("#ff777777"));
                                }
                            },
                            getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_psn.setText("LINKED");
                                    btn_psn.setTextColor(Color.parseColor("#ffffff"));
                                }
                            });
                }
            }
        });
        // Same label toggle as the first link button, applied to btn_steam.
        btn_steam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btn_steam.getText().toString().toLowerCase().equalsIgnoreCase("NOT LINKED")) {
                    btn_steam.setText("LINKED");
                    btn_steam.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    AlertUtil.showAlert(EditProfileActivity.this,
                            getString(R.string.unlink_acc),
                            getString(R.string.please_confirm),
                            getString(R.string.unlink),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_steam.setText("NOT LINKED");
                                    btn_steam.setTextColor(Color.parseColor("#ff777777"));
                                }
                            },
                            getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    btn_steam.setText("LINKED");
                                    btn_steam.setTextColor(Color.parseColor("#ffffff"));
                                }
                            });
                }
            }
        });

        Button btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isValid has already shown an alert for the first failed check, so nothing more
                // is done when it returns false.
                if(isValid())
                {
                    HomefrontUser user = HomefrontApi.getInstance(EditProfileActivity.this).getUser();
                    try {
                        // isValid has already parsed this text, so a failure here is unexpected.
                        // If it does fail, the stored birth date is left unchanged and the save
                        // still goes ahead.
                        Date date = dateFormatter.parse(dob.getText().toString());
                        user.setDob(date);
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }

                    // These are read before any setter below runs, so they hold the values the
                    // backend last had.
                    oldEmail = user.getEmail();
                    oldNickname = user.getNickname();

                    if(!oldEmail.equalsIgnoreCase(email.getText().toString().toLowerCase().trim()))
                        bChangeEmail = true;
                    else
                        bChangeEmail = false;

                    user.setIsSubscribedToNewsletter(cb_updates.isChecked());
                    user.setFirstname(first_name.getText().toString());
                    user.setLastname(last_name.getText().toString());
                    user.setNickname(nickname.getText().toString());
                    user.setEmail(email.getText().toString().toLowerCase().trim());
                    // The username gets the same normalized email, so the login name follows the
                    // email address.
                    user.setUsername(email.getText().toString().toLowerCase().trim());
                    // Only fills in a missing value; an existing registeredFromGame is kept.
                    if(user.getRegisteredFromGame()==null)
                    	user.setRegisteredFromGame("HFTR");
                    	
                    // The spinner position indexes country_abbrs directly, so that array must line
                    // up entry by entry with country_arrays.
                    String country_code = EditProfileActivity.this.getResources().getStringArray(R.array.country_abbrs)[country.getSelectedItemPosition()];
                    user.setCountry(country_code);
                    // Position 0 is stored as "Male" and any other position as "Female".
                    user.setGender(gender.getSelectedItemPosition() == 0 ? "Male" : "Female");

                    // The save goes ahead only when this call returns false.
                    if(!AlertUtil.showInternetNotAvailable(EditProfileActivity.this))
                    {
                        showLoading();
                        // The callback runs after the request finishes. The overlay is hidden
                        // first, whatever the result.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                hideLoading();
                                if(e==null)
                                {
                                    if(bChangeEmail)
                                    {
                                        // The confirmation screen is started before finish, so it
                                        // takes this screen's place.
                                        Intent intent = new Intent(EditProfileActivity.this, ChangeEmailConfirmActivity.class);
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                                else
                                {
                                    e.printStackTrace();

                                    // USERNAME_TAKEN and VALIDATION_ERROR get special handling;
                                    // any other code shows a generic error. A validation error
                                    // whose message contains "Nickname duplicate error" reports
                                    // the nickname as used. Any remaining case is reported as a
                                    // taken email, but only when the email changed.
                                    if(e.getCode() != ParseException.USERNAME_TAKEN && e.getCode() != ParseException.VALIDATION_ERROR)
                                    {
                                        AlertUtil.showErrorAlert(EditProfileActivity.this, getResources().getString(R.string.error_backend_transaction));
                                    }
                                    else if (e.getCode() == ParseException.VALIDATION_ERROR && e.getMessage().contains("Nickname duplicate error")) {
                                        AlertUtil.showErrorAlert(EditProfileActivity.this, getResources().getString(R.string.nickname_already_used));
                                        // Only the nickname is restored, and only on the in-memory
                                        // user. The form still shows the rejected nickname, and
                                        // the other edited fields stay on the object.
                                        user.setNickname(oldNickname);
                                    }
                                    else
                                    {
                                        if(bChangeEmail)
                                        {
                                            AlertUtil.showErrorAlert(EditProfileActivity.this, getResources().getString(R.string.email_already_taken));
                                            // Puts the previous email back on the user object. The
                                            // form field keeps the rejected value.
                                            user.setEmail(oldEmail);
                                        }
                                        else
                                        {
                                            AlertUtil.showErrorAlert(EditProfileActivity.this, getResources().getString(R.string.error_backend_transaction));
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        // This must run in onCreate, because the birth date field's click listener uses the dialog
        // created here.
        setDateTimeField();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the foreground activity. onPause clears it, so the static
        // holder never points at a paused screen.
        HomefrontApplication.setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        HomefrontApplication.setCurrentActivity(null);
    }

    /**
     * Helper function to show the loading UI.
     */
    public void showLoading() {
        if(this!=null) {
            // The view is looked up on each call. A layout without R.id.loading makes this a
            // no-op. An overlay that is already visible is left alone, so repeated calls do not
            // restart the animation.
            loadingView = ((RelativeLayout) findViewById(R.id.loading));
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                // The overlay starts at 20% opacity and 80% size, then animates back to full size
                // and full opacity.
                loadingView.setAlpha(.2f);
                loadingView.setScaleX(.8f);
                loadingView.setScaleY(.8f);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.animate().scaleX(1f).scaleY(1f).setDuration(250)
                        .setInterpolator(new DecelerateInterpolator()).start();
                loadingView.animate().alpha(1f).setDuration(1000).start();
            }
        }
    }

    public void hideLoading() {
        if(this!=null) {
            loadingView = ((RelativeLayout) findViewById(R.id.loading));
            if (loadingView != null) {
                // The running animation is cancelled first, so it cannot keep changing the overlay
                // once it is hidden.
                loadingView.animate().cancel();
                loadingView.setVisibility(View.GONE);
            }

            // The fragment root is made visible again if the layout has one.
            View fragmentRoot = findViewById(R.id.fragment_root);
            if (fragmentRoot != null) {
                fragmentRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A linear search of country_abbrs that returns the first exact match. It returns 0 when
     * nothing matches, including for a null code.
     */
    public int getCountryIndex(String code)
    {
        String[] codes = this.getResources().getStringArray(R.array.country_abbrs);
        for(int i=0; i<codes.length; i++)
        {
            if(codes[i].equals(code))
                return i;
        }

        return 0;
    }

    private int getGenderIndex(String gender)
    {
        String[] arrGenders = this.getResources().getStringArray(R.array.genders);
        for(int i=0; i<arrGenders.length;i++)
        {
            if(arrGenders[i].equals(gender))
                return i;
        }

        return 0;
    }

    /**
     * Returns this activity, which isValid and the date picker use as the context for their
     * alerts.
     */
    public Activity getActivity() {
        return this;
    }

    // check validation
    public boolean isValid() {
        String strFirstname = first_name.getText().toString().trim();
        if (strFirstname.trim().length() < 2) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.enter_a_valid_name),
                    getString(R.string.alert));
            return false;
        }

        String strLastname = last_name.getText().toString().trim();
        if (strLastname.trim().length() < 2) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.enter_a_valid_name),
                    getString(R.string.alert));
            return false;
        }

        String strNickname = nickname.getText().toString().trim();
        if (strNickname.length() == 0) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.enter_nickname),
                    getString(R.string.alert));
            return false;
        } else if (strNickname.length() < 3 || strNickname.length() > 20) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.nickname_criteria),
                    getString(R.string.alert));
            return false;
        } else if (CommonUtil.containSpecialChars(strNickname)) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.nickname_no_speecial_chars),
                    getString(R.string.alert));
            return false;
        }

        // date of birth
        String strBirth = dob.getText().toString().trim();
        if (strBirth.isEmpty()) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.select_your_birthday),
                    getString(R.string.alert));
            return false;
        } else {
            try {
                // SimpleDateFormat parses leniently by default, so only text that cannot be read
                // as a date at all is rejected here.
                dateFormatter.parse(dob.getText().toString());
            } catch (Throwable t) {
                AlertUtil.showAlert(getActivity(),
                        getString(R.string.select_your_birthday),
                        getString(R.string.alert));
                return false;
            }
        }

        String strEmail = email.getText().toString().trim();

        if (strEmail.isEmpty()) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.enter_email),
                    getString(R.string.alert));
            return false;
        } else if (!isEmailValid(strEmail)) {
            AlertUtil.showAlert(getActivity(),
                    getString(R.string.not_valid_email),
                    getString(R.string.alert));
            return false;
        } else {
            String strConfirmEmail = reenter_email.getText().toString().trim();
            if (strConfirmEmail.isEmpty()) {
                AlertUtil.showAlert(getActivity(),
                        getString(R.string.re_enter_email),
                        getString(R.string.alert));
                return false;
            } else if (!strEmail.equals(strConfirmEmail)) {
                AlertUtil.showAlert(getActivity(),
                        getString(R.string.email_not_match),
                        getString(R.string.alert));
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the email pattern built into the Android platform.
     */
    public boolean isEmailValid(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setDateTimeField() {
        // The field is not focusable, so the keyboard never opens and a tap shows the picker
        // instead.
        dob.setFocusable(false);
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        // The picker opens on today's date.
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                // Adds MIN_AGE years to the chosen date and rejects it if that anniversary is
                // still in the future. A birth date exactly MIN_AGE years before today passes,
                // because midnight of that anniversary is not after the current time. Months are
                // zero-based in both DatePicker and Calendar.
                if (new GregorianCalendar(year + RegisterFragment.MIN_AGE, monthOfYear, dayOfMonth).after(Calendar.getInstance())) {
                    AlertUtil.showAlert(getActivity(),
                            getString(R.string.under_18_age),
                            getString(R.string.alert),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming the under-age alert reopens the picker and leaves
                                    // the field unchanged.
                                    datePickerDialog.show();
                                }
                            });
                } else {
                    Calendar newDate = Calendar.getInstance();
                    // newDate keeps the current time of day, but only its date part is formatted
                    // into the field.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    dob.setText(dateFormatter.format(newDate.getTime()));
                }
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
                newCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
