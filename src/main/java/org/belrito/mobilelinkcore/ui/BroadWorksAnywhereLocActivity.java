/*
 * Edits one BroadWorks Anywhere location and saves every change to the server at once. The
 * location comes from the data retained across a configuration change or, failing that, from the
 * cached feature list at the intent's "position". A snapshot, oldBWALocData, keeps the last state
 * the server is known to hold. Each toggle change, checkbox change or dialog OK copies the views
 * into bwaLocData and starts a ServerTask that adds, modifies or deletes the location. On success
 * the snapshot moves forward; on failure the data rolls back to the snapshot, and an auth error
 * logs out. The receiver is registered in onResume and unregistered in onPause, and a logout
 * broadcast closes the screen.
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
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.LoaderData;

public class BroadWorksAnywhereLocActivity extends Activity {
	/** UI components */
	ToggleButton cb_active;
	EditText et_mobilePhoneNumber;
	EditText et_description;
	CheckBox cb_callControl;
	CheckBox cb_diversionInhibitor;
	CheckBox cb_answerConfirmation;
	/**
	 * A plain TextView header for the advanced options; showFeatureList shows it only when at
	 * least one of the three option checkboxes is visible.
	 */
	TextView cb_advancedOptions;

	/** Xsi Loader */
	private XSIManager xsiManager;
	private Context mContext;
	private ServerStateListener serverListener = null;
	private ServerTask serverTask = null;
	/**
	 * Progress dialog owned by ServerTask: shown in onPreExecute when a real change is sent and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog serverDialog = null;

	/** Dialog */
	private final int NONE = 0;
	private final int CONFIGDIALOGPHONE = 1;
	private final int CONFIGDIALOGDESCRIPTION = 2;
	/**
	 * Which edit dialog is open, or NONE. It is saved in the instance state so onResume can reopen
	 * the dialog. It also tells showEditDialog whether to reseed the text from the data or keep
	 * the restored text.
	 */
	private int dialogToShow = NONE;
	/**
	 * Current text of the open dialog, updated on every keystroke, so a recreated dialog keeps
	 * input the user has not yet confirmed.
	 */
	private String dialogInitText;
	private CustomAlertDialog configDialog = null;

	/** Data handling */
	private BroadWorksAnywhereLocData bwaLocData = null;
	/**
	 * Last state known to match the server. It picks add or modify (a null number means never
	 * saved), gives the original number as the key for modify, lets onPreExecute skip unchanged
	 * data, and is the rollback target after a failure.
	 */
	private BroadWorksAnywhereLocData oldBWALocData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Manage views
		setContentView(R.layout.broadworksanywhereloc);

		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(this.getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		xsiManager = ((XSIProvider) this.getApplicationContext())
				.getXSIManager();
		mContext = this;
		serverListener = new ServerStateListener();
		serverTask = new ServerTask();

		// Data retained from the previous configuration keeps unsaved edits across rotation; only
		// when there is none is the location loaded from the cached feature data.
		bwaLocData = (BroadWorksAnywhereLocData) getLastNonConfigurationInstance();

		if (bwaLocData == null) {
			bwaLocData = new BroadWorksAnywhereLocData();
			// Without a "position" extra, pos is -1 and the data stays empty, so the snapshot has
			// a null number and the first save is sent as "add".
			int pos = getIntent().getIntExtra("position", -1);
			// 207 is the BroadWorks Anywhere feature id
			if (pos >= 0)
				LoaderData
						.copyFrom(
								bwaLocData,
								(BroadWorksAnywhereLocData) ((BroadWorksAnywhereData) xsiManager
										.getFeatureData(207))
										.getLocations().get(pos));
		}

		// The snapshot is copied after loading, so at first it equals the data and no request is
		// made until something changes.
		oldBWALocData = new BroadWorksAnywhereLocData();
		LoaderData.copyFrom(oldBWALocData, bwaLocData);

		cb_active = (ToggleButton) findViewById(R.id.bwalocactive);
		et_mobilePhoneNumber = (EditText) findViewById(R.id.bwaloc_mobilephonenumber_et);
		et_description = (EditText) findViewById(R.id.bwaloc_desc_et);
        cb_callControl = (CheckBox) findViewById(R.id.bwaloc_callcontrol_cb);
		cb_diversionInhibitor = (CheckBox) findViewById(R.id.bwaloc_diversioninhibitor_cb);
		cb_answerConfirmation = (CheckBox) findViewById(R.id.bwaloc_answerconfirmation_cb);
		cb_advancedOptions = (TextView) findViewById(R.id.bwaloc_advopt_cb);

		// Views are filled before the listeners below are attached, so setting the initial checked
		// states does not start a server request.
		showFeatureList();

		cb_active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateFeatureList();
			}
		});

		// Returning true for every event keeps the field from getting focus or a keyboard, so the
		// number can only be changed through the dialog.
		et_mobilePhoneNumber.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showEditDialog(CONFIGDIALOGPHONE);
				}

				return true;
			}

		});
		
		et_description.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showEditDialog(CONFIGDIALOGDESCRIPTION);
				}

				return true;
			}

		});

		cb_callControl
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateFeatureList();
					}
				});
		cb_diversionInhibitor
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateFeatureList();
					}
				});
		cb_answerConfirmation
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateFeatureList();
					}
				});
		// Focus goes to the title, so neither edit field takes focus when the screen opens.
		findViewById(R.id.bwalocmaintitle).setFocusableInTouchMode(true);
		findViewById(R.id.bwalocmaintitle).requestFocus();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This object is returned by getLastNonConfigurationInstance in the next onCreate.
		return bwaLocData;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(serverListener, new IntentFilter(
				xsiManager.getIntentServiceSupported()));
		// Reopens a dialog that was open before recreation; otherwise a location with no number,
		// such as a new one, prompts for the number at once.
		if (dialogToShow != NONE) {
			showEditDialog(dialogToShow);
		} else if ((bwaLocData.getTelephoneNumber() == null)
				|| (bwaLocData.getTelephoneNumber().length() == 0)) {
			showEditDialog(CONFIGDIALOGPHONE);
		}
	}

	// Manage orientation change
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// This runs after onCreate and before onResume, so dialogToShow and dialogInitText are
		// restored by the time onResume checks them.
		if (savedState != null) {
			super.onRestoreInstanceState(savedState);
			dialogToShow = savedState.getInt("dialogToShow");
			dialogInitText = savedState.getString("dialogInitText");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("dialogToShow", dialogToShow);
		outState.putString("dialogInitText", dialogInitText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Dismissing does not run the cancel listener, so dialogToShow keeps its value and
		// onResume rebuilds the dialog.
		try { // avoid "java.lang.IllegalArgumentException: View=... not
				// attached to window manager"
			if (configDialog != null)
				configDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}

		configDialog = null;

		try { // avoid "Receiver not registered" crash
			unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id handled by the delete case in onOptionsItemSelected.
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE,
				this.getString(R.string.delete));
		item.setIcon(R.drawable.ic_action_trash);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean processed = true;
        switch (item.getItemId()) {
            case 1:
            	// Any pending task is cancelled and a "delete" task started; on success that task
            	// sets bFinish, and onPostExecute then closes the activity.
            	bwaLocData.setActive(!bwaLocData.isActive());
        		serverTask.cancel(true);
        		serverTask = new ServerTask();
        		serverTask.execute("delete");
                break;
            default:
                processed = false;
    		}
        return processed;
    }

	/**
	 * Copies the data into the views. The number is formatted only for display, while bwaLocData
	 * keeps the string as entered. Each option checkbox is shown only if the manager enables it.
	 */
	private void showFeatureList() {
		cb_active.setChecked(bwaLocData.isActive());

		if (bwaLocData.getTelephoneNumber() != null) {
			et_mobilePhoneNumber.setText(PhoneNumberUtils.formatNumber(bwaLocData.getTelephoneNumber()));
		} else {
			et_mobilePhoneNumber.setText("");
		}

		et_description.setText(bwaLocData.getDescription());
		cb_callControl.setChecked(bwaLocData.hasCallControl());
		cb_diversionInhibitor.setChecked(bwaLocData.useDiversionInhibitor());
		cb_answerConfirmation.setChecked(bwaLocData.hasAnswerConfirmation());

		boolean bShowAdvOptions  = false;
		
		if (xsiManager.showBWACallControl()) {
			cb_callControl.setVisibility(View.VISIBLE);
			bShowAdvOptions  = true;
		}
		else {
			cb_callControl.setVisibility(View.GONE);
		}

		if (xsiManager.showBWADiversionInhibitor()) {
			cb_diversionInhibitor.setVisibility(View.VISIBLE);
			bShowAdvOptions  = true;
		}
		else {
			cb_diversionInhibitor.setVisibility(View.GONE);
		}

		if (xsiManager.showBWAAnswerConfirmation()) {
			cb_answerConfirmation.setVisibility(View.VISIBLE);
			bShowAdvOptions  = true;
		}
		else {
			cb_answerConfirmation.setVisibility(View.GONE);
		}

		if (bShowAdvOptions) {
			cb_advancedOptions.setVisibility(View.VISIBLE);
		}
		else {
			cb_advancedOptions.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads every view back into the data except the phone number, which only the dialog's OK
	 * sets. Cancelling the previous task means only the latest state is sent. Example: a new
	 * location has a null snapshot number, so "add" is sent; after success the snapshot is copied,
	 * and later edits send "modify".
	 */
	private void updateFeatureList() {
		bwaLocData.setActive(cb_active.isChecked());
		bwaLocData.setDescription(et_description.getText().toString());
		bwaLocData.setCallControl(cb_callControl.isChecked());
		bwaLocData.setUseDiversionInhibitor(cb_diversionInhibitor.isChecked());
		bwaLocData.setAnswerConfirmation(cb_answerConfirmation.isChecked());

		serverTask.cancel(true);
		serverTask = new ServerTask();

		if (oldBWALocData.getTelephoneNumber() == null) {
			serverTask.execute("add");
		} else {
			serverTask.execute("modify");
		}
	}

	/**
	 * Builds a new dialog on each call, dismissing any earlier one so only one is ever shown.
	 */
	private void showEditDialog(final int dialogType) {
		if (configDialog != null) {
			configDialog.dismiss();
		}

		configDialog = new CustomAlertDialog(mContext);

		TextView title = new TextView(mContext);
		title.setBackgroundColor(xsiManager.getPrimaryColor());
		title.setTextColor(Color.WHITE);
		String titleText = this.getString(R.string.service_broadworks_anywhere)
				+ " - "
				+ this.getString(R.string.location);
		title.setText(titleText);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setPadding(10, 12, 10, 12);
		configDialog.setCustomTitle(title);

		configDialog.setCancelable(true);
		configDialog.setCanceledOnTouchOutside(false);

		TextView tv = new TextView(this);
		if (dialogType == CONFIGDIALOGPHONE) {
			tv.setText(R.string.bwa_entertelephonenumber);
		} else {
			tv.setText(R.string.bwa_enterdescription);
		}
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16);
		tv.setPadding(10, 0, 10, 3);

		final EditText ed = new EditText(mContext);
		ed.setPadding(10, 0, 10, 0);
		if (dialogType == CONFIGDIALOGPHONE) {
			ed.setInputType(InputType.TYPE_CLASS_PHONE);
			// Text is seeded from the data only when no dialog was pending; after recreation,
			// dialogInitText already holds the restored input.
			if (dialogToShow == NONE) {
				dialogInitText = bwaLocData.getTelephoneNumber();
				if (dialogInitText == null) {
					dialogInitText = "";
				}
			}
		}
		if (dialogType == CONFIGDIALOGDESCRIPTION) {
			ed.setInputType(InputType.TYPE_CLASS_TEXT);
			if (dialogToShow == NONE) {
				dialogInitText = bwaLocData.getDescription();
				if (dialogInitText == null) {
					dialogInitText = "";
				}
			}
		}
		
		ed.setText(dialogInitText);
		// Puts the cursor after the existing text.
		ed.setSelection(ed.getText().length());
		
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// OK is enabled only for non-empty text, and for the phone dialog only when
				// isGlobalPhoneNumber also accepts it. Example: "" is rejected in both dialogs;
				// "abc" is accepted as a description but rejected as a number.
				dialogInitText = s.toString();

				boolean bValid;
				
				if (dialogInitText.length() > 0)
					bValid = true;
				else
					bValid = false;

				if (dialogType == CONFIGDIALOGPHONE) {
					if (bValid && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))
						bValid = true;
					else
						bValid = false;
				}

				configDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(bValid);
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
		configDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (dialogType == CONFIGDIALOGPHONE) {
							et_mobilePhoneNumber.setText(PhoneNumberUtils.formatNumber(dialogInitText));
							// The raw text is stored as the number while the field shows the
							// formatted form. A description is written only to the view and
							// reaches the data through updateFeatureList.
							bwaLocData.setTelephoneNumber(dialogInitText);
						}
						else {
							et_description.setText(dialogInitText);
						}
						updateFeatureList();
						dialogToShow = NONE;
					}
				});
		configDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogToShow = NONE;
					}
				});
		configDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialogToShow = NONE;
					}
				});
		configDialog.show();
		// Set only after show(), so the seeding check above saw the previous value.
		dialogToShow = dialogType;

		// Applies the watcher's rule to the starting text, since the watcher fires only on later
		// edits.
		boolean bValid;
		
		if (dialogInitText.length() > 0)
			bValid = true;
		else
			bValid = false;
		if (dialogType == CONFIGDIALOGPHONE) {
			if (bValid && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))
				bValid = true;
			else
				bValid = false;
		}
		
		configDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				bValid);
	}

	// Asynchronous task
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Reset in onPreExecute, filled in doInBackground and read in onPostExecute.
		 */
		public String errorMessage = null;
		public int errorCode = 0;
		/**
		 * Set only when a delete request returns without an exception; onPostExecute then closes
		 * the activity.
		 */
		private boolean bFinish = false;

		@Override
		protected void onPreExecute() {
			errorMessage = null;
			errorCode = 0;

			// With no number there is nothing to send: the task cancels itself, so onPostExecute
			// is not run, and the data and views roll back to the snapshot here.
			if ((bwaLocData.getTelephoneNumber() == null)
					|| (bwaLocData.getTelephoneNumber().length() == 0)) {
				Toast.makeText(mContext, R.string.invalidphonenumber,
						Toast.LENGTH_SHORT).show();
				cancel(true);
				LoaderData.copyFrom(bwaLocData, oldBWALocData);
				showFeatureList();
			} else {
				try { // avoid "java.lang.IllegalArgumentException: View=...
						// not attached to window manager"
					if ((serverDialog != null) && serverDialog.isShowing()) {
						serverDialog.dismiss();
						serverDialog = null;
					}
				} catch (IllegalArgumentException e) {
				}
				// No request and no progress dialog when the data still equals the snapshot.
				if (!LoaderData.equals(bwaLocData, oldBWALocData)) {
					serverDialog = ProgressDialog.show(mContext, "",
							getString(R.string.pleasewait), true, false);
				} else
					cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The parameter picks the request. Modify is keyed by the snapshot's number,
				// because the user may have changed the number being saved.
				if (params[0].contentEquals("add"))
					xsiManager.connect().postBroadWorksAnywhereLocServicesRequest(bwaLocData);
				if (params[0].contentEquals("modify"))
					xsiManager
							.connect()
							.putBroadWorksAnywhereLocServicesRequest(oldBWALocData.getTelephoneNumber(), bwaLocData);
				if (params[0].contentEquals("delete")) {
					xsiManager
							.connect()
							.deleteBroadWorksAnywhereLocServicesRequest(bwaLocData.getTelephoneNumber());
					bFinish = true;
				}
			} catch (XsiRequestException e) {
				// Every exception case leaves a non-zero errorCode, so the result is true only
				// when the request returned normally.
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

			// Drop the cached BroadWorks Anywhere data so it gets reloaded
			if (errorCode == 0)
				xsiManager.clearFeaturesData(207);

			return (errorCode == 0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try { // avoid "java.lang.IllegalArgumentException: View=...
					// not attached to window manager"
				if ((serverDialog != null) && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {
			}
			// On failure an auth error logs out and closes the screen, while other errors restore
			// the snapshot and refresh the views. On success the snapshot advances to the data
			// just sent.
			if (!result) {
				Toast.makeText(
						mContext,
						XSIManager.displayError(errorMessage,
								errorCode), Toast.LENGTH_LONG).show();
				// -2: missing or invalid credentials
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					finish();
				} else { // We need to update with current data
					LoaderData.copyFrom(bwaLocData, oldBWALocData);
					showFeatureList();
				}
			} else {
				if (bFinish) {
					finish();
				}
				LoaderData.copyFrom(oldBWALocData, bwaLocData);
			}
		}
	}

	// Messages from other activities
	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with the "logout" extra closes the screen; any other matching broadcast
			// redraws the views from the current data.
			if (intent.getAction().equals(
					xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);

				if (bLogout)
					finish();
				else {
					showFeatureList();
				}
			}
		}
	}
}
