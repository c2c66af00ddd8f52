/*
 * Shows a one-field form for entering a single secret, chosen by the "EXTRA" mode string: an OTP
 * seed or one of three passwords, each saved under its own preferences key. If the mode's stored
 * value is present (and, for the seed, yields an OTP), the field shows a placeholder and only an
 * "ok" button. Focusing the field clears the placeholder and reveals the save button. Saving trims
 * and encrypts the input, writes it to the matching key, commits, and may clear WebView cookies;
 * save and cancel both finish the activity. The mode string survives recreation through
 * onSaveInstanceState.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.StaticTools;

public class EncryptedInputForm extends Activity {

	/**
	 * Placeholder shown in place of a stored secret; the focus listener clears it, and the save
	 * handler never encrypts it, writing an empty string instead.
	 */
	static final String EDITTEXT_INIT = "entry encrypted & saved";
	
	TextView TV,
            TV_summary;
	EditText ET;
	Switch swShowPassword;
	ImageButton B1;
	Button B2,
           B3;

	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	
	String sExtra;
	/**
	 * Stays true only when the selected mode already has a usable stored value; each branch that
	 * finds none sets it false, so the form opens empty and focused with the save button visible.
	 */
	boolean bNothingchanged = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first launch the mode comes from the intent extra "EXTRA"; after recreation it is
		// read back from the bundle, where it was put as a String, which getSerializable can
		// return because String is Serializable.
		if (savedInstanceState == null) {
		    Bundle extras = getIntent().getExtras();
		    if(extras == null) {
		        sExtra = null;
		    } else {
		        sExtra = extras.getString("EXTRA");
		    }
		} else {
		    sExtra = (String) savedInstanceState.getSerializable("EXTRA");
		}

		setContentView(R.layout.enctypted_input_form);
		
		// Forces the window width to match its parent before the widgets are looked up.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
        savedData = getSharedPreferences(Activity_Main.PREFS_FILE, MODE_PRIVATE);
        sp_editor = savedData.edit();

        TV = (TextView) findViewById(R.id.tv_InputForm);
        TV_summary = (TextView) findViewById(R.id.tv_InputForm_summary);
		ET = (EditText) findViewById(R.id.eT_InputForm);
		swShowPassword = (Switch) findViewById(R.id.swShowPassword);
		B1 = (ImageButton) findViewById(R.id.b1_InputForm);
		B2 = (Button) findViewById(R.id.b2_InputForm);
		B3 = (Button) findViewById(R.id.b3_InputForm);

        TV_summary.setVisibility(View.GONE);
        swShowPassword.setVisibility(View.GONE);
        swShowPassword.setChecked(false);

        // None of these mode patterns contain regex metacharacters that change meaning, so
        // matches() acts as an exact comparison with the mode string.
        if(sExtra.matches("otp-seed")) {
            TV.setText("OTP Seed Code");
            // The seed is shown in clear text and, unlike the password modes, no show-password
            // switch is offered.
            ET.setTransformationMethod(null);

            StaticTools.obfuscate2 obfuscate = new StaticTools.obfuscate2(this);
            // Decrypts the stored seed and tries to derive an OTP from it; a missing seed, or one
            // that yields no OTP, is treated as not set.
            String sDecryptedSeed = obfuscate.decrypt(this.savedData.getString("sSecret", ""));
            String sTOTP = AviasoTools.computeOTP(sDecryptedSeed);
            if (sDecryptedSeed==null || sDecryptedSeed.isEmpty() ||
                    sTOTP==null || sTOTP.isEmpty()) {
                ET.setText("");
                ET.requestFocus();
                bNothingchanged = false;
            }
        }

        else if (sExtra.matches("autoupdate_password")) {
            TV.setText("Portal Password");
            String sAutoUpdatePassword = savedData.getString("sAutoUpdatePassword", "");
            if (sAutoUpdatePassword==null || sAutoUpdatePassword.isEmpty()) {
                setPasswordInputType();
                ET.setText("");
                ET.requestFocus();
                bNothingchanged = false;
            }
        }

        else if (sExtra.matches("portal_password")) {
            TV.setText("Airline Portal Password");
            String sPortal_Password = savedData.getString("sPortal_Password", "");
            if (sPortal_Password==null || sPortal_Password.isEmpty()) {
                setPasswordInputType();
                ET.setText("");
                ET.requestFocus();
                bNothingchanged = false;
            }
        }

        else if (sExtra.matches("aims_password")) {
            TV.setText("AIMS e-Crew Password");
            String sAIMS_Password = savedData.getString("sAIMS_Password", "");
            if (sAIMS_Password==null || sAIMS_Password.isEmpty()) {
                setPasswordInputType();
                ET.setText("");
                ET.requestFocus();
                bNothingchanged = false;
            }
            // Only the AIMS mode shows the summary hint; the other modes leave it hidden.
            TV_summary.setText("in case of login problems, try using a password with numbers and letters only " +
                    "and without special characters (e.g. \", ', \\, %,..). " +
                    "Usually you can change you e-crew password via AIMS e-crew portal " +
                    "> View/Edit Personal Info");
            TV_summary.setVisibility(View.VISIBLE);
        }

        // With a value already stored, the save button is hidden and the cancel button reads "ok",
        // so closing without focusing the field keeps the stored value untouched.
        if (bNothingchanged) {
            ET.setText(EDITTEXT_INIT);
            B2.setVisibility(View.GONE);
            B3.setText("ok");
        }

		swShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					ET.setTransformationMethod(null);
				} else {
					ET.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		// Only gaining focus is handled: it clears the placeholder, masks input for the three
		// password modes according to the switch, shows the save button and renames B3 to
		// "cancel".
		ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String sText = EncryptedInputForm.this.ET.getText().toString();
				if (hasFocus) {
					if (sText.equals(EDITTEXT_INIT)) {
						ET.setText("");
					}
                    if (sExtra.matches("autoupdate_password") ||
                            sExtra.matches("aims_password") ||
                            sExtra.matches("portal_password")) {
                        setPasswordInputType();
                    }
					B2.setVisibility(View.VISIBLE);
					B3.setText("cancel");
				}
			}
		});

		// Clears the field and requests focus, which triggers the focus listener (and so reveals
		// the save button) when the field was not already focused.
		B1.setOnClickListener (new android.view.View.OnClickListener()	{
			@Override
			public void onClick(View v) {
				ET.setText("");
				ET.requestFocus();
			}
		});  

		B2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The input is trimmed; empty input or the placeholder leaves the encrypted text
				// as an empty string, which then overwrites the stored value for the mode's key.
				String sEnteredText = EncryptedInputForm.this.ET.getText()
						.toString().trim();
                String sEncryptedText = "";
                if (!sEnteredText.isEmpty() && !sEnteredText.equals(EDITTEXT_INIT)) {
                    sEncryptedText = (new StaticTools.obfuscate2(EncryptedInputForm.this))
                            .encrypt(sEnteredText);
                }

                if (sEncryptedText!=null) {  // if null, encryption failed
                    // For the seed, input that yields no OTP is stored as an empty string, so an
                    // unusable seed replaces the previous one with nothing.
                    if (sExtra.equals("otp-seed")) {
						String sTOTP = AviasoTools.computeOTP(sEnteredText);
                        if (sTOTP==null || sTOTP.isEmpty()) {
                            sEncryptedText = "";
                        }
                        sp_editor.putString("sSecret", sEncryptedText);
                    }

                    else if (sExtra.equals("autoupdate_password")) {
                        sp_editor.putString("sAutoUpdatePassword", sEncryptedText);
                    }
                    else if (sExtra.equals("portal_password")) {
                        sp_editor.putString("sPortal_Password", sEncryptedText);
                    }
                    else if (sExtra.equals("aims_password")) {
                        sp_editor.putString("sAIMS_Password", sEncryptedText);
                    }

                    // The synchronous commit completes before the cookie handling and finish()
                    // below.
                    sp_editor.commit();

                    // delete stored login cookies after a password change for the MFA airline
                    if (savedData.getString("sAirline", "").equals(Activity_Main.ICAO_DHL_MFA) &&
                            (sExtra.equals("aims_password") || sExtra.equals("portal_password")) ) {
                        // Cookie clearing and the toast are limited to API level LOLLIPOP_MR1 and
                        // above; on older versions the stored cookies remain.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            CookieManager.getInstance();
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                            Toast.makeText(EncryptedInputForm.this, "info: cleared login cookies", Toast.LENGTH_LONG).show();
                        }
                    }
                }

				// Reached even when encryption returned null, in which case no key is written and
				// the activity simply closes.
				EncryptedInputForm.this.finish();
			}
		});  

		B3.setOnClickListener (new android.view.View.OnClickListener()	{
			@Override
			public void onClick(View v) {
				EncryptedInputForm.this.finish();
			}
		});  
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA", sExtra);
	}

    /**
     * Shows the switch and applies masking from its current state, so the switch listener and this
     * method always agree on how the field is displayed.
     */
    void setPasswordInputType() {
        swShowPassword.setVisibility(View.VISIBLE);
        if (swShowPassword.isChecked()) {
            ET.setTransformationMethod(null);
        }
        else {
            ET.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

}
