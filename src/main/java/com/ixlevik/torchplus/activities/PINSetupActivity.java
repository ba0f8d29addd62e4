/*
 * Collects the first PIN, which the user types twice. The save button checks it in the same order
 * as the change screen and rejects a leading zero, an empty field, a mismatch and anything shorter
 * than four characters. A valid PIN is stored under "password" and the flow moves on to
 * SecurityQuestionSetupActivity.
 */
package com.ixlevik.torchplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class PINSetupActivity extends BaseActivity
{
	TextView messageView;
	EditText pinEdit, confirmPinEdit;

	private void shakeEditText(EditText editText)
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		editText.startAnimation(shake);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.applyAppLocale(this);

		setContentView(R.layout.activity_pin_setup);

		messageView = findViewById(R.id.TextView03);
		messageView.setText(getString(R.string.strThisPINIsRequiredToLaunch).concat(" ").concat(getResources().getString(R.string.app_name)));

		pinEdit = findViewById(R.id.editText1);
		confirmPinEdit = findViewById(R.id.EditText01);

		Button button = findViewById(R.id.TextView02);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String pin = pinEdit.getText().toString();
				String confirmPin = confirmPinEdit.getText().toString();

				// A leading zero wins over every other check, so typing "0" once shows the red
				// message rather than shaking the confirm field.
				if (pin.startsWith("0"))
				{
					shakeEditText(pinEdit);
					String text1 = getString(R.string.strPINMustNotStartWithZero);
					String text2 = getString(R.string.strThisPINIsRequiredToLaunch).concat(" ").concat(getResources().getString(R.string.app_name));

					Spannable spannable = new SpannableString(text1.concat("\n\n").concat(text2));
					spannable.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					messageView.setText(spannable, TextView.BufferType.SPANNABLE);
				} else if (pin.equals(""))
				{
					shakeEditText(pinEdit);
				} else if (confirmPin.equals(""))
				{
					shakeEditText(confirmPinEdit);
				} else if (!pin.equals(confirmPin))
				{
					shakeEditText(confirmPinEdit);
				} else if (pin.length() >= 4)
				{
					SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("password", pin);
					editor.apply();

					startActivity(new Intent(PINSetupActivity.this, SecurityQuestionSetupActivity.class));
					// finish takes this screen off the back stack, so pressing back from the
					// question setup does not reopen PIN entry.
					finish();
				} else
				{
					Toast.makeText(PINSetupActivity.this, getString(R.string.strPasswordMustBeAtLeast4CharactersLong), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
