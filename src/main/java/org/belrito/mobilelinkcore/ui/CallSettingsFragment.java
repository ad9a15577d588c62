/*
 * Shows the user's telephony service settings as an expandable list grouped into profile, incoming
 * calls, outgoing calls, call control, call center and messaging, and lets the user change them.
 * showList rebuilds the rows from the XSIManager held by the application and hands them to
 * ConfigListAdapter. Feature values are filled in only for groups that are expanded. Tapping a row
 * opens either a separate activity or a dialog built in code. The forwarding-style dialog sends
 * its values through ServerTask, an AsyncTask that runs the request off the UI thread and then
 * clears the cached feature so the next showList reads it again. The open dialog and its
 * half-edited values are kept in fields saved to the instance state. The running task, its
 * progress dialog and the list view are static, shared by recreated instances and the broadcast
 * receivers.
 */
package org.belrito.mobilelinkcore.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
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
import java.util.Arrays;
import java.util.List;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;

/**
 * Lifecycle order matters here. onCreateView builds the list and its listeners, onResume registers
 * the two receivers and reopens whatever dialog was recorded, and onPause dismisses the dialogs
 * and unregisters the receivers. The receivers are therefore live only between onResume and
 * onPause, and only when the user was logged in at onResume.
 */
public class CallSettingsFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Taken from the application object in onCreateView. Every feature read, visibility flag,
     * branding value and request goes through it, so it must be set before showList or any
     * listener runs.
     */
    private XSIManager xsiManager;
    /**
     * Both receivers are created in onCreateView but registered in onResume only while logged in.
     * onPause unregisters them and swallows the error raised for a receiver that was never
     * registered.
     */
    private ServerStateListener serverListener = null;
    private NetworkStateListener networkStateListener = null;

    /**
     * Static, so a recreated fragment and the network receiver see the same request. Each OK press
     * in the config dialog cancels the previous task and replaces it, because an AsyncTask
     * instance can be executed only once.
     */
    private static ServerTask serverTask = null;
    /**
     * Progress dialog for the running request. bDialogProgress records that it should be visible,
     * so onResume can show it again; it is saved in the instance state. Every place that dismisses
     * the dialog also nulls it and clears the flag.
     */
    private static ProgressDialog serverDialog = null;
    private static boolean bDialogProgress = false;

    View settingsView = null;
    Context mContext;
    /**
     * Static list view that showList reads expansion state from and that the adapter is attached
     * to. Each onCreateView points it at the newly inflated list.
     */
    static ExpandableListView expandableList = null;
    private SwipeRefreshLayout swipeView = null;
    AdapterView.AdapterContextMenuInfo info;

    /**
     * Values for dialogToShow, which records the open dialog so onResume can rebuild it after a
     * pause or recreation. Each dialog sets its value when shown and resets it to NONE from its
     * buttons and cancel listener.
     */
    private final int NONE = 1;
    private final int CONFIGOPTION = 2;
    private final int CALLOPTION = 3;
    private final int BRANDING = 4;
    private int dialogToShow = NONE;
    /**
     * One slot shared by the config, outgoing-call-option and branding dialogs. Each show method
     * dismisses whatever is in it before replacing it, and onPause dismisses and clears it.
     */
    private CustomAlertDialog configDialog = null;

    /**
     * Row of the open config dialog, held as fixed group and child ids rather than list positions.
     * This lets showConfigDialog be called again with the same feature after a restore.
     */
    private int dialogGroupPos;
    private int dialogChildPos;
    /**
     * In-progress values of the config dialog. They are seeded from the server data when the
     * dialog first opens and updated by each widget's listener while the user edits. They are
     * saved in onSaveInstanceState and become the request parameters on OK.
     */
    private String dialogInitText;
    private boolean dialogInitActive;
    private boolean dialogInitRingSplash;
    private int dialogInitNbRings;

    //Configuration list groups and features
    final int FEATURE_GROUP_PROFILE     = 0;
    /**
     * Group ids are the first index into featureNames2D and featureSetCommands2D and the cases
     * that showList and the child click listener switch on. They run 0 to 5 in table order, the
     * profile group being 0.
     */
    final int FEATURE_GROUP_INCOMINGCALLS = 1;
    final int FEATURE_GROUP_OUTGOINGCALLS = 2;
    final int FEATURE_GROUP_CALLCONTROL   = 3;
    final int FEATURE_GROUP_CALLCENTER    = 4;
    final int FEATURE_GROUP_MESSAGING     = 5;

    /**
     * Child ids restart at 0 in each group, so the same number means different rows in different
     * groups: 0 is the username, DND, hide number, remote office, call center and voice management
     * row. They are the second table index and must match the order of the labels in
     * featureNames2D.
     */
    final int FEATURE_CHILD_USERNAME            = 0;
    final int FEATURE_CHILD_OWNPHONENUMBER      = 1;
    final int FEATURE_CHILD_DOMAIN              = 2;
    final int FEATURE_CHILD_XSIURL              = 3;
    final int FEATURE_CHILD_THISMOBILENUMBER    = 4;
    final int FEATURE_CHILD_ACTIVESYNC          = 5;
    final int FEATURE_CHILD_LDAP                = 6;

    final int FEATURE_CHILD_DND                = 0;
    final int FEATURE_CHILD_CALLFWDALWAYS      = 1;
    final int FEATURE_CHILD_CALLFWDNOANSWER    = 2;
    final int FEATURE_CHILD_CALLFWDBUSY        = 3;
    final int FEATURE_CHILD_CALLFWDNOTREACHABLE = 4;
    final int FEATURE_CHILD_SIMRING            = 5;
    final int FEATURE_CHILD_SEQRING            = 6;

    final int FEATURE_CHILD_CALLINGIDBLOCKING = 0;
    final int FEATURE_CHILD_OUTGOINGCALLOPTIONS = 1;

    final int FEATURE_CHILD_REMOTEOFFICE       = 0;
    final int FEATURE_CHILD_BROADWORKSANYWHERE = 1;
    final int FEATURE_CHILD_BROADWORKSMOBILITY = 2;

    final int FEATURE_CHILD_CALLCENTER         = 0;

    final int FEATURE_CHILD_VOICEMANAGEMENT    = 0;
    final int FEATURE_CHILD_VOICEGREETINGS     = 1;

    /**
     * Title resources indexed by group id. getGroupView reads them through
     * CallSettingsGroupDataEntry.groupLabel, so the order must follow the group ids.
     */
    private static final int[] featureGroups = {
            R.string.callsettings_group_profile,
            R.string.callsettings_group_incomingcalls,
            R.string.callsettings_group_outgoingcalls,
            R.string.callsettings_group_callcontrol,
            R.string.callsettings_group_callcenter,
            R.string.callsettings_group_messaging
    };

    /**
     * Row labels indexed by group id and then child id. Each row must be at least as long as the
     * matching row of featureSetCommands2D, because showList loops over that table and
     * getChildView looks the label up here with the same indexes.
     */
    private static final int[][] featureNames2D = {
            {  R.string.callsettings_username,
                    R.string.callsettings_ownphonenumber,
                    R.string.callsettings_domain,
                    R.string.callsettings_xsiurl,
                    R.string.callsettings_thismobilenumber,
                    R.string.callsettings_activesync,
                    R.string.callsettings_ldap
            },
            {  R.string.callsettings_dnd,
                    R.string.callsettings_call_forward_always,
                    R.string.callsettings_call_forward_no_answer,
                    R.string.callsettings_call_forward_busy,
                    R.string.callsettings_call_forward_unreachable,
                    R.string.callsettings_simultaneousring,
                    R.string.callsettings_sequentialring
            },
            {  R.string.callsettings_hide_number,
                    R.string.callsettings_outgoingcalloptions
            },
            {  R.string.callsettings_remote_office,
                    R.string.callsettings_broadworks_anywhere,
                    R.string.callsettings_broadworks_mobility
            },
            {  R.string.callsettings_callcenter
            },
            {  R.string.callsettings_voicemanagement,
                    R.string.callsettings_voicegreetings
            }
    };

    /**
     * Static because the static adapter reads them. getChildView compares a row's value text with
     * sOn and sOff to choose its color. onCreateView fills them from resources before the first
     * showList.
     */
    private static String sOn = null;
    private static String sOff = null;
    private static int cTextColor = 0;

    /**
     * Feature ids per group id and child id. They are passed to XSIManager to test support, check
     * loading and fetch data, and to showConfigDialog to pick its controls. -1 appears only in
     * rows whose value does not come from a feature query. Several ids equal the request codes
     * used when the matching screen is started, such as 211 and 213 for the two ring screens. The
     * row lengths set showList's loop bounds.
     */
    final int[][] featureSetCommands2D = {
            {
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    401,
                    402
            },
            {
                    200,
                    201,
                    202,
                    203,
                    204,
                    211,
                    213,
            },
            {
                    206,
                    -1
            },
            {
                    205,
                    207,
                    208
            },
            {
                    216
            },
            {
                    214,
                    220
            }
    };

    /**
     * Rebuilds the whole list model on every call. For each group in table order it builds the
     * rows that pass their checks, usually a manager show flag plus feature support. A group is
     * added only if at least one row survives, and added groups are numbered by groupIndex so list
     * positions stay contiguous when a group is dropped. Each row keeps its fixed group and child
     * ids for label, feature and click lookup.
     */
    private void showList() {

        ArrayList<CallSettingsListDataEntry>       groupProfile = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsListDataEntry>       groupIncomingCalls = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsListDataEntry>       groupOutgoingCalls = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsListDataEntry>       groupCallControl = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsListDataEntry>       groupCallCenter = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsListDataEntry>       groupMessaging = new ArrayList<CallSettingsListDataEntry>();
        ArrayList<CallSettingsGroupDataEntry>           groupEntries = new ArrayList<CallSettingsGroupDataEntry>();

        // showing is the expansion state of the list position the current group will take,
        // groupIndex. Feature values are filled in only while their group is expanded; otherwise
        // the row reads unknown. Expanding a group calls showList again through the expand
        // listener, which fills them in.
        boolean showing = false;
        int groupIndex = 0;

        for (int i = 0; i < featureSetCommands2D.length; i++) {
            // isGroupExpanded is asked only while i is below the list's item count; otherwise
            // showing keeps the value from the previous group, which is false on the first pass.
            if(expandableList != null && i < expandableList.getCount()) {
                showing = expandableList.isGroupExpanded(groupIndex);
            }

            switch (i) {
                case FEATURE_GROUP_PROFILE: {
                    for (int j = 0; j < featureSetCommands2D[i].length; j++) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

                        switch (j) {
                            case FEATURE_CHILD_USERNAME: {
                                // Example: with user domain "d", the username "u@d" shows as "u".
                                // Without a domain, or when that suffix is absent, the username is
                                // shown unchanged.
                                String username = xsiManager.getUsername();
                                if (xsiManager.getUserDomain() != null && xsiManager.getUserDomain().length() > 0) {
                                    username = username.replace("@" + xsiManager.getUserDomain(), "");
                                }
                                entry.setEntry(i,j,username);
                                groupProfile.add(entry);
                                break;
                            }
                            case FEATURE_CHILD_OWNPHONENUMBER:
                                // A null own number shows the unknown text; otherwise the number
                                // is reformatted for display only.
                                if (xsiManager.getOwnPhoneNumber() != null) {
                                    entry.setEntry(i,j,PhoneNumberUtils.formatNumber(xsiManager.getOwnPhoneNumber()));
                                } else {
                                    entry.setEntry(i,j,getString(R.string.unknown));
                                }
                                groupProfile.add(entry);
                                break;
                            case FEATURE_CHILD_DOMAIN:
                                // The domain and XSI URL rows are added only when their show flags
                                // are set. The username, own number and this-device number rows
                                // are added unconditionally, so the profile group holds between
                                // three and seven rows.
                                if(xsiManager.showServerURL()) {
                                    entry.setEntry(i, j, xsiManager.getServerUrl());
                                    groupProfile.add(entry);
                                }
                                break;
                            case FEATURE_CHILD_XSIURL:
                                if(xsiManager.showXSIURL()) {
                                    entry.setEntry(i, j, xsiManager.getXSIUrl());
                                    groupProfile.add(entry);
                                }
                                break;
                            case FEATURE_CHILD_THISMOBILENUMBER: {
                                // Both null and empty count as no number and show the unavailable
                                // text.
                                if (xsiManager.getThisMobileNumber() != null
                                        && xsiManager.getThisMobileNumber().length() != 0) {
                                    entry.setEntry(i, j, PhoneNumberUtils.formatNumber(xsiManager.getThisMobileNumber()));
                                } else {
                                    entry.setEntry(i, j, getString(R.string.unavailable));
                                }
                                groupProfile.add(entry);
                                break;
                            }
                            case FEATURE_CHILD_ACTIVESYNC:
                                if(xsiManager.showActiveSync()) {
                                    // These two directory rows read their state from the default
                                    // shared preferences rather than the manager. An empty stored
                                    // value means not yet configured; otherwise the row reads
                                    // "connected using" followed by the stored value.
                                    SharedPreferences preferences =
                                            PreferenceManager.getDefaultSharedPreferences(getActivity());

                                    if (preferences.getString("MLActiveSyncUserName", "").length() == 0) {
                                        entry.setEntry(i, j, getString(R.string.callsettings_configure_activesync));
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.connected_using) + " " +
                                                preferences.getString("MLActiveSyncUserName", ""));
                                    }
                                    groupProfile.add(entry);
                                }
                                break;
                            case FEATURE_CHILD_LDAP:
                                if(xsiManager.showLDAP()) {
                                    SharedPreferences preferences =
                                            PreferenceManager.getDefaultSharedPreferences(getActivity());

                                    if (preferences.getString("MLLDAPServer", "").length() == 0) {
                                        entry.setEntry(i, j, getString(R.string.callsettings_configure_ldap));
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.connected_using) + " " +
                                                preferences.getString("MLLDAPServer", ""));
                                    }
                                    groupProfile.add(entry);
                                }
                                break;
                        }
                    }
                    // A group with no surviving rows is left out entirely and does not use up a
                    // list position.
                    if(groupProfile.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_PROFILE, groupProfile);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
                }
                case FEATURE_GROUP_INCOMINGCALLS : {

                    for (int j = 0; j < featureSetCommands2D[i].length; j++) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

                        switch(j) {
                            case FEATURE_CHILD_DND: {
                                // Pattern for the feature rows below. The row appears only when
                                // shown and supported. It gets a value only if its group is
                                // expanded and the feature is loaded. A null data object still
                                // reads unknown.
                                if(xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showDND()) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        CallForwardData data = (CallForwardData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i, j, getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            entry.setEntry(i, j, getString(R.string.on));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.unknown));
                                    }
                                    groupIncomingCalls.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_CALLFWDALWAYS:
                            case FEATURE_CHILD_CALLFWDNOANSWER:
                            case FEATURE_CHILD_CALLFWDBUSY:
                            case FEATURE_CHILD_CALLFWDNOTREACHABLE: {
                                // The four forwarding rows share one branch and differ only by
                                // feature id. When active, the formatted forward number goes in
                                // the details line under the on text.
                                if (xsiManager.showCallForward() &&
                                        xsiManager.isFeatureSupported(featureSetCommands2D[i][j])) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        CallForwardData data = (CallForwardData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i, j, getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            entry.setEntry(i, j, getString(R.string.on),
                                                    PhoneNumberUtils.formatNumber(data.getForwardNumber()));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.unknown));
                                    }
                                    groupIncomingCalls.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_SIMRING: {
                                if (xsiManager.showSimRing() &&
                                        xsiManager.isFeatureSupported(featureSetCommands2D[i][j])) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        SimRingData data = (SimRingData) xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data.isEnabled()) {
                                            // When on, the details line comes from
                                            // details(SimRingData): one location shows its
                                            // formatted number, more show a count.
                                            entry.setEntry(i, j, getString(R.string.on), details(data));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.unknown));
                                    }
                                    groupIncomingCalls.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_SEQRING: {
                                if (xsiManager.showSeqRing() &&
                                        xsiManager.isFeatureSupported(featureSetCommands2D[i][j])) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        SequentialRingData data = (SequentialRingData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data.isEnabled()) {
                                            // When on, the details line comes from
                                            // details(SequentialRingData), which uses the same
                                            // one-number-or-count rule.
                                            entry.setEntry(i,j,getString(R.string.on), details(data));
                                        } else {
                                            entry.setEntry(i,j,getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i,j,getString(R.string.unknown));
                                    }
                                    groupIncomingCalls.add(entry);
                                }
                                break;
                            }
                        }
                    }
                    if(groupIncomingCalls.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_INCOMINGCALLS, groupIncomingCalls);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
                }
                // This group is switched on without a block, so its locals share the switch scope;
                // each loop declares its own entry.
                case FEATURE_GROUP_OUTGOINGCALLS :

                    for (int j = 0; j < featureSetCommands2D[i].length; j++) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

                        switch(j) {
                            case FEATURE_CHILD_CALLINGIDBLOCKING: {
                                if (xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showCallID()) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        CallForwardData data = (CallForwardData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i,j,getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            entry.setEntry(i,j,getString(R.string.on));
                                        } else {
                                            entry.setEntry(i,j,getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i,j,getString(R.string.unknown));
                                    }
                                    groupOutgoingCalls.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_OUTGOINGCALLOPTIONS: {
                                // This row has no show flag or feature check, so the outgoing
                                // group is present on every build. Any option code not listed
                                // falls back to the system dialer text, matching the default case
                                // of the option dialog.
                                switch(xsiManager.getOutgoingCallOption()) {
                                    case XSIManager.CALLOPTION_MOBILELINKASK:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_mobilelink_ask));
                                        break;
                                    case XSIManager.CALLOPTION_MOBILELINKVOIP:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_mobilelink_voip));
                                        break;
                                    case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_mobilelink_call_back));
                                        break;
                                    case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_mobilelink_call_through));
                                        break;
                                    case XSIManager.CALLOPTION_SYSTEMDEFAULT:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_system_dialer));
                                        break;
                                    default:
                                        entry.setEntry(i,j,getString(R.string.callsettings_use_system_dialer));
                                        break;
                                }
                                groupOutgoingCalls.add(entry);
                                break;
                            }
                        }
                    }
                    if(groupOutgoingCalls.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_OUTGOINGCALLS, groupOutgoingCalls);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
                case FEATURE_GROUP_CALLCONTROL :

                    for (int j = 0; j < featureSetCommands2D[i].length; j++) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

                        switch(j) {
                            case FEATURE_CHILD_REMOTEOFFICE: {
                                // The remote office row uses the forwarding data shape: when
                                // active, its number goes in the details line.
                                if (xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showRemoteOffice()) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        CallForwardData data = (CallForwardData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i,j,getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            entry.setEntry(i,j,getString(R.string.on), PhoneNumberUtils.formatNumber(data.getForwardNumber()));
                                        } else {
                                            entry.setEntry(i,j,getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i,j,getString(R.string.unknown));
                                    }
                                    groupCallControl.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_BROADWORKSANYWHERE:
                                if (xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showBWA()) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        BroadWorksAnywhereData data = (BroadWorksAnywhereData) xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data.isEnabled()) {
                                            // The anywhere row shows its details line in both
                                            // states: the enabled text followed by active and
                                            // total location counts, such as ": 2/3".
                                            entry.setEntry(i, j, getString(R.string.on), details(data));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off), details(data));
                                        }
                                    } else {
                                        entry.setEntry(i,j,getString(R.string.unknown));
                                    }
                                    groupCallControl.add(entry);
                                }
                                break;
                            case FEATURE_CHILD_BROADWORKSMOBILITY: {
                                if (xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showBWM()) {
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        BroadWorksMobilityData data = (BroadWorksMobilityData) xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i, j, getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            // When active, the mobility row shows the formatted
                                            // mobile number in the details line.
                                            entry.setEntry(i, j, getString(R.string.on), PhoneNumberUtils.formatNumber(data.getMobilePhoneNumber()));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i,j,getString(R.string.unknown));
                                    }
                                    groupCallControl.add(entry);
                                }
                                break;
                            }
                        }
                    }
                    if(groupCallControl.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_CALLCONTROL, groupCallControl);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
                case FEATURE_GROUP_CALLCENTER :
                {
                    // Single-row group, so there is no loop and j is fixed to its only child. Data
                    // is fetched whenever it is loaded, but it is still shown only while the group
                    // is expanded.
                    int j = FEATURE_CHILD_CALLCENTER;
                    if (xsiManager.isFeatureSupported(featureSetCommands2D[i][j]) && xsiManager.showCallCenter()) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
                        CallCenterData data = null;

                        if(xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                            data = (CallCenterData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                        }
                        if(showing && data != null) {
                            // The agent state string selects the label, and the queue summary goes
                            // in the details line. A state other than the five tested leaves the
                            // row's value text null. Without any state, the row falls back to on
                            // or off from isEnabled.
                            if(data.getAgentACDState() != null) {
                                if(data.getAgentACDState().equals("Sign-In"))
                                    entry.setEntry(i, j, getString(R.string.callcenter_signin), details(data));
                                else if(data.getAgentACDState().equals("Sign-Out"))
                                    entry.setEntry(i, j, getString(R.string.callcenter_signout), details(data));
                                else if(data.getAgentACDState().equals("Available"))
                                    entry.setEntry(i, j, getString(R.string.callcenter_available), details(data));
                                else if(data.getAgentACDState().equals("Unavailable")) {
                                    if (data.getAgentUnavailableCode() != null &&
                                            data.getUnavailableCodesData() != null &&
                                            data.getUnavailableCodesData().getUnavailableCodes() != null &&
                                            data.getUnavailableCodesData().getUnavailableCodes().contains(data.getAgentUnavailableCode())) {
                                        // Unavailable codes and descriptions are parallel lists.
                                        // The agent's code is looked up by index in the codes
                                        // list, and the description at that same index is shown.
                                        // A code missing from the list shows plain "Unavailable".
                                        entry.setEntry(i, j, data.getUnavailableCodesData().getUnavailableDesc().get(
                                                data.getUnavailableCodesData().getUnavailableCodes().indexOf(data.getAgentUnavailableCode())), details(data));
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.callcenter_unavailable), details(data));
                                    }
                                } else if(data.getAgentACDState().equals("Wrap-Up")) {
                                    entry.setEntry(i, j, getString(R.string.callcenter_wrapup), details(data));
                                }
                            } else {
                                if (data.isEnabled()) {
                                    entry.setEntry(i, j, getString(R.string.on), details(data));
                                } else {
                                    entry.setEntry(i, j, getString(R.string.off));
                                }
                            }
                        } else {
                            entry.setEntry(i,j,getString(R.string.unknown));
                        }
                        // The call center row is added whether or not its data is loaded, so the
                        // group appears whenever the feature is shown and supported.
                        groupCallCenter.add(entry);
                    }
                    if(groupCallCenter.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_CALLCENTER, groupCallCenter);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
                }
                case FEATURE_GROUP_MESSAGING :

                    for (int j = 0; j < featureSetCommands2D[i].length; j++) {
                        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

                        switch(j) {
                            case FEATURE_CHILD_VOICEMANAGEMENT: {
                                if (xsiManager.showVoiceMailManagement() &&
                                        xsiManager.isFeatureSupported(featureSetCommands2D[i][j])) {
                                    // Voice mail management shows only on or off, with no details
                                    // line.
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        BroadWorksVoiceMailData data = (BroadWorksVoiceMailData)xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                        if (data == null)
                                            entry.setEntry(i, j, getString(R.string.unknown));
                                        else if (data.isActive()) {
                                            entry.setEntry(i, j,getString(R.string.on));
                                        } else {
                                            entry.setEntry(i, j, getString(R.string.off));
                                        }
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.unknown));
                                    }
                                    groupMessaging.add(entry);
                                }
                                break;
                            }
                            case FEATURE_CHILD_VOICEGREETINGS: {
                                if (xsiManager.showVoiceMailGreetings() &&
                                        xsiManager.isFeatureSupported(featureSetCommands2D[i][j])) {
                                    // The greeting data is fetched before the loaded check, and
                                    // details(BroadWorksVoiceGreetingsData) returns null for null
                                    // data. Unlike the other rows, the summary becomes the value
                                    // text itself, with no separate details line.
                                    BroadWorksVoiceGreetingsData data = (BroadWorksVoiceGreetingsData)
                                            xsiManager.getFeatureData(featureSetCommands2D[i][j]);
                                    if(showing && xsiManager.isFeatureLoaded(featureSetCommands2D[i][j])) {
                                        entry.setEntry(i, j, details(data));
                                    } else {
                                        entry.setEntry(i, j, getString(R.string.unknown));
                                    }
                                    groupMessaging.add(entry);
                                }
                                break;
                            }
                        }
                    }
                    if(groupMessaging.size() > 0) {
                        CallSettingsGroupDataEntry temp = new CallSettingsGroupDataEntry();
                        temp.setEntry(groupIndex, FEATURE_GROUP_MESSAGING, groupMessaging);
                        groupEntries.add(temp);
                        groupIndex++;
                    }
                    break;
            }
        }

        // The adapter is created once per view and afterwards only has its data swapped. Keeping the same
        // adapter keeps the list's expansion state across refreshes, and the expand listener
        // relies on that.
        if(cla == null) {
            cla = new ConfigListAdapter(getActivity(), groupEntries);
            expandableList.setAdapter(cla);
        } else {
            // configArrayList is private to the nested adapter but assignable here, because Java
            // lets an enclosing class reach the private members of its nested classes.
            cla.configArrayList = groupEntries;
            cla.notifyDataSetChanged();
        }
    }

    /**
     * One list group. groupId is its list position at build time, groupLabel is the fixed group id
     * used to look up its title, and data holds its rows in table order.
     */
    static class CallSettingsGroupDataEntry {
        public ArrayList<CallSettingsListDataEntry> data = null;
        public int groupId = 0;
        public int groupLabel = 0;

        void setEntry(int groupId, int groupLabel, ArrayList<CallSettingsListDataEntry> data) {
            this.groupId = groupId;
            this.groupLabel = groupLabel;
            this.data = data;
        }
    }

    /**
     * One list row. data is the value shown under the label, details is an optional third line,
     * and groupId and childId are the fixed table indexes used for the label, the feature id and
     * click handling.
     */
    static class CallSettingsListDataEntry {
        public String data = null;
        public String details = null;
        public int groupId = 0;
        public int childId = 0;

        /**
         * This form sets details to null, leaving no third line.
         */
        void setEntry(int groupId, int childId, String data) {
            this.groupId = groupId;
            this.childId = childId;
            this.data = data;
            this.details = null;
        }
        void setEntry(int groupId, int childId, String data, String details) {
            this.groupId = groupId;
            this.childId = childId;
            this.data = data;
            this.details = details;
        }
    }

    /**
     * Counts the ring locations; the loop leaves s holding the last address, which is shown
     * formatted only when there is exactly one. Example: three locations give "3 " followed by the
     * locations text. A null or empty list gives the no-locations text.
     */
    private String details(SimRingData data) {
        String s = null;
        int totalActive = 0;
        if(data.getSimRingItems() != null && data.getSimRingItems().size() != 0) {
            for (int i = 0; i < data.getSimRingItems().size(); i++) {
                s = data.getSimRingItems().get(i).getAddress();
                totalActive++;
            }
            if (totalActive == 1) {
                s = PhoneNumberUtils.formatNumber(s);
            } else {
                s = totalActive + " " + getString(R.string.simultaneousring_locations);
            }
        } else {
            s = getString(R.string.simultaneousring_nolocations);
        }
        return s;
    }

    /**
     * Same scheme as the simultaneous ring summary, using the sequential ring strings.
     */
    private String details(SequentialRingData data) {
        String s = null;
        int totalActive = 0;
        if(data.getSeqRingLocations() != null && data.getSeqRingLocations().size() != 0) {
            for (int i = 0; i < data.getSeqRingLocations().size(); i++) {
                s = data.getSeqRingLocations().get(i).getAddress();
                totalActive++;
            }
            if (totalActive == 1) {
                s = PhoneNumberUtils.formatNumber(s);
            } else {
                s = totalActive + " " + getString(R.string.sequentialring_locations);
            }
        } else {
            s = getString(R.string.sequentialring_nolocation);
        }
        return s;
    }

    /**
     * Counts active locations against all locations. Example: 2 active out of 3 gives the enabled
     * text followed by ": 2/3". A null or empty list gives the no-locations text.
     */
    private String details(BroadWorksAnywhereData data) {
        String s = null;
        int totalActive = 0;
        if(data.getLocations() != null && data.getLocations().size() != 0) {
            for (int i = 0; i < data.getLocations().size(); i++) {
                if (data.getLocations().get(i).isActive())
                    totalActive++;
            }
            s = getString(R.string.enabled) + ": " + totalActive + "/" + data.getLocations().size();
        } else {
            s = getString(R.string.bwa_nolocations);
        }
        return s;
    }

    /**
     * Counts the queues where the agent is available, with s keeping the last available queue's
     * user id. Exactly one available queue shows that id. Any other count shows the number
     * followed by the queues text, for example 0 or 3. A null or empty queue list shows the
     * no-queue text.
     */
    private String details(CallCenterData data) {
        String s = null;
        int totalActive = 0;
        if(data.getCallCenterQueues() != null && data.getCallCenterQueues().size() != 0) {
            for (int i = 0; i < data.getCallCenterQueues().size(); i++) {
                if (data.getCallCenterQueues().get(i).isAvailable()) {
                    s = data.getCallCenterQueues().get(i).getServiceUserId();
                    totalActive++;
                }
            }
            if (totalActive != 1)
                s = totalActive + " " + getString(R.string.callcenter_queues);
        } else {
            s = getString(R.string.callcenter_noqueue);
        }
        return s;
    }

    /**
     * Summarises what happens at the greeting. With message deposit disabled, it reports either
     * disconnecting after the greeting or forwarding to the formatted number. Otherwise it reports
     * the rings before the greeting, for example the rings text followed by ": 4". Null data
     * returns null.
     */
    private String details(BroadWorksVoiceGreetingsData data) {
        if(data != null) {
            if(data.getDisableMessageDeposit()) {
                if(data.getDisconnectAfterCallGreetings()) {
                    return getString(R.string.voicegreetings_disconnect_call_after_greeting);
                } else {
                    return getString(R.string.voicegreetings_forward_call_after_greeting)+ " " +
                            PhoneNumberUtils.formatNumber(data.getForwardAfterGreetingTelephone());
                }
            } else {
                return getString(R.string.voicegreetings_nb_rings_before_greetings)+ ": "+data.getNbRingsBeforeGreetings();
            }
        } else {
            return null;
        }
    }

    /**
     * Caches a row's text views in the view tag so recycled views skip findViewById; group views
     * use only txtLabel1.
     */
    static class ViewHolder {
        TextView txtLabel1;
        TextView txtLabel2;
        TextView txtLabel3;
    }

    /**
     * Static, so it holds no reference to the fragment. The fragment swaps configArrayList and
     * calls notifyDataSetChanged rather than creating a new adapter. Positions passed to these
     * methods are list positions, which differ from the fixed ids once groups or rows are omitted.
     */
    public static class ConfigListAdapter extends BaseExpandableListAdapter {
        private ArrayList<CallSettingsGroupDataEntry> configArrayList;
        private LayoutInflater mInflater;
        private Context mContext;

        public ConfigListAdapter(Context context, ArrayList<CallSettingsGroupDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return configArrayList.get(groupPosition).data.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the fixed child ids. They are unique within a group because showList
            // adds each child at most once.
            return configArrayList.get(groupPosition).data.get(childPosition).childId;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder holder;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.configuration_entry, null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) view.findViewById(R.id.label);
                holder.txtLabel2 = (TextView) view.findViewById(R.id.label2);
                holder.txtLabel3 = (TextView) view.findViewById(R.id.label3);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Labels use the row's fixed ids, not its list position. Example: with the domain row
            // hidden and the XSI URL row shown, profile list child 2 is the XSI URL row, child id
            // 3.
            int groupId = configArrayList.get(groupPosition).data.get(childPosition).groupId;
            int childId = configArrayList.get(groupPosition).data.get(childPosition).childId;

            holder.txtLabel1.setText(mContext.getString(featureNames2D[groupId][childId]));
            holder.txtLabel2.setText(configArrayList.get(groupPosition).data.get(childPosition).data);

            // The on text uses the manager's quaternary color and the off text dark red. Anything
            // else, such as unknown or a number, also uses the quaternary color.
            if(holder.txtLabel2.getText().equals(sOn))
                holder.txtLabel2.setTextColor(cTextColor);
            else if(holder.txtLabel2.getText().equals(sOff))
                holder.txtLabel2.setTextColor(0xFF920000);
            else
                holder.txtLabel2.setTextColor(cTextColor);

            // A null details value clears the third line of a recycled view.
            holder.txtLabel3.setText(configArrayList.get(groupPosition).data.get(childPosition).details);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return configArrayList.get(groupPosition).data.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return configArrayList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return configArrayList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are plain list positions.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder holder;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.configuration_groupentry, null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) view.findViewById(R.id.label);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // groupLabel is the fixed group id, so titles stay correct when earlier groups are
            // omitted.
            holder.txtLabel1.setText(featureGroups[configArrayList.get(groupPosition).groupLabel]);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private ConfigListAdapter cla = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment take part in options menu callbacks, so onOptionsItemSelected
        // receives the refresh item.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to show the view, so nothing is inflated and none
        // of the setup below runs.
        if (container == null) {
            return null;
        }

        settingsView = inflater.inflate(R.layout.call_settings_tab, container, false);
        // The application object must implement XSIProvider, or this cast throws.
        xsiManager = ((XSIProvider)getActivity().getApplicationContext()).getXSIManager();
        mContext = getActivity();

        serverListener = new ServerStateListener();
        networkStateListener = new NetworkStateListener();
        // Replaces the static task with a fresh, unexecuted one each time a view is created.
        serverTask = new ServerTask();

        // Restores which dialog was open and its half-edited values so onResume can reopen it as
        // it was. A fresh start has no dialog and a default of 3 rings.
        if (savedInstanceState != null) {
            dialogToShow = savedInstanceState.getInt("dialogToShow");
            dialogGroupPos = savedInstanceState.getInt("dialogGroupPos");
            dialogChildPos = savedInstanceState.getInt("dialogChildPos");

            dialogInitText = savedInstanceState.getString("dialogInitText");
            dialogInitActive = savedInstanceState.getBoolean("dialogInitActive");
            dialogInitRingSplash = savedInstanceState.getBoolean("dialogInitRingSplash");
            dialogInitNbRings = savedInstanceState.getInt("dialogInitNbRings");

            bDialogProgress = savedInstanceState.getBoolean("dialogProgress");
        } else {
            dialogToShow = NONE;
            dialogGroupPos = 0;
            dialogChildPos = 0;

            dialogInitText = "";
            dialogInitActive = false;
            dialogInitRingSplash = false;
            dialogInitNbRings = 3;

            bDialogProgress = false;
        }

        // Set before showList and before any getChildView call, since the adapter compares row
        // text against them.
        sOn = getString(R.string.on);
        sOff = getString(R.string.off);
        cTextColor = xsiManager.getQuaternaryColor();

        expandableList = (ExpandableListView) settingsView.findViewById(R.id.callsettingslist);
        // A view made again for this fragment needs its own adapter.
        cla = null;
        // The first build; groups start collapsed, so feature rows read unknown until a group is
        // expanded.
        showList();

        // Rebuilding on expand fills in the values that showList leaves unknown while a group is
        // collapsed.
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                showList();
            }
        });

        expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
                                           long id) {
                boolean result = false;
                // Debuggable builds only: long press on the second row with only the profile group expanded
                if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
                    // pos is a flat list position. With group 0 expanded and groups 1 to 4
                    // collapsed, position 0 is the profile header and 1 is its first row, the
                    // username.
                    if(expandableList.isGroupExpanded(0) && !expandableList.isGroupExpanded(1) &&
                            !expandableList.isGroupExpanded(2) &&
                            !expandableList.isGroupExpanded(3) &&
                            !expandableList.isGroupExpanded(4) &&
                            pos == 1) {
                        showBrandingDialog();
                        // Returning true consumes the long press; false lets the list handle it as
                        // usual.
                        result = true;
                    }
                }

                return result;
            }

        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Get the group and child positions in the list:
                int groupPos = cla.configArrayList.get(groupPosition).data.get(childPosition).groupId;
                // The click reports list positions. The row's stored fixed ids decide which
                // feature was tapped, because hidden rows and groups shift positions.
                int childPos = cla.configArrayList.get(groupPosition).data.get(childPosition).childId;
                switch (groupPos) {
                    case FEATURE_GROUP_PROFILE:
                        if (FEATURE_CHILD_USERNAME == childPos) {
                            // Tapping the username shows the server version string from the
                            // manager.
                            Toast.makeText(getActivity(), xsiManager.getBroadWorksVersion(), Toast.LENGTH_LONG).show();
                        }
                        if (FEATURE_CHILD_DOMAIN == childPos) {
                            String text = "Data sent: ";
                            // Counts above 10000 bytes are shown in Kb by integer division: 20480
                            // bytes reads 20Kb, while 9000 reads 9000 bytes. The message ends with
                            // the time counting started.
                            if (xsiManager.dataSent() > 10000) {
                                text = text + Integer.toString(xsiManager.dataSent() / 1024) + "Kb\nData received: ";
                            } else {
                                text = text + Integer.toString(xsiManager.dataSent()) + " bytes\nData received: ";
                            }
                            if (xsiManager.dataReceived() > 10000) {
                                text = text + Integer.toString(xsiManager.dataReceived() / 1024) + "Kb\nSince "
                                        + xsiManager.startTimeForDataUsage();
                            } else {
                                text = text + Integer.toString(xsiManager.dataReceived()) + " bytes\nSince "
                                        + xsiManager.startTimeForDataUsage();
                            }
                            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        }
                        if (FEATURE_CHILD_THISMOBILENUMBER == childPos) {
                            Toast.makeText(getActivity(), getString(R.string.edit_device_number), Toast.LENGTH_LONG).show();
                        }
                        if (FEATURE_CHILD_ACTIVESYNC == childPos) {
                            Intent i = new Intent(mContext, ActiveSyncSettingsActivity.class);
                            // The request codes for these two screens, 401 and 402, equal the
                            // profile row's feature table values.
                            startActivityForResult(i, 401);
                        }

                        if (FEATURE_CHILD_LDAP == childPos) {
                            Intent i = new Intent(mContext, LDAPSettingsActivity.class);
                            startActivityForResult(i, 402);
                        }
                        break;
                    case FEATURE_GROUP_INCOMINGCALLS: {
                        //Handle simultaneous ring / sequential ring separately
                        if (FEATURE_CHILD_SIMRING == childPos) {
                            // The ring screens open only once the feature is supported and loaded;
                            // before that the tap does nothing.
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, SimultaneousRingActivity.class);
                                startActivityForResult(i, 211);
                            }
                            break;
                        }

                        if (FEATURE_CHILD_SEQRING == childPos) {
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, SequentialRingActivity.class);
                                startActivityForResult(i, 213);
                            }
                            break;
                        }

                        //Show the config dialog
                        if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                            // This covers DND and the four forwarding rows. showConfigDialog reads
                            // the loaded data as CallForwardData, so it is opened only once the
                            // feature is loaded.
                            showConfigDialog(groupPos, childPos);
                        }
                        break;
                    }
                    case FEATURE_GROUP_OUTGOINGCALLS: {
                        // The call option is a local setting with no feature to load, so its
                        // dialog opens directly.
                        if (FEATURE_CHILD_OUTGOINGCALLOPTIONS == childPos) {
                            showOutgoingCallOptionDialog();
                            break;
                        }
                        //Show the config dialog
                        if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                            showConfigDialog(groupPos, childPos);
                        }
                        break;
                    }
                    case FEATURE_GROUP_CALLCONTROL: {
                        // Remote office uses the same CallForwardData dialog as forwarding; the
                        // other two rows open their own screens.
                        if (FEATURE_CHILD_REMOTEOFFICE == childPos) {
                            //Show the config dialog
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                showConfigDialog(groupPos, childPos);
                            }
                        }
                        if (FEATURE_CHILD_BROADWORKSANYWHERE == childPos) {
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, BroadWorksAnywhereActivity.class);
                                startActivityForResult(i, 207);
                            }
                        }
                        if (FEATURE_CHILD_BROADWORKSMOBILITY == childPos) {
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, BroadWorksMobilityActivity.class);
                                startActivityForResult(i, 208);
                            }
                        }
                        break;
                    }
                    case FEATURE_GROUP_CALLCENTER: {
                        // The request code 216 is the call center's feature id, which onResume
                        // also clears on each resume.
                        if (FEATURE_CHILD_CALLCENTER == childPos) {
                            //Show the screen
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, CallCenterActivity.class);
                                startActivityForResult(i, 216);
                            }
                        }
                        break;
                    }
                    case FEATURE_GROUP_MESSAGING: {
                        if (FEATURE_CHILD_VOICEMANAGEMENT == childPos) {
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, VoiceManagementActivity.class);
                                startActivityForResult(i, 214);
                            }
                        }
                        if (FEATURE_CHILD_VOICEGREETINGS == childPos) {
                            if (xsiManager.isFeatureSupported(featureSetCommands2D[groupPos][childPos]) &&
                                    xsiManager.isFeatureLoaded(featureSetCommands2D[groupPos][childPos])) {
                                Intent i = new Intent(mContext, VoiceGreetingsActivity.class);
                                startActivityForResult(i, 220);
                            }
                        }
                        break;
                    }
                }
                // Returning false leaves the click unconsumed, so the list's default click
                // handling still runs.
                return false;
            }
        });

        swipeView = (SwipeRefreshLayout) settingsView.findViewById(R.id.swipe);
        swipeView.setColorSchemeColors(getResources().getColor(R.color.primary));

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Refresh drops every cached feature and asks the manager to load again. showList
                // then runs on the cleared data, and the spinner is stopped at once rather than
                // when loading ends.
                xsiManager.clearAllFeaturesData();

                xsiManager.postLoad(0);

                showList();

                swipeView.setRefreshing(false);
            }
        });

        // The group indicator occupies the rightmost 110 pixels, for example 970 to 1080 on a
        // display 1080 pixels wide. The relative variant exists only from API level 18, so older
        // versions use the absolute one.
        int displayWidth = expandableList.getContext().getResources().getDisplayMetrics().widthPixels;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expandableList.setIndicatorBounds(displayWidth-110, displayWidth);
        } else {
            expandableList.setIndicatorBoundsRelative(displayWidth - 110, displayWidth);
        }

        return settingsView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything here needs a logged-in manager. When logged out, no receivers are registered
        // and no dialog is reopened.
        if(xsiManager.isLoggedIn()) {

            // Clears feature 216, the call center entry in the table, so its state is fetched
            // again rather than shown from cache.
            xsiManager.clearFeaturesData(216);

            // Supported-features broadcasts rebuild the list through ServerStateListener;
            // connectivity broadcasts go to NetworkStateListener.
            getActivity().registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));
            //Check if device has connectivity
            getActivity().registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            showList();

            // Reopens the dialog recorded in dialogToShow. showConfigDialog sees CONFIGOPTION and
            // keeps the restored values instead of reseeding them from server data.
            if (dialogToShow == CONFIGOPTION) {
                this.showConfigDialog(dialogGroupPos, dialogChildPos);
            }

            if (dialogToShow == CALLOPTION) {
                this.showOutgoingCallOptionDialog();
            }

            if (dialogToShow == BRANDING) {
                this.showBrandingDialog();
            }

            // If bDialogProgress is set, for example restored from the saved state, a new
            // non-cancelable progress dialog is shown.
            if(bDialogProgress) {
                serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The keys must match those read back in onCreateView.
        outState.putInt("dialogToShow", dialogToShow);
        outState.putInt("dialogGroupPos", dialogGroupPos);
        outState.putInt("dialogChildPos", dialogChildPos);

        outState.putString("dialogInitText", dialogInitText);
        outState.putBoolean("dialogInitActive", dialogInitActive);
        outState.putBoolean("dialogInitRingSplash", dialogInitRingSplash);
        outState.putInt("dialogInitNbRings", dialogInitNbRings);

        outState.putBoolean("dialogProgress", bDialogProgress);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        //Dismiss the progress dialog in any case
        try {
            // dismiss can throw IllegalArgumentException when the dialog's window is already
            // detached; the error is ignored and the references are cleared anyway.
            if (serverDialog != null)
                serverDialog.dismiss();
        } catch (IllegalArgumentException e) {
        }
        serverDialog = null;
        bDialogProgress = false;

        try {
            if (configDialog != null) {
                configDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
        }
        configDialog = null;

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as when onResume skipped registration while logged out.
            getActivity().unregisterReceiver(serverListener);
        } catch (IllegalArgumentException e) {
        }
        try {
            getActivity().unregisterReceiver(networkStateListener);
        } catch (IllegalArgumentException e) {
        }

        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_settings_refresh:
                // Same refresh sequence as the swipe gesture.
                xsiManager.clearAllFeaturesData();

                xsiManager.postLoad(0);

                showList();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the dialog for forwarding-style features: an on/off toggle, a number field, a
     * ring-splash box and a ring count, showing only the controls the feature uses. OK sends the
     * current values through a new ServerTask. The feature's data must already be loaded, since it
     * is read as CallForwardData.
     */
    private void showConfigDialog(final int groupPos, final int childPos) {

        final int feature = featureSetCommands2D[groupPos][childPos];
        final CallForwardData data = (CallForwardData)xsiManager.getFeatureData(feature);

        // On a first open, the edit state is seeded from the server values. When reopening after a
        // pause or restore, dialogToShow is already CONFIGOPTION and the user's unsaved values are
        // kept.
        if (dialogToShow != CONFIGOPTION) {
            dialogInitActive = data.isActive();
            dialogInitText = data.getForwardNumber();
            dialogInitRingSplash = data.isRingSplashEnabled();
            dialogInitNbRings = data.getNbRings();
        }

        dialogGroupPos = groupPos;
        dialogChildPos= childPos;

        if (this.configDialog != null)
            this.configDialog.dismiss();

        this.configDialog = new CustomAlertDialog(mContext);
        TextView title = new TextView(getActivity());
        title.setBackgroundColor(xsiManager.getPrimaryColor());
        title.setTextColor(Color.WHITE);
        title.setText(mContext.getString(featureNames2D[groupPos][childPos]));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setPadding(10, 12, 10, 12);
        this.configDialog.setCustomTitle(title);
        this.configDialog.setCancelable(true);
        this.configDialog.setCanceledOnTouchOutside(true);

        final ToggleButton tb = new ToggleButton(getActivity());
        tb.setTextColor(Color.BLACK);
        tb.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The toggle is seeded before its listener is attached, so setting the initial state does
        // not run the number check.
        tb.setChecked(dialogInitActive);

        TextView tv = new TextView(getActivity());
        tv.setText(getString(R.string.phonenumber));
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        tv.setPadding(10, 20, 10, 3);
        final EditText ed = new EditText(getActivity());
        ed.setPadding(10, 0, 10, 0);
        ed.setHint(R.string.numberremind);
        ed.setInputType(InputType.TYPE_CLASS_PHONE);
        // Setting the text before adding the watcher does not change dialogInitText, which already
        // holds this value.
        ed.setText(dialogInitText);
        ed.setSelection(ed.getText().length());

        TextWatcher textWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                dialogInitText = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        };
        // Each edit is copied into dialogInitText, so the value survives a restore and is what OK
        // sends.
        ed.addTextChangedListener(textWatcher);



        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                dialogInitActive = isChecked;

                // Turning the feature on needs a valid number, checked with isGlobalPhoneNumber,
                // when the number field is visible. Otherwise a toast appears and the toggle
                // reverts. The DND and hide-number dialogs hide the field and skip the check. The
                // check runs only on toggling.
                if(isChecked
                        && ed.isShown()
                        && !PhoneNumberUtils.isGlobalPhoneNumber(ed.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.invalidphonenumber), Toast.LENGTH_LONG).show();
                    tb.setChecked(false);
                    dialogInitActive = false;
                }
            }
        });


        final CheckBox cb = new CheckBox(getActivity());
        cb.setText(getString(R.string.ringsplash));
        cb.setTextColor(Color.BLACK);
        cb.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cb.setChecked(dialogInitRingSplash);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dialogInitRingSplash = isChecked;
            }
        });

        TextView tvsp = new TextView(getActivity());
        tvsp.setText(getString(R.string.nb_rings));
        tvsp.setTextColor(Color.BLACK);
        tvsp.setTextSize(16);
        tvsp.setPadding(10, 20, 10, 3);
        final Spinner sp = new Spinner(getActivity());
        // The choices skip "1", so a count n from 2 to 20 sits at index n - 1. Example: 3 rings
        // selects index 2, "3". The selection listener parses the chosen text back into
        // dialogInitNbRings.
        List<String> listBaseNbRings = Arrays.asList("0", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listBaseNbRings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);
        sp.setSelection(dialogInitNbRings - 1);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                dialogInitNbRings = Integer.parseInt((String) sp.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //For older version
        final EditText edNbRings = new EditText(mContext);
        // Text-field alternative to the spinner, added in its place below Honeycomb.
        edNbRings.setPadding(10, 0, 10, 0);
        edNbRings.setInputType(InputType.TYPE_CLASS_NUMBER);
        edNbRings.setText(String.valueOf(dialogInitNbRings));

        TextWatcher textWatcherNbRings = new TextWatcher() {

            // Normalises a typed count to the spinner's range. Empty becomes 0, unparsable text
            // such as too many digits for an int becomes 3, above 20 becomes 20, 1 becomes 2, and
            // negatives become 0. Example: "25" stores 20, and "1" stores 2.
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    try {
                         dialogInitNbRings = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        dialogInitNbRings = 3;
                    }
                } else {
                    dialogInitNbRings = 0;
                }

                if(dialogInitNbRings > 20)
                    dialogInitNbRings = 20;

                if(dialogInitNbRings == 1)
                    dialogInitNbRings = 2;

                if(dialogInitNbRings < 0)
                    dialogInitNbRings = 0;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        };
        edNbRings.addTextChangedListener(textWatcherNbRings);


        // The feature id chooses the controls; the toggle is always present. 200 (DND) adds only
        // ring splash, and 201 adds ring splash and the number. 202 adds the number and ring
        // count, 206 (hide number) shows the toggle alone, and the remaining ids add only the
        // number.
        switch (feature) {
            case 200:
                cb.setVisibility(View.VISIBLE);

                sp.setVisibility(View.GONE);
                edNbRings.setVisibility(View.GONE);
                tvsp.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                ed.setVisibility(View.GONE);
                // Clearing the hidden number also empties dialogInitText through the watcher, so
                // these requests carry an empty number.
                ed.setText(null);

                break;
            case 201:
                cb.setVisibility(View.VISIBLE);
                tvsp.setVisibility(View.GONE);
                sp.setVisibility(View.GONE);
                edNbRings.setVisibility(View.GONE);
                break;
            case 202:
                cb.setVisibility(View.GONE);
                tvsp.setVisibility(View.VISIBLE);
                sp.setVisibility(View.VISIBLE);
                edNbRings.setVisibility(View.VISIBLE);
                break;
            case 206:
                cb.setVisibility(View.GONE);
                tvsp.setVisibility(View.GONE);
                sp.setVisibility(View.GONE);
                edNbRings.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                ed.setVisibility(View.GONE);
                ed.setText(null);
                break;
            default :
                cb.setVisibility(View.GONE);
                tvsp.setVisibility(View.GONE);
                sp.setVisibility(View.GONE);
                edNbRings.setVisibility(View.GONE);
                break;
        }

        LinearLayout llay = new LinearLayout(getActivity());
        llay.setOrientation(LinearLayout.VERTICAL);
        llay.addView(tb);
        llay.addView(tv);
        llay.addView(ed);
        llay.addView(cb);
        llay.addView(tvsp);

        // Below Honeycomb the ring count uses the text field, and from Honeycomb on the spinner.
        // Their visibility was set together above, so whichever one is added follows the feature's
        // rules.
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            llay.addView(edNbRings);
        else
            llay.addView(sp);

        llay.setPadding(10, 30, 10, 30);

        llay.setBackgroundColor(Color.WHITE);
        llay.setGravity(Gravity.CENTER);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(llay);

        this.configDialog.setView(scroll);
        this.configDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each OK makes a new task after cancelling any previous one. The five
                        // strings are parsed back in doInBackground in exactly this order.
                        if (serverTask != null) {
                            serverTask.cancel(true);
                        }
                        serverTask = new ServerTask();
                        serverTask.execute(String.valueOf(feature),
                                String.valueOf(dialogInitActive),
                                dialogInitText,
                                String.valueOf(dialogInitRingSplash),
                                String.valueOf(dialogInitNbRings));
                        // Clearing the id stops onResume from reopening the dialog once it has
                        // been answered.
                        dialogToShow = NONE;
                    }
                });
        this.configDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogToShow = NONE;
                    }
                });
        this.configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogToShow = NONE;
            }
        });
        // Set just before show, so a pause or restore while the dialog is open reopens it with the
        // same values.
        dialogToShow = CONFIGOPTION;
        this.configDialog.show();
    }

    /**
     * Lists the outgoing call methods the manager reports as supported, checks the current one,
     * and applies a tapped choice at once. There are no OK or Cancel buttons; tapping an option
     * closes the dialog.
     */
    private void showOutgoingCallOptionDialog() {

        dialogToShow = CALLOPTION;

        if (this.configDialog != null)
            this.configDialog.dismiss();

        this.configDialog = new CustomAlertDialog(mContext);
        TextView title = new TextView(getActivity());
        title.setBackgroundColor(xsiManager.getPrimaryColor());
        title.setTextColor(Color.WHITE);
        // This setText overload takes the string resource id directly.
        title.setText(featureNames2D[FEATURE_GROUP_OUTGOINGCALLS][FEATURE_CHILD_OUTGOINGCALLOPTIONS]);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setPadding(10, 12, 10, 12);
        this.configDialog.setCustomTitle(title);
        this.configDialog.setCancelable(true);
        this.configDialog.setCanceledOnTouchOutside(true);

        final RadioGroup rg = new RadioGroup(getActivity());
        rg.setOrientation(RadioGroup.VERTICAL);
        final RadioButton rSystemdefault = new RadioButton(getActivity());
        final RadioButton rCallthrough = new RadioButton(getActivity());
        final RadioButton rCallback = new RadioButton(getActivity());
        final RadioButton rVoIP = new RadioButton(getActivity());
        final RadioButton rAsk = new RadioButton(getActivity());
        rg.addView(rSystemdefault);
        rg.addView(rCallthrough);
        rg.addView(rCallback);
        rg.addView(rVoIP);
        rg.addView(rAsk);
        rg.setPadding(30, 0, 30, 0);

        // All options start hidden, and only those accepted by isCallOptionSupported are made
        // visible.
        rSystemdefault.setVisibility(View.GONE);
        rCallthrough.setVisibility(View.GONE);
        rCallback.setVisibility(View.GONE);
        rVoIP.setVisibility(View.GONE);
        rAsk.setVisibility(View.GONE);

        if(xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_SYSTEMDEFAULT)) {
            rSystemdefault.setText(getString(R.string.callsettings_use_system_dialer));
            rSystemdefault.setVisibility(View.VISIBLE);
            rSystemdefault.setTextColor(Color.BLACK);
        }
        if(xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH)) {
            rCallthrough.setText(getString(R.string.callsettings_use_mobilelink_call_through));
            rCallthrough.setVisibility(View.VISIBLE);
            rCallthrough.setTextColor(Color.BLACK);
        }
        if(xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKCALLBACK)) {
            rCallback.setText(getString(R.string.callsettings_use_mobilelink_call_back));
            rCallback.setVisibility(View.VISIBLE);
            rCallback.setTextColor(Color.BLACK);
        }
        if(xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKVOIP)) {
            rVoIP.setText(getString(R.string.callsettings_use_mobilelink_voip));
            rVoIP.setVisibility(View.VISIBLE);
            rVoIP.setTextColor(Color.BLACK);
        }
        if(xsiManager.isCallOptionSupported(XSIManager.CALLOPTION_MOBILELINKASK)) {
            rAsk.setText(getString(R.string.callsettings_use_mobilelink_ask));
            rAsk.setVisibility(View.VISIBLE);
            rAsk.setTextColor(Color.BLACK);
        }

        // Any value not matched below, including the system default itself, checks the system
        // default button, matching the list's fallback text.
        rg.clearCheck();
        rg.setBackgroundColor(Color.WHITE);

        //Check the currently selected option
        switch(xsiManager.getOutgoingCallOption()) {
            case XSIManager.CALLOPTION_MOBILELINKASK:
                rSystemdefault.setChecked(false);
                rCallthrough.setChecked(false);
                rCallback.setChecked(false);
                rVoIP.setChecked(false);
                rAsk.setChecked(true);
                break;
            case XSIManager.CALLOPTION_MOBILELINKVOIP:
                rSystemdefault.setChecked(false);
                rCallthrough.setChecked(false);
                rCallback.setChecked(false);
                rVoIP.setChecked(true);
                rAsk.setChecked(false);
                break;
            case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
                rSystemdefault.setChecked(false);
                rCallthrough.setChecked(false);
                rCallback.setChecked(true);
                rVoIP.setChecked(false);
                rAsk.setChecked(false);
                break;
            case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
                rSystemdefault.setChecked(false);
                rCallthrough.setChecked(true);
                rCallback.setChecked(false);
                rVoIP.setChecked(false);
                rAsk.setChecked(false);
                break;
            default:
                rSystemdefault.setChecked(true);
                rCallthrough.setChecked(false);
                rCallback.setChecked(false);
                rVoIP.setChecked(false);
                rAsk.setChecked(false);
                break;
        }

        rSystemdefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton)view;
                configDialog.dismiss();
                dialogToShow = NONE;
                // The option is stored only if the button is checked. The list is rebuilt
                // afterwards so the outgoing call row shows the current label.
                if (rb.isChecked()) {
                    xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_SYSTEMDEFAULT);
                }
                showList();
            }
        });

        rCallthrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton)view;
                configDialog.dismiss();
                dialogToShow = NONE;
                if (rb.isChecked()) {
                    xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH);
                }
                showList();
            }
        });

        rCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton)view;
                configDialog.dismiss();
                dialogToShow = NONE;
                // The callback option differs: the list is rebuilt only when the option is stored.
                // A further dialog about this device then follows when updateCallOptionSupported
                // returns true.
                if (rb.isChecked()) {
                    xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKCALLBACK);
                    showList();
                    if(xsiManager.updateCallOptionSupported()) {
                        xsiManager.backgroundDialogHandler().showCallbackThisDeviceDialog();
                    }
                }
            }
        });

        rVoIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton)view;
                configDialog.dismiss();
                dialogToShow = NONE;
                if (rb.isChecked()) {
                    xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKVOIP);
                }
                showList();
            }
        });

        rAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton rb = (RadioButton)view;
                configDialog.dismiss();
                dialogToShow = NONE;
                if (rb.isChecked()) {
                    xsiManager.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKASK);
                }
                showList();
            }
        });

        rg.setPadding(10, 30, 10, 30);

        this.configDialog.setView(rg);
        this.configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogToShow = NONE;
            }
        });
        this.configDialog.show();
    }


    /**
     * Branding editor reached only from the long press in debuggable builds. It shows the
     * manager's branding texts, colors and display flags and writes them back on OK.
     */
    private void showBrandingDialog() {

        dialogToShow = BRANDING;

        if (this.configDialog != null)
            this.configDialog.dismiss();

        this.configDialog = new CustomAlertDialog(mContext);
        TextView title = new TextView(getActivity());
        title.setBackgroundColor(Color.DKGRAY);
        title.setTextColor(Color.WHITE);
        title.setText("Branding flags");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setPadding(10, 12, 10, 12);
        this.configDialog.setCustomTitle(title);


        TextView tv_brand = new TextView(getActivity());
        tv_brand.setText("Brand Name");
        final EditText ed_brand = new EditText(getActivity());
        ed_brand.setText(xsiManager.getBrandName());

        TextView tv_brandURL = new TextView(getActivity());
        tv_brandURL.setText("Help Website");
        final EditText ed_brandURL = new EditText(getActivity());
        ed_brandURL.setText(xsiManager.getHelpURL());


        TextView tv_product = new TextView(getActivity());
        tv_product.setText("Product Name");
        final EditText ed_product = new EditText(getActivity());
        ed_product.setText(xsiManager.getAppName());

        TextView tv_userDomain = new TextView(getActivity());
        tv_userDomain.setText("User Domain");
        final EditText ed_userDomain = new EditText(getActivity());
        ed_userDomain.setText(xsiManager.getUserDomain());

        TextView tv_server = new TextView(getActivity());
        tv_server.setText("Server URL");
        final EditText ed_server = new EditText(getActivity());
        ed_server.setText(xsiManager.getServerUrl());

        TextView tv_service = new TextView(getActivity());
        tv_service.setText("Service URL");
        final EditText ed_service = new EditText(getActivity());
        ed_service.setText(xsiManager.getXSIUrl());

        TextView tv_sms = new TextView(getActivity());
        tv_sms.setText("MSG/SMS Package Name");
        final EditText ed_sms = new EditText(getActivity());
        ed_sms.setText(xsiManager.getSMSPackageName());

        TextView tv1 = new TextView(getActivity());
        tv1.setText("Primary color");
        tv1.setTextColor(Color.WHITE);
        tv1.setBackgroundColor(xsiManager.getPrimaryColor());
        tv1.setPadding(10, 10, 10, 10);
        final EditText ed1 = new EditText(getActivity());
        // The mask drops the alpha byte so the color prints as six hex digits: 0xFF2196F3 becomes
        // "#2196F3". The color fields are disabled and are not written back on OK.
        String strColor = String.format("#%06X", (0xFFFFFF & xsiManager.getPrimaryColor()));
        ed1.setText(strColor);
        ed1.setEnabled(false);

        TextView tv2 = new TextView(getActivity());
        tv2.setText("Secondary color");
        tv2.setTextColor(Color.WHITE);
        tv2.setBackgroundColor(xsiManager.getSecondaryColor());
        tv2.setPadding(10, 10, 10, 10);
        final EditText ed2 = new EditText(getActivity());
        strColor = String.format("#%06X", (0xFFFFFF & xsiManager.getSecondaryColor()));
        ed2.setText(strColor);
        ed2.setEnabled(false);

        TextView tv3 = new TextView(getActivity());
        tv3.setText("Tertiary color");
        tv3.setTextColor(Color.BLACK);
        tv3.setBackgroundColor(xsiManager.getTertiaryColor());
        tv3.setPadding(10, 10, 10, 10);
        final EditText ed3 = new EditText(getActivity());
        strColor = String.format("#%06X", (0xFFFFFF & xsiManager.getTertiaryColor()));
        ed3.setText(strColor);
        ed3.setEnabled(false);


        // Each checkbox mirrors one manager flag and is written back to the same flag in the OK
        // handler, so the two lists must stay paired.
        final CheckBox tb1 = new CheckBox(getActivity());
        tb1.setTextColor(Color.BLACK);
        tb1.setText("Show Advance Login");
        tb1.setChecked(xsiManager.showAdvancedLogin());
        tb1.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb2 = new CheckBox(getActivity());
        tb2.setTextColor(Color.BLACK);
        tb2.setText("Show Server URL");
        tb2.setChecked(xsiManager.showServerURL());
        tb2.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb3 = new CheckBox(getActivity());
        tb3.setTextColor(Color.BLACK);
        tb3.setText("Show XSI URL");
        tb3.setChecked(xsiManager.showXSIURL());
        tb3.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb4 = new CheckBox(getActivity());
        tb4.setTextColor(Color.BLACK);
        tb4.setText("Show DND");
        tb4.setChecked(xsiManager.showDND());
        tb4.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb5 = new CheckBox(getActivity());
        tb5.setTextColor(Color.BLACK);
        tb5.setText("Show Call Forward");
        tb5.setChecked(xsiManager.showCallForward());
        tb5.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb6 = new CheckBox(getActivity());
        tb6.setTextColor(Color.BLACK);
        tb6.setText("Show Caller ID");
        tb6.setChecked(xsiManager.showCallID());
        tb6.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb7 = new CheckBox(getActivity());
        tb7.setTextColor(Color.BLACK);
        tb7.setText("Show Remote Office");
        tb7.setChecked(xsiManager.showRemoteOffice());
        tb7.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb8 = new CheckBox(getActivity());
        tb8.setTextColor(Color.BLACK);
        tb8.setText("Show BroadWorks Anywhere");
        tb8.setChecked(xsiManager.showBWA());
        tb8.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb9 = new CheckBox(getActivity());
        tb9.setTextColor(Color.BLACK);
        tb9.setText("Show BroadWorks Mobility");
        tb9.setChecked(xsiManager.showBWM());
        tb9.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb10 = new CheckBox(getActivity());
        tb10.setTextColor(Color.BLACK);
        tb10.setText("Show Mobility Call Control");
        tb10.setChecked(xsiManager.showBWMCallControl());
        tb10.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb11 = new CheckBox(getActivity());
        tb11.setTextColor(Color.BLACK);
        tb11.setText("Show Mobility Diversion Inhibitor");
        tb11.setChecked(xsiManager.showBWMDiversionInhibitor());
        tb11.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb12 = new CheckBox(getActivity());
        tb12.setTextColor(Color.BLACK);
        tb12.setText("Show Mobility Answer Confirmation");
        tb12.setChecked(xsiManager.showBWMAnswerConfirmation());
        tb12.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb13 = new CheckBox(getActivity());
        tb13.setTextColor(Color.BLACK);
        tb13.setText("Show Simultaneous Ring");
        tb13.setChecked(xsiManager.showSimRing());
        tb13.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb14 = new CheckBox(getActivity());
        tb14.setTextColor(Color.BLACK);
        tb14.setText("Show Sequential Ring");
        tb14.setChecked(xsiManager.showSeqRing());
        tb14.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb15 = new CheckBox(getActivity());
        tb15.setTextColor(Color.BLACK);
        tb15.setText("Show Calls history");
        tb15.setChecked(xsiManager.showCallHistory());
        tb15.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb16 = new CheckBox(getActivity());
        tb16.setTextColor(Color.BLACK);
        tb16.setText("Show Directories");
        tb16.setChecked(xsiManager.showDirectories());
        tb16.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb17 = new CheckBox(getActivity());
        tb17.setTextColor(Color.BLACK);
        tb17.setText("Show ActiveSync Directory");
        tb17.setChecked(xsiManager.showActiveSync());
        tb17.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb18 = new CheckBox(getActivity());
        tb18.setTextColor(Color.BLACK);
        tb18.setText("Show LDAP Directory");
        tb18.setChecked(xsiManager.showLDAP());
        tb18.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb19 = new CheckBox(getActivity());
        tb19.setTextColor(Color.BLACK);
        tb19.setText("Show Call Center");
        tb19.setChecked(xsiManager.showCallCenter());
        tb19.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb20 = new CheckBox(getActivity());
        tb20.setTextColor(Color.BLACK);
        tb20.setText("Show CallThrough");
        tb20.setChecked(xsiManager.showCallThrough());
        tb20.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb21 = new CheckBox(getActivity());
        tb21.setTextColor(Color.BLACK);
        tb21.setText("Show Mobility Alert for Group Paging");
        tb21.setChecked(xsiManager.showBWMAlertForGroupPaging());
        tb21.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb22 = new CheckBox(getActivity());
        tb22.setTextColor(Color.BLACK);
        tb22.setText("Show Anywhere Call Control");
        tb22.setChecked(xsiManager.showBWACallControl());
        tb22.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb23 = new CheckBox(getActivity());
        tb23.setTextColor(Color.BLACK);
        tb23.setText("Show Anywhere Diversion Inhibitor");
        tb23.setChecked(xsiManager.showBWADiversionInhibitor());
        tb23.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb24 = new CheckBox(getActivity());
        tb24.setTextColor(Color.BLACK);
        tb24.setText("Show Anywhere Answer Confirmation");
        tb24.setChecked(xsiManager.showBWAAnswerConfirmation());
        tb24.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb25 = new CheckBox(getActivity());
        tb25.setTextColor(Color.BLACK);
        tb25.setText("Show Visual Voice Mail");
        tb25.setChecked(xsiManager.showVisualVoiceMail());
        tb25.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb26 = new CheckBox(getActivity());
        tb26.setTextColor(Color.BLACK);
        tb26.setText("Show Visual Voice Mail XSI Errors");
        tb26.setChecked(xsiManager.showVoiceMailXsiErrors());
        tb26.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb27 = new CheckBox(getActivity());
        tb27.setTextColor(Color.BLACK);
        tb27.setText("Identify Enterprise Call");
        tb27.setChecked(xsiManager.identifyEnterpriseCall());
        tb27.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb28 = new CheckBox(getActivity());
        tb28.setTextColor(Color.BLACK);
        tb28.setText("Enable Crashlytics");
        tb28.setChecked(xsiManager.enableCrashlytics());
        tb28.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox tb29 = new CheckBox(getActivity());
        tb29.setTextColor(Color.BLACK);
        tb29.setText("Show CallBack");
        tb29.setChecked(xsiManager.showCallBack());
        tb29.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Labels, fields and checkboxes are stacked in display order inside a scroll view so the
        // long form can scroll.
        LinearLayout llay = new LinearLayout(getActivity());
        llay.setOrientation(LinearLayout.VERTICAL);
        llay.addView(tv_brand);
        llay.addView(ed_brand);
        llay.addView(tv_brandURL);
        llay.addView(ed_brandURL);
        llay.addView(tv_product);
        llay.addView(ed_product);
        llay.addView(tv_userDomain);
        llay.addView(ed_userDomain);
        llay.addView(tv_server);
        llay.addView(ed_server);
        llay.addView(tv_service);
        llay.addView(ed_service);
        llay.addView(tv_sms);
        llay.addView(ed_sms);
        llay.addView(tv1);
        llay.addView(ed1);
        llay.addView(tv2);
        llay.addView(ed2);
        llay.addView(tv3);
        llay.addView(ed3);
        llay.addView(tb1);
        llay.addView(tb2);
        llay.addView(tb3);
        llay.addView(tb4);
        llay.addView(tb5);
        llay.addView(tb6);
        llay.addView(tb7);
        llay.addView(tb8);
        llay.addView(tb9);
        llay.addView(tb10);
        llay.addView(tb11);
        llay.addView(tb12);
        llay.addView(tb13);
        llay.addView(tb14);
        llay.addView(tb15);
        llay.addView(tb16);
        llay.addView(tb17);
        llay.addView(tb18);
        llay.addView(tb19);
        llay.addView(tb20);
        llay.addView(tb21);
        llay.addView(tb22);
        llay.addView(tb23);
        llay.addView(tb24);
        llay.addView(tb25);
        llay.addView(tb26);
        llay.addView(tb27);
        llay.addView(tb28);
        llay.addView(tb29);

        llay.setPadding(10, 20, 10, 20);

        llay.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(llay);

        this.configDialog.setView(scroll);
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // end it.
        this.configDialog.setCancelable(false);
        this.configDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes every text field and all 29 flags back to the manager. The list
                        // is not rebuilt here, so row visibility changes take effect on the next
                        // showList.
                        xsiManager.setBrandName(ed_brand.getText().toString());
                        xsiManager.setHelpURL(ed_brandURL.getText().toString());
                        xsiManager.setAppName(ed_product.getText().toString());
                        xsiManager.setUserDomain(ed_userDomain.getText().toString());
                        xsiManager.setServerUrl(ed_server.getText().toString());
                        xsiManager.setXSIUrl(ed_service.getText().toString());
                        xsiManager.setSMSPackageName(ed_sms.getText().toString());

                        xsiManager.showAdvancedLogin(tb1.isChecked());
                        xsiManager.showServerURL(tb2.isChecked());
                        xsiManager.showXSIURL(tb3.isChecked());
                        xsiManager.showDND(tb4.isChecked());
                        xsiManager.showCallForward(tb5.isChecked());
                        xsiManager.showCallID(tb6.isChecked());
                        xsiManager.showRemoteOffice(tb7.isChecked());
                        xsiManager.showBWA(tb8.isChecked());
                        xsiManager.showBWM(tb9.isChecked());
                        xsiManager.showBWMCallControl(tb10.isChecked());
                        xsiManager.showBWMDiversionInhibitor(tb11.isChecked());
                        xsiManager.showBWMAnswerConfirmation(tb12.isChecked());
                        xsiManager.showSimRing(tb13.isChecked());
                        xsiManager.showSeqRing(tb14.isChecked());
                        xsiManager.showCallHistory(tb15.isChecked());
                        xsiManager.showDirectories(tb16.isChecked());
                        xsiManager.showActiveSync(tb17.isChecked());
                        xsiManager.showLDAP(tb18.isChecked());
                        xsiManager.showCallCenter(tb19.isChecked());
                        xsiManager.showCallThrough(tb20.isChecked());
                        xsiManager.showBWMAlertForGroupPaging(tb21.isChecked());
                        xsiManager.showBWACallControl(tb22.isChecked());
                        xsiManager.showBWADiversionInhibitor(tb23.isChecked());
                        xsiManager.showBWAAnswerConfirmation(tb24.isChecked());
                        xsiManager.showVisualVoiceMail(tb25.isChecked());
                        xsiManager.showVoiceMailXsiErrors(tb26.isChecked());
                        xsiManager.identifyEnterpriseCall(tb27.isChecked());
                        xsiManager.enableCrashlytics(tb28.isChecked());
                        xsiManager.showCallBack(tb29.isChecked());
                        dialogToShow = NONE;
                    }
                });
        this.configDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogToShow = NONE;
                    }
                });
        this.configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogToShow = NONE;
            }
        });
        this.configDialog.show();
    }

    /**
     * ServerTask class
     *
     * This asynchronous task handle server calls
     */
    protected class ServerTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Error state written in doInBackground and read in onPostExecute; feature remembers which
         * cached feature to clear on success.
         */
        public String errorMessage = null;
        public int errorCode = XSIManager.NO_ERROR;
        int feature = 0;

        /**
         * Runs on the UI thread before the request. It resets the error state, rebuilds the list,
         * and replaces any progress dialog with a new non-cancelable one, recording it in
         * bDialogProgress for restores.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = XSIManager.NO_ERROR;

            showList();

            try {
                if (serverDialog != null && serverDialog.isShowing()) {
                    serverDialog.dismiss();
                    serverDialog = null;
                }
            } catch (java.lang.IllegalArgumentException e) {
            }
            bDialogProgress = false;

            serverDialog = ProgressDialog.show(mContext, "", getString(R.string.pleasewait), true, false);
            bDialogProgress = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Parameters arrive as strings in the order the OK handler passes them: feature id,
            // active, number, ring splash, ring count.
            feature = Integer.parseInt(params[0]);
            boolean active = Boolean.parseBoolean(params[1]);
            String number = params[2];
            boolean ringSplash = Boolean.parseBoolean(params[3]);
            int nbRings = Integer.parseInt(params[4]);

            CallForwardData data = new CallForwardData(active, number, ringSplash, nbRings);

            try {
                // Sends the new settings from the background thread. Failures are caught and
                // turned into an error message and code instead of being thrown.
                xsiManager.connect().putCallForwardServicesRequest(feature, data);
            } catch (XsiRequestException e) {
                // Server-side request errors carry their own message and code. Authentication and
                // credential problems map to NO_AUTH, network problems to NO_NETWORK, and any
                // other XsiException to UNKOWN_ERROR.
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

            // Success means only that the error code is still NO_ERROR.
            return (errorCode != XSIManager.NO_ERROR) ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread. A cancelled task does not reach this method, which is why the
            // network receiver dismisses the progress dialog itself.
            try {
                if (serverDialog != null && serverDialog.isShowing()) {
                    serverDialog.dismiss();
                    serverDialog = null;
                }
            } catch (IllegalArgumentException e) {
            }
            bDialogProgress = false;

            if (result) {

                //This will force a reload of the current feature
                xsiManager.clearFeaturesData(feature);

                // The list is rebuilt on the cleared feature, so the row is read from fresh data
                // once loaded.
                showList();
            } else {

                // Failures are reported with the manager's formatted error text. Only NO_AUTH also
                // logs out.
                Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
                if (errorCode == XSIManager.NO_AUTH) {
                    //Credentials rejected or missing: log out
                    xsiManager.doLogout();
                }
            }
        }
    }

    /**
     * Listener for network connectivity changes
     *
     */
    protected class NetworkStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // A missing extra defaults to false and is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            boolean connected = !noConnectivity;

            if (connected) {
                // On a connected broadcast, the manager is asked to check the connection.
                xsiManager.checkConnection(context);
            } else {
                // Losing connectivity cancels any pending request. A cancelled task skips
                // onPostExecute, so its progress dialog is closed here.
                if(serverTask != null) {
                    // Cancelling and nulling the static task lets the next OK start cleanly.
                    serverTask.cancel(true);
                    serverTask = null;
                    try {
                        if (serverDialog != null)
                            serverDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    serverDialog = null;
                    bDialogProgress = false;
                }
            }
        }
    }

    protected class ServerStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // The registered filter already limits delivery to this action; the comparison also
            // ignores any other action.
            if (action.equals(xsiManager.getIntentServiceSupported())) {
                showList();
            }
        }
    }
}
