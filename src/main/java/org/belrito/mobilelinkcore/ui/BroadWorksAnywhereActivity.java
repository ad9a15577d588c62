/*
 * Shows and edits one feature record held by XSIManager under id 207: an alert-all-locations
 * checkbox and a list of locations. The activity keeps two copies of the record. bwAnywhereData is
 * what the screen shows and edits, and oldbwAnywhereData is the last state taken to match the
 * server. ServerTask sends the working copy only when the two differ; on success it makes that
 * copy the baseline, and on failure it rolls back or, on an auth error, logs out.
 * ServerStateListener is registered only between onResume and onPause, reloads both copies when
 * the feature reports loaded, and finishes the activity on a logout broadcast.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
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

public class BroadWorksAnywhereActivity extends ListActivity {

	static final int DIALOG_CONFIG_ID = 0;
	ListView locList = null;
	CheckBox chkBoxAlertAllLoc;

	private Context mContext;
	private XSIManager xsiManager;
	private ServerStateListener serverListener = null;
	/**
	 * An AsyncTask instance can be executed only once, so the checkbox listener replaces this
	 * field with a new task for every send.
	 */
	private ServerTask serverTask = null;
	private ProgressDialog serverDialog = null;

	private BroadWorksAnywhereLocListAdapter bwaListAdapter = null;
	private BroadWorksAnywhereData bwAnywhereData = null;
	/**
	 * Baseline for change detection and rollback; it is a separate object, so edits to
	 * bwAnywhereData never alter it.
	 */
	private BroadWorksAnywhereData oldbwAnywhereData = null;

	private static final int MENU_ADD = Menu.FIRST;

	AdapterView.AdapterContextMenuInfo info;

	/**
	 * setChecked fires the checkbox listener, but the listener compares against bwAnywhereData
	 * first, so refreshing with the stored value never starts a send.
	 */
	private void showFeatureList() {
		chkBoxAlertAllLoc.setChecked(bwAnywhereData.shouldAlertAllLocations());
	}

	/**
	 * The adapter gets the list reference itself, not a copy, so it shows later edits to
	 * bwAnywhereData's locations after the next notifyDataSetChanged.
	 */
	private void showLocList(ArrayList<BroadWorksAnywhereLocData> locations) {
		bwaListAdapter.locArrayList = locations;
		bwaListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.broadworksanywhere);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();

		mContext = this;
		serverListener = new ServerStateListener();
		serverTask = new ServerTask();

		// Reuse the data retained across a configuration change, if any
		bwAnywhereData = (BroadWorksAnywhereData) getLastNonConfigurationInstance();
		// Only a fresh start copies from the manager; after a rotation the retained working copy,
		// with any unsent edits, is kept.
		if (bwAnywhereData == null) {
			bwAnywhereData = new BroadWorksAnywhereData();
			LoaderData.copyFrom(bwAnywhereData,
					(BroadWorksAnywhereData) xsiManager
							.getFeatureData(207));
		}
		oldbwAnywhereData = new BroadWorksAnywhereData();
		LoaderData.copyFrom(oldbwAnywhereData, bwAnywhereData);

		locList = getListView();

		// The adapter starts with a null list, which getCount reports as zero rows until
		// showLocList supplies one.
		bwaListAdapter = new BroadWorksAnywhereLocListAdapter(this, null);
		setListAdapter(bwaListAdapter);

		chkBoxAlertAllLoc = (CheckBox) findViewById(R.id.allalertlocenabled);
		chkBoxAlertAllLoc
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean bAlertAllLocations) {
						// The guard makes the listener a no-op when the checkbox is set
						// programmatically to the value already stored.
						if (bwAnywhereData.shouldAlertAllLocations() != bAlertAllLocations) {
							bwAnywhereData
									.setAlertAllLocations(bAlertAllLocations);
							// Cancel any update still running so only the newest toggle is sent.
							// onPreExecute of the new task compares against oldbwAnywhereData, so
							// re-checking the saved value sends nothing. A running update may already
							// have changed the server, so its value becomes the baseline and this
							// toggle is sent.
							if (serverTask.getStatus() == AsyncTask.Status.RUNNING)
								oldbwAnywhereData.setAlertAllLocations(!bAlertAllLocations);
							serverTask.cancel(true);
							serverTask = new ServerTask();
							serverTask.execute();
						}
					}
				});

		showFeatureList();
		showLocList(bwAnywhereData.getLocations());
	}

	/**
	 * The returned object comes back from getLastNonConfigurationInstance in the next onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return bwAnywhereData;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(serverListener, new IntentFilter(
				xsiManager.getIntentServiceSupported()));

		// A wait dialog from before the pause is closed first: the reload broadcast that would
		// have dismissed it may have come while the receiver was unregistered.
		try {
			if (serverDialog != null && serverDialog.isShowing()) {
				serverDialog.dismiss();
				serverDialog = null;
			}
		} catch (IllegalArgumentException e) {

		}
		// When the feature is not loaded, the wait dialog stays up until ServerStateListener sees
		// it loaded. Otherwise the working copy is reloaded from the manager, which discards edits
		// that were not sent.
		if (!xsiManager.isFeatureLoaded(207)) {
			serverDialog = ProgressDialog.show(mContext, "",
					getString(R.string.pleasewait), true, false);
		} else {
			LoaderData
					.copyFrom(bwAnywhereData,
							(BroadWorksAnywhereData) xsiManager
									.getFeatureData(207));
		}
		// The baseline is reset to what is now shown, so only changes made after resuming are
		// sent.
		LoaderData.copyFrom(oldbwAnywhereData, bwAnywhereData);
		showFeatureList();
		showLocList(bwAnywhereData.getLocations());

	}

	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is ignored.
		try {
			unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {

		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, getString(R.string.bwa_addlocation))
				.setIcon(R.drawable.ic_action_add);
		MenuItemCompat.setShowAsAction(menuItem,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_ADD:
			Intent intent = new Intent(this, BroadWorksAnywhereLocActivity.class);
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row index goes out as the "position" extra; the add menu item starts the same
		// activity without it.
		Intent intent = new Intent(this, BroadWorksAnywhereLocActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Sends the working copy to the server, then reconciles the two copies on the UI thread.
	 */
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {

		public String errorMessage = null;
		public int errorCode = 0;

		@Override
		protected void onPreExecute() {
			errorMessage = null;
			errorCode = 0;
			showFeatureList();
			showLocList(bwAnywhereData.getLocations());

			try {
				if (serverDialog != null && serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {

			}

			// Only contact the server when something actually changed
			if (!LoaderData.equals(bwAnywhereData, oldbwAnywhereData)) {
				// A differing copy shows a blocking dialog. An equal copy cancels the task here,
				// so doInBackground and onPostExecute do not run and nothing is sent.
				serverDialog = ProgressDialog.show(mContext, "",
						getString(R.string.pleasewait), true, false);
			} else {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {

			// Each caught exception stores a message and code, and the check below treats a
			// non-zero code as failure. Exceptions outside XsiException are not caught here.
			try {
				xsiManager
						.connect()
						.putBroadWorksAnywhereServicesRequest(bwAnywhereData);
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
				return false;
			}

			// After a successful put, the manager's data for 207 is cleared and postLoad is called
			// before returning true.
			xsiManager.clearFeaturesData(207);
			xsiManager.postLoad(207);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed here only if the feature already reports loaded; otherwise
			// it is left for ServerStateListener to dismiss once it does.
			try {
				if (xsiManager.isFeatureLoaded(207)
						&& serverDialog != null
						&& serverDialog.isShowing()) {
					serverDialog.dismiss();
					serverDialog = null;
				}
			} catch (IllegalArgumentException e) {

			}
			if (!result) {
				Toast.makeText(mContext,
						XSIManager.displayError(errorMessage, errorCode),
						Toast.LENGTH_LONG).show();
				// An auth error logs out and closes the screen; any other error restores the
				// baseline. For example, if the baseline says alert-all is true and unchecking
				// fails, the checkbox returns to checked, and that setChecked sends nothing.
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					finish();
				} else {
					// Roll back to the last known server state
					LoaderData.copyFrom(bwAnywhereData, oldbwAnywhereData);
					showFeatureList();
					showLocList(bwAnywhereData.getLocations());
				}
				return;
			}
			// The sent state becomes the baseline, so the next toggle is compared against what the
			// server accepted.
			LoaderData.copyFrom(oldbwAnywhereData, bwAnywhereData);
		}
	}

	protected class ServerStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the manager's own action is handled; a broadcast with the logout extra set
			// closes the screen even if the feature is not loaded.
			if (intent.getAction().equals(
					xsiManager.getIntentServiceSupported())) {

				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout) {
					BroadWorksAnywhereActivity.this.finish();
				} else if (xsiManager
						.isFeatureLoaded(207)) {

					// Both copies are overwritten with the manager's data, so the server state
					// wins over any unsent local edits.
					LoaderData
							.copyFrom(
									bwAnywhereData,
									(BroadWorksAnywhereData) xsiManager
											.getFeatureData(207));
					LoaderData.copyFrom(oldbwAnywhereData, bwAnywhereData);
					showFeatureList();
					showLocList(bwAnywhereData.getLocations());

					try {
						if (serverDialog != null && serverDialog.isShowing()) {
							serverDialog.dismiss();
							serverDialog = null;
						}
					} catch (IllegalArgumentException e) {

					}

				}

			}

		}
	}

	/**
	 * Being static, the adapter holds only the inflater and list; the enclosing activity sets its
	 * private list directly through showLocList.
	 */
	public static class BroadWorksAnywhereLocListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<BroadWorksAnywhereLocData> locArrayList;

		public BroadWorksAnywhereLocListAdapter(Context context,
				ArrayList<BroadWorksAnywhereLocData> results) {
			locArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (locArrayList == null) ? 0 : locArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers must pass positions below getCount; with a null list this call would throw.
			return locArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeating
			// findViewById for each bind.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.broadworksanywhere_entry, null);
				holder = new ViewHolder();
				holder.description = (TextView) convertView
						.findViewById(R.id.label);
				holder.tn = (TextView) convertView.findViewById(R.id.label2);
				holder.bActive = (CheckBox) convertView
						.findViewById(R.id.featureenabled);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.description.setText(locArrayList.get(position)
					.getDescription());
			// The stored number is displayed through PhoneNumberUtils formatting; the raw value in
			// the data is not changed.
			holder.tn.setText(PhoneNumberUtils.formatNumber(locArrayList.get(
					position).getTelephoneNumber()));

			holder.bActive.setChecked(locArrayList.get(position).isActive());

			return convertView;
		}

		static class ViewHolder {
			TextView description;
			TextView tn;
			CheckBox bActive;
		}
	}

}
