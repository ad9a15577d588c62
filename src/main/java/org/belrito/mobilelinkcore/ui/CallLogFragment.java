/*
 * Shows the user's call history as a list, fetched through XSIManager and filtered by a spinner
 * into all, missed, received and placed calls, plus voice messages when visual voice mail is
 * shown. All network work goes through the single loader field. Each action cancels the current
 * LoaderTask, builds a new one and executes it with an action string and optional id, type and
 * read arguments. onPostExecute merges the message list into the call log data, stores it back in
 * XSIManager and redraws through showList. Voice messages are cached as files named by message id
 * under the app's external "Messages" directory, and that file's presence decides between opening
 * and downloading. Broadcast receivers are registered in onResume and unregistered in onPause.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Editable.Factory;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.ContactLookup;
import org.belrito.mobilelinkcore.util.CustomTime;
import org.belrito.mobilelinkcore.util.Log;

public class CallLogFragment extends ListFragment {
	/**
	 * These values are also spinner positions, because onCreateView inserts each label at the
	 * index of the same value. Position 4 exists only when showVisualVoiceMail() was true at
	 * creation.
	 */
	public static final int CALLLOG_ALL = 0;
	public static final int CALLLOG_MISSED = 1;
	public static final int CALLLOG_RECEIVED = 2;
	public static final int CALLLOG_PLACED = 3;
	public static final int CALLLOG_MESSAGES = 4;
	/**
	 * Used as the log tag in NetworkStateListener.
	 */
	private final String TAG = getClass().getSimpleName();

	Context mContext = null;

	Spinner spinner;
	private XSIManager xsiManager;
	/**
	 * Only one task is kept. Every action calls cancel(true) on the previous task before replacing
	 * it, so a cancelled task never reaches onPostExecute and its result is dropped. An AsyncTask
	 * instance can execute only once, which is why each action creates a new LoaderTask.
	 */
	private LoaderTask loader = null;

	private ServerStateListener serverListener = null;
	private NetworkStateListener networkStateListener = null;

	private ListView listView = null;

	/**
	 * Binds rows straight to the list reference it holds. showList swaps calllogArrayList in place
	 * and calls notifyDataSetChanged instead of building a new adapter.
	 */
	public static class CallLogListAdapter extends BaseAdapter {
		private ArrayList<CallLogInfo> calllogArrayList;

		private LayoutInflater mInflater;

		public CallLogListAdapter(Context context, ArrayList<CallLogInfo> results) {
			calllogArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so getView is not asked for any position.
			return calllogArrayList == null ? 0 : calllogArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return calllogArrayList == null ? null : calllogArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions; no stable id comes from CallLogInfo.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (calllogArrayList == null) {
				return null;
			}

			ViewHolder holder;

			if (convertView == null) {
				// Inflated without a parent and cached through the ViewHolder tag, so recycled
				// rows skip the findViewById lookups.
				convertView = mInflater.inflate(R.layout.call_log_entry, null);
				holder = new ViewHolder();
				holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
				holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
				holder.txtLabel3 = (TextView) convertView.findViewById(R.id.label3);
				holder.icon0 = (ImageView) convertView.findViewById(R.id.icon0);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A contact lookup runs on every bind. A name found there is written back into the
			// CallLogInfo, so onCreateContextMenu and openItem later read the contact name rather
			// than the server's.
			ContactLookup info = new ContactLookup(parent.getContext(), calllogArrayList.get(position).getNumber());

			if (info.name != null) {
				calllogArrayList.get(position).setName(info.name);
			}

			// The name is shown only when it is non-null, non-empty and not the "unavailable"
			// string; otherwise name_unavailable is shown.
			if (calllogArrayList.get(position).getName() != null && calllogArrayList.get(position).getName().length() > 0
							&& !calllogArrayList.get(position).getName().equals(parent.getContext().getString(R.string.unavailable))) {
				holder.txtLabel1.setText(calllogArrayList.get(position).getName());
			} else {
				holder.txtLabel1.setText(parent.getContext().getString(R.string.name_unavailable));
			}

			String tn = calllogArrayList.get(position).getNumber();
			if (tn != null && tn.length() > 0) {
				String prefix;
				String _tn;

				// A leading '+' is split off before NANP formatting and put back afterwards. For
				// example, "+12125550100" formats "12125550100" and displays it with "+"
				// prepended.
				if (tn.length() > 0 && tn.charAt(0) == '+') {
					prefix = "+";
					_tn = tn.substring(1);
				} else {
					prefix = "";
					_tn = tn;
				}
				Editable et = Factory.getInstance().newEditable(_tn);
				PhoneNumberUtils.formatNanpNumber(et);
				holder.txtLabel2.setText(prefix + et.toString());
			} else {
				holder.txtLabel2.setText(parent.getContext().getString(R.string.phone_number_unavailable));
			}

			Date time = calllogArrayList.get(position).getTime();
			if (time != null) {
				// The entry time is switched to the device's current default time zone and
				// normalized before it is shown as text.
				CustomTime t = new CustomTime(time);
				Calendar cal = Calendar.getInstance();
				t.switchTimezone(cal.getTimeZone().getID());
				t.normalize(false);
				holder.txtLabel3.setText(t.toString());
			} else {
				holder.txtLabel3.setText(parent.getContext().getString(R.string.unavailable));
			}

			// Typefaces are set on every bind, not only for unread rows, because a recycled view
			// keeps the style of the row it last showed.
			boolean bSetBold = false;

			// The flags are tested in this order and the first match picks the icon. Only the
			// message branch can set bold.
			if (calllogArrayList.get(position).isMissed())
				holder.icon0.setImageResource(android.R.drawable.sym_call_missed);
			else if (calllogArrayList.get(position).isPlaced())
				holder.icon0.setImageResource(android.R.drawable.sym_call_outgoing);
			else if (calllogArrayList.get(position).isReceived())
				holder.icon0.setImageResource(android.R.drawable.sym_call_incoming);
			else if (calllogArrayList.get(position).isMessage()) {
				// Unread takes priority over the media icon. The audio, video or picture icon
				// appears only once the message is read.
				if (!calllogArrayList.get(position).isRead()) {
					holder.icon0.setImageResource(R.drawable.ic_action_unread);
					bSetBold = true;
				} else if (calllogArrayList.get(position).isAudio())
					holder.icon0.setImageResource(R.drawable.ic_action_volume_on);
				else if (calllogArrayList.get(position).isVideo())
					holder.icon0.setImageResource(R.drawable.ic_action_video);
				else
					holder.icon0.setImageResource(R.drawable.ic_action_picture);
			}

			if (bSetBold) {
				holder.txtLabel1.setTypeface(null, Typeface.BOLD);
				holder.txtLabel2.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.txtLabel3.setTypeface(null, Typeface.BOLD);

			} else {
				holder.txtLabel1.setTypeface(null, Typeface.NORMAL);
				holder.txtLabel2.setTypeface(null, Typeface.ITALIC);
				holder.txtLabel3.setTypeface(null, Typeface.NORMAL);
			}

			return convertView;
		}

		/**
		 * Holds the row's child views so they are found once per inflated row.
		 */
		static class ViewHolder {
			TextView txtLabel1;
			TextView txtLabel2;
			TextView txtLabel3;
			ImageView icon0;
		}

	}

	/**
	 * Created on the first showList call and then reused for every later list swap.
	 */
	private CallLogListAdapter clla = null;

	/**
	 * The first layout wraps the list and the second is the list's empty view. Both start the same
	 * refresh, so pull-to-refresh works whether or not there are rows.
	 */
	private SwipeRefreshLayout swipeView = null;
	private SwipeRefreshLayout swipeViewEmpty = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which adds the delete-history item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment is not displayed, so no view is built and onResume's list
		// setup is skipped too.
		if (container == null) {
			return null;
		}

		View callLogView = inflater.inflate(R.layout.call_log_tab, container, false);

		// The application object must implement XSIProvider, otherwise this cast throws
		// ClassCastException.
		xsiManager = ((XSIProvider) getActivity().getApplicationContext()).getXSIManager();
		mContext = getActivity();
		serverListener = new ServerStateListener();

		// Labels are inserted at the index equal to their constant, so
		// spinner.getSelectedItemPosition() can be compared directly with the CALLLOG_ values
		// everywhere else.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item);

		adapter.insert(getString(R.string.seeallcalls), CALLLOG_ALL);
		adapter.insert(getString(R.string.seemissedcalls), CALLLOG_MISSED);
		adapter.insert(getString(R.string.seereceivedcalls), CALLLOG_RECEIVED);
		adapter.insert(getString(R.string.seeplacedcalls), CALLLOG_PLACED);
		if (xsiManager.showVisualVoiceMail()) {
			adapter.insert(getString(R.string.seemessages), CALLLOG_MESSAGES);
		}

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinner = (Spinner) callLogView.findViewById(R.id.spinner2);

		spinner.setAdapter(adapter);

		swipeView = (SwipeRefreshLayout) callLogView.findViewById(R.id.swipe);
		swipeView.setColorSchemeColors(getResources().getColor(R.color.primary));
		swipeView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cancels whatever task is running and starts a fresh ACTION_REFRESH.
				// onPostExecute turns off the spinner of both layouts.
				swipeView.setRefreshing(true);
				loader.cancel(true);
				loader = new LoaderTask();
				loader.execute(ACTION_REFRESH);
			}
		});

		// swipeRefresh layout for empty list
		swipeViewEmpty = (SwipeRefreshLayout) callLogView.findViewById(R.id.swipe_empty);
		swipeViewEmpty.setColorSchemeColors(getResources().getColor(R.color.primary));
		swipeViewEmpty.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeViewEmpty.setRefreshing(true);
				loader.cancel(true);
				loader = new LoaderTask();
				loader.execute(ACTION_REFRESH);
			}
		});

		// Created but not executed, so the first refresh or onResume can call cancel on a non-null
		// task before replacing it.
		loader = new LoaderTask();
		networkStateListener = new NetworkStateListener();

		return callLogView;
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);

		// All list wiring, receivers and loading happen only when logged in. A logged-out resume
		// leaves the view without listeners or an adapter.
		if (xsiManager.isLoggedIn()) {
			listView = getListView();
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					openItem(position);
				}
			});

			// The empty view is the second swipe layout, so an empty history can still be pulled
			// to refresh.
			listView.setEmptyView(swipeViewEmpty);
			registerForContextMenu(listView);

			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Changing the filter only redraws from the cached callLogData; no network
					// request is made.
					showList(pos, callLogData);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});

			// register receiver
			getActivity().registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));
			getActivity().registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			// Cached data from XSIManager is reused. A reload happens only while connected and
			// when there is no cache or the launching intent carries call_history=true.
			callLogData = xsiManager.getCallLogData();

			boolean bReload = this.getActivity().getIntent().getBooleanExtra("call_history", false);

			if (xsiManager.checkConnection(mContext) && (callLogData == null || bReload)) {
				// The new empty CallLogData is assigned before the LoaderTask is built, so the
				// task's data snapshot is non-null. If neither log feature is supported, the
				// message list is still merged into it.
				callLogData = new CallLogData();
				loader.cancel(true);
				loader = new LoaderTask();
				loader.execute(ACTION_REFRESH);
			} else if (callLogData != null) {
				// Offline, or with a cache and no reload request, the cached data is shown for the
				// current filter.
				showList(spinner.getSelectedItemPosition(), callLogData);
			}
		}
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when onResume ran while logged out.
		try {
			getActivity().unregisterReceiver(networkStateListener);
		} catch (IllegalArgumentException e) {
		}

		try {
			getActivity().unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {
		}

		super.onPause();
	}

	/**
	 * Menu item ids. Each item is added with the list position as its group id, and
	 * onContextItemSelected reads that position back through getGroupId.
	 */
	private static final int MENU_CALL = 1;
	private static final int MENU_TEXT = 2;
	private static final int MENU_VIEWCONTACT = 3;
	private static final int MENU_ADDCONTACT = 4;
	private static final int MENU_OPEN = 5;
	private static final int MENU_DOWNLOADANDOPEN = 6;
	private static final int MENU_DOWNLOADONLY = 7;
	private static final int MENU_DELETE = 8;
	private static final int MENU_DELETELOCALONLY = 9;
	private static final int MENU_MARKASREAD = 10;
	private static final int MENU_MARKASUNREAD = 11;

	/**
	 * Set by onCreateContextMenu for call rows and read later by MENU_VIEWCONTACT, so it refers to
	 * the row whose menu was last opened.
	 */
	private Long contactid = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The spinner position chooses which list of callLogData info.position indexes. This must
		// match the list showList displayed.
		int callLogType = spinner.getSelectedItemPosition();

		if (callLogData == null)
			return;

		String title = "";
		String tn = "";
		String id;
		boolean isMessage = false;
		boolean isRead = false;
		boolean isDownloaded = false;

		// Only the all and messages lists read the id, read flag and download state. Missed,
		// placed and received rows are always treated as calls.
		switch (callLogType) {
		case CALLLOG_ALL:
			if (callLogData.getAllCallLogs() == null || callLogData.getAllCallLogs().size() == 0)
				return;
			tn = callLogData.getAllCallLogs().get(info.position).getNumber();
			if (callLogData.getAllCallLogs().get(info.position).getName().length() > 0) {
				title = callLogData.getAllCallLogs().get(info.position).getName();
			}
			id = callLogData.getAllCallLogs().get(info.position).getId();
			isMessage = callLogData.getAllCallLogs().get(info.position).isMessage();
			isRead = callLogData.getAllCallLogs().get(info.position).isRead();
			isDownloaded = isDownloaded(id);

			break;
		case CALLLOG_MISSED:
			if (callLogData.getMissedCallLogs() == null || callLogData.getMissedCallLogs().size() == 0)
				return;
			tn = callLogData.getMissedCallLogs().get(info.position).getNumber();

			if (callLogData.getMissedCallLogs().get(info.position).getName().length() > 0) {
				title = callLogData.getMissedCallLogs().get(info.position).getName();
			}
			break;
		case CALLLOG_MESSAGES:
			if (callLogData.getMessageLogs() == null || callLogData.getMessageLogs().size() == 0)
				return;

			tn = callLogData.getMessageLogs().get(info.position).getNumber();
			if (callLogData.getMessageLogs().get(info.position).getName().length() > 0) {
				title = callLogData.getMessageLogs().get(info.position).getName();
			}

			id = callLogData.getMessageLogs().get(info.position).getId();
			isMessage = true;
			isRead = callLogData.getMessageLogs().get(info.position).isRead();
			isDownloaded = isDownloaded(id);

			break;
		case CALLLOG_PLACED:
			if (callLogData.getPlacedCallLogs() == null || callLogData.getPlacedCallLogs().size() == 0)
				return;
			tn = callLogData.getPlacedCallLogs().get(info.position).getNumber();
			if (callLogData.getPlacedCallLogs().get(info.position).getName().length() > 0) {
				title = callLogData.getPlacedCallLogs().get(info.position).getName();
			}
			break;
		case CALLLOG_RECEIVED:
			if (callLogData.getReceivedCallLogs() == null || callLogData.getReceivedCallLogs().size() == 0)
				return;
			tn = callLogData.getReceivedCallLogs().get(info.position).getNumber();
			if (callLogData.getReceivedCallLogs().get(info.position).getName().length() > 0) {
				title = callLogData.getReceivedCallLogs().get(info.position).getName();
			}
			break;
		}

		// For messages with a known sender, the header becomes the message_from text, a space and
		// the name.
		if (isMessage && title.length() > 0)
			title = getString(R.string.message_from) + " " + title;

		menu.setHeaderTitle(title);

		// Message menus depend on two flags. For example, a downloaded, read message gets Open,
		// Mark as unread, Delete and Delete local only. A new unread one gets Download and open,
		// Download only, Mark as read and Delete.
		if (isMessage) {
			if (isDownloaded) {
				menu.add(info.position, MENU_OPEN, 0, getString(R.string.open));
			} else {
				menu.add(info.position, MENU_DOWNLOADANDOPEN, 0, getString(R.string.download_and_open));
				menu.add(info.position, MENU_DOWNLOADONLY, 0, getString(R.string.download_only));
			}

			if (isRead) {
				menu.add(info.position, MENU_MARKASUNREAD, 0, getString(R.string.mark_as_unread));
			} else {
				menu.add(info.position, MENU_MARKASREAD, 0, getString(R.string.mark_as_read));
			}

			menu.add(info.position, MENU_DELETE, 0, getString(R.string.delete));

			if (isDownloaded) {
				menu.add(info.position, MENU_DELETELOCALONLY, 0, getString(R.string.delete_local_only));
			}
		} else {

			// Call and text entries appear only when the number passes isGlobalPhoneNumber;
			// contact entries are offered regardless.
			if (android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
				menu.add(info.position, MENU_CALL, 0, getString(R.string.call) + " " + tn);
				menu.add(info.position, MENU_TEXT, 0, getString(R.string.sendtextmessage));
			}

			ContactLookup contact = new ContactLookup(getActivity(), tn);

			contactid = contact.contactid;

			// View contact appears when the number matches a device contact, and Add contact
			// appears otherwise.
			if (contactid != null) {
				menu.add(info.position, MENU_VIEWCONTACT, 0, getString(R.string.viewcontact));
			} else {
				menu.add(info.position, MENU_ADDCONTACT, 0, getString(R.string.addcontact));
			}
		}
	}

	/**
	 * Handles a row tap for the current filter. Reading the entry is wrapped so that a position
	 * outside the current list returns silently.
	 */
	private void openItem(int pos) {
		if (callLogData == null)
			return;

		int callLogType = spinner.getSelectedItemPosition();

		String tn = null;
		String name = null;
		String id = null;
		boolean isMessage = false;
		boolean isRead = false;
		int type = 0;

		try {
			switch (callLogType) {
			case CALLLOG_ALL:
				if (callLogData.getAllCallLogs() == null)
					return;

				tn = callLogData.getAllCallLogs().get(pos).getNumber();
				name = callLogData.getAllCallLogs().get(pos).getName();
				id = callLogData.getAllCallLogs().get(pos).getId();
				isMessage = callLogData.getAllCallLogs().get(pos).isMessage();
				isRead = callLogData.getAllCallLogs().get(pos).isRead();
				type = callLogData.getAllCallLogs().get(pos).getType();

				break;
			case CALLLOG_MISSED:
				if (callLogData.getMissedCallLogs() == null)
					return;

				tn = callLogData.getMissedCallLogs().get(pos).getNumber();
				name = callLogData.getMissedCallLogs().get(pos).getName();

				break;
			case CALLLOG_MESSAGES:
				if (callLogData.getMessageLogs() == null)
					return;

				tn = callLogData.getMessageLogs().get(pos).getNumber();
				name = callLogData.getMessageLogs().get(pos).getName();
				id = callLogData.getMessageLogs().get(pos).getId();
				isMessage = true;
				isRead = callLogData.getMessageLogs().get(pos).isRead();
				type = callLogData.getMessageLogs().get(pos).getType();

				break;
			case CALLLOG_PLACED:
				if (callLogData.getPlacedCallLogs() == null)
					return;

				tn = callLogData.getPlacedCallLogs().get(pos).getNumber();
				name = callLogData.getPlacedCallLogs().get(pos).getName();
				break;
			case CALLLOG_RECEIVED:
				if (callLogData.getReceivedCallLogs() == null)
					return;

				tn = callLogData.getReceivedCallLogs().get(pos).getNumber();
				name = callLogData.getReceivedCallLogs().get(pos).getName();
				break;
			}

		} catch (IndexOutOfBoundsException e) {
			return;
		}

		// Messages open from the local file when it exists; otherwise they go through
		// ACTION_DOWNLOADANDOPEN, whose onPostExecute opens the file. Calls open
		// ContactDetailsActivity instead.
		if (isMessage) {
			if (isDownloaded(id)) {
				openMessage(id, type, isRead);
			} else {
				loader.cancel(true);
				loader = new LoaderTask();
				loader.execute(ACTION_DOWNLOADANDOPEN, id, String.valueOf(type), String.valueOf(isRead));
			}
		} else {
			Intent detailsIntent = new Intent(this.getActivity(), ContactDetailsActivity.class);

			Bundle extras = new Bundle();

			// The "unavailable" placeholder name is not passed on, so the details screen gets no
			// name extra.
			if (name != null && !name.equals(getString(R.string.unavailable))) {
				extras.putString("name", name);
			}

			// Numbers shorter than 6 characters are passed as an extension. For example, "1234"
			// goes in "ext", while "5551234" goes in "tn".
			if (tn != null) {
				if (tn.length() < 6)
					extras.putString("ext", tn);
				else
					extras.putString("tn", tn);
			}

			detailsIntent.putExtras(extras);

			startActivity(detailsIntent);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context item selections are offered to each fragment in the activity until one returns
		// true. Returning false when this page is not visible lets the visible fragment handle the
		// item.
		if (!this.getUserVisibleHint())
			return false;

		// With no data the item is consumed without acting on it.
		if (callLogData == null)
			return true;

		String tn = null;
		String id = null;
		int type = 0;
		boolean isRead = false;

		int callLogType = spinner.getSelectedItemPosition();

		switch (callLogType) {
		case CALLLOG_ALL:
			if (callLogData.getAllCallLogs() == null || callLogData.getAllCallLogs().size() == 0)
				return true;

			// The group id is the row position recorded by onCreateContextMenu.
			tn = callLogData.getAllCallLogs().get(item.getGroupId()).getNumber();
			id = callLogData.getAllCallLogs().get(item.getGroupId()).getId();
			type = callLogData.getAllCallLogs().get(item.getGroupId()).getType();
			isRead = callLogData.getAllCallLogs().get(item.getGroupId()).isRead();
			break;
		case CALLLOG_MISSED:
			if (callLogData.getMissedCallLogs() == null || callLogData.getMissedCallLogs().size() == 0)
				return true;

			tn = callLogData.getMissedCallLogs().get(item.getGroupId()).getNumber();

			break;
		case CALLLOG_MESSAGES:
			if (callLogData.getMessageLogs() == null || callLogData.getMessageLogs().size() == 0)
				return true;

			id = callLogData.getMessageLogs().get(item.getGroupId()).getId();
			type = callLogData.getMessageLogs().get(item.getGroupId()).getType();
			isRead = callLogData.getMessageLogs().get(item.getGroupId()).isRead();

			break;
		case CALLLOG_PLACED:
			if (callLogData.getPlacedCallLogs() == null || callLogData.getPlacedCallLogs().size() == 0)
				return true;

			tn = callLogData.getPlacedCallLogs().get(item.getGroupId()).getNumber();
			break;
		case CALLLOG_RECEIVED:
			if (callLogData.getReceivedCallLogs() == null || callLogData.getReceivedCallLogs().size() == 0)
				return true;

			tn = callLogData.getReceivedCallLogs().get(item.getGroupId()).getNumber();
			break;
		}

		switch (item.getItemId()) {

		case MENU_CALL: {
			Intent callIntent = null;
			switch (xsiManager.getOutgoingCallOption()) {
			// options 1 and 2 place the call through the app itself
			case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
			case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
				callIntent = new Intent(getActivity(), MobileLinkActivity.class);
				callIntent.putExtra("address", tn);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			default:
				// Any other option dials directly through the system ACTION_CALL with a tel: URI.
				callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + tn));
				break;
			}

			startActivity(callIntent);
			return true;
		}
		case MENU_TEXT: {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("address", tn);
			// The mms-sms type with an "address" extra asks a messaging app to open a conversation
			// with that number.
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
			return true;
		}
		case MENU_VIEWCONTACT: {
			Intent contactIntent = new Intent(Intent.ACTION_VIEW);
			// Uses contactid from the most recent onCreateContextMenu.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactid));
			contactIntent.setData(uri);
			contactIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(contactIntent);
			return true;
		}
		case MENU_ADDCONTACT: {
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, tn);
			// The number is prefilled as a mobile number in the contact insert-or-edit screen.
			addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			startActivity(addContactIntent);
			return true;
		}

		case MENU_OPEN:
			openMessage(id, type, isRead);
			return true;
		case MENU_DOWNLOADANDOPEN:
			loader.cancel(true);
			loader = new LoaderTask();
			loader.execute(ACTION_DOWNLOADANDOPEN, id, String.valueOf(type), String.valueOf(isRead));
			return true;
		case MENU_DOWNLOADONLY:
			loader.cancel(true);
			loader = new LoaderTask();
			loader.execute(ACTION_DOWNLOAD, id);
			return true;
		case MENU_DELETE:
			confirmDelete(id);
			return true;
		case MENU_DELETELOCALONLY:
			// Only the cached file is removed; the server copy and the list data stay. The redraw
			// uses cached data.
			deleteLocalMessage(id);
			showList(spinner.getSelectedItemPosition(), callLogData);
			return true;
		case MENU_MARKASREAD:
			loader.cancel(true);
			loader = new LoaderTask();
			loader.execute(ACTION_MARKASREAD, id);
			return true;
		case MENU_MARKASUNREAD:
			loader.cancel(true);
			loader = new LoaderTask();
			loader.execute(ACTION_MARKASUNREAD, id);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Supplies the delete item handled by onOptionsItemSelected.
		inflater.inflate(R.menu.history_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_log_delete:

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this.getActivity());
			alt_bld.setMessage(getString(R.string.call_history_remove_confirm));
			alt_bld.setPositiveButton(android.R.string.yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ACTION_DELETE without an id deletes the whole call log on the server and
					// leaves the task's data null.
					loader.cancel(true);
					loader = new LoaderTask();
					loader.execute(ACTION_DELETE);
				}
			});
			alt_bld.setNegativeButton(android.R.string.no, null);
			AlertDialog alert = alt_bld.create();
			alert.show();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Chooses the list matching the spinner position. Missing data or an unmatched position gives
	 * an empty list, so the adapter is never given null. It relies on listView having been set in
	 * onResume before the first call.
	 */
	private void showList(int type, CallLogData cld) {
		ArrayList<CallLogInfo> ll = null;

		if (cld != null) {
			if (type == CALLLOG_ALL) {
				ll = cld.getAllCallLogs();
			} else if (type == CALLLOG_MISSED) {
				ll = cld.getMissedCallLogs();
			} else if (type == CALLLOG_PLACED) {
				ll = cld.getPlacedCallLogs();
			} else if (type == CALLLOG_RECEIVED) {
				ll = cld.getReceivedCallLogs();
			} else if (type == CALLLOG_MESSAGES) {
				ll = cld.getMessageLogs();
			}
		}

		if (ll == null) {
			ll = new ArrayList<CallLogInfo>();
		}

		if (clla == null) {
			clla = new CallLogListAdapter(mContext, ll);
			listView.setAdapter(clla);
		} else {
			clla.calllogArrayList = ll;
			clla.notifyDataSetChanged();
		}

	}

	/**
	 * Shared between the lifecycle methods, menus and LoaderTask. Only onResume and onPostExecute
	 * assign it, and onPostExecute also copies it to XSIManager.
	 */
	private CallLogData callLogData = null;

	/**
	 * Action names passed as the first execute argument and compared in doInBackground.
	 */
	private final String ACTION_REFRESH = "refresh";
	private final String ACTION_DELETE = "delete";
	private final String ACTION_MARKASREAD = "read";
	private final String ACTION_MARKASUNREAD = "unread";
	private final String ACTION_DOWNLOAD = "download";
	private final String ACTION_DOWNLOADANDOPEN = "downloadandopen";

	/**
	 * The execute arguments are, in order: the action, an optional message id, an optional message
	 * type as a decimal string and an optional read flag as "true" or "false". data starts as a
	 * snapshot of callLogData when the task is constructed, so actions that do not refresh keep
	 * the current log and store it again.
	 */
	class LoaderTask extends AsyncTask<String, Void, Boolean> {
		public String errorMessage = null;
		public int errorCode = XSIManager.NO_ERROR;
		CallLogData data = callLogData;
		ArrayList<CallLogInfo> dataVM = null;
		String messageId = null;
		boolean bOpen = false;

		boolean isRead = false;
		int type = 0;

		@Override
		protected void onPreExecute() {
			// Clears the error state before the task runs.
			errorMessage = null;
			errorCode = XSIManager.NO_ERROR;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String action = params[0];

				// Arguments past the action are optional and are read only when present, so
				// ACTION_REFRESH can be executed with just the action.
				if (params.length > 1) {
					messageId = params[1];
				}

				if (params.length > 2) {
					type = Integer.parseInt(params[2]);
				}

				if (params.length > 3) {
					isRead = Boolean.parseBoolean(params[3]);
				}

				// features: 217 call log, 218 enhanced call log, 221 visual voice mail
				if (ACTION_REFRESH.equals(action)) {
					// The plain call log takes precedence when both log features are supported.
					if (xsiManager.isFeatureSupported(217)) {
						data = xsiManager.connect().getCallLogServiceRequest();
					} else if (xsiManager.isFeatureSupported(218)) {
						data = xsiManager.connect().getEnhancedCallLogRequest();
					}
					// The message list is fetched separately and merged into data in
					// onPostExecute.
					if (xsiManager.showVisualVoiceMail() && xsiManager.isFeatureSupported(221)) {
						dataVM = xsiManager.connect().getVoiceMessagesRequest();
					}
				} else if (ACTION_DELETE.equals(action)) {
					// Without an id the entire call log is deleted and data becomes null.
					// onPostExecute then stores null, so the list empties and the next connected
					// onResume reloads.
					if (messageId == null) {
						if (xsiManager.isFeatureSupported(217)) {
							xsiManager.connect().deleteCallLogRequest();
						} else if (xsiManager.isFeatureSupported(218)) {
							xsiManager.connect().deleteEnhancedCallLogRequest(0);
						}

						data = null;

					} else if (xsiManager.isFeatureSupported(221)) {
						// With an id, only that voice message is deleted, and the message list is
						// fetched again so the merge reflects the server.
						xsiManager.connect().deleteVoiceMessagesRequest(messageId);

						dataVM = xsiManager.connect().getVoiceMessagesRequest();
					}

				} else if (ACTION_MARKASREAD.equals(action)) {
					if (xsiManager.isFeatureSupported(221)) {
						xsiManager.connect().markAsReadVoiceMessagesRequest(messageId);

						dataVM = xsiManager.connect().getVoiceMessagesRequest();
					}
				} else if (ACTION_MARKASUNREAD.equals(action)) {
					if (xsiManager.isFeatureSupported(221)) {
						xsiManager.connect().markAsUnreadVoiceMessagesRequest(messageId);

						dataVM = xsiManager.connect().getVoiceMessagesRequest();
					}
				} else if (ACTION_DOWNLOAD.equals(action) || ACTION_DOWNLOADANDOPEN.equals(action)) {
					if (xsiManager.isFeatureSupported(221)) {
						// The bytes are written to the cache file named by the message id. bOpen
						// tells onPostExecute to open the file after the list is redrawn.
						byte[] bytes = xsiManager.connect().getVoiceMessagesRequest(messageId);

						saveMessage(bytes, messageId);

						if (ACTION_DOWNLOADANDOPEN.equals(action)) {
							bOpen = true;
						}
					}
				}

			} catch (XsiRequestException e) {
				// Each failure is turned into an error message and code for onPostExecute. NO_AUTH
				// later forces a logout and NO_NETWORK is reported as a network problem.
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
			} catch (FileNotFoundException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			} catch (IOException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			}

			// HANDLER_NOT_FOUND counts as success along with NO_ERROR, so no error toast is shown
			// for it.
			return (errorCode == XSIManager.NO_ERROR || errorCode == XSIManager.HANDLER_NOT_FOUND) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both refresh spinners are stopped whichever layout started the refresh.
			swipeView.setRefreshing(false);
			swipeViewEmpty.setRefreshing(false);

			if (!result) {
				Toast toast = Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG);
				toast.show();

				// On an authorization failure the task logs out and returns before storing data,
				// so the displayed list and cache are left as they were.
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					return;
				}
			}

			// data is null only after a full-log delete, and then no message merge is attempted.
			if (data != null) {
				data.replaceMessageLog(dataVM);
			}

			callLogData = data;
			// Pushed back to XSIManager so the next onResume finds it as the cache.
			xsiManager.setCallLogData(callLogData);

			showList(spinner.getSelectedItemPosition(), callLogData);

			if (bOpen) {
				// Opening an unread message starts a new mark-as-read task. This task has already
				// finished its work, so replacing loader here cancels nothing pending.
				openMessage(messageId, type, isRead);
			}
		}
	}

	/**
	 * Rows without an id, such as filtered call rows, produce no dialog. On confirmation the
	 * server delete starts and the local file is removed at once, without waiting for the task's
	 * result.
	 */
	private void confirmDelete(final String id) {
		if (id == null)
			return;
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this.getActivity());
		alt_bld.setMessage(getString(R.string.message_delete_confirm));
		alt_bld.setPositiveButton(android.R.string.yes, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loader.cancel(true);
				loader = new LoaderTask();
				loader.execute(ACTION_DELETE, id);

				deleteLocalMessage(id);
			}
		});
		alt_bld.setNegativeButton(android.R.string.no, null);
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	@SuppressWarnings("unused")
	private void deleteAllLocalMessages() {
		// Removes every file in the message cache directory; the listFiles null check covers a
		// directory that cannot be listed.
		File path = mContext.getExternalFilesDir("Messages");
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Removes only the cached file; isDownloaded then reports false for this id.
	 */
	private void deleteLocalMessage(String messageId) {
		// local storage
		File file = new File(mContext.getExternalFilesDir("Messages"), messageId);
		file.delete();
	}

	private byte[] readMessage(String messageId) throws IOException {
		File file = new File(mContext.getExternalFilesDir("Messages"), messageId);

		// The buffer is sized to the file length, so the whole message is held in memory.
		byte[] buffer = new byte[(int) file.length()];
		FileInputStream is = new FileInputStream(file);
		is.read(buffer);
		is.close();
		return buffer;
	}

	private void saveMessage(byte[] bytes, String messageId) throws IOException {
		// Null bytes write nothing, so no cache file is created and isDownloaded stays false.
		if (bytes != null) {
			File file = new File(mContext.getExternalFilesDir("Messages"), messageId);

			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(bytes);
			} catch (IOException e) {
				// A failed write deletes the partial file so a truncated message is not later
				// taken as downloaded. The stream is still closed in finally.
				file.delete();
				throw e;
			} finally {
				os.close();
			}
		}
	}

	/**
	 * The existence of the cache file is the only marker of a downloaded message.
	 */
	private boolean isDownloaded(String messageId) {
		File file = new File(mContext.getExternalFilesDir("Messages"), messageId);
		return file.exists();
	}

	private void openMessage(String messageId, int type, boolean isRead) {
		if (messageId == null)
			return;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		File file = new File(mContext.getExternalFilesDir("Messages"), messageId);

		// The MIME type comes from the message type, so the system picks a video, audio or image
		// viewer for the cached file.
		if (type == CallLogInfo.MESSAGE_VIDEO) {
			intent.setDataAndType(Uri.fromFile(file), "video/*");
		} else if (type == CallLogInfo.MESSAGE_AUDIO) {
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
		} else if (type == CallLogInfo.MESSAGE_IMAGE) {
			intent.setDataAndType(Uri.fromFile(file), "image/*");
		}

		startActivity(intent);

		// Opening an unread message marks it read on the server. That task re-fetches the message
		// list, so the bold row updates.
		if (!isRead) {
			loader.cancel(true);
			loader = new LoaderTask();
			loader.execute(ACTION_MARKASREAD, messageId);
		}
	}

	/**
	 * Reacts to connectivity broadcasts. A missing EXTRA_NO_CONNECTIVITY extra counts as
	 * connected, and then XSIManager rechecks its connection.
	 */
	protected class NetworkStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w(TAG, "Network Type Changed");
			boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (connected) {
				Log.w(TAG, "now connected!");
				xsiManager.checkConnection(context);
			}
		}
	}

	/**
	 * Finishes the hosting activity when XSIManager broadcasts its service intent with
	 * logout=true. The null check covers a fragment that is no longer attached.
	 */
	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);

				if (bLogout && getActivity() != null) {
					getActivity().finish();
				}
			}
		}
	}

}
