/*
 * Edits the stored security question and answer. onCreate reads the theme index and accent colour
 * and applies them before inflating the layout. It then wires the save button and fills both
 * fields from the current "question" and "answer" preferences. Saving writes both values and
 * closes the screen; the up arrow closes it without saving.
 */
package com.ixlevik.torchplus.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class SecurityQuestionChangeActivity extends BaseActivity
{
	int selectedAppNumber;
	int selectedAppColor;
	EditText questionEdit, answerEdit;
	/**
	 * Kept as a field so that onCreate can reuse it to prefill the fields after the listener is
	 * set up.
	 */
	SharedPreferences preferences;

	/**
	 * Indices outside 0 to 24 make no setTheme call, leaving the theme the activity already has.
	 */
	private void applyTheme()
	{
		if (selectedAppNumber == 0)
			setTheme(R.style.AppThemeForAll);

		if (selectedAppNumber == 1)
			setTheme(R.style.AppThemeForAll1);

		if (selectedAppNumber == 2)
			setTheme(R.style.AppThemeForAll2);

		if (selectedAppNumber == 3)
			setTheme(R.style.AppThemeForAll3);

		if (selectedAppNumber == 4)
			setTheme(R.style.AppThemeForAll4);

		if (selectedAppNumber == 5)
			setTheme(R.style.AppThemeForAll5);

		if (selectedAppNumber == 6)
			setTheme(R.style.AppThemeForAll6);

		if (selectedAppNumber == 7)
			setTheme(R.style.AppThemeForAll7);

		if (selectedAppNumber == 8)
			setTheme(R.style.AppThemeForAll8);

		if (selectedAppNumber == 9)
			setTheme(R.style.AppThemeForAll9);

		if (selectedAppNumber == 10)
			setTheme(R.style.AppThemeForAll10);

		if (selectedAppNumber == 11)
			setTheme(R.style.AppThemeForAll11);

		if (selectedAppNumber == 12)
			setTheme(R.style.AppThemeForAll12);

		if (selectedAppNumber == 13)
			setTheme(R.style.AppThemeForAll13);

		if (selectedAppNumber == 14)
			setTheme(R.style.AppThemeForAll14);

		if (selectedAppNumber == 15)
			setTheme(R.style.AppThemeForAll15);

		if (selectedAppNumber == 16)
			setTheme(R.style.AppThemeForAll16);

		if (selectedAppNumber == 17)
			setTheme(R.style.AppThemeForAll17);

		if (selectedAppNumber == 18)
			setTheme(R.style.AppThemeForAll18);

		if (selectedAppNumber == 19)
			setTheme(R.style.AppThemeForAll19);

		if (selectedAppNumber == 20)
			setTheme(R.style.AppThemeForAll20);

		if (selectedAppNumber == 21)
			setTheme(R.style.AppThemeForAll21);

		if (selectedAppNumber == 22)
			setTheme(R.style.AppThemeForAll22);

		if (selectedAppNumber == 23)
			setTheme(R.style.AppThemeForAll23);

		if (selectedAppNumber == 24)
			setTheme(R.style.AppThemeForAll24);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("preferences", MODE_PRIVATE);

		selectedAppNumber = preferences.getInt("pref_selected_app_number", 0);
		selectedAppColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

		applyTheme();

		AppUtils.applyAppLocale(this);

		setContentView(R.layout.activity_security_question);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(getString(R.string.strChangeSecurityQuestion));

		questionEdit = findViewById(R.id.editText1);
		answerEdit = findViewById(R.id.editText2);

		Button button = findViewById(R.id.TextView02);

		button.setBackgroundColor(selectedAppColor);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String question = questionEdit.getText().toString();
				String answer = answerEdit.getText().toString();

				// Only the answer has to be non-empty; the question is saved exactly as typed,
				// even when blank, and both keys go into a single edit.
				if (!answer.equals(""))
				{
					SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("question", question);
					editor.putString("answer", answer);
					editor.apply();

					finish();
				} else
				{
					Toast.makeText(SecurityQuestionChangeActivity.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The prefill runs last, and each field falls back to an empty string when nothing has
		// been stored yet.
		questionEdit.setText(preferences.getString("question", ""));
		answerEdit.setText(preferences.getString("answer", ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The up arrow leaves without saving anything that was edited.
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
