/*
 * Lets the user view and change simultaneous ring settings and sends each change to the server.
 * These settings are an enabled flag, a do-not-ring flag and a list of up to ten locations. The
 * activity keeps a working copy (simRingData) and a baseline of what the server last accepted
 * (oldSimRingData). Each toggle change, and each Add/OK or Delete in the location dialog, changes
 * the working copy, cancels any running ServerTask and starts a new one. The task sends the
 * working copy only when it differs from the baseline. On success the baseline catches up; on
 * failure the working copy is rolled back, or the user is logged out on an authorization error.
 * The open dialog's fields are mirrored into saved state so it can reopen after the activity is
 * recreated.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.util.ArrayList;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.LoaderData;

public class SimultaneousRingActivity extends ListActivity {
    ToggleButton chkBoxSimRingActive;
    CheckBox chkViewSimRingIncomingCalls;
    ListView locList = null;
    private XSIManager xsiManager;
    private Context mContext;
    private ServerStateListener serverListener = null;
    private ServerTask serverTask = null;
    private ProgressDialog serverDialog = null;
    /**
     * Item id of the add-location action, matched in onOptionsItemSelected.
     */
    private static final int MENU_ADD = Menu.FIRST;

    /**
     * Values of dialogToShow: CONFIGDIALOG is set once the location dialog is shown and reset to
     * NONE when the user closes it, and onResume reopens the dialog while it is not NONE.
     */
    private final int NONE = 1;
    private final int CONFIGDIALOG = 2;
    private int dialogToShow = NONE;
    /**
     * Live contents of the dialog's number field, checkbox and item index, saved in the bundle;
     * while dialogToShow is not NONE, showConfigDialog uses them instead of the item's stored
     * values, so typed edits survive recreation.
     */
    private String dialogInitText;
    private boolean dialogInitCheckBox;
    private int dialogInitChildPos;
    private CustomAlertDialog configDialog = null;

    private SimultaneousRingLocListAdapter simRingListAdapter = null;
    /**
     * simRingData is the working copy the screen edits; oldSimRingData is the baseline the task
     * compares against and restores from on failure.
     */
    private SimRingData simRingData = null;
    private SimRingData oldSimRingData = null;

    /**
     * Once the toggle listeners are attached, a call here that changes a toggle's state runs that
     * toggle's listener, because setChecked only notifies on an actual change.
     */
    private void showFeatureList() {
        chkBoxSimRingActive.setChecked(simRingData.isEnabled());
        chkViewSimRingIncomingCalls.setChecked(simRingData.isDoNotRing());
        showLocList(simRingData.getSimRingItems());
    }

    private void showLocList(ArrayList<SimRingLocData> locations) {
        // The adapter gets the same list object the dialog edits, not a copy; a null list shows as
        // empty because getCount returns 0.
        simRingListAdapter.locArrayList = locations;
        simRingListAdapter.notifyDataSetChanged();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simultaneous_ring);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The application object must implement XSIProvider, otherwise this cast throws.
        xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
        mContext = this;
        serverListener = new ServerStateListener();
        // Created but not executed, so the listeners can query getStatus and call cancel before
        // any request has run.
        serverTask = new ServerTask();

        // check orientation change
        simRingData = (SimRingData) getLastNonConfigurationInstance();
        // After a configuration change the retained working copy is reused, so unsent edits
        // survive; a fresh start fills it from the manager's cached feature data, with copyFrom
        // taking the target first.
        if (simRingData == null) {
            simRingData = new SimRingData();
            LoaderData.copyFrom(simRingData, (SimRingData) xsiManager.getFeatureData(211));
        }
        // The baseline starts equal to the working copy, so a task started with no change cancels
        // itself in onPreExecute.
        oldSimRingData = new SimRingData();
        LoaderData.copyFrom(oldSimRingData, simRingData);

        locList = getListView();
        // Created with no list; showFeatureList supplies it below.
        simRingListAdapter = new SimultaneousRingLocListAdapter(this, null);
        setListAdapter(simRingListAdapter);

        chkViewSimRingIncomingCalls = (CheckBox) findViewById(R.id.simultaneousringincomingcalls_cb);

        chkBoxSimRingActive = (ToggleButton) findViewById(R.id.simultaneousringactive);

        // Called before the listeners are attached, so setting the initial toggle states starts no
        // request.
        showFeatureList();

        chkViewSimRingIncomingCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A running request may already have changed the server, so the value it sends
                // becomes the baseline and this change is sent.
                if (serverTask.getStatus() == AsyncTask.Status.RUNNING && simRingData.isDoNotRing() != isChecked)
                    oldSimRingData.setDoNotRing(simRingData.isDoNotRing());
                simRingData.setDoNotRing(isChecked);
                // Any task still running is cancelled, so only the newest state is sent; a
                // cancelled task's onPostExecute does not run.
                serverTask.cancel(true);
                serverTask = new ServerTask();
                serverTask.execute();
            }
        });

        chkBoxSimRingActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same handling as the do-not-ring toggle above, for the enabled flag.
                if (serverTask.getStatus() == AsyncTask.Status.RUNNING && simRingData.isEnabled() != isChecked)
                    oldSimRingData.setEnabled(simRingData.isEnabled());
                simRingData.setEnabled(isChecked);
                serverTask.cancel(true);
                serverTask = new ServerTask();
                serverTask.execute();
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed back by getLastNonConfigurationInstance in onCreate after a rotation.
        return simRingData;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters it.
        registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));

        if (dialogToShow != NONE) {
            // Data reloaded after the process was killed lacks the blank item of an add in
            // progress, so it is appended again as toAddLocation does.
            if (simRingData.getSimRingItems() == null)
                simRingData.setSimRingItems(new ArrayList<SimRingLocData>());
            // Example: a saved index of 2 with two stored items (indexes 0 and 1) gives 2 >= 2, so
            // a blank item is appended at index 2 and the index stays 2; with an empty list and
            // index 0, the blank item goes at 0.
            if (dialogInitChildPos >= simRingData.getSimRingItems().size()) {
                simRingData.getSimRingItems().add(new SimRingLocData());
                dialogInitChildPos = simRingData.getSimRingItems().size() - 1;
            }
            showConfigDialog(dialogInitChildPos);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Runs before onResume, so onResume sees the restored dialogToShow and reopens the dialog.
        if (savedState != null) {
            super.onRestoreInstanceState(savedState);
            dialogToShow = savedState.getInt("dialogToShow");
            dialogInitText = savedState.getString("dialogInitText");
            dialogInitCheckBox = savedState.getBoolean("dialogInitCheckBox");
            dialogInitChildPos = savedState.getInt("dialogInitChildPos");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the dialog's live field values so a recreated activity can reopen it with what
        // the user typed.
        outState.putInt("dialogToShow", dialogToShow);
        outState.putString("dialogInitText", dialogInitText);
        outState.putBoolean("dialogInitCheckBox", dialogInitCheckBox);
        outState.putInt("dialogInitChildPos", dialogInitChildPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        try {
            // Plain dismiss does not run the cancel listener, so dialogToShow keeps CONFIGDIALOG
            // and onResume shows the dialog again; IllegalArgumentException from a detached window
            // is ignored.
            if (configDialog != null)
                configDialog.dismiss();
        } catch (IllegalArgumentException iae) {
        }
        configDialog = null;

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            unregisterReceiver(serverListener);
        } catch (IllegalArgumentException iae) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, getString(R.string.simultaneousring_addlocation)).setIcon(R.drawable.ic_action_add);
        // Shows the add action in the action bar when there is room, otherwise in the overflow
        // menu.
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case MENU_ADD:
            toAddLocation();
            result = true;
            break;
        }

        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row position is the index into simRingItems, since the adapter shows that same list
        // in order.
        showConfigDialog(position);
    }

    private void toAddLocation() {
        // The blank item is appended before the dialog opens, so the dialog always edits an
        // existing index; Cancel or back removes it again.
        if (simRingData.getSimRingItems() == null) {
            simRingData.setSimRingItems(new ArrayList<SimRingLocData>());
        }
        // Caps the list at ten locations: with ten already stored, a toast is shown instead of
        // adding.
        if (simRingData.getSimRingItems().size() < 10) {
            SimRingLocData temp = new SimRingLocData();
            simRingData.getSimRingItems().add(temp);
            int childPos = simRingData.getSimRingItems().size() - 1;
            showConfigDialog(childPos);
        } else {
            Toast.makeText(mContext, R.string.simultaneousring_max_locations, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfigDialog(final int childPos) {
        // Only a fresh open records the index; a reopen after recreation keeps the saved one.
        if (dialogToShow == NONE) {
            dialogInitChildPos = childPos;
        }

        // An item without an address is treated as an add: the positive button reads Add, Delete
        // is left out, and Cancel or back removes the item. This is decided from the stored
        // address, not from the dialog text.
        final boolean bAdd = (simRingData.getSimRingItems().get(childPos).getAddress() == null || simRingData.getSimRingItems().get(childPos).getAddress()
                .length() == 0);

        if (configDialog != null) {
            // Only one location dialog exists at a time; a previous one is closed first.
            configDialog.dismiss();
        }
        configDialog = new CustomAlertDialog(this);

        TextView title = new TextView(this);
        title.setBackgroundColor(xsiManager.getPrimaryColor());
        title.setTextColor(Color.WHITE);
        title.setText(R.string.callsettings_simultaneousring);
        title.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        title.setTextSize(20);
        title.setPadding(10, 12, 10, 12);
        configDialog.setCustomTitle(title);

        configDialog.setCancelable(true);
        configDialog.setCanceledOnTouchOutside(false);

        TextView tv = new TextView(this);
        tv.setText(getString(R.string.phonenumber));
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        tv.setPadding(10, 0, 10, 3);

        final EditText ed = new EditText(this);
        ed.setPadding(10, 0, 10, 0);
        ed.setHint(R.string.numberremind);
        ed.setInputType(InputType.TYPE_CLASS_PHONE);

        // Only a fresh open copies the item's address; a null address becomes an empty string so
        // the length checks below never see null.
        if (dialogToShow == NONE) {
            dialogInitText = simRingData.getSimRingItems().get(childPos).getAddress();
            if (dialogInitText == null) {
                dialogInitText = "";
            }
        }
        ed.setText(dialogInitText);
        // Puts the cursor after the existing text.
        ed.setSelection(ed.getText().length());
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each edit is mirrored into dialogInitText, and the positive button is enabled
                // only for non-empty text that PhoneNumberUtils.isGlobalPhoneNumber accepts.
                dialogInitText = s.toString();

                boolean enabled = dialogInitText.length() > 0 && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText);
                Button button = configDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(enabled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        ed.addTextChangedListener(textWatcher);

        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.simultaneousring_answerconfirmationrequired);
        cb.setTextColor(Color.BLACK);
        if (dialogToShow == NONE) {
            // Same rule as the number field: only a fresh open reads the item's flag.
            dialogInitCheckBox = simRingData.getSimRingItems().get(childPos).isAnswerConfirmationRequired();
        }
        cb.setChecked(dialogInitCheckBox);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dialogInitCheckBox = isChecked;
            }
        });

        LinearLayout llay = new LinearLayout(this);
        llay.setOrientation(LinearLayout.VERTICAL);
        llay.addView(tv);
        llay.addView(ed);
        llay.addView(cb);
        llay.setPadding(10, 20, 10, 20);
        llay.setBackgroundColor(Color.WHITE);

        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(llay);

        configDialog.setView(scroll);

        String label = mContext.getString(android.R.string.ok);
        if (bAdd)
            label = mContext.getString(R.string.add);

        configDialog.setButton(AlertDialog.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // phone number without surrounding whitespace
                final String tn = ed.getText().toString().trim();

                // Trimming only decides removal: an empty result removes the entry, and removing
                // the last one sets the list to null; otherwise the untrimmed dialogInitText is
                // stored as the address.
                if (tn.length() == 0) {
                    simRingData.getSimRingItems().remove(childPos);
                    if (simRingData.getSimRingItems().size() == 0)
                        simRingData.setSimRingItems(null);
                } else {
                    simRingData.getSimRingItems().get(childPos).setAddress(dialogInitText);
                    simRingData.getSimRingItems().get(childPos).setAnswerConfirmationRequired(dialogInitCheckBox);
                }

                // Starts a new request; its onPreExecute redraws the list from the edited data.
                serverTask.cancel(true);
                serverTask = new ServerTask();
                serverTask.execute();
                configDialog.dismiss();
                // The user closed the dialog, so onResume must not reopen it.
                dialogToShow = NONE;
            }
        });

        if (!bAdd)
            configDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Emptying the list here disables the feature instead of setting the list to
                    // null.
                    simRingData.getSimRingItems().remove(childPos);
                    if (simRingData.getSimRingItems().size() == 0)
                        simRingData.setEnabled(false);
                    serverTask.cancel(true);
                    serverTask = new ServerTask();
                    serverTask.execute();
                    configDialog.dismiss();
                    dialogToShow = NONE;
                }
            });
        configDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // For an add, the blank placeholder is removed and the list redrawn; an edit
                // changed no data, so no request is sent.
                configDialog.dismiss();
                dialogToShow = NONE;
                if (bAdd) {
                    simRingData.getSimRingItems().remove(childPos);
                    if (simRingData.getSimRingItems().size() == 0)
                        simRingData.setEnabled(false);
                    showLocList(simRingData.getSimRingItems());
                }
            }
        });
        configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Runs on back press, since the dialog is cancelable but ignores touches outside it;
            // it undoes an add the same way Cancel does.
            public void onCancel(DialogInterface dialog) {
                if (bAdd) {
                    simRingData.getSimRingItems().remove(childPos);
                    if (simRingData.getSimRingItems().size() == 0)
                        simRingData.setEnabled(false);
                    showLocList(simRingData.getSimRingItems());
                }
                dialogToShow = NONE;
            }
        });

        // Dialog buttons exist only after show(), so the positive button's state is set
        // afterwards; for an empty initial text it starts disabled.
        if (!isFinishing()) {
            configDialog.show();
            dialogToShow = CONFIGDIALOG;

            boolean enabled = dialogInitText.length() > 0 && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText);
            Button button = configDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(enabled);
        }
    }

    /**
     * Sends the working copy once; errorCode 0 means success and any other value holds the failure
     * kind.
     */
    protected class ServerTask extends AsyncTask<String, Void, Boolean> {
        public String errorMessage = null;
        public int errorCode = 0;

        @Override
        protected void onPreExecute() {
            // Resets the result fields before this run.
            errorMessage = null;
            errorCode = 0;

            // refresh the features
            showFeatureList();

            try {
                // Closes a progress dialog left over from an earlier task before a new one may be
                // shown.
                if (serverDialog != null && serverDialog.isShowing()) {
                    serverDialog.dismiss();
                    serverDialog = null;
                }
            } catch (IllegalArgumentException iae) {
            }

            // if nothing needs to be changed, stop this
            if (!LoaderData.equals(simRingData, oldSimRingData)) {
                // Indeterminate and not cancelable, so the user waits until onPostExecute closes
                // it; cancelling in the else branch means no request is sent and onPostExecute
                // does not run.
                serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
            } else {
                this.cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Runs on a background thread and sends the whole working copy; each exception
                // type is mapped to a message and an errorCode from XSIManager.
                xsiManager.connect().putSimRingServicesRequest(simRingData);
            } catch (XsiRequestException e) {
                XsiError xsiError = e.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException ue) {
                errorMessage = ue.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException me) {
                errorMessage = me.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (NetworkProblemException ne) {
                errorMessage = ne.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException pe) {
                errorMessage = pe.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }

            Boolean succeeded;
            // On success, the manager's feature data under the same id that onCreate reads is
            // cleared.
            if (errorCode != 0) {
                succeeded = false;
            } else {
                xsiManager.clearFeaturesData(211);
                succeeded = true;
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The progress dialog is closed first on both success and failure.
                if (serverDialog != null && serverDialog.isShowing()) {
                    serverDialog.dismiss();
                    serverDialog = null;
                }
            } catch (IllegalArgumentException iae) {
            }

            // Authorization failures log out and close the screen; other failures restore the
            // working copy from the baseline and redraw it. For example, if switching enabled from
            // off to on fails with a network error, the flag and the toggle go back to off.
            if (result == false) {
                Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();

                if (errorCode == XSIManager.NO_AUTH) {
                    xsiManager.doLogout();
                    finish();
                } else {
                    LoaderData.copyFrom(simRingData, oldSimRingData);
                    showFeatureList();
                }
            } else {
                // On success the baseline becomes the sent state, so the next task compares
                // against it.
                LoaderData.copyFrom(oldSimRingData, simRingData);
            }
        }
    }

    /**
     * Receives the manager's service broadcast while the activity is resumed.
     */
    protected class ServerStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "logout" extra closes the screen; any other broadcast with this action
            // redraws from the working copy.
            if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
                boolean bLogout = intent.getBooleanExtra("logout", false);

                // if user is logout, exit the activity
                if (bLogout)
                    finish();
                else {
                    // refresh the data
                    showFeatureList();
                }
            }
        }
    }

    /**
     * Shows locations as rows; locArrayList is assigned directly by the activity's showLocList,
     * and a null list gives zero rows.
     */
    public static class SimultaneousRingLocListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<SimRingLocData> locArrayList;

        static class ViewHolder {
            TextView sAddress;
            CheckBox bAnswerConfirmationRequired;
        }

        public SimultaneousRingLocListAdapter(Context context, ArrayList<SimRingLocData> results) {
            locArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return (locArrayList == null) ? 0 : locArrayList.size();
        }

        public Object getItem(int position) {
            return locArrayList.get(position);
        }

        public long getItemId(int position) {
            // The id is the position, which matches the index used by onListItemClick.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; its child lookups are
            // cached in the tag for reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.simultaneous_ring_entry, null);
                holder = new ViewHolder();
                holder.sAddress = (TextView) convertView.findViewById(R.id.address);
                holder.bAnswerConfirmationRequired = (CheckBox) convertView.findViewById(R.id.answerconfirmationrequired);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Entries without an address show an empty text, so a recycled row does not keep a
            // previous number.
            if (locArrayList.get(position).getAddress() != null) {
                // Formatting is for display only; the stored address is unchanged.
                holder.sAddress.setText(PhoneNumberUtils.formatNumber(locArrayList.get(position).getAddress()));
            } else {
                holder.sAddress.setText("");
            }
            // Shows the per-location answer confirmation flag.
            holder.bAnswerConfirmationRequired.setChecked(locArrayList.get(position).isAnswerConfirmationRequired());

            return convertView;
        }
    }

}
