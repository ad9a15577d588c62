/*
 * Shows modal prompts that urge the user to set up BroadWorks call features for this phone, and
 * sends the accepted settings to the XSI server in a background task. A caller sets the activity
 * context, then opens a prompt directly or through restoreDialog. dismissDialog closes whatever is
 * on screen and returns the prompt id so it can be restored later. The Mobility and Anywhere
 * prompts may lead on to the call-back prompt when declined or not needed. A Yes on the Mobility,
 * Anywhere or call-back prompt builds a settings object and replaces the shared static ServerTask
 * with a new one. That task shows a progress dialog, sends the request, then either toasts the
 * error or clears and reloads the cached feature data.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.util.LoaderData;

public class BackgroundDialogHandler {
	
	/**
	 * Static, so one task slot is shared by every handler instance; each request asks the task
	 * held here to stop before replacing it.
	 */
	private static ServerTask serverTask = null;

	private XSIManager xsiManager;

	/**
	 * Prompt ids stored in dialogToShow and accepted by restoreDialog; NONE means no prompt is
	 * pending.
	 */
	public final int NONE = 1;
	public final int LIC19 = 2;
	public final int BWM = 3;
	public final int CALLBACK = 4;
	public final int BWA = 5;
	/**
	 * Id of the prompt on screen. The show methods set it and their buttons set it back to NONE,
	 * while dismissDialog leaves it unchanged so its return value can be passed to restoreDialog.
	 */
	public int dialogToShow = NONE;
	/**
	 * Keeps the call-back prompt from being built twice: only the compareAndSet in
	 * showCallbackThisDeviceDialog sets it, and that prompt's buttons and restoreDialog clear it.
	 */
	public AtomicBoolean bCallBackShowing = null;
	
	/**
	 * Only one alert is tracked, so each show method dismisses the previous one before replacing
	 * this reference.
	 */
	private CustomAlertDialog alertDialog = null;
	private ProgressDialog serverDialog = null;
	/**
	 * Every show method does nothing while this is null, so setActivityContext must be called
	 * before a prompt can appear; dismissDialog clears it again.
	 */
	private Context mActivityContext = null;
	
    /**
     * Constructs this handler and initializes.
     * @param xsiMgr the performing activities XSI manager
     */	
	public BackgroundDialogHandler(XSIManager xsiMgr){
		xsiManager  = xsiMgr;
		bCallBackShowing  = new AtomicBoolean(false);
		alertDialog = null;
		// Because serverTask is static, constructing any handler clears the task reference shared
		// by all handlers.
		serverTask = null;
		serverDialog = null;
		mActivityContext = null;
	}

    /**
     * Sets current UI Context (whichever Activity calls this method).
     * @param whichActivity current activity whose Context will be set and used in this handler
     */
	public void setActivityContext(Context whichActivity){
		mActivityContext  = whichActivity;
	}
	
    /**
     * Restores the requested Dialog window.
     * @param whichDialog requested dialog to restore, possible values are:
     *	NONE, LIC19, BWM, BWA, CALLBACK
     */
	public void restoreDialog(int whichDialog){
		// Cleared first so that a call-back prompt lost with the old activity can be built again;
		// otherwise the compareAndSet in showCallbackThisDeviceDialog would refuse it.
		bCallBackShowing.set(false);
		dialogToShow = whichDialog;
		// At most one branch matches; NONE or an unknown id shows nothing, though the id is still
		// stored.
		if ( dialogToShow == LIC19 )
			Showlicense19Dialog();
		if ( dialogToShow == BWM )
			ShowBroadWorksMobilityDialog();
		if ( dialogToShow == BWA )
			ShowBroadWorksAnywhereDialog();
		if ( dialogToShow == CALLBACK )
			showCallbackThisDeviceDialog();
	}
	
    /**
     * Dismisses the current dialog Window.
     * @return id of the previously displayed window 
     * @see BackgroundDialogHandler#dialogToShow 
     */
	public int dismissDialog(){
        try {
            // Dismissing a dialog whose window is no longer attached can throw
            // IllegalArgumentException, which is ignored so that the references below are still
            // cleared.
            if ( serverDialog != null ) { serverDialog.dismiss(); }
        }
        catch ( IllegalArgumentException ex) {}
        serverDialog = null;
        try {
        	if ( alertDialog != null ) { alertDialog.dismiss(); }
        }
        catch( IllegalArgumentException ex) {}
        alertDialog = null;
		// With the context cleared, later show calls draw nothing until setActivityContext is
		// called again.
		mActivityContext = null;
		
        // Not reset here, so the caller can keep this value and pass it to restoreDialog once a
        // new context is set.
        return dialogToShow;
	}

	/**
	 * Shows a Dialog window with the licence error message.
	 */
	public void Showlicense19Dialog(){
		// Shown only while feature 210 is reported unsupported; otherwise nothing happens and
		// dialogToShow keeps its value.
		if ( mActivityContext != null && !xsiManager.isFeatureSupported(210) )
		{
			// Only one alert reference is kept, so the previous alert is closed before being
			// replaced.
			if (alertDialog != null){ alertDialog.dismiss(); }

			dialogToShow = LIC19;
		    alertDialog = new CustomAlertDialog(mActivityContext);
			TextView title = new TextView(mActivityContext);
			title.setBackgroundColor(xsiManager.getPrimaryColor());
			title.setTextColor(Color.WHITE);
			title.setText(R.string.warning);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextSize(20);
			title.setPadding(10, 12, 10, 12);
			alertDialog.setCustomTitle(title);
			
			TextView msg = new TextView(mActivityContext);
			msg.setText(mActivityContext.getString(R.string.errorlicense19));
			msg.setTextColor(Color.BLACK);
			msg.setBackgroundColor(Color.WHITE);
			msg.setTextSize(16);
			msg.setPadding(10, 10, 10, 10);
			alertDialog.setView(msg);
	    
			// Not cancelable, so the only way out is OK, which sets the id back to NONE and logs
			// the user out.
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivityContext.getString(android.R.string.ok), 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialogToShow = NONE;
		                    xsiManager.doLogout();		 		                	
		                }
		            });
		   // The context must be a MobileLinkActivity or this cast throws ClassCastException; the
		   // finishing check keeps the dialog off an activity that is closing.
		   if (!((MobileLinkActivity) mActivityContext).isFinishing())
			   alertDialog.show();
		}
	}

	/**
	 * Shows a Dialog window with BroadWorks Mobility message.
	 */
	public void ShowBroadWorksMobilityDialog(){
		// Current BroadWorks Mobility settings
		final BroadWorksMobilityData bwMobilityData = (BroadWorksMobilityData) xsiManager.getFeatureData(208);
		// If active and ringing the mobile, nothing to do but we may offer a call back
		if ( mActivityContext != null && ((!bwMobilityData.isActive() || !xsiManager.isFeatureDataMatched(208) || 
				( ! ("Both".equalsIgnoreCase(bwMobilityData.getPhonesToRing()) || "Mobile".equalsIgnoreCase(bwMobilityData.getPhonesToRing()) ) ))
				&& xsiManager.getThisMobileNumber() != null && xsiManager.getThisMobileNumber().length() > 0 && xsiManager.showBWM() ) )
		{
			// Reached when a context is set, a mobile number is known, showBWM allows it, and
			// Mobility is inactive, out of step with the cached data, or rings neither Both nor
			// Mobile. For example, settings that are active, matched and ringing "Mobile" go to
			// the else branch instead.
			if (alertDialog != null){ alertDialog.dismiss(); }

			dialogToShow = BWM;
		    alertDialog = new CustomAlertDialog(mActivityContext);
			TextView title = new TextView(mActivityContext);
			title.setBackgroundColor(xsiManager.getPrimaryColor());
			title.setTextColor(Color.WHITE);
			title.setText(R.string.warning);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextSize(20);
			title.setPadding(10, 12, 10, 12);
			alertDialog.setCustomTitle(title);
			
			TextView msg = new TextView(mActivityContext);
			msg.setText(mActivityContext.getString(R.string.toconfiguremobility));
			msg.setTextColor(Color.BLACK);
			msg.setBackgroundColor(Color.WHITE);
			msg.setTextSize(16);
			msg.setPadding(10, 10, 10, 10);
			alertDialog.setView(msg);
	    
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivityContext.getString(android.R.string.yes), 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	           	
		    	    		// The new object is passed through copyFrom together with the cached
		    	    		// settings before the fields below are overridden.
		    	    		BroadWorksMobilityData config = new BroadWorksMobilityData();
		    	    		LoaderData.copyFrom(config, bwMobilityData);

		                	config.setActive(true);
		                    config.setToAlertClickToDialCalls(true);
		                    config.setToAlertGroupPagingCalls(xsiManager.defaultBWMAlertForGroupPaging());
		                    config.setHasAnswerConfirmation(xsiManager.defaultBWMAnswerConfirmation());
		                    config.setHasCallControl(xsiManager.defaultBWMCallControl());
		                    config.setToUseDiversionInhibitor(xsiManager.defaultBWMDiversionInhibitor());
		                    config.setMobilePhoneNumber(xsiManager.getThisMobileNumber());
		                    
		                    // Ringing both phones is one of the values the guard of this prompt
		                    // accepts, so with active set the prompt's ring test no longer
		                    // applies.
		                    config.setPhonesToRing("Both");
		                    
		                    // A task is made when none exists so cancel can be called without a
		                    // null check; the earlier task is then asked to stop, so only the
		                    // newest request is meant to run.
		                    if ( serverTask == null )
		                    	serverTask = new ServerTask();
		                    
		                    serverTask.cancel(true);
		                    serverTask = new ServerTask();
		                    serverTask.setData(208,config);
		                    serverTask.execute();
		                    
		                	// execute returns at once, so the prompt is marked closed while the
		                	// request is still running.
		                	dialogToShow = NONE;
		                }
		            });
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivityContext.getString(android.R.string.no),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// Declining still moves on: the call-back prompt is offered when the
		                	// update-call option is supported, and feature 208 is passed to
		                	// notifyChild either way.
		                	dialogToShow = NONE;
		                	if ( xsiManager.updateCallOptionSupported())
		                		showCallbackThisDeviceDialog();
		                	xsiManager.notifyChild(208);
		                }
		            });
			if (!((MobileLinkActivity) mActivityContext).isFinishing())
				alertDialog.show();
		}
		else
		{
			// Same path as the No button, taken when the guard above fails.
			if ( xsiManager.updateCallOptionSupported())
				showCallbackThisDeviceDialog();
        	xsiManager.notifyChild(208);
		}
	}

	/**
	 * Shows a Dialog window with BroadWorks Anywhere.
	 */
	public void ShowBroadWorksAnywhereDialog(){
		// Offered only above BroadWorks version 20, when the cached 207 data is not matched, a
		// mobile number is known and showBWA allows it.
		if ( mActivityContext != null && xsiManager.isBroadWorksVersionAbove20() && !xsiManager.isFeatureDataMatched(207) &&
				 xsiManager.getThisMobileNumber() != null && xsiManager.getThisMobileNumber().length() > 0 && xsiManager.showBWA() )
		{
			if (alertDialog != null){ alertDialog.dismiss(); }

			dialogToShow = BWA;
		    alertDialog = new CustomAlertDialog(mActivityContext);
			TextView title = new TextView(mActivityContext);
			title.setBackgroundColor(xsiManager.getPrimaryColor());
			title.setTextColor(Color.WHITE);
			title.setText(R.string.warning);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextSize(20);
			title.setPadding(10, 12, 10, 12);
			alertDialog.setCustomTitle(title);

			TextView msg = new TextView(mActivityContext);
			msg.setText(mActivityContext.getString(R.string.toconfigureanywhere));
			msg.setTextColor(Color.BLACK);
			msg.setBackgroundColor(Color.WHITE);
			msg.setTextSize(16);
			msg.setPadding(10, 10, 10, 10);
			alertDialog.setView(msg);
	    
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivityContext.getString(android.R.string.yes), 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
							// Unlike the Mobility prompt, this builds a fresh location rather than
							// starting from cached data. It is labelled with the device brand and
							// model, so brand B and model M give "B M".
							BroadWorksAnywhereLocData config = new BroadWorksAnywhereLocData();
		                	config.setTelephoneNumber(xsiManager.getThisMobileNumber());
		                	config.setDescription(Build.BRAND + " " + Build.MODEL);
							config.setActive(true);

							config.setCallControl(xsiManager.defaultBWACallControl());
							config.setUseDiversionInhibitor(xsiManager.defaultBWADiversionInhibitor());
							config.setAnswerConfirmation(xsiManager.defaultBWAAnswerConfirmation());

		                    if ( serverTask == null )
		                    	serverTask = new ServerTask();
		                    
		                    serverTask.cancel(true);
		                    serverTask = new ServerTask();
		                    serverTask.setData(207,config);
		                    serverTask.execute();    		                    
		                	dialogToShow = NONE;		 			  		                	
		                }
		            });
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivityContext.getString(android.R.string.no),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {		                    		
		                	// Same path as declining Mobility, but feature 207 is passed to
		                	// notifyChild.
		                	dialogToShow = NONE;
		                	if ( xsiManager.updateCallOptionSupported())
		                		showCallbackThisDeviceDialog();
		                	xsiManager.notifyChild(207);
		                }
		            });
			if (!((MobileLinkActivity) mActivityContext).isFinishing())
				alertDialog.show();			
		}
		else
		{
			// Taken when the guard fails: the call-back prompt may still be offered and 207 is
			// passed to notifyChild.
			if ( xsiManager.updateCallOptionSupported())
				showCallbackThisDeviceDialog();
        	xsiManager.notifyChild(207);
		}
	}

	/**
	 * Shows a Dialog window offering to set up calls back to this device.
	 */
	public void showCallbackThisDeviceDialog(){
		// The offer needs outgoing call option 2, a mobile number, no support for call option 3,
		// and at least one of 205, 207 or 208 that is both supported and allowed for display (208
		// only at version 20 or below, where the dialog offers it).
		if ( mActivityContext != null && xsiManager.getOutgoingCallOption() == XSIManager.CALLOPTION_MOBILELINKCALLBACK &&
				 xsiManager.getThisMobileNumber() != null && xsiManager.getThisMobileNumber().length() > 0 && 
				 !xsiManager.isCallOptionSupported(XSIManager.CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE) && 
				 ( (xsiManager.isFeatureSupported(205) && xsiManager.showRemoteOffice()) || 
					(xsiManager.isFeatureSupported(207) && xsiManager.showBWA()) || 
					(!xsiManager.isBroadWorksVersionAbove20() && xsiManager.isFeatureSupported(208) && xsiManager.showBWM()) ) && bCallBackShowing.compareAndSet(false,true))
		{
			// The compareAndSet is the last test, so the flag is taken only when every other check
			// passes, and a second call while this prompt is open shows nothing.
			if (alertDialog != null){ alertDialog.dismiss(); }

			dialogToShow = CALLBACK;
		    alertDialog = new CustomAlertDialog(mActivityContext);
			TextView title = new TextView(mActivityContext);
			title.setBackgroundColor(xsiManager.getPrimaryColor());
			title.setTextColor(Color.WHITE);
			title.setText(R.string.callserviceunavailable);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextSize(20);
			title.setPadding(10, 12, 10, 12);
			alertDialog.setCustomTitle(title);
			
			TextView tv = new TextView(mActivityContext);
			tv.setText(mActivityContext.getString(R.string.callfeaturenotconfigured));
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(16);
			tv.setPadding(10, 0, 10, 0);

			RadioGroup rg = new RadioGroup(mActivityContext);
			rg.setOrientation(RadioGroup.VERTICAL);

			final RadioButton rRemoteOffice = new RadioButton(mActivityContext);
			final RadioButton rAnywhere = new RadioButton(mActivityContext);
			final RadioButton rMobility = new RadioButton(mActivityContext);

			rg.addView(rRemoteOffice);
			rg.addView(rAnywhere);
			rg.addView(rMobility);
			rg.setPadding(30, 10, 30, 10);

			// All three buttons start hidden; each one is shown only when its feature passes the
			// same test used in the guard.
			rRemoteOffice.setVisibility(View.GONE);
			rAnywhere.setVisibility(View.GONE);
			rMobility.setVisibility(View.GONE);

			rg.clearCheck();
			// Each shown button is also checked. In a RadioGroup, checking one unchecks the
			// previous one, so the last one that applies starts selected; for example, with 205
			// and 207 available, Anywhere is selected.
			if ( (xsiManager.isFeatureSupported(205) && xsiManager.showRemoteOffice()) ){
				rRemoteOffice.setText(mActivityContext.getString(R.string.callsettings_remote_office));
				rRemoteOffice.setTextColor(Color.BLACK);
				rRemoteOffice.setChecked(true);
				rRemoteOffice.setVisibility(View.VISIBLE);
			}
			if ( (xsiManager.isFeatureSupported(207) && xsiManager.showBWA()) ){
				rAnywhere.setText(mActivityContext.getString(R.string.callsettings_broadworks_anywhere));
				rAnywhere.setTextColor(Color.BLACK);
				rAnywhere.setChecked(true);
				rAnywhere.setVisibility(View.VISIBLE);		
			}
			
			if ( !xsiManager.isBroadWorksVersionAbove20() &&
					(xsiManager.isFeatureSupported(208) && xsiManager.showBWM()) ){
				rMobility.setText(mActivityContext.getString(R.string.callsettings_broadworks_mobility));
				rMobility.setTextColor(Color.BLACK);
				rMobility.setChecked(true);
				rMobility.setVisibility(View.VISIBLE);
			}

			LinearLayout llay = new LinearLayout(mActivityContext);
			llay.setOrientation(LinearLayout.VERTICAL);
			llay.addView(tv);
			llay.addView(rg);
			llay.setPadding(10, 20, 10, 20);
			llay.setBackgroundColor(Color.WHITE);

			// The scroll view keeps the message and choices reachable when they do not fit the
			// screen.
			ScrollView scroll = new ScrollView(mActivityContext);
			scroll.addView(llay);
			
			alertDialog.setView(scroll);
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivityContext.getString(android.R.string.yes), 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// Remote Office
		                	if ( rRemoteOffice.isChecked() ){
			                    if ( serverTask == null )
			                    	serverTask = new ServerTask();
			                    
			                    serverTask.cancel(true);
			                    serverTask = new ServerTask();
			                    serverTask.setData(205,xsiManager.getThisMobileNumber());
			                    serverTask.execute();
		                	}

		                	// BroadWorks Anywhere
		                	if ( rAnywhere.isChecked() ){
								BroadWorksAnywhereLocData config = new BroadWorksAnywhereLocData();
			                	config.setTelephoneNumber(xsiManager.getThisMobileNumber());
			                	config.setDescription(Build.BRAND + " " + Build.MODEL);
								config.setActive(true);

								config.setCallControl(xsiManager.defaultBWACallControl());
								config.setUseDiversionInhibitor(xsiManager.defaultBWADiversionInhibitor());
								config.setAnswerConfirmation(xsiManager.defaultBWAAnswerConfirmation());

			                    if ( serverTask == null )
			                    	serverTask = new ServerTask();
			                    
			                    serverTask.cancel(true);
			                    serverTask = new ServerTask();
			                    serverTask.setData(207,config);
			                    serverTask.execute();    		                    
		                	}
		                	
		                	// BroadWorks Mobility
		                	if ( rMobility.isChecked() ){
	                    		// Here the Mobility settings are built from scratch, not from the
	                    		// cached data as in the Mobility prompt.
	                    		BroadWorksMobilityData config = new BroadWorksMobilityData();

			                	config.setActive(true);
			                    config.setToAlertClickToDialCalls(true);
			                    config.setToAlertGroupPagingCalls(xsiManager.defaultBWMAlertForGroupPaging());
			                    config.setHasAnswerConfirmation(xsiManager.defaultBWMAnswerConfirmation());
			                    config.setHasCallControl(xsiManager.defaultBWMCallControl());
			                    config.setToUseDiversionInhibitor(xsiManager.defaultBWMDiversionInhibitor());
			                    config.setMobilePhoneNumber(xsiManager.getThisMobileNumber());
		                    
			                    config.setPhonesToRing("Both");
	                    
			                    if ( serverTask == null )
			                    	serverTask = new ServerTask();
	                    
			                    serverTask.cancel(true);
			                    serverTask = new ServerTask();
			                    serverTask.setData(208,config);
			                    serverTask.execute();	                		
		                	}

		                    // Releasing the flag lets the call-back prompt be offered again later.
		                    bCallBackShowing.set(false);
		                	dialogToShow = NONE;
		                }
		            });
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivityContext.getString(android.R.string.no),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	bCallBackShowing.set(false);
		                	dialogToShow = NONE;
		                }
		            });
			if (!((MobileLinkActivity) mActivityContext).isFinishing())
				alertDialog.show();			
		}
	}

	/**
    *
    * Sends the chosen feature settings to the server off the UI thread so that the UI does not freeze.
    *
    */
   protected class ServerTask extends AsyncTask<String, Void, Boolean> {

       /**
        * doInBackground fills these and onPostExecute reads them to build the error toast;
        * errorCode 0 means success.
        */
       public String errorMessage = null;
       public int errorCode = 0;
       /**
        * Feature id given to setData. It selects the request in doInBackground and the cache entry
        * cleared on success.
        */
       int dataType = 0;
       Object dataObject = null;

       /**
        * Sets the data for the task.
        *
        * @param featureId id of the feature to update
        * @param data for BroadWorks Anywhere or Mobility this should contain the matching BroadWorks...Data object
        *        and for Remote Office a String with the phone number
        */
       protected void setData(int featureId, Object data){
    	   // Must be called before execute: doInBackground reads only these two fields, and its
    	   // String arguments are ignored.
    	   dataType = featureId;
           dataObject = data;
       }

       /**
        * @see android.os.AsyncTask#onPreExecute()
        */
       @Override
       protected void onPreExecute() {
           // Reset so that each run starts with no error left from an earlier run.
           errorMessage = null;
           errorCode = 0;
           try {
               // The single field holds only one progress dialog, so any dialog left by an earlier
               // task is closed first.
               if ( serverDialog != null && serverDialog.isShowing() ) {
                   serverDialog.dismiss();
                   serverDialog = null;
               }
           }
           catch ( IllegalArgumentException ex) {}
           // Indeterminate and not cancelable. This runs on the UI thread and uses
           // mActivityContext, which must be set when execute is called.
           serverDialog = ProgressDialog.show(mActivityContext, "", mActivityContext.getString(R.string.pleasewait), true, false);
       }

       /**
        * @see android.os.AsyncTask#doInBackground(Object[])
        */
       @Override
       protected Boolean doInBackground(String... arg) {
           try {
        	   // An id other than 205, 207 or 208 sends nothing, leaves errorCode at 0 and so
        	   // reports success.
        	   switch ( dataType ){
	        	   case 205: {
	  								// Remote Office is enabled with the phone number passed as a
	  								// String in dataObject.
	  								CallForwardData data = new CallForwardData(true, (String)dataObject, false, 3);
				        	   xsiManager.connect().putCallForwardServicesRequest(205, data);
				        	   break;
	        	   }								        	   
	        	   case 208: {
	        			   // The settings go with a flag saying whether the server is above
	        			   // BroadWorks version 20.
	        			   xsiManager.connect().putBroadWorksMobilityServicesRequest((BroadWorksMobilityData)dataObject, xsiManager.isBroadWorksVersionAbove20());
	        			   break;
	        	   }
	        	   case 207: {
	        			   try {
	        				    // Try POST first
	        				   xsiManager.connect().postBroadWorksAnywhereLocServicesRequest((BroadWorksAnywhereLocData)dataObject);
			   			   } catch (XsiRequestException ex) {
			   					// A failed POST stores its error. If the location already exists,
			   					// the error is cleared and the same settings are sent with PUT,
			   					// keyed by the telephone number; a PUT failure goes to the outer
			   					// catches.
			   					XsiError xsiError = ex.getXsiError();
			   					errorMessage = xsiError.getErrorMessage();
			   					errorCode = xsiError.getErrorCode();

			   					if (errorCode == XSIManager.BWA_LOC_ALREADY_EXIST_ERROR) {
		   							 errorMessage = null;
		   							 errorCode = 0;
			   						// Try PUT 
		   							 xsiManager.connect().putBroadWorksAnywhereLocServicesRequest(((BroadWorksAnywhereLocData)dataObject).getTelephoneNumber(),(BroadWorksAnywhereLocData)dataObject);
			   					}
			   			   }

						   // Skipped when the POST failed for any other reason, so that error is
						   // returned. Otherwise the cached Anywhere data is copied,
						   // alert-all-locations is turned on, and the result is sent.
						   if ( errorCode == 0 ){
							    BroadWorksAnywhereData bwaData = new BroadWorksAnywhereData();
								LoaderData.copyFrom(bwaData, (BroadWorksAnywhereData) xsiManager.getFeatureData(207));
								bwaData.setAlertAllLocations(true);

								xsiManager.connect().putBroadWorksAnywhereServicesRequest(bwaData);
						   }

	        			   break;
	        	   }
	        	   default: break;

        	   } // switch ( dataType )                                
           } catch (XsiRequestException ex) {
               // Each failure becomes a message and a code. Credential and authorisation failures
               // map to NO_AUTH, which makes onPostExecute log the user out.
               XsiError xsiError = ex.getXsiError();
               errorMessage = xsiError.getErrorMessage();
               errorCode = xsiError.getErrorCode();
           } catch (UnauthorizedXsiException ex) {
               errorMessage = ex.getMessage();
               errorCode = XSIManager.NO_AUTH;
           } catch (MissingCredentialsException ex) {
               errorMessage = ex.getMessage();
               errorCode = XSIManager.NO_AUTH;
           } catch (NetworkProblemException ex) {
               errorMessage = ex.getMessage();
               errorCode = XSIManager.NO_NETWORK;
           } catch (XsiException ex) {
               errorMessage = ex.getMessage();
               errorCode = XSIManager.UNKOWN_ERROR;
           }
           // Success means no catch and no kept POST error set a non-zero code.
           return errorCode == 0;
       }

       /**
        * @see android.os.AsyncTask#onPostExecute(Object)
        */
       @Override
       protected void onPostExecute(Boolean result) {
           try {
               // Closes the progress dialog shown in onPreExecute; the window may already be
               // detached, which is why IllegalArgumentException is ignored.
               if ( serverDialog != null && serverDialog.isShowing() ) {
                   serverDialog.dismiss();
                   serverDialog = null;
               }
           }
           catch ( IllegalArgumentException ex) {}

           // On failure the toast shows the stored message and code, and the cache is left as it
           // was. It uses the application context, since dismissDialog may have cleared the
           // activity context while the request ran.
           if (!result) {
         	  Toast toast = Toast.makeText(XSIManager.getInstance(), XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG);
               toast.show();
               if ( errorCode == XSIManager.NO_AUTH )
                   xsiManager.doLogout();
           } else {
        	   // On success the cached data for this feature is cleared before postLoad is called
        	   // with the same id.
        	   xsiManager.clearFeaturesData(dataType);
        	   xsiManager.postLoad(dataType);
           }
       }
   }

	   
}
