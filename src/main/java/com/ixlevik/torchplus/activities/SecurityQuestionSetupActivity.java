/*
 * Collects a security question and answer and saves them under "question" and "answer" in the same
 * "preferences" file that the forget-PIN screen reads. After saving, it opens MainActivity.
 */
package com.ixlevik.torchplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class SecurityQuestionSetupActivity extends BaseActivity {

	EditText questionInput, answerInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.applyAppLocale(this);

		setContentView(R.layout.activity_security_question);

		setTitle(getString(R.string.strSetupSecurityQuestion));

		questionInput = (EditText) findViewById(R.id.editText1);
		answerInput = (EditText) findViewById(R.id.editText2);

		Button ok = (Button) findViewById(R.id.TextView02);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String question = questionInput.getText().toString();
				String answer = answerInput.getText().toString();

				// Only the answer must be non-empty, so an empty question is still saved, and a
				// whitespace-only answer passes this check.
				if (!answer.equals("")) {
					SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("question", question);
					editor.putString("answer", answer);
					// apply updates the in-memory values at once and writes to disk
					// asynchronously.
					editor.apply();

					Intent i = new Intent(SecurityQuestionSetupActivity.this, MainActivity.class);
					startActivity(i);
					// Finishing removes this screen from the back stack so that pressing back does
					// not return to setup.
					finish();
				} else {
					Toast.makeText(SecurityQuestionSetupActivity.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
				}
			}

		});

	}
}
