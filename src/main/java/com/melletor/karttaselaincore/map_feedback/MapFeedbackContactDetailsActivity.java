/*
 * Edits the name, phone and e-mail stored in preferences for map feedback. The fields are filled
 * from preferences on creation. Save writes all three back. Clear asks for confirmation, after
 * which onPositiveClick stores null for each value and empties the fields. An info text turns its
 * part between parentheses into a link that opens a privacy dialog.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

public class MapFeedbackContactDetailsActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.DialogCallback{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_feedback_contact_details);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// allow back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The string must contain "(" before ")", and the clickable span covers the text between
		// them; for "a (b) c" the span runs from index 3 to 4 and covers "b".
		String infoText = getString(R.string.feedback_contact_details_info);

		Spannable spannable = Spannable.Factory.getInstance().newSpannable(infoText);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AlertDialogFragment.showDialog(getSupportFragmentManager(),
						"dialog_privacy_link",
						getString(R.string.privacy_link_info),
						getString(R.string.ok), null);
			}
		}, infoText.indexOf("(") + 1, infoText.indexOf(")"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView infoView = (TextView) findViewById(R.id.feedbackContactInfo);
		infoView.setText(spannable);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		infoView.setMovementMethod(LinkMovementMethod.getInstance());

		final EditText nameEdit = (EditText) findViewById(R.id.editTextName);
		// Stored values prefill the fields each time the activity is created.
		nameEdit.setText(CorePreferences.getMapFeedbackContactName(this));
		final EditText phoneEdit = (EditText) findViewById(R.id.editTextPhone);
		phoneEdit.setText(CorePreferences.getMapFeedbackContactPhone(this));
		final EditText emailEdit = (EditText) findViewById(R.id.editTextEmail);
		emailEdit.setText(CorePreferences.getMapFeedbackContactEmail(this));

		Button button = (Button) findViewById(R.id.buttonSaveFeedbackContactDetails);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All three fields are saved as typed, including empty strings, with no format
				// check.
				CorePreferences.setMapFeedbackContactName(MapFeedbackContactDetailsActivity.this, nameEdit.getText().toString());
				CorePreferences.setMapFeedbackContactPhone(MapFeedbackContactDetailsActivity.this, phoneEdit.getText().toString());
				CorePreferences.setMapFeedbackContactEmail(MapFeedbackContactDetailsActivity.this, emailEdit.getText().toString());
				// Focus is dropped from every field, and the keyboard is hidden through the decor
				// view's window token, so it closes whichever field was being edited.
				nameEdit.clearFocus();
				phoneEdit.clearFocus();
				emailEdit.clearFocus();
				Toast.makeText(MapFeedbackContactDetailsActivity.this,
						getString(R.string.feedback_contact_details_saved),
						Toast.LENGTH_SHORT).show();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});

		Button clearButton = (Button) findViewById(R.id.buttonClearFeedbackContactDetails);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only asks for confirmation; the clearing happens in onPositiveClick when this
				// dialog's tag comes back.
				AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_clear_contact_details",
						getString(R.string.feedback_confirm_contact_details_clear),
						getString(R.string.yes),
						getString(R.string.no));
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPositiveClick(String tag, String extraData, String editText) {
		// The views are looked up again because the EditTexts from onCreate are local to that
		// method.
		if ("dialog_confirm_clear_contact_details".equals(tag)) {
			final EditText nameEdit = (EditText) findViewById(R.id.editTextName);
			final EditText phoneEdit = (EditText) findViewById(R.id.editTextPhone);
			final EditText emailEdit = (EditText) findViewById(R.id.editTextEmail);

			// Null is stored here, whereas saving empty fields stores empty strings.
			CorePreferences.setMapFeedbackContactName(MapFeedbackContactDetailsActivity.this, null);
			CorePreferences.setMapFeedbackContactPhone(MapFeedbackContactDetailsActivity.this, null);
			CorePreferences.setMapFeedbackContactEmail(MapFeedbackContactDetailsActivity.this, null);
			nameEdit.setText("");
			phoneEdit.setText("");
			emailEdit.setText("");
			nameEdit.clearFocus();
			phoneEdit.clearFocus();
			emailEdit.clearFocus();
			Toast.makeText(MapFeedbackContactDetailsActivity.this,
					getString(R.string.feedback_contact_details_cleared),
					Toast.LENGTH_SHORT).show();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Declining or cancelling the clear dialog needs no action, so these callbacks stay empty.
	 */
	@Override
	public void onNegativeClick(String tag, String extraData) {

	}

	@Override
	public void onCancel2(String tag, String extraData) {

	}

	@Override
	public void onNeutralClick(String tag, String extraData, String editText) {

	}
}
