/*
 * Phone dialer screen: digits come from a dialpad view into an edit field, and the call button
 * sends the number either to the platform dialer through ACTION_CALL or to a background ServerTask
 * that asks the XSI manager for a callback or a call-through number. A number can also arrive from
 * the launching intent, as a tel or sip URI or an "address" extra. A comma in that value splits it
 * into a number and a room id, which is passed to the server request. On failure the task offers
 * the system dialer or logs out. After a callback request succeeds, a waiting dialog and a 25
 * second timer run. CallListener watches call state to close that dialog and, once a call has
 * ended, reopens the main activity on its call history.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.ContactHelper;
import org.belrito.mobilelinkcore.util.ContactLookup;
import org.belrito.mobilelinkcore.util.Log;

/**
 * Fragment that owns the dialer views and the call flow. It is also the click listener for the
 * call and text buttons, and onClick is invoked directly for auto-dial and for the long press on
 * the star key.
 */
public class DialerFragment extends Fragment implements View.OnClickListener { 
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Set to the host activity in onCreateView; ServerTask dialogs and toasts, and
	 * initiateNativeCall, use it as their context.
	 */
	Context mContext = null;
    
    private EditText digitsText;
    private Button btnCall;
    private Button btnText;
    private Button callingOption;
    
    private XSIManager xsiManager = null;
    private ServerStateListener serverListener = null;
    private ServerTask serverTask = null;
    private ProgressDialog serverDialog = null;
    /**
     * Prompt that offers the system dialer after a server failure; the flag, title and number
     * below describe it so that onSaveInstanceState and onResume can rebuild it after the fragment
     * is recreated.
     */
    private CustomAlertDialog showUseNativeDialerDialog = null;
    private boolean bShowUseNativeDialerDialog = false;
    private String useNativeDialerDialogTitle = null;
    private String useNativeDialerDialogNumber = null;
    
    /**
     * Milliseconds before the waiting-for-callback dialog closes itself: 25000 ms is 25 seconds.
     */
    static final long callbackServiceTimerDelay = 25000;
    private Timer callbackServiceTimer = null;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView, onResume, onPause,
     * onDestroy, the timer and CallListener all reset it to null.
     */
    private static ProgressDialog waitingForCallbackDialog = null;
    /**
     * Number taken from the launching intent; onResume dials it once and then clears it.
     */
    private String address = null;
    /**
     * Room part of a comma-separated address, sent with the next server request and cleared after
     * that request starts.
     */
    private String roomId = null;
    TelephonyManager mTelMgr;
    
	/**
	 * Plays the key-press tone; released in onDestroy.
	 */
	ToneGenerator mToneGenerator = null;
	/**
	 * Each key tone lasts 128 ms.
	 */
	static final int TONE_DURATION_MILLISECONDS = 128;
	
	/**
	 * Created on the thread that builds the fragment and used to re-enable the alias component one
	 * second after a native call starts.
	 */
	private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }
    
    /**
     * Returns the scheme-specific part of a tel or sip data URI, so "tel:5551234" yields
     * "5551234"; any other scheme or no data gives null.
     */
    private String getPhoneNumberFromIntent(Intent intent) {
        String number = null;
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equals("tel") || scheme.equals("sip")) {
            	number = uri.getSchemeSpecificPart();
            }
        }
        return number;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no container the fragment has no place in the layout, so no view is built.
    	if (container == null) {
    		return null;
    	}

        View view = inflater.inflate(R.layout.dialer, container, false);

        xsiManager = ((XSIProvider) getActivity().getApplicationContext()).getXSIManager();
        mContext = getActivity();
        // The URI number from the intent comes first; the "address" extra is read only when the
        // stripped URI number is empty.
        if (getActivity().getIntent() != null) {
	        address = getPhoneNumberFromIntent(getActivity().getIntent());
	        address = PhoneNumberUtils.stripSeparators(address);
	        if (TextUtils.isEmpty(address)) {
		        Bundle bundle = getActivity().getIntent().getExtras();
		        if (bundle != null && bundle.getString("address") != null) {
		        	address = bundle.getString("address");
		        }
	        }
        }
        
        // State saved by onSaveInstanceState overrides the intent. That method never writes
        // "address", and Bundle.getString returns null for a missing key, so after recreation the
        // intent number is not dialed again.
        if (savedInstanceState != null) {
        	address = savedInstanceState.getString("address");
        	bShowUseNativeDialerDialog = savedInstanceState.getBoolean("showUseNativeDialerDialog");
        	useNativeDialerDialogTitle = savedInstanceState.getString("useNativeDialerDialogTitle");
        	useNativeDialerDialogNumber = savedInstanceState.getString("useNativeDialerDialogNumber");
        }
        
        boolean bridgeCall = false;
        // A comma marks a bridge call: "5551234,777" becomes address "5551234" and roomId "777";
        // with no second part roomId stays null.
        if (address != null && address.indexOf(",") != -1) {
        	bridgeCall = true;
        }
        roomId = null;
        
        if (bridgeCall) {
        	String[] tempStr = address.split(",");
        	if (tempStr != null && tempStr.length > 0) {
        		address = tempStr[0];
        	}
        	if (tempStr != null && tempStr.length > 1) {
        		roomId = tempStr[1];
        	}
        }

    	// A freshly built view has no dialog open, so the old references are dropped; the static
    	// waiting dialog reference is cleared as well.
    	waitingForCallbackDialog = null;
    	showUseNativeDialerDialog = null;
    	serverDialog = null;
        serverListener = new ServerStateListener();
        serverTask = new ServerTask();

        // Tones play on the notification stream at volume 50 out of 100.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
        // This listener is only registered later, by initiateNativeCall or a successful callback
        // request.
        phoneStateListener = new CallListener();
        mTelMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        
        // If the fragment rebuilds its view, the old edit field still holds the typed text, which
        // is carried into the new field unless an intent address replaces it.
        String updatedText = null;
        if (digitsText != null) {
        	updatedText = digitsText.getText().toString();
        }
        
        if (address != null) {
        	updatedText = address;
        	// A bridge number is shown as "address,,roomId#", for example "5551234,,777#";
        	// ServerTask splits it again on ",,".
        	if (bridgeCall && !TextUtils.isEmpty(roomId)) {
        		updatedText = address + ",," + roomId + "#";
        	}
        }
        
        digitsText = (EditText)view.findViewById(R.id.digitsText);
        // The cursor is put at the end of any preset text.
        if (digitsText != null) {
        	if (updatedText != null) {
        		digitsText.setText(updatedText);
        		digitsText.requestFocus();
        		digitsText.setSelection(updatedText.length());
	        }
        	digitsText.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			digitsText.setCursorVisible(true);
        		}
        	});
        	digitsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						digitsText.setCursorVisible(false);
					}
				}
        	});
        	// The field takes phone input and stays selectable, so the cursor can be moved while
        	// onViewCreated keeps the soft keyboard hidden; the cursor only shows after a tap and
        	// hides again on focus loss.
        	digitsText.clearFocus();
        	digitsText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        	digitsText.setTextIsSelectable(true);
        } else {
        	Log.i(TAG, "digitsText is null");
        }
        
        Dialpad dialpad = (Dialpad)view.findViewById(R.id.dialPad);
        if (dialpad != null) {
	        dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
		        @Override
		        public void onTrigger(int keyCode, int tone) {
		        	if (digitsText != null) {
		        		int start = digitsText.getSelectionStart();
		        		if (tone == ToneGenerator.TONE_DTMF_S) {
		        			digitsText.getText().insert(start, "*");
		        		} else if (tone == ToneGenerator.TONE_DTMF_P) {
		        			digitsText.getText().insert(start, "#");
		        		} else {
		        			digitsText.getText().insert(start, String.valueOf(tone));
		        			String inputText = PhoneNumberUtils.stripSeparators(digitsText.getText().toString());
		        			if (inputText.length() > getResources().getInteger(R.integer.internal_extension_length)) {
		        				inputText = PhoneNumberUtils.formatNumber(inputText);
		        				digitsText.setText(inputText);
		        				digitsText.setSelection(inputText.length());
		                    }
		        		}
		        	}
		        	playTone(tone);
		        }
	        });

	        dialpad.setOnDialKeyLongListener(new Dialpad.OnDialKeyLongListener() {
		        @Override
		        public void onTrigger(int keyCode, int tone) {
		        	// A long press on 0 inserts "+". A long press on star replaces the field with
		        	// "*11" and runs the call button handler at once.
		        	if (digitsText != null) {
		        		if (tone == 0) {
		        			int start = digitsText.getSelectionStart();
		        			digitsText.getText().insert(start, "+");
		        		}
		        		if (tone == ToneGenerator.TONE_DTMF_S) {
		        			digitsText.getText().clear();
		        			digitsText.getText().insert(0, "*11");
		        			onClick(btnCall);
		        		}
		        	}
		        }
	        });
        } else {
        	Log.i(TAG, "dialPad is null");
        }
        
        ImageButton deleteButton = (ImageButton)view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (digitsText != null) {
    		        // With a selection the whole selection is deleted; otherwise one character
    		        // before the cursor is deleted. At position 0 start becomes -1 and nothing
    		        // happens. If the stripped digits fit the extension length again, the
    		        // formatting is dropped and plain digits are shown.
    		        int start = digitsText.getSelectionStart() - (digitsText.hasSelection() ? 0 : 1);
    		        int end = digitsText.getSelectionEnd();
    		        if (start > -1) {
	    	        	digitsText.getText().delete(start, end);
	        			String inputText = PhoneNumberUtils.stripSeparators(digitsText.getText().toString());
	        			if (inputText.length() <= getResources().getInteger(R.integer.internal_extension_length)) {
	        				digitsText.setText(inputText);
	        				digitsText.setSelection(inputText.length());
	                    }
    		        }
    			}
    		}
    	});
        // A long press clears the whole field; it returns true to consume the event when the field
        // exists.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
    			boolean ret = false;
    			if (digitsText != null) {
	            	digitsText.setText("");
	            	ret = true;
    			}
    			return ret;
			}
        });
        
    	btnCall = (Button)view.findViewById(R.id.callbutton);
    	btnCall.setOnClickListener(this);
    	
    	btnText = (Button)view.findViewById(R.id.textbutton);
    	btnText.setOnClickListener(this);
        
    	callingOption = (Button)view.findViewById(R.id.callingoption);
    	callingOption.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			showOutgoingCallOptionDialog();
    		}
		});
    	
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The soft keyboard stays hidden because input comes from the dialpad.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override
    public void onResume() {
    	// The static waiting dialog reference is cleared before resuming.
    	waitingForCallbackDialog = null;
        super.onResume();

        // The receiver listens for the action the XSI manager reports; onPause unregisters it.
        getActivity().registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));

    	// The SMS button shows only when the configured SMS package has a launch intent.
    	PackageManager pm = getActivity().getPackageManager();
        Intent LaunchIntent = pm.getLaunchIntentForPackage(getString(R.string.packagename_sms));
        if (LaunchIntent != null) {
        	btnText.setVisibility(View.VISIBLE);
        } else {
        	btnText.setVisibility(View.GONE);
        }
        
        // Labels the option button with the stored call option; an unknown value shows the
        // checking text.
        String callingOptionText = null;
		int option = xsiManager.getOutgoingCallOption();
		switch (option) {
			case XSIManager.CALLOPTION_SYSTEMDEFAULT:
				callingOptionText = getString(R.string.callingmethod_systemdialer);
				break;
			case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
				callingOptionText = getString(R.string.callingmethod_callthrough);
				break;
			case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
				callingOptionText = getString(R.string.callingmethod_callback);
				break;
			default:
				callingOptionText = getString(R.string.callingmethod_checking);
				break;
		}
		callingOption.setText(callingOptionText);
		
        // Reopens the system-dialer prompt that was pending when the fragment was paused or
        // recreated.
        if (bShowUseNativeDialerDialog) {
        	showUseNativeDialerDialog(useNativeDialerDialogTitle, useNativeDialerDialogNumber);
        }
        
        // The address is cleared before dialing, so an intent number is dialed only on the first
        // resume; onClick reads the number placed in the field by onCreateView.
        if (address != null) {
        	address = null;
			onClick(btnCall);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// The prompt keys are written only while the prompt is pending; otherwise they are absent
    	// and getBoolean reads false.
    	if (bShowUseNativeDialerDialog) {
    		outState.putBoolean("showUseNativeDialerDialog", bShowUseNativeDialerDialog);
    		outState.putString("useNativeDialerDialogTitle", useNativeDialerDialogTitle);
    		outState.putString("useNativeDialerDialogNumber", useNativeDialerDialogNumber);
    	}
    	super.onSaveInstanceState(outState);
	}

	@Override
    public void onPause() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored here.
		try {
			getActivity().unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {}
		// Open dialogs are closed and dropped while paused; the prompt flag is kept, so onResume
		// can show the prompt again.
		if (serverDialog != null) {
			serverDialog.dismiss();
			serverDialog = null;
		}
		if (showUseNativeDialerDialog != null) {
    		showUseNativeDialerDialog.dismiss();
    		showUseNativeDialerDialog = null;
		}
		if (waitingForCallbackDialog != null) {
			waitingForCallbackDialog.dismiss();
			waitingForCallbackDialog = null;		
	    }
        super.onPause();
    }
	
	@Override
    public void onDestroy() {
        // Same dialog cleanup as onPause, then the tone generator is released and call-state
        // listening stops.
        if (serverDialog != null) {
			serverDialog.dismiss();
			serverDialog = null;
		}
        if (showUseNativeDialerDialog != null) {
    		showUseNativeDialerDialog.dismiss();
    		showUseNativeDialerDialog = null;
		}
        if (waitingForCallbackDialog != null) {
			waitingForCallbackDialog.dismiss();
			waitingForCallbackDialog = null;
	    }
        if (mToneGenerator != null)
        	mToneGenerator.release();
        if (mTelMgr != null)
        	mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		// Handles the call button, the text button and the programmatic clicks. The number is the
		// field text with separators removed.
		String number = PhoneNumberUtils.stripSeparators(digitsText.getText().toString());	
		Log.i(TAG, "onClick()#   number="+number);
		
		// On an empty field, the first press only fills in the last dialed number and a second
		// press is needed to dial; with no stored number a reminder toast is shown.
		if (TextUtils.isEmpty(number)) {
			// empty field, use the last dialed number
			String lastCalledNumber = xsiManager.getLastDialedNumber();
			if (lastCalledNumber != null && !TextUtils.isEmpty(lastCalledNumber)){
				digitsText.setText(lastCalledNumber);
			} else {
				Toast.makeText(DialerFragment.this.getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
			}
		} else {
			xsiManager.setLastDialedNumber(number);
			if (btnCall == v) { // call
				// Numbers on the platform emergency list or in the app's own list always use the
				// native dialer, whatever the call option.
				if (PhoneNumberUtils.isEmergencyNumber(number) || isEmergencyNumber(number)) {
					Log.i(TAG, "onClick()# isEmergencyNumber");
					initiateNativeCall(number);
				} else if (xsiManager.getOutgoingCallOption() == XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH) {
					String type = String.valueOf(XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH);
					// An AsyncTask runs only once, so the previous task is cancelled and a new one
					// is created. The params are type, number and room id. roomId is then cleared
					// so that later dials do not reuse it.
					serverTask.cancel(true);
					serverTask = new ServerTask();
					serverTask.execute(type, number, roomId);
					roomId = null;
				} else if (xsiManager.getOutgoingCallOption() == XSIManager.CALLOPTION_MOBILELINKCALLBACK) {
					String type = String.valueOf(XSIManager.CALLOPTION_MOBILELINKCALLBACK);
					serverTask.cancel(true);
					serverTask = new ServerTask();
					serverTask.execute(type, number, roomId);
					roomId = null;
				} else {
					initiateNativeCall(number);
				}
			} else if (btnText == v) { // text
				// Opens the configured SMS app with the number in the "address" extra and the
				// mms-sms type, then clears the field.
				PackageManager pm = getActivity().getPackageManager();
		        Intent LaunchIntent = pm.getLaunchIntentForPackage(getString(R.string.packagename_sms));
				if (LaunchIntent != null) {
					// Opens the SMS app with the number filled in
					LaunchIntent.putExtra("address", number);
					LaunchIntent.setType("vnd.android-dir/mms-sms");
			        startActivity(LaunchIntent);
			        onClear();
				}
		    }
		}
	}
	

	/**
	 * The flag, title and number are stored before the dialog is built, so a save or pause while
	 * it is open can restore it. The title is the formatted number, and any earlier prompt is
	 * dismissed first. Yes clears the flag and dials natively; No only clears the flag.
	 */
	private void showUseNativeDialerDialog(String msg, final String number) {
		bShowUseNativeDialerDialog = true;
		useNativeDialerDialogTitle = msg;
		useNativeDialerDialogNumber = number;
		if (showUseNativeDialerDialog != null) {
    		showUseNativeDialerDialog.dismiss();
		}
		showUseNativeDialerDialog = new CustomAlertDialog(getActivity());
		showUseNativeDialerDialog.setTitle(PhoneNumberUtils.formatNumber(number));
		showUseNativeDialerDialog.setMessage(msg);
		showUseNativeDialerDialog.setCancelable(true);
		showUseNativeDialerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	bShowUseNativeDialerDialog = false;
	        	initiateNativeCall(number);
	        }
	    });
		showUseNativeDialerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	bShowUseNativeDialerDialog = false;
	        }
	    });
		showUseNativeDialerDialog.show();	    
	}
    
    /**
     * Builds a dialog with one radio button per call option. Options the XSI manager does not
     * support stay hidden. The stored option is pre-checked, with anything unknown treated as the
     * system default.
     */
    private void showOutgoingCallOptionDialog() {
    	final CustomAlertDialog configDialog = new CustomAlertDialog(getActivity());
		
		//Set Custom Title
		TextView title = new TextView(getActivity());
		title.setBackgroundColor(xsiManager.getPrimaryColor());
        title.setTextColor(Color.WHITE);
        title.setText(R.string.callsettings_outgoingcalloptions);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setPadding(10, 12, 10, 12);
        configDialog.setCustomTitle(title);
        configDialog.setCancelable(true);
        configDialog.setCanceledOnTouchOutside(true);
	    
		// Set up the call option choices
		final RadioGroup rg = new RadioGroup(getActivity());
		rg.setOrientation(RadioGroup.VERTICAL);
		
		final RadioButton rSystemdefault = new RadioButton(getActivity());
		final RadioButton rCallthrough = new RadioButton(getActivity());
		final RadioButton rCallback = new RadioButton(getActivity());
				
		rg.addView(rSystemdefault);
		rg.addView(rCallthrough);
		rg.addView(rCallback);
		
		rg.setPadding(30, 0, 30, 0);
		
		rSystemdefault.setVisibility(View.GONE);
		rCallthrough.setVisibility(View.GONE);
		rCallback.setVisibility(View.GONE);
		if (xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_SYSTEMDEFAULT)) {
			rSystemdefault.setText(getString(R.string.callsettings_use_system_dialer));
			rSystemdefault.setVisibility(View.VISIBLE);
			rSystemdefault.setTextColor(Color.BLACK);
		}
		if (xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH)) {
			rCallthrough.setText(getString(R.string.callsettings_use_mobilelink_call_through));
			rCallthrough.setVisibility(View.VISIBLE);
			rCallthrough.setTextColor(Color.BLACK);
		}
		if (xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKCALLBACK)) {
			rCallback.setText(getString(R.string.callsettings_use_mobilelink_call_back));
			rCallback.setVisibility(View.VISIBLE);
			rCallback.setTextColor(Color.BLACK);
		}

		rg.clearCheck();
		rg.setBackgroundColor(Color.WHITE);
		
		int option = xsiManager.getOutgoingCallOption();
		switch (option) {
			case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
				rSystemdefault.setChecked(false);
				rCallthrough.setChecked(true);
				rCallback.setChecked(false);
				break;
			case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
				rSystemdefault.setChecked(false);
				rCallthrough.setChecked(false);
				rCallback.setChecked(true);
				break;
			case XSIManager.CALLOPTION_SYSTEMDEFAULT:
			default:
				rSystemdefault.setChecked(true);
				rCallthrough.setChecked(false);
				rCallback.setChecked(false);
				break;
		}

		// Each choice closes the dialog, then stores the option and updates the button label if it
		// is checked.
		rSystemdefault.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	RadioButton rb = (RadioButton) v;
		    	configDialog.dismiss(); 
		    	if (rb.isChecked()) {
		    		xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_SYSTEMDEFAULT);
		    		callingOption.setText(getString(R.string.callingmethod_systemdialer));
		    	}
			}
		});

		rCallthrough.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	RadioButton rb = (RadioButton) v;
		    	configDialog.dismiss(); 
		    	if (rb.isChecked()) {
		    		xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH);
			    	callingOption.setText(getString(R.string.callingmethod_callthrough));
		    	}
			}
		});
    	
		rCallback.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	RadioButton rb = (RadioButton) v;
		    	configDialog.dismiss();
		    	if (rb.isChecked()) {
			    	xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKCALLBACK);
			    	callingOption.setText(getString(R.string.callingmethod_callback));
			    	// After choosing callback, the background dialog handler shows the
			    	// callback-this-device dialog only when updateCallOptionSupported returns
			    	// true.
			    	if (xsiManager.updateCallOptionSupported()) {
			    		xsiManager.backgroundDialogHandler().showCallbackThisDeviceDialog();
			    	}
		    	}
			}
		});
		rg.setPadding(10, 30, 10, 30);
		configDialog.setView(rg);
		
		configDialog.show();
	}
    
    /**
     * Plays the given ToneGenerator tone for TONE_DURATION_MILLISECONDS.
     */
    private void playTone(int tone) {
		mToneGenerator.startTone(tone, TONE_DURATION_MILLISECONDS);
	}

	/**
	 * Runs one server request off the UI thread. Params are the option type as a decimal string,
	 * the number and the room id. The fields carry the results from doInBackground to
	 * onPostExecute.
	 */
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {
		public String errorMessage = null;
		public int errorCode = XSIManager.NO_ERROR;
		int type = 0;
		String imrnNumber = null;
		String number = null;
		String numberToCall = null;
		String roomId = null;
	
		/**
		 * Runs on the UI thread. It resets the error state and replaces any showing progress
		 * dialog with a new one that cannot be cancelled.
		 */
		protected void onPreExecute() {
			errorMessage = null;
			errorCode = XSIManager.NO_ERROR;
			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException exception) {}
			
			serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
		}
	
		@Override
		protected Boolean doInBackground(String... params) {   
			// The type string is parsed back to an int; a typed number like "5551234,,777#" is
			// split into number "5551234" and roomId "777", with the trailing "#" removed, and a
			// room found this way replaces the passed-in roomId.
			type = Integer.parseInt(params[0]); 
			number = params[1];
			roomId = params[2];
			
			boolean bridgeCall = false; 
			if (number != null && number.indexOf(",,") != -1) {
	        	bridgeCall = true;
	        }
			
			if (bridgeCall) {
	        	String[] tempStr = number.split(",,");
	        	if (tempStr != null && tempStr.length > 0) {
	        		number = tempStr[0];
	        	}
	        	if (tempStr != null && tempStr.length > 1) {
	        		roomId = tempStr[1];
	        		if (roomId != null && roomId.endsWith("#")) {
	        			roomId = roomId.substring(0, roomId.length()-1);
	        		}
	        	}
	        }
			
			try {
				// For callback, a room id selects the four-argument request. For call-through, the
				// manager returns a number to dial for this mobile and the target, and a room id
				// is appended as ",,room#", for example "8881000,,777#".
				if (type == XSIManager.CALLOPTION_MOBILELINKCALLBACK) {
					if (!TextUtils.isEmpty(roomId)) {
						xsiManager.connect().startNewCallbackServiceRequest(number, roomId, null, true);
					} else {
						xsiManager.connect().startNewCallbackServiceRequest(number);
					}
				} else if (type == XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH) {
					if (!TextUtils.isEmpty(roomId)) {
						imrnNumber = xsiManager.connect().getCallingPartyNumberRequest(xsiManager.getThisMobileNumber(), number);
						numberToCall = imrnNumber + ",," + roomId + "#";
					} else {
						numberToCall = xsiManager.connect().getCallingPartyNumberRequest(xsiManager.getThisMobileNumber(), number);
						imrnNumber = numberToCall;
					}
				}
			} catch (XsiRequestException e) {
				XsiError xsiErr = e.getXsiError();
				errorMessage = xsiErr.getErrorMessage();
				errorCode = xsiErr.getErrorCode();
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
			// Success means no error code was set.
			return (errorCode != XSIManager.NO_ERROR ? false : true);
		}
		
		/**
		 * Runs on the UI thread. It closes the progress dialog, then handles the outcome.
		 */
		protected void onPostExecute(Boolean result) {
			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException exception) {}
			
			if (!result) {
				// An auth failure shows the error and logs out. Other failures offer the system
				// dialer with the original number when that option is supported; otherwise they
				// only show a toast.
				if (errorCode == XSIManager.NO_AUTH) { // logout immediately
					Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
				   	xsiManager.doLogout();
				} else if (xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_SYSTEMDEFAULT)) {
					// call natively
					String msg = XSIManager.displayError(errorMessage, errorCode) + "\n\n" + getString(R.string.callsettings_use_system_dialer) + "?";
					showUseNativeDialerDialog(msg, number);
				} else {
					// toast
					Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
				}
			} else {
				// On callback success, a 25 second timer fires on its own thread and posts to the
				// UI thread to close the waiting dialog. The timeout toast is shown only when
				// callback to this device is supported.
				if (type == XSIManager.CALLOPTION_MOBILELINKCALLBACK) {
					StringBuilder waitMessage = new StringBuilder();
					waitMessage.append(mContext.getString(R.string.waitingforcallback));
					callbackServiceTimer = new Timer();
					callbackServiceTimer.schedule(new TimerTask() {
						public void run(){
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (waitingForCallbackDialog != null) {
											waitingForCallbackDialog.dismiss();
											waitingForCallbackDialog = null;
											if (xsiManager.isCallOptionSupported(XSIManager.CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE)) {
												Toast.makeText(mContext, mContext.getString(R.string.callbacktimeout), Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
							}
						}
					}, callbackServiceTimerDelay);
					// The title stays empty unless the callback goes to the primary number.
					String title = "";
					if (!xsiManager.isCallOptionSupported(XSIManager.CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE)) {
						title = mContext.getString(R.string.callback_on_primarynumber);
					}
					// The dialog can be cancelled or touched away, and every dismissal cancels the
					// timer. Call-state listening starts so that an incoming ring closes it.
					waitingForCallbackDialog = ProgressDialog.show(mContext, title, waitMessage.toString(), true, true);	
					waitingForCallbackDialog.setCanceledOnTouchOutside(true);
					waitingForCallbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (callbackServiceTimer != null) {
								callbackServiceTimer.cancel();
								callbackServiceTimer.purge();
								callbackServiceTimer = null;
							}
						}
					});
					mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				} else if (type == XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH) {
					// On call-through success, the temporary contact is updated with the looked-up
					// name and photo for the returned number, then that number is dialed; a null
					// result dials an empty string.
					if (numberToCall != null) {
						ContactLookup info = new ContactLookup(mContext, number);
						ContactHelper.updateTempContact(xsiManager,info.name, imrnNumber, info.bitmap);
					} else {
						numberToCall = "";
					}
					initiateNativeCall(numberToCall);
				}
			}
		}
	}
	
	/**
	 * Handles the manager's broadcast. A "logout" extra finishes the activity; otherwise the
	 * option label is refreshed, and an unknown option is shown as the system dialer.
	 */
	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout) {
					getActivity().finish();
				} else {
					String callingOptionText = null;
					int option = xsiManager.getOutgoingCallOption();
					switch (option) {
						case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
							callingOptionText = getString(R.string.callingmethod_callthrough);
							break;
						case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
							callingOptionText = getString(R.string.callingmethod_callback);
							break;
						case XSIManager.CALLOPTION_SYSTEMDEFAULT:
						default:
							callingOptionText = getString(R.string.callingmethod_systemdialer);
							break;
					}
					callingOption.setText(callingOptionText);
				}
			}
		}
	}

	/**
	 * Created in onCreateView and registered by initiateNativeCall and the callback path;
	 * onDestroy and the listener itself unregister it.
	 */
	PhoneStateListener phoneStateListener;
	
    /**
     * Registering a listener delivers the current state at once, often IDLE, so the called flag
     * keeps that first IDLE from triggering a restart. Ringing closes the waiting-for-callback
     * dialog. IDLE after OFFHOOK stops listening and restarts the activity.
     */
    class CallListener extends PhoneStateListener {
        boolean called = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
                called = true;
            }
            if( state == TelephonyManager.CALL_STATE_RINGING) {
	            Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
	            if (waitingForCallbackDialog != null) {
					waitingForCallbackDialog.dismiss();
					waitingForCallbackDialog = null;		
			    }
            }
            if (called && state == TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
                called = false;
                mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
                
                restart();
            }
        }
    }
    
    /**
     * Empties the digit field after an SMS launch.
     */
    private void onClear() {      		
		digitsText.setText("");
    }
    
    /**
     * Finishes the host activity and starts MobileLinkActivity with the "call_history" extra; does
     * nothing once the fragment is detached.
     */
    private void restart() {
    	Log.d(TAG, "restart()");
    	FragmentActivity fa = getActivity();
    	if (fa != null) {
    		Intent i = new Intent(fa, MobileLinkActivity.class);
    		if (i != null) {
    			i.putExtra("call_history", true);
    			fa.finish(); 
    			startActivity(i);
    		}
    	}
    }
    
    /**
     * Starts listening for call state, then places the call with ACTION_CALL while the alias
     * activity component is disabled, and re-enables it 1000 ms later through mHandler.
     */
    private void initiateNativeCall(String number) {
		mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		PackageManager p = mContext.getPackageManager();
		ComponentName componentName = new ComponentName(mContext.getPackageName(), "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity");
		p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	    //Use phone specific dialer 
		Intent intent = new Intent(Intent.ACTION_CALL);
		// Uri.encode escapes characters such as "#", "," and "+", so "123,,45#" becomes
		// "tel:123%2C%2C45%23".
		intent.setData(Uri.parse("tel:" + Uri.encode(number)));
		startActivity(intent);
		mHandler.postDelayed(new Runnable() {
			public void run() {
			    PackageManager p = mContext.getPackageManager();
				ComponentName componentName = new ComponentName(mContext.getPackageName(), "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity");
				p.setComponentEnabledSetting(componentName , PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
			}
		}, 1000);
    }
    
	/**
	 * Exact match of the stripped number against the emergency_numbers resource array; an empty
	 * number or an empty array gives false.
	 */
	private boolean isEmergencyNumber(String information) {
		String number = PhoneNumberUtils.stripSeparators(information);
		final String[] emergencyNumbers = getResources().getStringArray(R.array.emergency_numbers);
		if (!TextUtils.isEmpty(number) && emergencyNumbers != null && emergencyNumbers.length > 0) {
			final List<String> EMERGENCY_NUMBERS = Arrays.asList(emergencyNumbers);
			if (EMERGENCY_NUMBERS.contains(number)) {
				return true;
			}
		}
		return false;
	}
}
