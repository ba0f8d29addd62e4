/*
 * Locks the app behind a stored PIN: onCreate reads the saved value once, and each keypad tap adds
 * or removes a digit in enteredPin. Every change then calls updateDots, which redraws the four
 * indicator dots and calls checkPin. A match starts MainActivity and closes this screen. A wrong
 * entry of the full saved length shakes the dots, locks the keypad for half a second, then clears
 * the entry. The question button opens SecurityQuestionForgetActivity and leaves the entry as it
 * is.
 */
package com.ixlevik.torchplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class PINActivity extends AppCompatActivity implements View.OnClickListener
{
	private ImageView questionButton, backButton;
	private Button pinDot1, pinDot2, pinDot3, pinDot4;
	private TextView digitButton1, digitButton2, digitButton3, digitButton4, digitButton5,
			digitButton6, digitButton7, digitButton8, digitButton9, digitButton0;

	private TextView messageText;
	private LinearLayout dotLayout;

	/**
	 * Digits typed so far, in order; each digit tap adds one, each back tap removes one, and a
	 * wrong full-length entry clears it.
	 */
	private String enteredPin = "";

	/**
	 * PIN read from the "password" preference in onCreate; its length decides when an entry counts
	 * as complete.
	 */
	private String savedPassword;

	/**
	 * Toggles every keypad control together, including the question and back buttons, so no tap
	 * can change enteredPin while a wrong entry is being shown.
	 */
	private void setKeypadClickable(boolean clickable)
	{
		questionButton.setClickable(clickable);
		digitButton1.setClickable(clickable);
		digitButton2.setClickable(clickable);
		digitButton3.setClickable(clickable);
		digitButton4.setClickable(clickable);
		digitButton5.setClickable(clickable);
		digitButton6.setClickable(clickable);
		digitButton7.setClickable(clickable);
		digitButton8.setClickable(clickable);
		digitButton9.setClickable(clickable);
		digitButton0.setClickable(clickable);
		backButton.setClickable(clickable);
	}

	/**
	 * Runs after every change to the entry. A shorter non-matching entry does nothing: with a
	 * saved "1234", typing "12" just waits, while "1235" has the same length and is rejected.
	 */
	private void checkPin()
	{
		if (enteredPin.equals(savedPassword))
		{
			setKeypadClickable(true);
			messageText.setText(getString(R.string.strLoading));
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else if (enteredPin.length() == savedPassword.length())
		{
			playShakeAnimation();
			setKeypadClickable(false);
			// The reset waits 500 ms so the shake plays on the filled dots before they are
			// cleared; the keypad stays disabled until then.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Clearing the entry before updateDots makes it redraw every dot as empty,
						// and updateDots then runs checkPin on the cleared entry.
						enteredPin = "";
						Toast.makeText(PINActivity.this, getString(R.string.strWrongPINTryAgain), Toast.LENGTH_LONG).show();
						setKeypadClickable(true);
						updateDots();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}, 500);
		}
	}

	/**
	 * Lights one dot per digit entered, with all four lit for four or more digits, then calls
	 * checkPin, so every place that changes enteredPin also triggers a check.
	 */
	private void updateDots()
	{
		// All dots are switched off first, so removing a digit also darkens the dot it had lit.
		pinDot1.setEnabled(false);
		pinDot2.setEnabled(false);
		pinDot3.setEnabled(false);
		pinDot4.setEnabled(false);

		if (enteredPin.length() == 1)
		{
			pinDot1.setEnabled(true);
		} else if (enteredPin.length() == 2)
		{
			pinDot1.setEnabled(true);
			pinDot2.setEnabled(true);
		} else if (enteredPin.length() == 3)
		{
			pinDot1.setEnabled(true);
			pinDot2.setEnabled(true);
			pinDot3.setEnabled(true);
		} else if (enteredPin.length() >= 4)
		{
			pinDot1.setEnabled(true);
			pinDot2.setEnabled(true);
			pinDot3.setEnabled(true);
			pinDot4.setEnabled(true);
		}

		checkPin();
	}

	private void playShakeAnimation()
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		dotLayout.startAnimation(shake);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnQuestion:
				startActivity(new Intent(this, SecurityQuestionForgetActivity.class));
				break;

			case R.id.btn1:
				enteredPin = enteredPin.concat("1");
				updateDots();
				break;

			case R.id.btn2:
				enteredPin = enteredPin.concat("2");
				updateDots();
				break;

			case R.id.btn3:
				enteredPin = enteredPin.concat("3");
				updateDots();
				break;

			case R.id.btn4:
				enteredPin = enteredPin.concat("4");
				updateDots();
				break;

			case R.id.btn5:
				enteredPin = enteredPin.concat("5");
				updateDots();
				break;

			case R.id.btn6:
				enteredPin = enteredPin.concat("6");
				updateDots();
				break;

			case R.id.btn7:
				enteredPin = enteredPin.concat("7");
				updateDots();
				break;

			case R.id.btn8:
				enteredPin = enteredPin.concat("8");
				updateDots();
				break;

			case R.id.btn9:
				enteredPin = enteredPin.concat("9");
				updateDots();
				break;

			case R.id.btn0:
				enteredPin = enteredPin.concat("0");
				updateDots();
				break;

			// Back does nothing on an empty entry, which keeps substring from getting a negative
			// end index.
			case R.id.btnBack:
				if (enteredPin.length() > 0)
				{
					enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
					updateDots();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pin);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		setTitle(getString(R.string.strHideAppIcon));

		// Falls back to an empty string when no PIN has been stored.
		savedPassword = AppUtils.getStringPref(this, "password", "");

		dotLayout = findViewById(R.id.layCircleDot);
		messageText = findViewById(R.id.textViewText);

		((ImageView) findViewById(R.id.imageViewLock)).setColorFilter(ContextCompat.getColor(this, R.color.textColorDark));

		questionButton = findViewById(R.id.btnQuestion);
		questionButton.setColorFilter(ContextCompat.getColor(this, R.color.textColorDark));

		pinDot1 = findViewById(R.id.buttonCircle1);
		pinDot2 = findViewById(R.id.buttonCircle2);
		pinDot3 = findViewById(R.id.buttonCircle3);
		pinDot4 = findViewById(R.id.buttonCircle4);

		digitButton1 = findViewById(R.id.btn1);
		digitButton2 = findViewById(R.id.btn2);
		digitButton3 = findViewById(R.id.btn3);
		digitButton4 = findViewById(R.id.btn4);
		digitButton5 = findViewById(R.id.btn5);
		digitButton6 = findViewById(R.id.btn6);
		digitButton7 = findViewById(R.id.btn7);
		digitButton8 = findViewById(R.id.btn8);
		digitButton9 = findViewById(R.id.btn9);
		digitButton0 = findViewById(R.id.btn0);

		backButton = findViewById(R.id.btnBack);
		backButton.setColorFilter(ContextCompat.getColor(this, R.color.textColorDark));

		// All keypad views share this activity as their listener; onClick tells them apart by view
		// ID.
		questionButton.setOnClickListener(this);
		digitButton1.setOnClickListener(this);
		digitButton2.setOnClickListener(this);
		digitButton3.setOnClickListener(this);
		digitButton4.setOnClickListener(this);
		digitButton5.setOnClickListener(this);
		digitButton6.setOnClickListener(this);
		digitButton7.setOnClickListener(this);
		digitButton8.setOnClickListener(this);
		digitButton9.setOnClickListener(this);
		digitButton0.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
}
