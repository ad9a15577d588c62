/*
 * Lets a call-centre agent view and change their ACD state and queue availability, using feature
 * data 216 from the shared XSIManager. callCenterData is the working copy the UI edits, and
 * oldCallCenterData holds the last state known to match the server. Each change starts a
 * ServerTask that sends the working copy; on failure the working copy is rolled back from
 * oldCallCenterData, and on success oldCallCenterData catches up. A broadcast receiver reloads
 * both copies when the manager reports that the feature has loaded, and closes the screen on
 * logout. State lives in static fields so that the static queue adapter can reach it.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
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

public class CallCenterActivity extends ListActivity {
	/**
	 * Static so that QueueLocListAdapter, a static nested class, can use these objects without an
	 * enclosing activity instance.
	 */
	private static XSIManager xsiManager = null;
	private static Context mContext = null;
	private static ServerTask serverTask = null;
	static ListView queueList = null;
	private static QueueLocListAdapter queueListAdapter = null;
	private static CallCenterData callCenterData = null;

	private ServerStateListener serverListener = null;
	private SwipeRefreshLayout swipeView = null;
	static RadioButton rdSignIn;
	static RadioButton rdAvailable;
	static RadioButton rdWrapUp;
	static RadioButton rdUnavailable;
	static RadioButton rdSignOut;
	static View vStatus;
	private static String label;
	static RadioGroup rgStatus;

	/**
	 * Values for dialogToShow, which records whether the unavailable-code dialog was open so that
	 * it can be reopened after the activity is recreated.
	 */
	private final int NONE = 1;
	private final int CONFIGDIALOG = 2;
	private int dialogToShow = NONE;
	private CustomAlertDialog configDialog = null;

	static final int DIALOG_CONFIG_ID = 0;

	/**
	 * Draws the agent state from callCenterData; the whole status widget is hidden while the ACD
	 * state is null.
	 */
	private static void showFeatureList() {
		if (callCenterData.getAgentACDState() == null) {
			vStatus.setVisibility(View.GONE);
		} else {
			vStatus.setVisibility(View.VISIBLE);
			// The Sign-In option is shown only while the agent is actually in Sign-In, so it
			// cannot be picked as a new state.
			if (callCenterData.getAgentACDState().equals("Sign-In")) {
				rdSignIn.setVisibility(View.VISIBLE);
				rdSignIn.setChecked(true);
			} else
				rdSignIn.setVisibility(View.GONE);
			if (callCenterData.getAgentACDState().equals("Sign-Out"))
				rdSignOut.setChecked(true);
			else if (callCenterData.getAgentACDState().equals("Available"))
				rdAvailable.setChecked(true);
			else if (callCenterData.getAgentACDState().equals("Unavailable"))
				rdUnavailable.setChecked(true);
			else if (callCenterData.getAgentACDState().equals("Wrap-Up"))
				rdWrapUp.setChecked(true);

			// Unavailable codes and descriptions are parallel lists matched by index. For example,
			// with codes ["1","2"], descriptions ["Lunch","Meeting"] and agent code "2", ind is 1
			// and the button reads label + " (Meeting)". Every other case shows the plain label.
			if (callCenterData.getAgentUnavailableCode() != null) {
				if (callCenterData.getUnavailableCodesData() != null
						&& callCenterData.getUnavailableCodesData().getUnavailableCodes() != null
						&& callCenterData.getUnavailableCodesData().getUnavailableDesc() != null) {
					int ind = callCenterData.getUnavailableCodesData().getUnavailableCodes().indexOf(callCenterData.getAgentUnavailableCode());
					if (ind >= 0)
						rdUnavailable.setText(label + " (" + callCenterData.getUnavailableCodesData().getUnavailableDesc().get(ind) + ")");
					else
						rdUnavailable.setText(label);
				} else
					rdUnavailable.setText(label);
			} else
				rdUnavailable.setText(label);
		}
	}

	/**
	 * Swaps in the new list and redraws the rows; a null list shows no rows, because getCount
	 * returns 0.
	 */
	private static void showQueueList(ArrayList<CallCenterQueueData> list) {
		queueListAdapter.queueArrayList = list;
		queueListAdapter.notifyDataSetChanged();
	}

	private static void setThis(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_center);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
		setThis(this);

		serverListener = new ServerStateListener();
		serverTask = new ServerTask();
		serverTaskStatic = new ServerTask();
		// A working copy kept over a configuration change wins over the manager's cached feature
		// data, so a pending selection survives rotation.
		callCenterData = (CallCenterData) getLastNonConfigurationInstance();
		if (callCenterData == null) {
			callCenterData = new CallCenterData();
			LoaderData.copyFrom(callCenterData, (CallCenterData) xsiManager.getFeatureData(216));
		}
		// Taken before any listener is attached, so the first redraw counts as no change.
		oldCallCenterData = new CallCenterData();
		LoaderData.copyFrom(oldCallCenterData, callCenterData);

		rdSignIn = (RadioButton) findViewById(R.id.rbSignIn);
		rdAvailable = (RadioButton) findViewById(R.id.rbAvailable);
		rdWrapUp = (RadioButton) findViewById(R.id.rbWrapUp);
		rdUnavailable = (RadioButton) findViewById(R.id.rbUnavailable);
		rdSignOut = (RadioButton) findViewById(R.id.rbSignOut);
		vStatus = findViewById(R.id.callcenterwidget1);
		rgStatus = (RadioGroup) findViewById(R.id.GroupStatus);
		queueList = getListView();
		queueListAdapter = new QueueLocListAdapter(this, null);
		setListAdapter(queueListAdapter);
		label = getString(R.string.callcenter_unavailable);
		showFeatureList();
		showQueueList(callCenterData.getCallCenterQueues());

		// setChecked calls in showFeatureList also fire this listener. The task it starts then
		// cancels itself in onPreExecute when nothing differs from oldCallCenterData.
		rgStatus.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (callCenterData.getAgentACDState() != null) {
					if (checkedId == rdSignIn.getId()) {
						callCenterData.setAgentACDState("Sign-In");
						callCenterData.setAgentUnavailableCode(null);
						// An AsyncTask can run only once, so any running task is cancelled and a
						// new one is created each time.
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					} else if (checkedId == rdAvailable.getId()) {
						callCenterData.setAgentACDState("Available");
						callCenterData.setAgentUnavailableCode(null);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					} else if (checkedId == rdWrapUp.getId()) {
						callCenterData.setAgentACDState("Wrap-Up");
						callCenterData.setAgentUnavailableCode(null);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					} else if (checkedId == rdUnavailable.getId()) {
						// Handled by the click listener of rdUnavailable
					} else if (checkedId == rdSignOut.getId()) {
						callCenterData.setAgentACDState("Sign-Out");
						callCenterData.setAgentUnavailableCode(null);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					}
				}
			}
		});

		// Unavailable uses a click listener rather than the checked-change listener, so clicking
		// it while it is already checked still reaches this code and can reopen the code dialog.
		rdUnavailable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without enabled, non-null codes there is nothing to choose, so the state is sent
				// with no code.
				if (callCenterData.getUnavailableCodesData() == null || !callCenterData.getUnavailableCodesData().isEnableAgentUnavailableCodes()
						|| callCenterData.getUnavailableCodesData().getUnavailableCodes() == null) {
					callCenterData.setAgentACDState("Unavailable");
					callCenterData.setAgentUnavailableCode(null);
					serverTask.cancel(true);
					serverTask = new ServerTask();
					serverTask.execute();
				} else
					showUnavailableDialog();
			}
		});

		swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeView.setColorSchemeColors(getResources().getColor(R.color.primary));
		swipeView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				swipeView.setRefreshing(true);
				xsiManager.clearFeaturesData(216);
				xsiManager.postLoad(216);
			}
		});

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return callCenterData;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in the foreground.
		registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));
		// If the feature is not yet loaded, the current data stays on screen and the spinner runs
		// until the receiver gets the loaded broadcast.
		if (xsiManager.isFeatureLoaded(216)) {
			LoaderData.copyFrom(callCenterData, (CallCenterData) xsiManager.getFeatureData(216));
		} else {
			swipeView.setRefreshing(true);
		}
		LoaderData.copyFrom(oldCallCenterData, callCenterData);
		showFeatureList();
		showQueueList(callCenterData.getCallCenterQueues());
		// dialogToShow may have been restored by onRestoreInstanceState, so the dialog is rebuilt
		// after recreation.
		if (dialogToShow != NONE) {
			showUnavailableDialog();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			dialogToShow = savedInstanceState.getInt("dialogToShow");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("dialogToShow", dialogToShow);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// The dialog is dismissed before the window goes away. dismiss and unregisterReceiver can
		// throw IllegalArgumentException, which is ignored here; unregisterReceiver does so when
		// the receiver is not registered.
		try {
			if (configDialog != null) {
				configDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
		}
		configDialog = null;
		try {
			unregisterReceiver(serverListener);
		} catch (IllegalArgumentException e) {
		}
		super.onPause();
	}

	/**
	 * Builds a radio list with one entry per unavailable description. It reads the code and
	 * description lists without null checks, so it needs non-null unavailable-codes data.
	 */
	private void showUnavailableDialog() {

		if (configDialog != null)
			configDialog.dismiss();
		configDialog = new CustomAlertDialog(mContext);
		TextView title = new TextView(this);
		title.setBackgroundColor(xsiManager.getPrimaryColor());
		title.setTextColor(Color.WHITE);
		title.setText(getString(R.string.callcenter_unavailable_code));
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setPadding(10, 12, 10, 12);
		configDialog.setCustomTitle(title);
		configDialog.setCancelable(true);
		configDialog.setCanceledOnTouchOutside(true);
		RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(RadioGroup.VERTICAL);
		ArrayList<RadioButton> arb = new ArrayList<RadioButton>();
		boolean bToSetNone = true;
		for (int i = 0; i < callCenterData.getUnavailableCodesData().getUnavailableDesc().size(); i++) {
			RadioButton rb = new RadioButton(this);
			rb.setText(callCenterData.getUnavailableCodesData().getUnavailableDesc().get(i));
			rb.setVisibility(View.VISIBLE);
			rb.setTextColor(Color.BLACK);
			// The entry whose code matches the agent's current code starts checked. If none
			// matches, bToSetNone makes the "none" entry the default.
			if (callCenterData.getAgentUnavailableCode() != null
					&& callCenterData.getUnavailableCodesData().getUnavailableCodes().get(i).contentEquals(callCenterData.getAgentUnavailableCode())) {
				rb.setChecked(true);
				bToSetNone = false;
			}
			arb.add(rb);
		}
		// The "none" option is only offered when codes are not forced; it sits at index 0
		final boolean bHasNone = callCenterData.getUnavailableCodesData().isForceUseOfAgentUnavailableCodes() == false;
		if (bHasNone) {
			RadioButton rNone = new RadioButton(this);
			rNone.setText(getString(R.string.callcenter_unavailable_code_none));
			rNone.setVisibility(View.VISIBLE);
			rNone.setTextColor(Color.BLACK);
			if (bToSetNone || callCenterData.getUnavailableCodesData() == null || callCenterData.getUnavailableCodesData().getUnavailableCodes() == null)
				rNone.setChecked(true);
			arb.add(0, rNone);
		}
		final ArrayList<RadioButton> arb_final = arb;
		for (RadioButton rb : arb) {
			rg.addView(rb);
		}
		rg.setPadding(30, 0, 30, 0);
		rg.clearCheck();
		rg.setBackgroundColor(Color.WHITE);

		// Maps the clicked button back to a code. With the "none" entry at index 0, codes are
		// shifted by one: with codes ["1","2"], clicking the third button gives ind 2, which reads
		// code index 1, "2". Index 0 clears the code.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				int ind = arb_final.indexOf(rb);
				if (bHasNone && ind == 0)
					callCenterData.setAgentUnavailableCode(null);
				else
					callCenterData.setAgentUnavailableCode(callCenterData.getUnavailableCodesData().getUnavailableCodes().get(bHasNone ? ind - 1 : ind));
				callCenterData.setAgentACDState("Unavailable");
				serverTask.cancel(true);
				serverTask = new ServerTask();
				serverTask.execute();
				configDialog.dismiss();
				dialogToShow = NONE;
			}
		};

		for (RadioButton rb : arb)
			rb.setOnClickListener(listener);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(rg);
		configDialog.setView(scroll);

		// Cancelling redraws from callCenterData so that the radio group returns to the state
		// actually stored, since the Unavailable button may already have been checked by the
		// click.
		configDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				showFeatureList();
				dialogToShow = NONE;
			}
		});
		// The dialog is only shown, and dialogToShow set, while the activity is not finishing, to
		// avoid showing a window on a closing activity.
		if (!isFinishing()) {
			configDialog.show();
			dialogToShow = CONFIGDIALOG;
		}
	}

	/**
	 * A spare, not-yet-run ServerTask for the static adapter. ServerTask is an inner class, so the
	 * adapter has no enclosing instance with which to create one itself.
	 */
	private static ServerTask serverTaskStatic = null;
	private static CallCenterData oldCallCenterData = null;

	/**
	 * Sends callCenterData to the server. errorCode 0 means success, and any other value carries
	 * the mapped failure.
	 */
	protected class ServerTask extends AsyncTask<String, Void, Boolean> {
		public String errorMessage = null;
		public int errorCode = 0;

		@Override
		protected void onPreExecute() {
			errorMessage = null;
			errorCode = 0;
			showFeatureList();
			showQueueList(callCenterData.getCallCenterQueues());
			serverTaskStatic = null;
			// Replaced at each start so that the spare handed to the adapter has never been
			// executed.
			serverTaskStatic = new ServerTask();
			// When the working copy equals the last server state, the task cancels itself, so
			// onPostExecute does not run and nothing is sent.
			if (LoaderData.equals(callCenterData, oldCallCenterData) == false)
				swipeView.setRefreshing(true);
			else
				cancel(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A signed-out agent must sign in before any other state can be applied
				if (oldCallCenterData.getAgentACDState() != null && oldCallCenterData.getAgentACDState().contentEquals("Sign-Out")) {
					CallCenterData temp = new CallCenterData();
					LoaderData.copyFrom(temp, callCenterData);
					temp.setAgentACDState("Sign-In");
					xsiManager.connect().putCallCenterServicesRequest(temp);
				}
				// Sends the full working copy, which covers both the ACD state and the queue
				// availability flags.
				xsiManager.connect().putCallCenterServicesRequest(callCenterData);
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
			// Only a non-zero errorCode marks failure. On success the feature cache is cleared so
			// that the next load reflects the new server state.
			Boolean success;
			if (errorCode != 0)
				success = false;
			else {
				xsiManager.clearFeaturesData(216);
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			swipeView.setRefreshing(false);
			if (result == false) {
				Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					finish();
				} else {
					LoaderData.copyFrom(callCenterData, oldCallCenterData);
					showFeatureList();
					showQueueList(callCenterData.getCallCenterQueues());
				}
			} else {
				LoaderData.copyFrom(oldCallCenterData, callCenterData);
			}
		}

	}

	/**
	 * Listens for the manager's service intent. A true "logout" extra closes the screen;
	 * otherwise, once feature 216 is loaded, both copies are reset to it and the views are
	 * redrawn.
	 */
	protected class ServerStateListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again because it is compared with the manager's current action
			// string.
			if (intent.getAction().equals(xsiManager.getIntentServiceSupported())) {
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if (bLogout) {
					finish();
				} else if (xsiManager.isFeatureLoaded(216)) {
					LoaderData.copyFrom(callCenterData, (CallCenterData) xsiManager.getFeatureData(216));
					LoaderData.copyFrom(oldCallCenterData, callCenterData);
					showFeatureList();
					showQueueList(callCenterData.getCallCenterQueues());
					swipeView.setRefreshing(false);
				}
			}
		}
	}

	/**
	 * Lists call-centre queues with a checkbox for availability. It reads and starts the
	 * activity's static serverTask and serverTaskStatic.
	 */
	public static class QueueLocListAdapter extends BaseAdapter {

		/**
		 * Caches row views. nPosition is rewritten at every bind because rows are recycled between
		 * positions.
		 */
		static class ViewHolder {
			TextView sQueue;
			TextView sPhoneNumber;
			CheckBox bEnabled;
			int nPosition;
		}

		private ArrayList<CallCenterQueueData> queueArrayList;
		private LayoutInflater mInflater;

		public QueueLocListAdapter(Context context, ArrayList<CallCenterQueueData> results) {
			queueArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return queueArrayList == null ? 0 : queueArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return queueArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row click toggles availability only when log-off is allowed. It then runs the spare
		 * task, whose onPreExecute prepares the next spare.
		 */
		OnClickListener mOnQueueClick = new OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (queueArrayList.get(holder.nPosition).isLogOffAllowed()) {
					queueArrayList.get(holder.nPosition).setAvailable(!queueArrayList.get(holder.nPosition).isAvailable());
					serverTask.cancel(true);
					serverTask = serverTaskStatic;
					serverTask.execute();
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.call_center_queue, null);
				holder = new ViewHolder();
				holder.sQueue = (TextView) convertView.findViewById(R.id.queue);
				holder.sPhoneNumber = (TextView) convertView.findViewById(R.id.desc);
				holder.bEnabled = (CheckBox) convertView.findViewById(R.id.active);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Shows the service user id only up to the '@'; for example, "sales@host" is shown as
			// "sales", and an id without '@' is shown unchanged.
			if (queueArrayList.get(position).getServiceUserId() != null) {
				int idx = queueArrayList.get(position).getServiceUserId().indexOf('@');
				String userId;
				if (idx == -1)
					userId = queueArrayList.get(position).getServiceUserId();
				else
					userId = queueArrayList.get(position).getServiceUserId().substring(0, idx);
				holder.sQueue.setText(userId);
			}
			if (queueArrayList.get(position).getPhoneNumber() != null)
				holder.sPhoneNumber.setText(PhoneNumberUtils.formatNumber(queueArrayList.get(position).getPhoneNumber()));
			holder.bEnabled.setChecked(queueArrayList.get(position).isAvailable());
			// The checkbox reflects availability but is disabled when log-off is not allowed,
			// matching the guard in mOnQueueClick.
			holder.bEnabled.setEnabled(queueArrayList.get(position).isLogOffAllowed());
			holder.nPosition = position;
			convertView.setOnClickListener(mOnQueueClick);

			return convertView;
		}

	}

}
