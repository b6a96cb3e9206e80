/*
 * Edits one child entry (first name, gender, birth date and parent link) and hands the result back
 * to the launching activity. The "position" extra picks the mode: -1 or absent means a new child
 * with an empty form. A value of 0 or more means an existing entry prefilled from the
 * "first_name", "gender", "birth_date" and "parent_link" extras. Birth date and parent link live
 * in fields set by pickers and rendered by the two update methods. Save returns action "save" with
 * all fields, and the close button returns action "delete" with the position, both through
 * setResult followed by finish.
 */
package fr.velrolin.kingjouet;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.velrolin.kingjouet.models.KJAPIClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChildActivity extends AppCompatActivity {

	private EditText mFirstNameEditText;
	private RadioButton mFemaleRadioButton;
	private RadioButton mMaleRadioButton;
	private TextView mBirthDateTextView;
	private TextView mParentLinkTextView;
	private Button mSaveButton;
	private Button mCloseButton;

	/**
	 * Index of the entry being edited, echoed back in the result; -1 for a new child.
	 */
	private int mPosition;

	private Date mBirthDate;
	private String mParentLink;

	/**
	 * The calendar starts from the current time and only year, month and day are overwritten, so
	 * the stored date keeps today's time of day. The month is zero-based in both DatePicker and
	 * Calendar.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			mBirthDate = calendar.getTime();
			updateBirthDayTextView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child);

		setupInterface();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	private void setupInterface() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Mon compte");

		// getExtras() is dereferenced directly, so the activity expects to be started with extras.
		mPosition = getIntent().getExtras().getInt("position", -1);

		mFirstNameEditText = findViewById(R.id.activity_child_first_name_edit_text);
		if (mFirstNameEditText != null && mPosition >= 0) {
			mFirstNameEditText.setText(getIntent().getExtras().getString("first_name"));
		}

		mFemaleRadioButton = findViewById(R.id.activity_child_female_radio_button);
		mMaleRadioButton = findViewById(R.id.activity_child_male_radio_button);

		if (mFemaleRadioButton != null && mMaleRadioButton != null && mPosition >= 0) {
			// Any gender other than "F" checks the male button.
			if (getIntent().getExtras().getString("gender").equals("F")) {
				mFemaleRadioButton.setChecked(true);
			} else {
				mMaleRadioButton.setChecked(true);
			}
		}

		mBirthDateTextView = findViewById(R.id.activity_child_birth_date_text_view);
		if (mBirthDateTextView != null) {
			if (mPosition >= 0) {
				// birth_date is in epoch milliseconds, the same form saveChild writes.
				mBirthDate = new Date(getIntent().getExtras().getLong("birth_date"));
			}

			mBirthDateTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens on the stored date, or on today when none is set.
					Calendar calendar = Calendar.getInstance();
					if (mBirthDate != null) {
						calendar.setTime(mBirthDate);
					}

					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog datePickerDialog = new DatePickerDialog(
							ChildActivity.this,
							mDateSetListener,
							year, month, day);
					// The picker is capped at now, so a future birth date can't be chosen.
					datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
					datePickerDialog.show();
				}
			});
		}

		mParentLinkTextView = findViewById(R.id.activity_child_parent_link_text_view);
		if (mParentLinkTextView != null) {
			if (mPosition >= 0) {
				mParentLink = getIntent().getExtras().getString("parent_link");
			}

			mParentLinkTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChildActivity.this);
					builder.setTitle("LIEN DE PARENTÉ");

					final String[] parentLinks = KJAPIClient.getInstance(ChildActivity.this).getParentLinks();

					builder.setItems(parentLinks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The chosen label text itself is stored and later returned as
							// parent_link.
							mParentLink = parentLinks[which];
							updateParentLinkTextView();
							dialog.dismiss();
						}
					});

					builder.setNegativeButton("ANNULER", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.show();
				}
			});
		}

		mSaveButton = findViewById(R.id.activity_child_save_button);
		if (mSaveButton != null) {
			mSaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					validateAndSave();
				}
			});
		}

		mCloseButton = findViewById(R.id.activity_child_close_button);
		if (mCloseButton != null) {
			// Edit mode turns the close button into delete. For a new child the button keeps its
			// layout text, yet it still returns action "delete" with position -1.
			if (mPosition >= 0) {
				mCloseButton.setText("SUPPRIMER");
			}
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeAndReturn();
				}
			});
		}

		// Initial render of the prefilled or empty values.
		updateBirthDayTextView();
		updateParentLinkTextView();
	}

	private void updateBirthDayTextView() {
		if (mBirthDateTextView != null) {
			if (mBirthDate == null) {
				mBirthDateTextView.setText("");
			} else {
				// French long form: for example, a date of 5 March 2015 shows as "5 mars 2015".
				SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy", Locale.FRANCE);
				mBirthDateTextView.setText(dateFormatter.format(mBirthDate));
			}
		}
	}

	private void updateParentLinkTextView() {
		if (mParentLinkTextView != null) {
			if (mParentLink == null) {
				mParentLinkTextView.setText("");
			} else {
				mParentLinkTextView.setText(mParentLink);
			}
		}
	}

	private void validateAndSave() {
		if (valid()) {
			saveChild();
		} else {
			new AlertDialog.Builder(this)
					.setTitle("Erreur")
					.setMessage("Merci de compléter tous les champs.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	}

	/**
	 * All four fields must be filled: a non-empty name, one gender selected, a birth date and a
	 * non-empty parent link.
	 */
	private boolean valid() {
		if (mFirstNameEditText.getText().toString().length() == 0) {
			return false;
		}

		if (!mFemaleRadioButton.isChecked() && !mMaleRadioButton.isChecked()) {
			return false;
		}

		if (mBirthDate == null) {
			return false;
		}

		return mParentLink != null && mParentLink.length() != 0;
	}

	private void saveChild() {
		Intent intent = new Intent();
		intent.putExtra("action", "save");
		intent.putExtra("position", mPosition);
		intent.putExtra("first_name", mFirstNameEditText.getText().toString());
		// Gender is encoded back as "F" or "M", matching what setupInterface reads.
		if (mFemaleRadioButton.isChecked()) {
			intent.putExtra("gender", "F");
		} else {
			intent.putExtra("gender", "M");
		}
		intent.putExtra("birth_date", mBirthDate.getTime());
		intent.putExtra("parent_link", mParentLink);
		// RESULT_OK is used for both save and delete; the caller tells them apart by the action
		// extra.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void closeAndReturn() {
		Intent intent = new Intent();
		intent.putExtra("position", mPosition);
		intent.putExtra("action", "delete");
		setResult(RESULT_OK, intent);
		finish();
	}
}
