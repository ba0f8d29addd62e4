/*
 * Lets a user who forgot the PIN reach the PIN-change screen in one of two ways: by typing the
 * security answer stored in the "preferences" file, or by passing a fingerprint check. onCreate
 * reads the saved theme number and accent color and applies the theme and locale before it
 * inflates the layout. It then fills the read-only question field and builds the fingerprint
 * helper. The lifecycle callbacks forward listening, state saving and teardown to that helper, so
 * the helper must exist before they run. Both the OK button path and a fingerprint success end in
 * openPinChange.
 */
package com.ixlevik.torchplus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

public class SecurityQuestionForgetActivity extends BaseActivity implements FahListener {

	EditText questionView, answerInput;
	int selectedAppNumber, accentColor;
	SharedPreferences prefs;
	/**
	 * Created in onCreate through startFingerprintAuth; every lifecycle override uses it without a
	 * null check.
	 */
	private FingerprintAuthHelper fingerprintHelper;

	private void checkAnswer(String answer) {
		// Lowercasing both sides makes the match ignore case, so a typed "Paris" matches a stored
		// "paris". When no answer is stored, the lookup falls back to the empty string.
		if (answer.toLowerCase().equals(prefs.getString("answer", "").toLowerCase())) {
			openPinChange();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(answerInput.getWindowToken(),0);
		} else {
			// On a mismatch the dialog's only button just dismisses it, which leaves the user on
			// this screen to try again.
			new AlertDialog.Builder(this).setTitle(getString(R.string.strPIN)).setMessage(getString(R.string.strAnswerNotMatchPleaseTryAgain)).setNegativeButton(getString(R.string.strOk),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					}).show();
		}
	}

	private void openPinChange() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerInput.getWindowToken(),0);
		// The extra tells PINChangeActivity that it was opened from the reset flow. This activity
		// is not finished, so pressing back returns here.
		Intent changePassword = new Intent(this, PINChangeActivity.class);
		changePassword.putExtra("FROM_RESET_PASSWORD", true);
		startActivity(changePassword);
	}

	private void applyTheme() {
		// Values outside 0 to 24 match no branch and leave the theme unchanged.
		if (selectedAppNumber == 0) setTheme(R.style.AppThemeForAll);
		if (selectedAppNumber == 1) setTheme(R.style.AppThemeForAll1);
		if (selectedAppNumber == 2) setTheme(R.style.AppThemeForAll2);
		if (selectedAppNumber == 3) setTheme(R.style.AppThemeForAll3);
		if (selectedAppNumber == 4) setTheme(R.style.AppThemeForAll4);
		if (selectedAppNumber == 5) setTheme(R.style.AppThemeForAll5);
		if (selectedAppNumber == 6) setTheme(R.style.AppThemeForAll6);
		if (selectedAppNumber == 7) setTheme(R.style.AppThemeForAll7);
		if (selectedAppNumber == 8) setTheme(R.style.AppThemeForAll8);
		if (selectedAppNumber == 9) setTheme(R.style.AppThemeForAll9);
		if (selectedAppNumber == 10) setTheme(R.style.AppThemeForAll10);
		if (selectedAppNumber == 11) setTheme(R.style.AppThemeForAll11);
		if (selectedAppNumber == 12) setTheme(R.style.AppThemeForAll12);
		if (selectedAppNumber == 13) setTheme(R.style.AppThemeForAll13);
		if (selectedAppNumber == 14) setTheme(R.style.AppThemeForAll14);
		if (selectedAppNumber == 15) setTheme(R.style.AppThemeForAll15);
		if (selectedAppNumber == 16) setTheme(R.style.AppThemeForAll16);
		if (selectedAppNumber == 17) setTheme(R.style.AppThemeForAll17);
		if (selectedAppNumber == 18) setTheme(R.style.AppThemeForAll18);
		if (selectedAppNumber == 19) setTheme(R.style.AppThemeForAll19);
		if (selectedAppNumber == 20) setTheme(R.style.AppThemeForAll20);
		if (selectedAppNumber == 21) setTheme(R.style.AppThemeForAll21);
		if (selectedAppNumber == 22) setTheme(R.style.AppThemeForAll22);
		if (selectedAppNumber == 23) setTheme(R.style.AppThemeForAll23);
		if (selectedAppNumber == 24) setTheme(R.style.AppThemeForAll24);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		selectedAppNumber = prefs.getInt("pref_selected_app_number", 0);
		// If no color was saved, the accent falls back to colorPrimary; it later tints the OK
		// button.
		accentColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
		// The theme has to be set before setContentView so that the inflated views pick it up.
		applyTheme();

		AppUtils.applyAppLocale(this);

		setContentView(R.layout.activity_security_question);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(getString(R.string.strForgetPassword));

		questionView = (EditText) findViewById(R.id.editText1);
		answerInput = (EditText) findViewById(R.id.editText2);
		// The layout is shared with the setup screen; making the question field non-focusable
		// keeps it display-only here.
		questionView.setFocusable(false);


		Button ok = (Button) findViewById(R.id.TextView02);

		ok.setBackgroundColor(accentColor);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String answer = answerInput.getText().toString();
				checkAnswer(answer);
			}
		});

		questionView.setText(prefs.getString("question", ""));

		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textViewInfo = (TextView) findViewById(R.id.TextView03);

		textView1.setText(getString(R.string.strResetPIN));
		textViewInfo.setText(getString(R.string.strPleaseAnswerYourSecurityQuestion));

		// Runs last in onCreate so that the helper already exists when onResume calls
		// startListening.
		startFingerprintAuth();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		fingerprintHelper.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fingerprintHelper.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fingerprintHelper.startListening();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fingerprintHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		fingerprintHelper.stopListening();
	}

	private void startFingerprintAuth() {
		// The try timeout is given in milliseconds (90000 ms is 90 s), and the key name reuses
		// MainActivity's simple class name.
		fingerprintHelper = new FingerprintAuthHelper.Builder(this, this)
				.setTryTimeOut(90000L)
				.setKeyName(MainActivity.class.getSimpleName())
				.setLoggingEnable(true)
				.build();

		// stop the helper unless the hardware is available and a fingerprint is enrolled
		if (!fingerprintHelper.isHardwareEnable() || !fingerprintHelper.isFingerprintEnrolled()) {
			fingerprintHelper.stopListening();
		}
	}

	@Override
	public void onFingerprintListening(boolean isFailedAttemptsAllowed, long millisBeforeNextAttempt) {
	}

	@Override
	public void onFingerprintStatus(boolean isSuccess, int errorCode, CharSequence errorMessage) {
		// Only a success acts here. Failures and error codes are ignored, so the typed-answer path
		// stays available.
		if (isSuccess) {
			openPinChange();
		}
	}
}
