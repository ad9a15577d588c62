/*
 * Shows and edits the voicemail settings held in a BroadWorksVoiceMailData object and sends each
 * change to the server through the XSI manager. onCreate fills a working copy and a snapshot from
 * cached feature data, fills the widgets with showFeatureList, then wires listeners. Each listener
 * either calls updateFeatureList directly or first opens an edit dialog for an email address or
 * phone number that fails validation. updateFeatureList copies the widgets into the working copy
 * and starts a fresh ServerTask, which sends the data only when it differs from the snapshot, then
 * either moves the snapshot forward or restores the working copy from it. The working copy
 * survives a configuration change as the non-configuration instance, while the open dialog's kind,
 * text and empty flag survive through the saved instance state.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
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

/**
 * This activity show view, change the sub-features of voice messages
 * that is received by BelriTo server to device.
 */
public class VoiceManagementActivity extends Activity {
	/**
	 * Master on/off switch for the voicemail service; changing it sends the whole form to the
	 * server.
	 */
	ToggleButton cb_VoiceMailActive;
	
	/**
	 * Widgets mirroring the fields of voiceMailData. The EditText fields only display values:
	 * their touch listeners consume every touch and open an edit dialog instead.
	 */
	CheckBox cb_toSendAllCalls;
	CheckBox cb_toSendBusyCalls;
	CheckBox cb_toSendUnansweredCalls;
	RadioButton rb_useUnifiedMessaging;
	CheckBox cb_usePhoneMessageWaitingIndicator;
	RadioButton rb_voiceMessageDeliveryEmailAddress;
	EditText et_voiceMessageDeliveryEmailAddress;
	CheckBox cb_toSendVoiceMessageNotifyEmail;
	EditText et_toSendVoiceMessageNotifyEmail;
	CheckBox cb_toSendCarbonCopyVoiceMessage;
	EditText et_toSendCarbonCopyVoiceMessage;
	CheckBox cb_toTransferOnZeroToPhoneNumber;
	EditText et_toTransferOnZeroToPhoneNumber;
	
	/**
	 * Taken from the application object, which must implement XSIProvider or the cast in onCreate
	 * fails.
	 */
	private XSIManager xsiManager;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * screen is in the foreground.
	 */
	private ServerStateListener serverListener = null;
	/**
	 * Replaced by a new instance for each update because an AsyncTask may execute only once; the
	 * instance made in onCreate is cancelled and replaced before it runs.
	 */
	private ServerTask serverTask = null;
	/**
	 * Progress dialog of the update in flight; closed by the next task's onPreExecute, by
	 * onPostExecute or in onDestroy.
	 */
	private ProgressDialog serverDialog = null;
	/**
	 * Kinds of edit dialog; NONE means no dialog is open. The chosen kind is also what gets
	 * written to the saved state.
	 */
	private final int NONE = 0;
	private final int CONFIGDIALOGDELIVERYEMAIL = 1;
	private final int CONFIGDIALOGNOTIFYEMAIL = 2;
	private final int CONFIGDIALOGCARBONCOPYEMAIL = 3;
	private final int CONFIGDIALOGTRANSFERTOPHONE = 4;
	/**
	 * Dialog to reopen in onResume. showEditDialog sets it after showing a dialog and the dialog's
	 * OK, Cancel and back handlers reset it to NONE; onPause leaves it alone, so a dialog hidden
	 * on pause comes back on resume.
	 */
	private int dialogToShow = NONE;
	/**
	 * Live text of the open dialog, updated on every keystroke, so typed but unconfirmed input
	 * survives recreation.
	 */
	private String dialogInitText;
	/**
	 * Whether the open dialog accepts an empty value; true when it was opened by touching a field
	 * whose option is switched off.
	 */
	private boolean bAllowEmpty = false;
	private CustomAlertDialog configDialog = null;
	/**
	 * Working copy edited by the widgets and sent to the server.
	 */
	private BroadWorksVoiceMailData voiceMailData = null;
	/**
	 * Settings last loaded or accepted by the server; ServerTask compares against it to skip
	 * unchanged sends and copies it back on failure.
	 */
	private BroadWorksVoiceMailData oldVoiceMailData = null;
	/**
	 * Activity context used for the dialogs, toasts and progress dialogs built inside the inner
	 * classes.
	 */
	private Context mContext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.voice_management);
        
        //Apply the new action bar with title and back button
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        
        //Get the xsimanager
        xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
      
        // Create handles first
        mContext = this;
        // The receiver and first task must exist before onResume registers the receiver and before
        // any listener calls updateFeatureList, which cancels the current task.
        serverListener = new ServerStateListener();
        serverTask = new ServerTask();
        // Setup data from the last configured
        voiceMailData = (BroadWorksVoiceMailData) getLastNonConfigurationInstance();
        if (voiceMailData == null) {
        	voiceMailData = new BroadWorksVoiceMailData();
            LoaderData.copyFrom(voiceMailData, (BroadWorksVoiceMailData)xsiManager.getFeatureData(214));
            // Null strings become empty so the email and phone checks in the dialog handlers do
            // not get null.
            if (voiceMailData.getCarbonCopyEmail() == null) voiceMailData.setCarbonCopyEmail("");
            if (voiceMailData.getNotifyMeEmail()== null) voiceMailData.setNotifyMeEmail("");
            if (voiceMailData.getTransferPhoneNumber()== null) voiceMailData.setTransferPhoneNumber("");
            if (voiceMailData.getVoiceMessageDeliveryEmailAddress()== null) voiceMailData.setVoiceMessageDeliveryEmailAddress("");
        }
        // The snapshot starts equal to the working copy, so an update with no real change is
        // cancelled before it reaches the server.
        oldVoiceMailData = new BroadWorksVoiceMailData();
        LoaderData.copyFrom(oldVoiceMailData, voiceMailData);
        
        cb_VoiceMailActive = (ToggleButton) findViewById(R.id.voicemanagementactive);
        
        // Sub-features
        cb_toSendAllCalls = (CheckBox) findViewById(R.id.voicemanagement_toSendAllCalls_cb);
        cb_toSendBusyCalls = (CheckBox) findViewById(R.id.voicemanagement_toSendBusyCalls_cb);
        cb_toSendUnansweredCalls = (CheckBox) findViewById(R.id.voicemanagement_toSendUnansweredCalls_cb);
        rb_useUnifiedMessaging = (RadioButton) findViewById(R.id.voicemanagement_useUnifiedMessaging_rb);

        cb_usePhoneMessageWaitingIndicator = (CheckBox) findViewById(R.id.voicemanagement_usePhoneMessageWaitingIndicator_cb);
        rb_voiceMessageDeliveryEmailAddress = (RadioButton) findViewById(R.id.voicemanagement_voiceMessageDeliveryEmailAddress_rb);
        et_voiceMessageDeliveryEmailAddress = (EditText) findViewById(R.id.voicemanagement_voiceMessageDeliveryEmailAddress_et);
        cb_toSendVoiceMessageNotifyEmail = (CheckBox) findViewById(R.id.voicemanagement_toSendVoiceMessageNotifyEmail_cb);
        et_toSendVoiceMessageNotifyEmail = (EditText) findViewById(R.id.voicemanagement_toSendVoiceMessageNotifyEmail_et);
        cb_toSendCarbonCopyVoiceMessage = (CheckBox) findViewById(R.id.voicemanagement_toSendCarbonCopyVoiceMessage_cb);
        et_toSendCarbonCopyVoiceMessage = (EditText) findViewById(R.id.voicemanagement_toSendCarbonCopyVoiceMessage_et);
        cb_toTransferOnZeroToPhoneNumber = (CheckBox) findViewById(R.id.voicemanagement_toTransferOnZeroToPhoneNumber_cb);
        et_toTransferOnZeroToPhoneNumber = (EditText) findViewById(R.id.voicemanagement_toTransferOnZeroToPhoneNumber_et);
        
        // Filled before any listener is attached, so setting the widgets here does not start a
        // server update.
        showFeatureList();
        
        // Plain toggles just send the whole form. CompoundButton calls these listeners only when
        // the checked state actually changes, and that includes changes made in code by
        // showFeatureList.
        cb_VoiceMailActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		updateFeatureList();
			}
        });
        cb_toSendAllCalls.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		updateFeatureList();
			}
        });
        cb_toSendBusyCalls.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		updateFeatureList();
			}
        });
        cb_toSendUnansweredCalls.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		updateFeatureList();
			}
        });
        // Radio buttons use click listeners, so setting them in code from showFeatureList or the
        // cancel handlers does not start an update.
        rb_useUnifiedMessaging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		updateFeatureList();
			}
        });
        cb_usePhoneMessageWaitingIndicator.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		updateFeatureList();
			}
        });
        
        // Choosing email delivery when the field already holds a valid address sends at once.
        // Otherwise the address dialog opens with empty text not allowed, and cancelling it falls
        // back to unified messaging.
        rb_voiceMessageDeliveryEmailAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		String email = new String(et_voiceMessageDeliveryEmailAddress.getText().toString());
        		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            		updateFeatureList();
        		}else{
            		showEditDialog(CONFIGDIALOGDELIVERYEMAIL, false);
        		}
			}
        });
        // Consuming every touch keeps the field from taking focus or raising the keyboard. A press
        // opens the dialog, which allows empty text only while email delivery is not selected.
        et_voiceMessageDeliveryEmailAddress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					showEditDialog(CONFIGDIALOGDELIVERYEMAIL, !rb_voiceMessageDeliveryEmailAddress.isChecked());
				}
				return true;
			}
        });
        cb_toSendVoiceMessageNotifyEmail.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		String email = new String(et_toSendVoiceMessageNotifyEmail.getText().toString());
        		if (isChecked && Patterns.EMAIL_ADDRESS.matcher(email).matches() ||
        				!isChecked){
            		updateFeatureList();
        		}else if (isChecked){
            		showEditDialog(CONFIGDIALOGNOTIFYEMAIL, false);
        		}
			}
        });
        et_toSendVoiceMessageNotifyEmail.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					showEditDialog(CONFIGDIALOGNOTIFYEMAIL, !cb_toSendVoiceMessageNotifyEmail.isChecked());
				}
				return true;
			}
        });
        // Same flow as the notify checkbox, for the carbon-copy address.
        cb_toSendCarbonCopyVoiceMessage.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		String email = new String(et_toSendCarbonCopyVoiceMessage.getText().toString());
        		if (isChecked && Patterns.EMAIL_ADDRESS.matcher(email).matches() ||
        				!isChecked){
            		updateFeatureList();
        		}else if (isChecked){
            		showEditDialog(CONFIGDIALOGCARBONCOPYEMAIL, false);
        		}
			}
        });
        et_toSendCarbonCopyVoiceMessage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					showEditDialog(CONFIGDIALOGCARBONCOPYEMAIL, !cb_toSendCarbonCopyVoiceMessage.isChecked());
				}
				return true;
			}
        });
        // Same flow for the transfer number, checked with PhoneNumberUtils.isGlobalPhoneNumber
        // instead of the email pattern.
        cb_toTransferOnZeroToPhoneNumber.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		String phone = new String(et_toTransferOnZeroToPhoneNumber.getText().toString());
        		if (isChecked && PhoneNumberUtils.isGlobalPhoneNumber(phone) ||
        				!isChecked){
            		updateFeatureList();
        		}else if (isChecked){
            		showEditDialog(CONFIGDIALOGTRANSFERTOPHONE, false);
        		}
			}
        });
        et_toTransferOnZeroToPhoneNumber.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					showEditDialog(CONFIGDIALOGTRANSFERTOPHONE, !cb_toTransferOnZeroToPhoneNumber.isChecked());
				}
				return true;
			}
        });
        
        //remove focus to prevent the keyboard show automatically
        VoiceManagementActivity.this.findViewById(R.id.voicemanagementmaintitle).setFocusableInTouchMode(true);
        VoiceManagementActivity.this.findViewById(R.id.voicemanagementmaintitle).requestFocus();
        
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
    	// Hands the edited, possibly unsent settings to the next instance; that instance's
    	// onCreate then rebuilds the snapshot from them.
    	return voiceMailData;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Listens for the XSI manager's service broadcast while resumed; see ServerStateListener.
		registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));
		// A dialog that was open before a pause or recreation is rebuilt. Because dialogToShow is
		// not NONE, showEditDialog keeps the saved dialogInitText instead of reloading it from the
		// data.
		if (dialogToShow != NONE) {
			showEditDialog(dialogToShow, bAllowEmpty);
		}
	}
	
	@Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (savedInstanceState != null) {
    		// The framework calls this before onResume, so the restored dialog kind, text and
    		// empty flag are in place when onResume reopens the dialog.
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
	public void onPause(){	
		try {
			// Dismissing does not run the cancel listener, so dialogToShow keeps its value and
			// onResume shows the dialog again. The catches ignore IllegalArgumentException, which
			// unregisterReceiver throws for a receiver that is not registered.
			if (configDialog!=null) {
				configDialog.dismiss();			
			}
		}catch (IllegalArgumentException iae) {
			// do nothing
		}
		configDialog = null;
		try {
			unregisterReceiver(serverListener);
		}catch (IllegalArgumentException iae) {
			// do nothing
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
	 * Copies the working data into the widgets. A checkbox whose state changes here fires its
	 * listener, which writes the widgets back and starts another update; ServerTask cancels that
	 * update when the data matches the snapshot.
	 */
	private void showFeatureList() {
		// Update UI values from data
		cb_VoiceMailActive.setChecked(voiceMailData.isActive());
		// Sub-features
		cb_toSendAllCalls.setChecked(voiceMailData.toSendAllCalls());
		cb_toSendBusyCalls.setChecked(voiceMailData.toSendBusyCalls());
		cb_toSendUnansweredCalls.setChecked(voiceMailData.isToSendUnansweredCalls());
	    // Only the exact string "Unified Voice and Email Messaging" selects unified messaging, and
	    // any other processing value shows email-only delivery. getProcessing must not return null
	    // here, or equals throws.
	    if( voiceMailData.getProcessing().equals("Unified Voice and Email Messaging"))
	    {
	    	rb_useUnifiedMessaging.setChecked(true);
			rb_voiceMessageDeliveryEmailAddress.setChecked(false);
	    }else{
	    	rb_useUnifiedMessaging.setChecked(false);
			rb_voiceMessageDeliveryEmailAddress.setChecked(true);
	    }
	    cb_usePhoneMessageWaitingIndicator.setChecked(voiceMailData.toUsePhoneMessageWaitingIndicator());
		et_voiceMessageDeliveryEmailAddress.setText(voiceMailData.getVoiceMessageDeliveryEmailAddress());
		cb_toSendVoiceMessageNotifyEmail.setChecked(voiceMailData.toSendVoiceMessageNotifyEmail());
		et_toSendVoiceMessageNotifyEmail.setText(voiceMailData.getNotifyMeEmail());
		cb_toSendCarbonCopyVoiceMessage.setChecked(voiceMailData.toSendCarbonCopyVoiceMessage());
		et_toSendCarbonCopyVoiceMessage.setText(voiceMailData.getCarbonCopyEmail());
		cb_toTransferOnZeroToPhoneNumber.setChecked(voiceMailData.toTransferOnZeroToPhoneNumber());
		et_toTransferOnZeroToPhoneNumber.setText(voiceMailData.getTransferPhoneNumber());
	}
	   
	/**
	 * Reads every widget back into the working copy, not just the one that changed, then replaces
	 * the running update with a new one.
	 */
	private void updateFeatureList() {
		// Get values from UI and update data
		voiceMailData.setActive(cb_VoiceMailActive.isChecked());
		voiceMailData.setToSendAllCalls(cb_toSendAllCalls.isChecked());
		voiceMailData.setToSendBusyCalls(cb_toSendBusyCalls.isChecked());
		voiceMailData.setSendUnansweredCalls(cb_toSendUnansweredCalls.isChecked());
	    // Processing takes one of two fixed strings, the same ones showFeatureList matches on.
	    if (rb_useUnifiedMessaging.isChecked())
	    {
	    	voiceMailData.setProcessing("Unified Voice and Email Messaging");
	    }else{
	    	voiceMailData.setProcessing("Deliver To Email Address Only");
	    }
	    voiceMailData.setUsePhoneMessageWaitingIndicator(cb_usePhoneMessageWaitingIndicator.isChecked());
	    voiceMailData.setToSendVoiceMessageNotifyEmail(cb_toSendVoiceMessageNotifyEmail.isChecked());
	    voiceMailData.setToSendCarbonCopyVoiceMessage(cb_toSendCarbonCopyVoiceMessage.isChecked());
	    voiceMailData.setToTransferOnZeroToPhoneNumber(cb_toTransferOnZeroToPhoneNumber.isChecked());
	       
	    // Update the settings to server
	    serverTask.cancel(true);
	    serverTask = new ServerTask();
	    serverTask.execute();
	}
	
	/**
	 * Builds and shows the edit dialog for one address or number. editType picks the label, the
	 * input type, the value to start from and the field to write back. allowEmpty lets OK accept
	 * empty text, which clears the value of an option that is switched off.
	 */
	private void showEditDialog(final int editType, final boolean allowEmpty) {
    	
    	// Only one edit dialog exists at a time.
    	if (configDialog != null) {
    		configDialog.dismiss();
    	}
    	
    	configDialog = new CustomAlertDialog(mContext);
    	TextView title = new TextView(mContext);
    	title.setBackgroundColor(xsiManager.getPrimaryColor());
    	title.setTextColor(Color.WHITE);
    	title.setText(R.string.service_voicemanagement);
    	title.setGravity(Gravity.CENTER);
    	title.setTextSize(20);
    	title.setPadding(10, 12, 10, 12);
    	configDialog.setCustomTitle(title);
    	configDialog.setCancelable(true);
    	configDialog.setCanceledOnTouchOutside(false);
		TextView tv = new TextView(this);	
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16);
		if (editType == CONFIGDIALOGDELIVERYEMAIL) {
			tv.setText(R.string.voicemanagement_voiceMessageDeliveryEmailAddress);
		}
		if (editType == CONFIGDIALOGNOTIFYEMAIL) {
			tv.setText(R.string.voicemanagement_toSendVoiceMessageNotifyEmail);
		}
		if (editType == CONFIGDIALOGCARBONCOPYEMAIL) {
			tv.setText(R.string.voicemanagement_toSendCarbonCopyVoiceMessage);
		}
		if (editType == CONFIGDIALOGTRANSFERTOPHONE) {
			tv.setText(R.string.voicemanagement_toTransferOnZeroToPhoneNumber);
		}
		tv.setPadding(10, 0, 10, 3);

    	final EditText ed = new EditText(mContext);
    	ed.setPadding(10, 0, 10, 0);
    	// Phone keypad for the transfer number, email keyboard for the three addresses.
    	if (editType == CONFIGDIALOGTRANSFERTOPHONE){
        	ed.setInputType(InputType.TYPE_CLASS_PHONE);
    	}else {
    		ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	}
    	// A fresh open takes its text from the working data; a reopen after pause or recreation
    	// keeps the text typed before.
    	if (dialogToShow == NONE) {
    		if (editType == CONFIGDIALOGDELIVERYEMAIL) {
    			dialogInitText = voiceMailData.getVoiceMessageDeliveryEmailAddress();
    		}
    		if (editType == CONFIGDIALOGNOTIFYEMAIL) {
    			dialogInitText = voiceMailData.getNotifyMeEmail();
    		}
    		if (editType == CONFIGDIALOGCARBONCOPYEMAIL) {
    			dialogInitText = voiceMailData.getCarbonCopyEmail();
    		}
    		if (editType == CONFIGDIALOGTRANSFERTOPHONE) {
    			dialogInitText = voiceMailData.getTransferPhoneNumber();
    		}
    		if (dialogInitText == null) {
    			dialogInitText = "";
    		}
    	}
    	bAllowEmpty = allowEmpty;
    	ed.setText(dialogInitText);
    	// Puts the cursor at the end of the text.
    	ed.setSelection(ed.getText().length());
    	
    	// Attached after setText, so setting the starting text does not reach getButton before the
    	// dialog is shown.
    	TextWatcher textWatcher = new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
				boolean bValid = false;
				dialogInitText = s.toString();
				if (editType == CONFIGDIALOGTRANSFERTOPHONE){
	    			if (allowEmpty && dialogInitText.length() == 0 ||
	    					(dialogInitText.length() >0 && 
	    					PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText)) ||
	    					!allowEmpty && 
	    					(dialogInitText.length() > 0 &&
	    					PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))) {
	    				bValid = true;
	    			}
				}else{
	    			if (allowEmpty && dialogInitText.length() == 0 ||
	    					(dialogInitText.length() >0 && 
	    					Patterns.EMAIL_ADDRESS.matcher(dialogInitText).matches()) ||
	    					!allowEmpty &&
	    					(dialogInitText.length() > 0 &&
	    					Patterns.EMAIL_ADDRESS.matcher(dialogInitText).matches())) {
	    				bValid = true;
	    			}
				}
				configDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(bValid);
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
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
		
    	// OK stores the text in the working data and in the matching field, then sends the whole
    	// form; the text watcher enables the button only while the text passes the validity test.
    	configDialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
    			new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                    	if (editType == CONFIGDIALOGDELIVERYEMAIL){
                        	voiceMailData.setVoiceMessageDeliveryEmailAddress(dialogInitText);
                    		et_voiceMessageDeliveryEmailAddress.setText(dialogInitText);
                    	}
                    	if (editType == CONFIGDIALOGNOTIFYEMAIL){
                        	voiceMailData.setNotifyMeEmail(dialogInitText);
                        	et_toSendVoiceMessageNotifyEmail.setText(dialogInitText);
                    	}
                    	if (editType == CONFIGDIALOGCARBONCOPYEMAIL){
                        	voiceMailData.setCarbonCopyEmail(dialogInitText);
                    		et_toSendCarbonCopyVoiceMessage.setText(dialogInitText);
                    	}
                    	if (editType == CONFIGDIALOGTRANSFERTOPHONE){
                        	voiceMailData.setTransferPhoneNumber(dialogInitText);
                        	et_toTransferOnZeroToPhoneNumber.setText(dialogInitText);
                    	}
                    	// updateFeatureList also reads the widgets, so a checkbox left checked
                    	// while its dialog was open is sent as checked together with the new
                    	// value.
                    	updateFeatureList();
                    	dialogToShow = NONE;
                    }
                });
    	configDialog.setButton(Dialog.BUTTON_NEGATIVE,  getString(android.R.string.cancel),
    			new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Cancel leaves the stored value unchanged. If that value is still
                    	// invalid, the option that needs it is switched off. Unchecking a checkbox
                    	// fires its listener and sends the form; the radio change does not.
                    	if (editType == CONFIGDIALOGDELIVERYEMAIL){
                    		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getVoiceMessageDeliveryEmailAddress()).matches();
                    		if (!bValid) {
                    			rb_voiceMessageDeliveryEmailAddress.setChecked(false);
                    			rb_useUnifiedMessaging.setChecked(true);
                    		}
                    	}
                    	if (editType == CONFIGDIALOGNOTIFYEMAIL){
                    		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getNotifyMeEmail()).matches();
                    		if (!bValid) {
                    			cb_toSendVoiceMessageNotifyEmail.setChecked(false);
                    		}
                    	}
                    	if (editType == CONFIGDIALOGCARBONCOPYEMAIL){
                    		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getCarbonCopyEmail()).matches();
                    		if (!bValid) {
                    			cb_toSendCarbonCopyVoiceMessage.setChecked(false);
                    		}
                    	}
                    	if (editType == CONFIGDIALOGTRANSFERTOPHONE){
                    		boolean bValid = PhoneNumberUtils.isGlobalPhoneNumber(voiceMailData.getTransferPhoneNumber());
                    		if (!bValid) {
                    			cb_toTransferOnZeroToPhoneNumber.setChecked(false);
                    		}
                    	}
                    	dialogToShow = NONE;
                    }
                });
    	// Back applies the same fallback as Cancel. Both clear dialogToShow so onResume does not
    	// reopen the dialog.
    	configDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
            	if (editType == CONFIGDIALOGDELIVERYEMAIL){
            		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getVoiceMessageDeliveryEmailAddress()).matches();
            		if (!bValid) {
            			rb_voiceMessageDeliveryEmailAddress.setChecked(false);
            			rb_useUnifiedMessaging.setChecked(true);
            		}
            	}
            	if (editType == CONFIGDIALOGNOTIFYEMAIL){
            		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getNotifyMeEmail()).matches();
            		if (!bValid) {
            			cb_toSendVoiceMessageNotifyEmail.setChecked(false);
            		}
            	}
            	if (editType == CONFIGDIALOGCARBONCOPYEMAIL){
            		boolean bValid = Patterns.EMAIL_ADDRESS.matcher(voiceMailData.getCarbonCopyEmail()).matches();
            		if (!bValid) {
            			cb_toSendCarbonCopyVoiceMessage.setChecked(false);
            		}
            	}
            	if (editType == CONFIGDIALOGTRANSFERTOPHONE){
            		boolean bValid = PhoneNumberUtils.isGlobalPhoneNumber(voiceMailData.getTransferPhoneNumber());
            		if (!bValid) {
            			cb_toTransferOnZeroToPhoneNumber.setChecked(false);
            		}
            	}
            	dialogToShow = NONE;
            }}
		);
		configDialog.show();
		// Recorded after show so onResume and onSaveInstanceState know which dialog to restore.
		dialogToShow = editType;
		
		// Same validity test as the text watcher, applied once to the starting text so OK opens in
		// the right state, for example disabled for an empty field when empty text is not allowed.
		boolean enableOk = (editType == CONFIGDIALOGTRANSFERTOPHONE)?
			(allowEmpty && dialogInitText.length() == 0 ||
			(dialogInitText.length() >0 && 
			PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText)) ||
			!allowEmpty && 
			(dialogInitText.length() > 0 &&
			PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))):
			(allowEmpty && dialogInitText.length() == 0 ||
			(dialogInitText.length() >0 && 
			Patterns.EMAIL_ADDRESS.matcher(dialogInitText).matches()) ||
			!allowEmpty && 
			(dialogInitText.length() > 0 &&
			Patterns.EMAIL_ADDRESS.matcher(dialogInitText).matches()));
		configDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(enableOk);
    }

	/**
	 * Sends the working data in the background. The String parameters are not used; the result is
	 * true on success, and errorCode 0 means no error was caught.
	 */
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {

		public String errorMessage = null;
		public int errorCode = 0;
		
	    @Override
        protected void onPreExecute() {
	    	//Clear errors
	    	errorMessage = null;
	    	errorCode = 0;
	    	// Refreshes the widgets from the working data before sending.
	    	showFeatureList();
			try {
				// Closes a progress dialog left by a task that was cancelled before its
				// onPostExecute ran.
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			}catch (IllegalArgumentException iae) {
			}
			
			// Only a real difference from the snapshot is sent, behind a progress dialog that
			// cannot be cancelled. Otherwise the task cancels itself and onPostExecute is not
			// called for it.
			if ( !LoaderData.equals(voiceMailData, oldVoiceMailData) ) {
	            serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
			} else {
	        	cancel(true);		
			}
	    }

		@Override
		protected Boolean doInBackground(String... params) {
            try{
                // Sends the whole working object, not only the changed fields.
                xsiManager.connect().putVoiceMessagingServiceRequest(voiceMailData);
            } catch (XsiRequestException e) {
            	// XSI error - display it
            	XsiError xsiError = e.getXsiError();
            	errorMessage = xsiError.getErrorMessage();
            	errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException e) {
            	// Illegal credentials - continue at log on screen.
            	errorMessage = e.getMessage();
            	errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException e) {
            	errorMessage = e.getMessage();
            	errorCode = XSIManager.NO_AUTH;
            } catch (NetworkProblemException e) {
            	errorMessage = e.getMessage();
            	errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException e) {
            	// The specific exception types are caught first; anything else becomes
            	// UNKOWN_ERROR.
            	errorMessage = e.getMessage();
            	errorCode = XSIManager.UNKOWN_ERROR;
            }
			
            // Failure is detected by a non-zero code, not by the message. On success, the cached
            // data under the same key that onCreate read from is cleared.
            if (errorCode != 0) {
				return false;
			}
            //Clear all the cache service data
            xsiManager.clearFeaturesData(214);
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The progress dialog closes before any toast or navigation.
			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			}catch (IllegalArgumentException iae) {
			}

            // On NO_AUTH the session ends and the screen closes. Other errors restore the working
            // copy from the snapshot and show it again. On success the snapshot takes the sent
            // values, so the next identical update is skipped.
            if (!result) {
            	// Display error message & reset settings to show
            	Toast.makeText(mContext, XSIManager.displayError(errorMessage,errorCode), Toast.LENGTH_LONG).show();
            	if (errorCode == XSIManager.NO_AUTH){
            		xsiManager.doLogout();
            		finish();
            	}else{
                	// Failure, revert back our data to old one.
                	LoaderData.copyFrom(voiceMailData, oldVoiceMailData);
                	// Display the old data
            		showFeatureList();
            	}
            } else {
            	// Settings were successfully changed, align old data
            	LoaderData.copyFrom(oldVoiceMailData, voiceMailData);
            }
		}

	}
	
	/**
	 * Handles the XSI manager's service broadcast. A true "logout" extra closes the screen, and
	 * anything else refreshes the widgets from the working data.
	 */
	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action with the same string the receiver was registered for in
			// onResume.
			if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout) {
					finish();
				} else {
					showFeatureList();
				}
			}
		}
	}

}
