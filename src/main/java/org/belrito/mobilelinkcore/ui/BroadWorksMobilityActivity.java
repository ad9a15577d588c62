/*
 * Shows the BroadWorks Mobility settings on one screen and sends each change to the server through
 * XSIManager. onCreate loads a working copy of the settings and a snapshot of the last accepted
 * state, fills the widgets with showFeatureList, then attaches listeners that call
 * updateFeatureList. updateFeatureList copies the widget state into the working copy and starts a
 * new ServerTask. ServerTask sends the request only when the working copy differs from the
 * snapshot; on success it moves the snapshot forward, and on failure it rolls the working copy
 * back and redraws the widgets. The mobile number is edited in a dialog whose open state and typed
 * text survive recreation, and a broadcast receiver registered between onResume and onPause either
 * finishes the screen or redraws it.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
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
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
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

public class BroadWorksMobilityActivity extends Activity {
	private XSIManager			xsiManager;
	private Context				mContext;
	ToggleButton				cb_active;
	Spinner						sp_phoneToRing;
	EditText					et_mobilePhoneNumber;
	CheckBox					cb_enableForCallback;
	CheckBox					cb_alertForGroupPagingCalls;
	CheckBox					cb_callControl;
	CheckBox					cb_diversionInhibitor;
	CheckBox					cb_answerConfirmation;

	/**
	 * serverTask is replaced on every change, because an AsyncTask runs only once. serverDialog is
	 * shared by successive tasks so a new task can dismiss the previous task's progress dialog.
	 */
	private ServerStateListener	serverListener		= null;
	private ServerTask			serverTask			= null;
	private ProgressDialog		serverDialog		= null;


	/**
	 * Only these two values are used for dialogToShow.
	 */
	private final int			NONE				= 1;
	private final int			CONFIGDIALOG		= 2;

	/**
	 * Set to CONFIGDIALOG while the phone dialog is open and back to NONE by OK, Cancel or
	 * cancelling. It is saved in the instance state so onResume can reopen the dialog.
	 */
	private int					dialogToShow		= NONE;
	/**
	 * Text currently typed in the phone dialog. It is saved and restored so a recreated dialog
	 * keeps the user's input.
	 */
	private String				dialogInitText;
	private CustomAlertDialog	configDialog		= null;
	/**
	 * Working copy that the widgets write into and that is sent to the server.
	 */
	private BroadWorksMobilityData bwmobilityData	= null;
	/**
	 * Last state loaded or accepted by the server. It is compared with the working copy to skip
	 * requests that change nothing, and copied back on failure.
	 */
	private BroadWorksMobilityData oldBWMobilityData= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.broadworksmobility);
		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		xsiManager = ((XSIProvider) this.getApplicationContext()).getXSIManager();
		mContext = this;

		serverListener = new ServerStateListener();
		serverTask = new ServerTask();

		// Gets the object returned by onRetainNonConfigurationInstance, so edits survive a
		// rotation. On a fresh start it copies the manager's data for feature id 208 instead.
		bwmobilityData = (BroadWorksMobilityData) getLastNonConfigurationInstance();
		if (bwmobilityData == null) {
			bwmobilityData = new BroadWorksMobilityData();
			LoaderData.copyFrom(bwmobilityData,
					(BroadWorksMobilityData) xsiManager.getFeatureData(208));
		}
		// The snapshot starts equal to the working copy, so listener calls that change nothing
		// make ServerTask cancel itself.
		oldBWMobilityData = new BroadWorksMobilityData();
		LoaderData.copyFrom(oldBWMobilityData, bwmobilityData);

		cb_active = (ToggleButton) findViewById(R.id.bwmactive);
		sp_phoneToRing = (Spinner) findViewById(R.id.bwm_phonetoring_sp);
		// The order of these entries must match indexes 0, 1 and 2, which showFeatureList and
		// updateFeatureList map to "Fixed", "Mobile" and "Both".
		List<String> listPhonesToRing = Arrays.asList(new String[] { getString(R.string.bwm_phonestoring_fixed),
				getString(R.string.bwm_phonestoring_mobile), getString(R.string.bwm_phonestoring_both) });
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				listPhonesToRing);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_phoneToRing.setAdapter(dataAdapter);
		et_mobilePhoneNumber = (EditText) findViewById(R.id.bwm_mobilephonenumber_et);
		cb_enableForCallback = (CheckBox) findViewById(R.id.bwm_enableforcallback_cb);
		cb_alertForGroupPagingCalls = (CheckBox) findViewById(R.id.bwm_alertforgrouppagingcall_cb);
		cb_callControl = (CheckBox) findViewById(R.id.bwm_callcontrol_cb);
		cb_diversionInhibitor = (CheckBox) findViewById(R.id.bwm_diversioninhibitor_cb);
		cb_answerConfirmation = (CheckBox) findViewById(R.id.bwm_answerconfirmation_cb);

		// Runs before any listener is attached, so filling the widgets here starts no server
		// request.
		showFeatureList();

		cb_active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the toggle on is refused when the stored mobile number fails
				// isGlobalPhoneNumber, for example when it is null or empty. Resetting to false
				// fires this listener again, which sends the off state only if it differs.
				if (isChecked && !PhoneNumberUtils.isGlobalPhoneNumber(bwmobilityData.getMobilePhoneNumber())) {
					cb_active.setChecked(false);
					Toast.makeText(mContext, R.string.invalidphonenumber, Toast.LENGTH_LONG).show();
				} else {
					updateFeatureList();
				}
			}
		});
		sp_phoneToRing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateFeatureList();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Above version 20 the number cannot be edited here. Otherwise a touch opens the dialog,
		// and returning true consumes every touch so the field itself never takes typing.
		if (xsiManager.isBroadWorksVersionAbove20()) {
			et_mobilePhoneNumber.setEnabled(false);
		} else {
			et_mobilePhoneNumber.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						showPhoneDialog();
					}
					return true;
				}
			});
		}
		cb_enableForCallback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeatureList();
			}
		});
		cb_alertForGroupPagingCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeatureList();
			}
		});
		cb_callControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeatureList();
			}
		});
		cb_diversionInhibitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeatureList();
			}
		});
		cb_answerConfirmation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeatureList();
			}
		});
		// Gives initial focus to the title rather than to an input widget.
		findViewById(R.id.bwmmaintitle).setFocusableInTouchMode(true);
		findViewById(R.id.bwmmaintitle).requestFocus();
	}

	public Object onRetainNonConfigurationInstance() {
		return bwmobilityData;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered on every resume and matched by unregisterReceiver in onPause.
		registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));
		// Reopens a dialog that was open before a pause or recreation. Because dialogToShow is not
		// NONE, showPhoneDialog reuses dialogInitText instead of reloading the stored number.
		if (dialogToShow != NONE) {
			showPhoneDialog();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the dialog state that onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			dialogToShow = savedInstanceState.getInt("dialogToShow");
			dialogInitText = savedInstanceState.getString("dialogInitText");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("dialogToShow", dialogToShow);
		outState.putString("dialogInitText", dialogInitText);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The dialog is dismissed so its window does not outlive the activity. dismiss does not run
	 * the cancel listener, so dialogToShow stays set and onResume shows the dialog again.
	 * IllegalArgumentException is ignored for a window that is no longer attached.
	 */
	@Override
	public void onPause() {
		try {
			if (configDialog != null) {
				configDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {}
		configDialog = null;


		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that case is ignored.
			unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {}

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

	// FUNCTIONS
	private void showFeatureList() {
		// Once the listeners are attached, these setters can fire them, for example on a broadcast
		// or a rollback.
		cb_active.setChecked(bwmobilityData.isActive());
		// A phonesToRing value other than the three known strings, including null, leaves the
		// spinner selection unchanged.
		if ("Fixed".equals(bwmobilityData.getPhonesToRing())) {
			sp_phoneToRing.setSelection(0, true);
		} else if ("Mobile".equals(bwmobilityData.getPhonesToRing())) {
			sp_phoneToRing.setSelection(1, true);
		} else if ("Both".equals(bwmobilityData.getPhonesToRing())) {
			sp_phoneToRing.setSelection(2, true);
		}
		// A null number is shown as empty text. Otherwise the number is formatted for display,
		// while the stored value stays unformatted.
		if (bwmobilityData.getMobilePhoneNumber() != null) {
			et_mobilePhoneNumber.setText(PhoneNumberUtils.formatNumber(bwmobilityData.getMobilePhoneNumber()));
		} else {
			et_mobilePhoneNumber.setText("");
		}
		cb_enableForCallback.setChecked(bwmobilityData.toAlertClickToDialCalls());
		cb_alertForGroupPagingCalls.setChecked(bwmobilityData.toAlertGroupPagingCalls());
		cb_callControl.setChecked(bwmobilityData.hasCallControl());
		cb_diversionInhibitor.setChecked(bwmobilityData.toUseDiversionInhibitor());
		cb_answerConfirmation.setChecked(bwmobilityData.hasAnswerConfirmation());

		// Hiding a checkbox does not exclude it: updateFeatureList still writes its checked state
		// into the data.
		if (xsiManager.showBWMAlertForGroupPaging()) {
			cb_alertForGroupPagingCalls.setVisibility(View.VISIBLE);
		} else {
			cb_alertForGroupPagingCalls.setVisibility(View.GONE);
		}
		if (xsiManager.showBWMCallControl()) {
			cb_callControl.setVisibility(View.VISIBLE);
		} else {
			cb_callControl.setVisibility(View.GONE);
		}
		if (xsiManager.showBWMDiversionInhibitor()) {
			cb_diversionInhibitor.setVisibility(View.VISIBLE);
		} else {
			cb_diversionInhibitor.setVisibility(View.GONE);
		}
		if (xsiManager.showBWMAnswerConfirmation()) {
			cb_answerConfirmation.setVisibility(View.VISIBLE);
		} else {
			cb_answerConfirmation.setVisibility(View.GONE);
		}
	}

	/**
	 * The mobile number is not read from the widget here; the dialog's OK button sets it directly
	 * before calling this method.
	 */
	private void updateFeatureList() {
		bwmobilityData.setActive(cb_active.isChecked());
		int pos = sp_phoneToRing.getSelectedItemPosition();
		// Any other position, such as -1 when nothing is selected, leaves phonesToRing unchanged.
		if (pos == 0) {
			bwmobilityData.setPhonesToRing("Fixed");
		} else if (pos == 1) {
			bwmobilityData.setPhonesToRing("Mobile");
		} else if (pos == 2) {
			bwmobilityData.setPhonesToRing("Both");
		}
		bwmobilityData.setToAlertClickToDialCalls(cb_enableForCallback.isChecked());
		bwmobilityData.setToAlertGroupPagingCalls(cb_alertForGroupPagingCalls.isChecked());
		bwmobilityData.setHasCallControl(cb_callControl.isChecked());
		bwmobilityData.setToUseDiversionInhibitor(cb_diversionInhibitor.isChecked());
		bwmobilityData.setHasAnswerConfirmation(cb_answerConfirmation.isChecked());

		// Cancels a request still in flight, with interruption, before starting a fresh task,
		// because an AsyncTask instance can run only once.
		serverTask.cancel(true);
		serverTask = new ServerTask();
		serverTask.execute();
	}

	private void showPhoneDialog() {
		// Dismisses an earlier instance so only one phone dialog is showing at a time.
		if (configDialog != null) {
			configDialog.dismiss();
		}
		configDialog = new CustomAlertDialog(mContext);

		TextView title = new TextView(mContext);
		title.setBackgroundColor(xsiManager.getPrimaryColor());
		title.setTextColor(Color.WHITE);
		title.setText(R.string.service_broadworks_mobility);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setPadding(10, 12, 10, 12);
		configDialog.setCustomTitle(title);

		configDialog.setCancelable(true);
		configDialog.setCanceledOnTouchOutside(false);


		TextView tv = new TextView(this);
		tv.setText(R.string.bwm_entermobilephonenumber);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16.0f);
		tv.setPadding(10, 0, 10, 3);

		EditText ed = new EditText(mContext);
		ed.setPadding(10, 0, 10, 0);
		ed.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		// A fresh open starts from the stored number, with null becoming "". A reopen after
		// recreation keeps dialogInitText as restored.
		if (dialogToShow == NONE) {
			dialogInitText = bwmobilityData.getMobilePhoneNumber();
			if (dialogInitText == null) dialogInitText = "";
		}
		ed.setText(dialogInitText);
		ed.setSelection(ed.getText().length());

		TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Empty text is accepted so the number can be cleared. Other text enables OK only if
			// isGlobalPhoneNumber accepts it.
			public void afterTextChanged(Editable s) {
				dialogInitText = s.toString();
				boolean valid =
						dialogInitText.length() == 0
								|| dialogInitText.length() > 0
								&& PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText);
				configDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
			}
		};
		ed.addTextChangedListener(textWatcher);

		LinearLayout llay = new LinearLayout(mContext);
		llay.setOrientation(LinearLayout.VERTICAL);
		llay.addView(tv);
		llay.addView(ed);
		llay.setPadding(10, 30, 10, 30);
		llay.setBackgroundColor(Color.WHITE);
		llay.setGravity(Gravity.CENTER);

		configDialog.setView(llay);
		configDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// Stores the raw text and shows the formatted form. The active toggle checks
					// this stored value before it can be switched on.
					public void onClick(DialogInterface dialog, int which) {
						et_mobilePhoneNumber.setText(PhoneNumberUtils.formatNumber(dialogInitText));
						bwmobilityData.setMobilePhoneNumber(dialogInitText);
						updateFeatureList();
						dialogToShow = NONE;
					}
				});
		configDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogToShow = NONE;
					}
				});
		configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogToShow = NONE;
			}
		});
		configDialog.show();
		// Marked open only after show(), so onPause and onSaveInstanceState see the dialog as
		// open.
		dialogToShow = CONFIGDIALOG;

		// The TextWatcher fires only on later edits, so the starting text is validated here. The
		// button is looked up after show().
		boolean bValid =
				(dialogInitText.length() == 0)
				|| (dialogInitText.length() > 0 && android.telephony.PhoneNumberUtils
						.isGlobalPhoneNumber(dialogInitText));
		configDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(bValid);
	}


	// THREADS
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * errorCode stays 0 only when the request succeeds, and onPostExecute relies on that.
		 */
		public String	errorMessage	= null;
		public int		errorCode		= 0;


		@Override
		protected void onPreExecute() {
			// Resets the error fields in case a later change adds a way to reuse a task.
			errorMessage = null;
			errorCode = 0;
			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {}

			// When nothing differs from the snapshot, the task cancels itself. AsyncTask then
			// calls onCancelled instead of onPostExecute, so no request result is shown.
			if (!LoaderData.equals(bwmobilityData, oldBWMobilityData)) {
				serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
			} else {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			try {
				// Any XsiException type not caught earlier falls to the last handler, which
				// reports it as UNKOWN_ERROR.
				xsiManager.connect().putBroadWorksMobilityServicesRequest(bwmobilityData, xsiManager.isBroadWorksVersionAbove20());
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
			if (errorCode != 0) {
				success = false;
			} else {
				// On success, drops the manager's cached data for feature id 208.
				xsiManager.clearFeaturesData(208);
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {}

			// Example of a failure: the user ticks call control and the server rejects it. The
			// working copy is restored from the snapshot and the checkbox is shown unticked again.
			if (result == false) {
				Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
				// A NO_AUTH failure logs out and closes the screen instead of rolling back.
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					finish();
				} else {
					LoaderData.copyFrom(bwmobilityData, oldBWMobilityData);
					showFeatureList();
				}
			} else {
				// A successful request makes the sent state the new baseline for later
				// comparisons.
				LoaderData.copyFrom(oldBWMobilityData, bwmobilityData);
			}
		}
	}


	protected class ServerStateListener extends BroadcastReceiver { // Class for broadcast
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action with the same string used for the IntentFilter in onResume.
			if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout) {
					finish();
				} else {
					// Redraws the widgets from the current working copy. It does not fetch the
					// settings again.
					showFeatureList();
				}
			}
		}
	}
}
