/*
 * Shows a six-row list of actions for one contact (call number, call extension, My Room, send
 * text, view or add contact, chat ID) and starts the matching action when a row is tapped.
 * onCreate copies the contact's values from the launching intent's extras into fields. Each
 * onResume registers the logout receiver, looks the number up in the local contacts to refresh
 * name and contactid, and calls showList to install or refresh the adapter. The FEATURE_*
 * constants serve as row positions in showList, onListItemClick and getView, so their order fixes
 * the row order. The receiver finishes the activity on a logout broadcast and is unregistered in
 * onPause.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hkbn.mobileoffice.R;

import java.util.ArrayList;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.ContactLookup;
import org.belrito.mobilelinkcore.util.Log;

public class ContactDetailsActivity extends ListActivity {
    private final String TAG = getClass().getSimpleName();

    private ServerStateListener serverListener = null;

    AdapterView.AdapterContextMenuInfo info;
    String name = null;

    /**
     * Number for the FEATURE_CALL row, taken from the "tn" extra; onCreate may clear it to "" when
     * it is short enough to be an extension.
     */
    String tn = null;

    String ext = null;

    String impId = null;

    Long contactid = null;

    String bridgeId = null;

    String roomId = null;

    /**
     * Each value is also a list position: showList adds one label per value from 0 to
     * TOTAL_FEATURES - 1, so row index equals the constant, and TOTAL_FEATURES must stay one past
     * the last feature or trailing rows are not built.
     */
    static final int FEATURE_CALL = 0;
    static final int FEATURE_CALL_EXTENSION = 1;
    static final int FEATURE_MYROOM = 2;
    static final int FEATURE_TEXT = 3;
    static final int FEATURE_CONTACT = 4;
    static final int FEATURE_CHAT = 5;
    static final int TOTAL_FEATURES = 6;

    private XSIManager xsiManager;

    private ContactDetailsListAdapter detailsAdapter = null;

    private Handler mHandler = new Handler();

    /**
     * Only FEATURE_TEXT and FEATURE_CONTACT get "" labels, but the adapter only uses the list for
     * its size; getView reads the activity fields itself, so changing a label here changes nothing
     * shown.
     */
    private void showList() {
        ArrayList<String> labels = new ArrayList<String>();

        for (int i = 0; i < TOTAL_FEATURES; i++) {
            switch (i) {
            case FEATURE_CALL:
                labels.add(tn);
                break;
            case FEATURE_CALL_EXTENSION:
                labels.add(ext);
                break;
            case FEATURE_MYROOM:
                labels.add(bridgeId);
                break;
            case FEATURE_TEXT:
                labels.add("");
                break;
            case FEATURE_CONTACT:
                labels.add("");
                break;
            case FEATURE_CHAT:
                labels.add(impId);
                break;
            }
        }

        // onResume calls this on every resume; the first call creates and installs the adapter,
        // and later calls swap in the new list and notify, so the ListView keeps its adapter.
        if (detailsAdapter == null) {
            detailsAdapter = new ContactDetailsListAdapter(this, labels);
            setListAdapter(detailsAdapter);
        } else {
            detailsAdapter.settingsArrayList = labels;
            detailsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);

        // An empty tn fails isGlobalPhoneNumber, so a tap on an unavailable number does nothing.
        // Both MobileLink options hand the number to MobileLinkActivity as "address"; any other
        // option dials through the system.
        if (pos == FEATURE_CALL && tn != null && PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
            switch (xsiManager.getOutgoingCallOption()) {
            case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
            case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
                Intent callIntent = new Intent(ContactDetailsActivity.this, MobileLinkActivity.class);
                callIntent.putExtra("address", tn);
                startActivity(callIntent);
                break;
            default:
                initiateNativeCall(tn);
                break;
            }
        }

        // Unlike the number row, an extension is never dialled natively: with
        // CALLOPTION_SYSTEMDEFAULT the tap is ignored, matching the greyed icon getView shows for
        // that case.
        if (pos == FEATURE_CALL_EXTENSION) {
            if (ext != null && PhoneNumberUtils.isGlobalPhoneNumber(ext)
                    && xsiManager.getOutgoingCallOption() != XSIManager.CALLOPTION_SYSTEMDEFAULT) {
                Intent callIntent = new Intent(ContactDetailsActivity.this, MobileLinkActivity.class);
                callIntent.putExtra("address", ext);
                startActivity(callIntent);
            }
        } else if (pos == FEATURE_MYROOM) {
            // The address joins both ids with a comma, e.g. bridgeId "5551234" and roomId "88"
            // give "5551234,88". bridgeId is null unless both extras were supplied, which
            // TextUtils.isEmpty treats as empty.
            if ((ext != null) && (!TextUtils.isEmpty(bridgeId))) {
                Intent callIntent = new Intent(ContactDetailsActivity.this, MobileLinkActivity.class);
                callIntent.putExtra("address", bridgeId + "," + roomId);
                startActivity(callIntent);
            }

        } else if (pos == FEATURE_TEXT) {
            if (tn != null && PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
                // Prefers the launch intent of the SMS package named in resources and falls back
                // to a plain ACTION_VIEW when that package has no launch intent; the MMS-SMS type
                // is set on whichever intent results.
                Intent sendIntent = getPackageManager().getLaunchIntentForPackage(
                        getString(R.string.packagename_sms));
                if (sendIntent == null) {
                    sendIntent = new Intent(Intent.ACTION_VIEW);
                }
                sendIntent.putExtra("address", tn);
                sendIntent.setType("vnd.android-dir/mms-sms");

                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No Activity to send text!");
                }
            }
        } else if (pos == FEATURE_CONTACT) {
            // contactid comes from ContactLookup in onResume: a known contact is opened by
            // appending its id to the Contacts URI, otherwise the insert-or-edit screen opens with
            // tn prefilled as a mobile number.
            if (contactid != null) {
                Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactid));
                contactIntent.setData(uri);
                startActivity(contactIntent);
            } else {
                Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, tn);
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                startActivity(contactIntent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings2);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The application object must implement XSIProvider; the cast fails otherwise.
        xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
        serverListener = new ServerStateListener();

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Missing string extras become "" so the later length() and equals() calls work;
                // if the intent carries no extras at all, the fields keep their null defaults.
                if (extras.getString("name") != null)
                    name = extras.getString("name");
                else
                    name = "";

                if (extras.getString("tn") != null)
                    tn = extras.getString("tn");
                else
                    tn = "";

                if (extras.getString("ext") != null) {
                    ext = extras.getString("ext");
                } else {
                    ext = "";
                }

                // A number shorter than six characters is treated as an extension. Example: tn
                // "1234", ext "" gives ext "1234", then ext equals tn so tn becomes "". With tn
                // "1234" and ext "5678" both are kept.
                if (tn.length() < 6) {
                    if (ext.length() == 0) {
                        ext = tn;
                    }

                    if (ext.equals(tn)) {
                        tn = "";
                    }
                }

                if (extras.getString("impId") != null) {
                    impId = extras.getString("impId");
                } else {
                    impId = "";
                }

                // bridgeId and roomId are only set together, when both extras are present;
                // otherwise both stay null and the My Room row shows as unavailable.
                if (extras.getString("roomId") != null) {
                    if (extras.getString("bridgeId") != null) {
                        bridgeId = extras.getString("bridgeId");
                        roomId = extras.getString("roomId");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered for the action named by getIntentServiceSupported on each resume, balanced by
        // the unregister in onPause.
        registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));

        // Looks up tn after the short-number rewrite in onCreate, so the lookup may be for "".
        // This local info hides the info field.
        ContactLookup info = new ContactLookup(this, tn);

        // name is only replaced when a contact name is found, but contactid is always replaced,
        // possibly with null, which switches the contact row between View and Add.
        if (info.name != null)
            name = info.name;

        contactid = info.contactid;

        showList();
    }

    @Override
    public void onPause() {
        // An IllegalArgumentException from unregistering a receiver that is not registered is
        // ignored so onPause always reaches super.onPause().
        try {
            unregisterReceiver(serverListener);
        } catch (IllegalArgumentException e) {
        }
        super.onPause();
    }

    private void initiateNativeCall(String number) {

        // Disable the alias while the native call is started, then re-enable it after a delay
        PackageManager packageManager = getPackageManager();
        // The component is named by this package plus a fixed class name; DONT_KILL_APP keeps the
        // app process running when the enabled state changes.
        ComponentName componentName = new ComponentName(getPackageName(),
                "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity");
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
        // Uri.encode keeps characters such as '#' intact in the tel: URI. ACTION_CALL places the
        // call directly and requires the CALL_PHONE permission.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));

        startActivity(callIntent);

        // Re-enables the same component 1000 ms later on this activity's Handler; nothing removes
        // the callback in onPause, so it still runs if the user leaves first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                PackageManager packageManager = getPackageManager();
                ComponentName componentName = new ComponentName(getPackageName(),
                        "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity");
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }

        }, 1000);

    }

    /**
     * Finishes the activity only when the broadcast's action matches the registered one and its
     * "logout" extra is true; other broadcasts are ignored.
     */
    protected class ServerStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
                boolean bLogout = intent.getBooleanExtra("logout", false);
                if (bLogout)
                    finish();
            }
        }
    }

    /**
     * getCount follows the label list, but getView draws each row from the activity fields
     * according to its position.
     */
    public class ContactDetailsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private ArrayList<String> settingsArrayList;

        public ContactDetailsListAdapter(Context context, ArrayList<String> results) {
            settingsArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return settingsArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return settingsArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only once per
         * inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.settings_entry, null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
                holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
                holder.imageView = (ImageView) convertView.findViewById(R.id.settingsImage);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every branch sets text, icon and label2 visibility, since a recycled view may still
            // hold another row's state, such as a hidden second label.
            if (position == FEATURE_CALL) {
                if(name!=null) {
                    holder.txtLabel1.setText(getString(R.string.call) + " " + name);
                } else {
                    holder.txtLabel1.setText(getString(R.string.call));
                }
                // isGlobalPhoneNumber rejects "", so a tn cleared in onCreate shows the
                // unavailable text and icon.
                if (PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.call_contact));
                    holder.txtLabel2.setText(PhoneNumberUtils.formatNumber(tn));
                } else {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_notavaiable));
                    holder.txtLabel2.setText(getString(R.string.phone_number_unavailable));
                }
                holder.txtLabel2.setVisibility(View.VISIBLE);
            } else if (position == FEATURE_CALL_EXTENSION) {
                if(name!=null) {
                    holder.txtLabel1.setText(getString(R.string.call) + " " + name);
                } else {
                    holder.txtLabel1.setText(getString(R.string.call));
                }
                if (PhoneNumberUtils.isGlobalPhoneNumber(ext)) {
                    holder.txtLabel2.setText(PhoneNumberUtils.formatNumber(ext));
                    // The number is still shown, but the icon turns grey under
                    // CALLOPTION_SYSTEMDEFAULT, because the tap handler does not dial extensions
                    // then.
                    if (xsiManager.getOutgoingCallOption() != XSIManager.CALLOPTION_SYSTEMDEFAULT)
                        holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.call_contact));
                    else
                        holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_notavaiable));
                } else {
                    holder.txtLabel2.setText(getString(R.string.phone_extension_unavailable));
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_notavaiable));
                }
                holder.txtLabel2.setVisibility(View.VISIBLE);
            } else if (position == FEATURE_MYROOM) {
                holder.txtLabel1.setText("My Room");
                String tempText = "unavailable";

                if (!TextUtils.isEmpty(bridgeId)) {
                    // Only the bridge id is formatted as a phone number; the room id is appended
                    // as is after a comma.
                    tempText = PhoneNumberUtils.formatNumber(bridgeId);
                    tempText = tempText + "," + roomId;
                    holder.txtLabel2.setText(tempText);
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.call_contact));

                } else {
                    holder.txtLabel2.setText(tempText);
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_notavaiable));
                }
                holder.txtLabel2.setVisibility(View.VISIBLE);
            } else if (position == FEATURE_TEXT) {
                holder.txtLabel1.setText(getString(R.string.sendtextmessage));
                Drawable TextAppIcon;
                if (PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
                    try {
                        // Uses the installed SMS app's icon when the package is found and the
                        // bundled messages icon when it is not.
                        TextAppIcon = getPackageManager().getApplicationIcon(
                                getString(R.string.packagename_sms));
                    } catch (PackageManager.NameNotFoundException e) {
                        TextAppIcon = getResources().getDrawable(R.drawable.android_messages);
                    }
                } else {
                    TextAppIcon = getResources().getDrawable(R.drawable.icon_notavaiable);
                }

                holder.imageView.setImageDrawable(TextAppIcon);
                holder.txtLabel2.setVisibility(View.GONE);
            } else if (position == FEATURE_CONTACT) {
                if (contactid != null) {
                    holder.txtLabel1.setText(getString(R.string.viewcontact));
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.android_contacts));
                } else {
                    holder.txtLabel1.setText(getString(R.string.addcontact));
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.create_contact));
                }
                holder.txtLabel2.setVisibility(View.GONE);
            } else if (position == FEATURE_CHAT) {
                holder.txtLabel1.setText(getString(R.string.chatid));
                // An empty impId, including when the extra was missing, shows the unavailable icon
                // and text.
                if (impId.length() > 0) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat));
                    holder.txtLabel2.setText(impId);
                } else {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_notavaiable));
                    holder.txtLabel2.setText(getString(R.string.unavailable));
                }
                holder.txtLabel2.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView txtLabel1;
            TextView txtLabel2;
            ImageView imageView;
        }
    }

}
