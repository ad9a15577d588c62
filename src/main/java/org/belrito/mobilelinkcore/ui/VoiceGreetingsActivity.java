/*
 * Shows and edits the voice greeting settings: whether message deposit is disabled, whether a call
 * is disconnected or forwarded after the greeting, the forward number, and the ring count before
 * the greeting. onCreate builds a working copy of the data and a baseline snapshot of it. Every
 * control change goes through updateFeatureList, which copies the UI into the working copy and
 * restarts a ServerTask. That task sends the data only when it differs from the baseline. On
 * success it moves the baseline forward, and on failure it rolls the working copy back. The
 * forward number is typed only in a dialog whose state survives activity recreation.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.util.Arrays;
import java.util.List;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.LoaderData;

public class VoiceGreetingsActivity extends Activity {
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts only reach a visible
	 * screen.
	 */
	private ServerStateListener serverListener = null;
	/**
	 * A new instance is made for every update because an AsyncTask can execute only once; the one
	 * made in onCreate is only ever cancelled, never run.
	 */
	private ServerTask serverTask = null;
	/**
	 * Non-null only while a changed value is being sent; onPreExecute, onPostExecute and onDestroy
	 * dismiss it.
	 */
	private ProgressDialog serverDialog = null;
	private Context mContext;
	private XSIManager xsiManager;

	CheckBox cb_disableMessageDeposit;
	RadioButton rb_disconnectAfterGreeting, rb_forwardAfterGreeting;
	EditText et_forwardAfterGreeting;
	Spinner sp_nbRings;

	// Dialog
	private final int NONE = 1;
	private final int CONFIGDIALOG = 2;
	/**
	 * Set to CONFIGDIALOG while the phone dialog is open and back to NONE by its OK, Cancel or
	 * cancel handlers. It is saved in the bundle so onResume can reopen the dialog after
	 * recreation.
	 */
	private int dialogToShow = NONE;
	/**
	 * Text currently typed in the phone dialog. It is kept so that a recreated dialog shows the
	 * text typed so far rather than the stored number.
	 */
	private String dialogInitText;
	/**
	 * The allowEmpty value used for the open dialog, saved so a reopened dialog applies the same
	 * validation.
	 */
	private boolean bAllowEmpty = false;
	private CustomAlertDialog configDialog = null;
	// Data
	private BroadWorksVoiceGreetingsData voiceGreetingsData = null;
	/**
	 * Baseline matching what the server last accepted. ServerTask compares against it and restores
	 * from it on failure.
	 */
	private BroadWorksVoiceGreetingsData oldVoiceGreetingsData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_greetings);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// Use feature list manager from XSI provider
		xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();

		mContext = this;
		// Server task variables
		serverListener = new ServerStateListener();
		serverTask = new ServerTask();

		// After a configuration change this is the object returned by
		// onRetainNonConfigurationInstance, so edits survive rotation without reloading from the
		// manager.
		voiceGreetingsData = (BroadWorksVoiceGreetingsData) getLastNonConfigurationInstance();
		// Feature data
		if (voiceGreetingsData == null) {
			voiceGreetingsData = new BroadWorksVoiceGreetingsData();
			// Copies the manager's data for feature id 220 into a fresh object, so UI edits never
			// change the manager's own instance; id 220 is also the one cleared after a successful
			// update.
			LoaderData
					.copyFrom(
							voiceGreetingsData,
							(BroadWorksVoiceGreetingsData) xsiManager
									.getFeatureData(220));
			// A null number is turned into "" so later text handling and number checks get a
			// string.
			if (voiceGreetingsData.getForwardAfterGreetingTelephone() == null) {
				voiceGreetingsData.setForwardAfterGreetingTelephone("");
			}
		}

		// The baseline starts equal to the working copy, so nothing is sent until the user changes
		// something.
		oldVoiceGreetingsData = new BroadWorksVoiceGreetingsData();
		LoaderData.copyFrom(oldVoiceGreetingsData, voiceGreetingsData);

		cb_disableMessageDeposit = (CheckBox) findViewById(R.id.voicegreetings_disabledeposit);
		rb_disconnectAfterGreeting = (RadioButton) findViewById(R.id.voicegreetings_disconnect_rb);
		rb_forwardAfterGreeting = (RadioButton) findViewById(R.id.voicegreetings_forward_rb);
		et_forwardAfterGreeting = (EditText) findViewById(R.id.voicegreetings_forward_et);
		sp_nbRings = (Spinner) findViewById(R.id.voicegreetings_nbrings_sp);

		// Init spinner 'nb rings' values
		String[] baseNbRings = { "0", "2", "3", "4", "5", "6", "7", "8", "9",
				"10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
				"20" };
		List<String> listBaseNbRings = Arrays.asList(baseNbRings);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listBaseNbRings);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_nbRings.setAdapter(dataAdapter);

		// Runs before the listeners are attached, so filling the controls from the data does not
		// trigger a server update.
		showFeatureList();

		cb_disableMessageDeposit
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateFeatureList();
					}
				});

		rb_disconnectAfterGreeting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeatureList();
			}
		});

		rb_forwardAfterGreeting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_forwardAfterGreeting.getText().toString();
				// Forward is only accepted straight away when the field already holds a valid
				// number; otherwise the dialog opens with empty input disallowed.
				boolean bValid = PhoneNumberUtils.isGlobalPhoneNumber(phone);
				if (bValid) {
					updateFeatureList();
				} else {
					// Force to show dialog to enter a valid phone number
					showPhoneDialog(false);
				}
			}
		});

		et_forwardAfterGreeting.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// An empty number is allowed unless message deposit is disabled and forwarding
					// is selected, the case where a number is actually needed.
					boolean bAllowEmpty = !cb_disableMessageDeposit
							.isChecked()
							|| !rb_forwardAfterGreeting.isChecked();
					showPhoneDialog(bAllowEmpty);
				}
				// Returning true consumes every touch, so the field never gets focus or a keyboard
				// and the dialog stays the only way to edit the number.
				return true;
			}
		});

		sp_nbRings.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateFeatureList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Giving focus to the title keeps the number field from taking focus when the screen
		// opens.
		findViewById(R.id.voicegreetingsmaintitle).setFocusableInTouchMode(true);
		findViewById(R.id.voicegreetingsmaintitle).requestFocus();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Save current data on changing orientation
		return voiceGreetingsData;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter uses the same action that ServerStateListener checks, taken from the manager.
		registerReceiver(serverListener, new IntentFilter(
				xsiManager.getIntentServiceSupported()));
		// Reopens a dialog that was open before the activity was recreated, using the restored
		// text and allowEmpty flag.
		if (dialogToShow != NONE) {
			showPhoneDialog(bAllowEmpty);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			dialogToShow = savedInstanceState.getInt("dialogToShow");
			dialogInitText = savedInstanceState.getString("dialogInitText");
			bAllowEmpty = savedInstanceState.getBoolean("allowEmpty");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("dialogToShow", dialogToShow);
		outState.putString("dialogInitText", dialogInitText);
		outState.putBoolean("allowEmpty", bAllowEmpty);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// The dialog is dismissed here so its window is not leaked. onResume reopens it because
		// dialogToShow is not reset. The caught exception covers a dialog whose window is already
		// gone.
		try {
			if (configDialog != null)
				configDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
		configDialog = null;
		try {
			// Unregistering throws IllegalArgumentException if the receiver is not registered;
			// that exception is ignored.
			unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A progress dialog still showing for a running request goes with the screen, so its
		// window does not leak.
		if (serverDialog != null)
			serverDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Pushes the working copy into the controls. The two radio buttons are enabled only while
	 * message deposit is disabled.
	 */
	private void showFeatureList() {
		// Refresh UI from feature data
		if (voiceGreetingsData.getDisableMessageDeposit()) {
			cb_disableMessageDeposit.setChecked(true);
			rb_disconnectAfterGreeting.setEnabled(true);
			rb_forwardAfterGreeting.setEnabled(true);
		} else {
			cb_disableMessageDeposit.setChecked(false);
			rb_disconnectAfterGreeting.setEnabled(false);
			rb_forwardAfterGreeting.setEnabled(false);
		}

		rb_disconnectAfterGreeting.setChecked(voiceGreetingsData
				.getDisconnectAfterCallGreetings());
		rb_forwardAfterGreeting.setChecked(voiceGreetingsData
				.getForwardAfterGreeting());
		if (voiceGreetingsData.getForwardAfterGreetingTelephone() != null) {
			et_forwardAfterGreeting.setText(PhoneNumberUtils
					.formatNumber(voiceGreetingsData
							.getForwardAfterGreetingTelephone()));
		} else {
			et_forwardAfterGreeting.setText("");
		}
		int pos = voiceGreetingsData.getNbRingsBeforeGreetings() - 1;
		if (pos < 0) {
			pos = 0;
		}
		sp_nbRings.setSelection(pos);
	}

	/**
	 * Every control change flows through here. After writing the checkbox, radios and spinner into
	 * the working copy, it cancels any pending request and starts a new one, so only the latest
	 * state is sent.
	 */
	private void updateFeatureList() {
		// Get data from UI and update feature object
		voiceGreetingsData.setDisableMessageDeposit(cb_disableMessageDeposit
				.isChecked());
		voiceGreetingsData
				.setDisconnectAfterCallGreetings(rb_disconnectAfterGreeting
						.isChecked());
		voiceGreetingsData.setForwardAfterGreeting(rb_forwardAfterGreeting
				.isChecked());

		String nb = (String) sp_nbRings.getSelectedItem();
		// Every spinner item is a plain decimal string, so parseInt cannot fail on them.
		voiceGreetingsData.setNbRingsBeforeGreetings(Integer.parseInt(nb));

		serverTask.cancel(true);
		serverTask = new ServerTask();
		serverTask.execute();
	}

	/**
	 * Replaces any open dialog with a new one. OK is enabled only for valid input: with
	 * allowEmpty, "" or a global phone number; without it, only a non-empty global phone number.
	 * For example, "" with allowEmpty false leaves OK disabled.
	 */
	private void showPhoneDialog(final boolean allowEmpty) {
		if (configDialog != null) {
			configDialog.dismiss();
		}

		// title
		configDialog = new CustomAlertDialog(mContext);
		TextView title = new TextView(mContext);
		title.setBackgroundColor(xsiManager.getPrimaryColor());
		title.setTextColor(Color.WHITE);
		title.setText(R.string.service_voicegreetings);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20.0F);
		title.setPadding(10, 12, 10, 12);
		configDialog.setCustomTitle(title);
		configDialog.setCancelable(true);
		configDialog.setCanceledOnTouchOutside(false);
		// textview prompt
		TextView tv = new TextView(this);
		tv.setText(R.string.voicemanagement_new_message);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16.0F);
		tv.setPadding(10, 0, 10, 3);

		TextView tv2 = new TextView(this);
		tv2.setText(R.string.voicegreetings_forward_call_after_greeting);
		tv2.setTextColor(Color.BLACK);
		tv2.setTextSize(16.0F);
		tv2.setPadding(10, 0, 10, 3);
		// edittext
		final EditText ed = new EditText(mContext);
		ed.setPadding(10, 0, 10, 0);
		ed.setInputType(InputType.TYPE_CLASS_PHONE);

		// Only a freshly opened dialog starts from the stored number; a reopened one keeps
		// dialogInitText from before.
		if (dialogToShow == NONE) {
			dialogInitText = voiceGreetingsData
					.getForwardAfterGreetingTelephone();
			if (dialogInitText == null) {
				dialogInitText = "";
			}
		}
		bAllowEmpty = allowEmpty;
		ed.setText(dialogInitText);
		// Places the cursor after the existing text.
		ed.setSelection(ed.getText().length());

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is stored at once so a recreated dialog can show it.
				dialogInitText = s.toString();
				boolean bValid = (allowEmpty && ((dialogInitText.length() == 0) || ((dialogInitText.length() > 0) && PhoneNumberUtils
						.isGlobalPhoneNumber(dialogInitText))))
						|| (!allowEmpty
								&& (dialogInitText.length() > 0) && PhoneNumberUtils
									.isGlobalPhoneNumber(dialogInitText));
				configDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						bValid);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		};
		ed.addTextChangedListener(textWatcher);

		// layout of dialog
		LinearLayout llay = new LinearLayout(mContext);
		llay.setOrientation(LinearLayout.VERTICAL);
		llay.addView(tv);
		llay.addView(tv2);
		llay.addView(ed);
		llay.setPadding(10, 30, 10, 30);
		llay.setBackgroundColor(Color.WHITE);
		llay.setGravity(Gravity.CENTER);
		configDialog.setView(llay);

		// Ok button
		configDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the raw typed text but shows the formatted version.
						// updateFeatureList then sends the change along with the current radio
						// state.
						et_forwardAfterGreeting.setText(PhoneNumberUtils
								.formatNumber(dialogInitText));
						voiceGreetingsData
								.setForwardAfterGreetingTelephone(dialogInitText);
						updateFeatureList();
						dialogToShow = NONE;
					}
				});

		// Cancel button
		configDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the stored number is not a valid global number, the selection falls
						// back to disconnect, because forwarding without a number is not kept.
						// These radio changes are not sent to the server here.
						boolean bValid = PhoneNumberUtils
								.isGlobalPhoneNumber(voiceGreetingsData
										.getForwardAfterGreetingTelephone());
						if (bValid == false) {
							rb_forwardAfterGreeting.setChecked(false);
							rb_disconnectAfterGreeting.setChecked(true);
						}
						dialogToShow = NONE;
					}
				});

		// Handles Back, which is allowed by setCancelable(true), the same way as the Cancel
		// button.
		configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				boolean bValid = PhoneNumberUtils
						.isGlobalPhoneNumber(voiceGreetingsData
								.getForwardAfterGreetingTelephone());
				if (bValid == false) {
					rb_forwardAfterGreeting.setChecked(false);
					rb_disconnectAfterGreeting.setChecked(true);
				}
				dialogToShow = NONE;
			}
		});

		// The dialog must be shown before getButton returns the OK button, so the first validity
		// check comes after show().
		configDialog.show();
		dialogToShow = CONFIGDIALOG;
		boolean bValid = ((allowEmpty && ((dialogInitText.length() == 0) || ((dialogInitText
				.length() > 0) && PhoneNumberUtils
				.isGlobalPhoneNumber(dialogInitText)))))
				|| ((!allowEmpty && (dialogInitText.length() > 0) && PhoneNumberUtils
						.isGlobalPhoneNumber(dialogInitText)));
		configDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(bValid);
	}

	// Update the enable/disable feature on server side
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {

		public String errorMessage = null;
		public int errorCode = 0;

		@Override
		protected void onPreExecute() {
			errorMessage = null;
			errorCode = 0;
			// Apply data to UI
			showFeatureList();
			try {
				if ((serverDialog != null) && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {
			}
			// Only contact the server if the data differs from the last saved state
			if (!LoaderData.equals(voiceGreetingsData, oldVoiceGreetingsData)) {
				serverDialog = ProgressDialog.show(mContext, "",
						getString(R.string.pleasewait), true, false);
			} else {
				// Cancelling before the background step means no request is sent and onPostExecute
				// does not run, so an unchanged state causes no traffic and no progress dialog.
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Each failure kind sets a non-zero errorCode, either from the server's error or a
			// manager constant. errorCode staying at 0 is the only sign of success.
			try {
				xsiManager.connect().putVoiceGreetingsServiceRequest(
						voiceGreetingsData);
			} catch (XsiRequestException e) {
				XsiError xsiError = e.getXsiError();
				errorMessage = xsiError.getErrorMessage();
				errorCode = xsiError.getErrorCode();
			} catch (UnauthorizedXsiException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			} catch (MissingCredentialsException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			} catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_NETWORK;
			} catch (XsiException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			}

			Boolean success = false;
			if (errorCode != 0) {
				success = false;
			} else {
				// Clear Feature Data
				xsiManager.clearFeaturesData(220);
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if ((serverDialog != null) && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {
			}

			if (!result) {
				// Display the error message

				Toast.makeText(mContext,
						XSIManager.displayError(errorMessage, errorCode),
						Toast.LENGTH_LONG).show();
				// An authorization failure logs out and closes the screen. Any other failure
				// restores the baseline and redraws the controls.
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					finish();
				} else {
					// Put back the list of features to the state it was before
					LoaderData.copyFrom(voiceGreetingsData,
							oldVoiceGreetingsData);
					showFeatureList();
				}
			} else {
				// Save current features to old ones
				LoaderData.copyFrom(oldVoiceGreetingsData, voiceGreetingsData);
			}
		}
	}

	// Server State Listener
	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the manager's service action. The "logout" extra closes the screen;
			// otherwise the controls are redrawn from the working copy.
			if (intent.getAction().equals(
					xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout)
					finish();
				else
					showFeatureList();
			}
		}
	}

}
