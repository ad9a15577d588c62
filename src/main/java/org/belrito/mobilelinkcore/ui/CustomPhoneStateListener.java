/*
 * Watches the phone's call state and, for an incoming ringing call, asks the XSI server for the
 * current calls to find one whose number matches, then shows a caller name in a custom toast. The
 * lookup only runs while the user is logged in and enterprise-call identification is on. The name
 * comes from the local contacts first, then from the server's call details, then a fixed
 * "unavailable" string. A background thread re-shows the toast until the call stops ringing. An
 * authorization failure shows the error and logs the user out.
 */
package org.belrito.mobilelinkcore.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.ContactLookup;

public class CustomPhoneStateListener extends PhoneStateListener
{
    private final String TAG = getClass().getSimpleName();

    final Handler handler = new Handler();

    private ServerTask serverTask = null;

    Context mContext;

    Toast incoming = null;

    /**
     * Volatile because the toast thread reads it in its loop while onCallStateChanged writes it on
     * another thread.
     */
    volatile boolean showToast = false;

    private XSIManager xsiManager;

    /**
     * Static and guarded by the class lock, so only one lookup starts per ringing period across
     * all listener instances; any non-ringing state clears it.
     */
    static boolean isSent = false;

    /**
     * Static, so each new listener inflates a new view that replaces the shared one.
     */
    static View alertView = null;

    public CustomPhoneStateListener(Context context)
    {
        mContext = context;
        // Created here so the first ringing call has a task to cancel before starting a new one.
        serverTask = new ServerTask();

        xsiManager = ((XSIProvider) context.getApplicationContext()).getXSIManager();

        inflateAlert(context);
    }

    private void updateUI(String name)
    {

        // A null or empty name logs and shows no toast, which is the outcome when no server call
        // matched.
        if(name != null && name.length() > 0) {
          TextView text = (TextView) alertView.findViewById(R.id.alerttext);
          text.setText(name);
          incoming = new Toast(mContext);
          incoming.setDuration(Toast.LENGTH_LONG);
          incoming.setView(alertView);
          incoming.setGravity(Gravity.CENTER, 0, 0);

          // Keep re-showing the toast while the call is still ringing
          Thread thread = new Thread() {
              public void run() {
                  // Shows the toast again after each sleep until showToast turns false; the
                  // interval is a resource integer in milliseconds. An interrupt is logged and the
                  // loop continues.
                  while (showToast) {
                      incoming.show();
                      try {
                          sleep(mContext.getResources().getInteger(
                                  R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                      } catch (InterruptedException e) {
                          Log.d(TAG, e.getLocalizedMessage());
                      }
                  }
              }
          };
          thread.start();
      }
      else {
        Log.d(TAG, "Null for toast, no toast displayed.");
      }
    }

    private static void inflateAlert(Context context)
    {
        alertView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alerttoast, null);
    }

    public void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);
        switch (state)
        {
        case TelephonyManager.CALL_STATE_RINGING:
            Log.d(TAG, "Incoming number:" + incomingNumber);
            if (xsiManager.isLoggedIn() && xsiManager.identifyEnterpriseCall()) {
                synchronized (CustomPhoneStateListener.class) {
                    // Makes repeated RINGING callbacks for one call start the lookup only once.
                    if (isSent == false) {
                        showToast = true;
                        String type = String.valueOf(XSIManager.CALLLOOKUP_CALLERIDMATCHING);
                        // An AsyncTask instance can run only once, so the old task is cancelled
                        // and a fresh one is created for each lookup.
                        serverTask.cancel(true);
                        serverTask = new ServerTask();
                        // Passes the lookup type as a string together with the number;
                        // doInBackground parses the type back to an int.
                        serverTask.execute(new String[] {
                                type, incomingNumber
                        });
                        isSent = true;
                    }
                }
            }
            break;
        default:
            // Any other state, such as idle or off-hook, ends the toast loop and re-arms the next
            // lookup.
            showToast = false;
            isSent = false;
            break;
        }
    }

    protected class ServerTask extends AsyncTask<String, Void, Boolean>
    {
        public String errorMessage = null;
        public int errorCode = XSIManager.NO_ERROR;
        int type = 0;
        String number = null;
        String name = null;

        @Override
        protected void onPreExecute()
        {
            errorMessage = null;
            errorCode = XSIManager.NO_ERROR;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            type = Integer.parseInt(params[0]);
            number = params[1];
            
            try {
                if (type == XSIManager.CALLLOOKUP_CALLERIDMATCHING) {
                    // Fetches the list of call ids once, then requests details for each id in
                    // turn, stopping at the first whose number matches.
                    CallsCallData callsData = xsiManager.connect().getAllCallsRequest();
                    for (int i = 0; i < callsData.getCallIdList().size(); i++) {
                        CallsCallDetailsData ccdd = xsiManager.connect().getCallDetailsRequest(callsData.getCallIdList().get(i));
                        // PhoneNumberUtils.compare matches numbers written in different formats,
                        // e.g. with or without spaces or dashes.
                        if (PhoneNumberUtils.compare(number, ccdd.getNumber())) {
                                        ContactLookup info = new ContactLookup(mContext, number);
                                        // Name order: local contact, then the name in the server's
                                        // call details, then the name_unavailable string.
                                        if(info.name != null) {
                                            name = info.name;
                                        }
                        
                                        else
                                            name = ccdd.getName();
                                
                                        if(name == null)
                                            name = mContext.getString(R.string.name_unavailable);
                            return true;
                        }
                        else {
                            Log.e(TAG, "Not matching!" );
                        }
                    }
                }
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

            // Reaching here with no error means no call matched, so the result is true with name
            // still null and updateUI shows nothing.
            if (errorCode != XSIManager.NO_ERROR) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Only NO_AUTH failures are reported and end the session; network and other errors
            // fail without showing anything.
            if (result == false) {
                if (errorCode == XSIManager.NO_AUTH) {
                    Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode),
                            Toast.LENGTH_LONG).show();
                    xsiManager.doLogout();
                } 
            } else {
                updateUI(name);
            }
            
                
        }
    }
}
