/*
 * Shows the user's sequential ring settings and saves each change to the server as soon as it is
 * made. The settings are three flags, a ring count for the base location, a list of up to five
 * extra locations and a list of criteria. Every edit changes the shared working copy seqRingData,
 * then cancels the current ServerTask and starts a new one. That task sends the whole copy unless
 * it already equals the baseline oldSeqRingData. On success the baseline takes the new values; on
 * failure the working copy is rolled back to the baseline and the screen is redrawn. The location
 * edit dialog keeps its input in the dialogInit fields, which go into the saved instance state so
 * the dialog can reopen with that input after the activity is recreated.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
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
import org.belrito.mobilelinkcore.util.ExpandedListView;
import org.belrito.mobilelinkcore.util.LoaderData;

public class SequentialRingActivity extends Activity
{

	/**
	 * Item id of the single action-bar entry, which adds a location.
	 */
	private static final int MENU_ADD = Menu.FIRST;

	/**
	 * Static so that the static helpers and the static criteria adapter can reach these; onCreate
	 * assigns them again for each new activity instance.
	 */
	private static XSIManager xsiManager = null;
	private static Context mContext = null;

	/**
	 * The latest save request. Each edit cancels it and puts a new task here, because an AsyncTask
	 * can be executed only once.
	 */
	private static ServerTask serverTask = null;
	/**
	 * A spare task that has not been executed, kept for the static criteria adapter. As a static
	 * class it cannot construct the inner ServerTask itself. Each onPreExecute replaces the spare,
	 * so there is always an unused one ready.
	 */
	private static ServerTask serverTaskStatic = null;
	private ServerStateListener serverListener = null;
	/**
	 * Blocking progress dialog, shown only while a request that changes data is running.
	 */
	private ProgressDialog serverDialog = null;
	
	/**
	 * Static so that showFeatureList, which is static, can set them.
	 */
	static CheckBox cbBaseLocFirst;
	static Spinner spBaseNbRings;
	static CheckBox cbBaseLocBusy;
	static CheckBox cbCallerMayStopSearch;

	private static ExpandedListView locationListView = null;
	static TextView tvEmptyLocation;
	private static SequentialRingLocationListAdapter locationListAdapter = null;
	
	private static ExpandedListView criteriaListView = null;
	static TextView tvEmptyCriteria;
	private static SequentialRingCriteriaListAdapter criteriaListAdapter = null;

	/**
	 * Working copy that the screen shows and edits. oldSeqRingData is the baseline last known to
	 * match the server, used both to skip requests that change nothing and to roll back after a
	 * failure.
	 */
	private static SequentialRingData seqRingData = null;
	private static SequentialRingData oldSeqRingData = null;

	/**
	 * dialogToShow is CONFIGDIALOG while the location dialog is open and NONE otherwise; NONE
	 * tells showLocationConfigDialog to seed its fields from the location itself.
	 */
	private final int NONE = 1;
	private final int CONFIGDIALOG = 2;
	private int dialogToShow = NONE;
	/**
	 * The dialogInit values hold the dialog's current input, so that onSaveInstanceState can keep
	 * it and a reopened dialog can show it.
	 */
	private CustomAlertDialog configDialog = null;
	private String dialogInitText;
	private boolean dialogInitCheckBox;
	private int dialogInitNbRings;
	private int dialogInitChildPos;

	/**
	 * Spinner index is rings minus one, clamped at zero, because the list skips "1": 3 rings gives
	 * index 2, which shows "3", while 0 or 1 ring gives index 0, which shows "0".
	 */
	private static void showFeatureList()
	{
		cbBaseLocFirst.setChecked(seqRingData.toRingBaseLocationFirst());
		int pos = seqRingData.getBaseLocationNumberOfRings() - 1;
		if(pos < 0) pos = 0;
		spBaseNbRings.setSelection(pos);
		cbBaseLocBusy.setChecked(seqRingData.toContinueIfBaseLocationIsBusy());
		cbCallerMayStopSearch.setChecked(seqRingData.mayCallerStopSearch());
	}
	
	/**
	 * A null or empty list shows the empty-text view instead of the list. The adapter gets the
	 * same list object rather than a copy, so later edits made through seqRingData appear after
	 * the next notify.
	 */
	private static void showLocationList(ArrayList<SequentialRingLocationData> locations)
	{
		if(locations == null || locations.isEmpty())
		{
			tvEmptyLocation.setVisibility(View.VISIBLE);
			locationListView.setVisibility(View.GONE);	
		}
		else
		{	
			tvEmptyLocation.setVisibility(View.GONE);
			locationListView.setVisibility(View.VISIBLE);
		}
		
		locationListAdapter.locationArrayList = locations;
		locationListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same rule as showLocationList: a null or empty list shows the empty-text view.
	 */
	private static void showCriteriaList(ArrayList<SequentialRingCriteriaData> criterias)
	{
		if(criterias == null || criterias.isEmpty())
		{
			tvEmptyCriteria.setVisibility(View.VISIBLE);
			criteriaListView.setVisibility(View.GONE);	
		}
		else
		{	
			tvEmptyCriteria.setVisibility(View.GONE);
			criteriaListView.setVisibility(View.VISIBLE);
		}
		
		criteriaListAdapter.criteriaArrayList = criterias;
		criteriaListAdapter.notifyDataSetChanged();
	}

	private static void setThis(Context context)
	{
		mContext = context;
	}

	/**
	 * Builds the screen, loads the working copy and its baseline, then attaches one save-on-change
	 * listener to each setting control.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sequential_ring);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		setThis(this);
		xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
		serverListener = new ServerStateListener();
		serverTask = new ServerTask();
		serverTaskStatic = new ServerTask();
		// A copy kept across a configuration change keeps edits that were not yet saved; without
		// one, the data comes from a copy of the manager's stored data for this feature.
		seqRingData = (SequentialRingData) getLastNonConfigurationInstance();
		if(seqRingData == null)
		{
			seqRingData = new SequentialRingData();
			LoaderData.copyFrom(seqRingData, (SequentialRingData) xsiManager.getFeatureData(213));
		}
		// The baseline starts equal to the working copy, so only changes made after this point
		// lead to a request.
		oldSeqRingData = new SequentialRingData();
		LoaderData.copyFrom(oldSeqRingData, seqRingData);

		cbBaseLocFirst = (CheckBox) findViewById(R.id.sequentialring_baselocfirst_cb);
		spBaseNbRings = (Spinner)findViewById(R.id.sequentialring_basenbrings_tv);
		
		// Twenty choices, "0" and then "2" to "20"; the listeners parse the chosen text, so the
		// text is the ring count.
		final List<String> listBaseNbRings = Arrays.asList(new String[]{"0","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"});
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
			        (this, android.R.layout.simple_spinner_item, listBaseNbRings);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBaseNbRings.setAdapter(dataAdapter);
		
		cbBaseLocBusy = (CheckBox) findViewById(R.id.sequentialring_baselocbusy_cb);
		cbCallerMayStopSearch = (CheckBox) findViewById(R.id.sequentialring_allowsstopsearch_cb);

		locationListView = (ExpandedListView)findViewById(R.id.list_locations);
        tvEmptyLocation = (TextView) findViewById(R.id.empty_location);
		locationListAdapter = 
				new SequentialRingLocationListAdapter(mContext, null);
		locationListView.setAdapter(locationListAdapter);
		
		criteriaListView = (ExpandedListView)findViewById(R.id.list_criterias);
        tvEmptyCriteria = (TextView) findViewById(R.id.empty_criteria);
		criteriaListAdapter = new SequentialRingCriteriaListAdapter(mContext, null);
		criteriaListView.setAdapter(criteriaListAdapter);
		
		// Filled before the listeners are attached, so setting the initial values does not start a
		// save.
		showFeatureList();
		showLocationList(seqRingData.getSeqRingLocations());	
		showCriteriaList(seqRingData.getSeqRingCriterias());

		cbBaseLocFirst
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// A running save may already have changed the server, so the value it sends
						// becomes the baseline and this change is sent.
						if(serverTask.getStatus() == AsyncTask.Status.RUNNING && seqRingData.toRingBaseLocationFirst() != isChecked)
							oldSeqRingData.setToRingBaseLocationFirst(seqRingData.toRingBaseLocationFirst());
						seqRingData.setToRingBaseLocationFirst(isChecked);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					}

				});

		cbBaseLocBusy
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// Same baseline rule as the first checkbox, applied to the busy flag.
						if(serverTask.getStatus() == AsyncTask.Status.RUNNING && seqRingData.toContinueIfBaseLocationIsBusy() != isChecked)
							oldSeqRingData.setToContinueIfBaseLocationIsBusy(seqRingData.toContinueIfBaseLocationIsBusy());
						seqRingData.setToContinueIfBaseLocationIsBusy(isChecked);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					}

				});

		cbCallerMayStopSearch
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// Same baseline rule, applied to whether the caller may stop the search.
						if(serverTask.getStatus() == AsyncTask.Status.RUNNING && seqRingData.mayCallerStopSearch() != isChecked)
							oldSeqRingData.setMayCallerStopSearch(seqRingData.mayCallerStopSearch());
						seqRingData.setMayCallerStopSearch(isChecked);
						serverTask.cancel(true);
						serverTask = new ServerTask();
						serverTask.execute();
					}

				});

		// This also fires when the spinner first lays out its initial selection. The task then
		// finds no difference from the baseline and cancels itself.
		spBaseNbRings.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int arg2, long arg3) 
			{
				String nb  = (String)spBaseNbRings.getSelectedItem();
				int i = Integer.parseInt(nb);
				seqRingData.setBaseLocationNumberOfRings(i);
				serverTask.cancel(true);
				serverTask = new ServerTask();
				serverTask.execute();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Gives the title the focus so that no other view in the layout starts focused.
		findViewById(R.id.sequentialringmaintitle).setFocusableInTouchMode(true);
		findViewById(R.id.sequentialringmaintitle).requestFocus();
	}

	/**
	 * Passes the working copy to the next instance, which reads it back in onCreate through
	 * getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		return seqRingData;
	}

	/**
	 * The receiver registered here is unregistered in onPause.
	 */
	public void onResume()
	{
		super.onResume();

		registerReceiver(serverListener, new IntentFilter(
				xsiManager.getIntentServiceSupported()));
		// onPause dismisses the dialog without cancelling it, so the cancel listener does not run
		// and dialogToShow stays CONFIGDIALOG. The dialog is therefore reopened here with the
		// saved input.
		if(dialogToShow != NONE)
		{
			// Data reloaded after the process was killed lacks the placeholder of an add in
			// progress, so it is appended again as toAddLocation does. The baseline takes it too,
			// as after a rotation, so the spinner's first selection does not send it.
			if(seqRingData.getSeqRingLocations() == null)
				seqRingData.setSeqRingLocations(new ArrayList<SequentialRingLocationData>());
			if(dialogInitChildPos >= seqRingData.getSeqRingLocations().size())
			{
				seqRingData.getSeqRingLocations().add(new SequentialRingLocationData());
				dialogInitChildPos = seqRingData.getSeqRingLocations().size() - 1;
				LoaderData.copyFrom(oldSeqRingData, seqRingData);
			}
			showLocationConfigDialog(dialogInitChildPos);
		}
	}

	/**
	 * Runs before onResume, so the dialog state is back in place when onResume decides whether to
	 * reopen the dialog.
	 */
	protected void onRestoreInstanceState(Bundle savedState)
	{
		if(savedState != null)
		{
			super.onRestoreInstanceState(savedState);
			dialogToShow = savedState.getInt("dialogToShow");
			dialogInitText = savedState.getString("dialogInitText");
			dialogInitCheckBox = savedState.getBoolean("dialogInitCheckBox");
			dialogInitNbRings = savedState.getInt("dialogInitNbRings");
			dialogInitChildPos = savedState.getInt("dialogInitChildPos");
		}
	}

	/**
	 * These keys must match the ones read in onRestoreInstanceState.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("dialogToShow", dialogToShow);
		outState.putString("dialogInitText", dialogInitText);
		outState.putBoolean("dialogInitCheckBox", dialogInitCheckBox);
		outState.putInt("dialogInitNbRings", dialogInitNbRings);
		outState.putInt("dialogInitChildPos", dialogInitChildPos);
		super.onSaveInstanceState(outState);
	}

	/**
	 * dismiss does not run the dialog's cancel listener, so a placeholder being added and
	 * dialogToShow both survive for onResume. Errors from dismissing or unregistering are ignored.
	 */
	public void onPause()
	{
		try
		{
			if(configDialog != null)
				configDialog.dismiss();
		}
		catch(IllegalArgumentException e)
		{
		}

		configDialog = null;
		
		try
		{
			unregisterReceiver(serverListener);
		}
		catch (IllegalArgumentException e)
		{  }
		
		super.onPause();
	}

	public void onDestroy()
	{
		// A progress dialog still showing for a running request goes with the screen, so its
		// window does not leak.
		if(serverDialog != null)
			serverDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuItem menuItem = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, getString(R.string.sequentialring_addlocation))
			.setIcon(R.drawable.ic_action_add);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
	    return true;
	}

    /**
     * Returns false for any item other than add, leaving it unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean bMatched = true;
		
    	switch(item.getItemId())
    	{
			case(MENU_ADD):
				toAddLocation();
				break;		
			default:
				bMatched = false;
				break;
    	}
    	
		return bMatched;
    }


	
	/** Private methods **/
	private void toAddLocation()
	{
		// Adds a placeholder with 3 rings and no address. Because the address is empty,
		// showLocationConfigDialog treats it as a new entry, labels its button "Add" and removes
		// it if the dialog is cancelled.
		if ( seqRingData.getSeqRingLocations() == null )
			seqRingData.setSeqRingLocations(new ArrayList<SequentialRingLocationData>());
		// Once there are five locations, nothing is added and a toast explains the limit.
		if ( seqRingData.getSeqRingLocations().size() < 5 ) // max locations
		{
			SequentialRingLocationData temp = new SequentialRingLocationData();
			temp.setNumberOfRings(3);
			seqRingData.getSeqRingLocations().add(temp);
			final int childPos = seqRingData.getSeqRingLocations().size() - 1;
			showLocationConfigDialog(childPos);
		}
		else
		{
			Toast.makeText(mContext, R.string.sequentialring_max_locations, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the edit dialog for the location at childPos in code. While dialogToShow is NONE the
	 * fields are seeded from that location; otherwise they come from the restored dialogInit
	 * values. Only the positive and delete buttons write to seqRingData and start a save.
	 */
	private void showLocationConfigDialog(final int childPos) 
	{
		// When the dialog is being restored, dialogInitChildPos already holds the restored
		// position and is left as it is.
		if(dialogToShow == NONE)
			dialogInitChildPos = childPos;

		final boolean bAdd;
		// A null or empty address marks a new entry: the positive button reads "Add", there is no
		// delete button, and cancelling removes the entry.
		if(seqRingData.getSeqRingLocations().get(childPos).getAddress() == null || seqRingData.getSeqRingLocations().get(childPos).getAddress().length() == 0)
			bAdd = true;
		else
			bAdd = false;
		
		// Closes any dialog still open so that only one is shown at a time.
		if(configDialog != null) configDialog.dismiss();
		configDialog = new CustomAlertDialog(mContext);

		TextView title = new TextView(mContext);
		title.setBackgroundColor(xsiManager.getPrimaryColor());
		title.setTextColor(Color.WHITE);
		title.setText(mContext.getString(R.string.callsettings_sequentialring));
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); 
		title.setTextSize(20);
		title.setPadding(10, 12, 10, 12);

		configDialog.setCustomTitle(title);
		configDialog.setCancelable(true);
		// Back still cancels the dialog and runs the cancel listener, but a touch outside it does
		// not.
		configDialog.setCanceledOnTouchOutside(false);

		TextView tvPhone = new TextView(mContext);
		tvPhone.setText(mContext.getString(R.string.phonenumber));
		tvPhone.setTextColor(Color.BLACK);
		tvPhone.setTextSize(16);
		tvPhone.setPadding(10, 0, 10, 3);
		final EditText edPhone = new EditText(mContext);
		edPhone.setPadding(10, 0, 10, 0);
		edPhone.setHint(R.string.numberremind);
		edPhone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		if(dialogToShow == NONE)
		{
			dialogInitText = seqRingData.getSeqRingLocations().get(childPos).getAddress();
			if(dialogInitText == null) dialogInitText = "";
		}
		edPhone.setText(dialogInitText);
		edPhone.setSelection(edPhone.getText().length());
		// Keeps dialogInitText current and enables the positive button only for a non-empty string
		// that PhoneNumberUtils accepts as a global number.
		TextWatcher textWatcher = new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				dialogInitText = s.toString();
				boolean bEnable = false;
				if(dialogInitText.length() > 0 && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))
					bEnable = true;
				configDialog.getButton(CustomAlertDialog.BUTTON_POSITIVE).setEnabled(bEnable);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

		};
		edPhone.addTextChangedListener(textWatcher);

		TextView tvNbRings = new TextView(mContext);
		tvNbRings.setText(mContext.getString(R.string.sequentialring_nbrings));
		tvNbRings.setTextColor(Color.BLACK);
		tvNbRings.setTextSize(16);
		tvNbRings.setPadding(10, 10, 10, 3);
		
		final Spinner spNbRings = new Spinner(mContext);
		final List<String> listBaseNbRings = Arrays.asList(new String[]{"0","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"});
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listBaseNbRings);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spNbRings.setAdapter(dataAdapter);
		
		// Seeded from the location only on a fresh open, so a restored dialog keeps the count the
		// user had picked.
		if(dialogToShow == NONE)
		{
			dialogInitNbRings = seqRingData.getSeqRingLocations().get(childPos).getNumberOfRings();
		}

		// Same index mapping as the main spinner: a count of 3 selects index 2, which shows "3".
		int pos = dialogInitNbRings - 1;
		if(pos < 0) pos = 0;
		spNbRings.setSelection(pos);
		// Also fires for the initial selection, writing the parsed item back into
		// dialogInitNbRings.
		spNbRings.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) 
			{
				String nb  = (String)spNbRings.getSelectedItem();
				int i = Integer.parseInt(nb);
				dialogInitNbRings = i;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});	
		
		// A text field for the count, used instead of the spinner on releases older than
		// Honeycomb.
		final EditText edNbRings = new EditText(mContext);
		edNbRings.setPadding(10, 0, 10, 0);
		edNbRings.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		
		
		edNbRings.setText(String.valueOf(dialogInitNbRings));
		// Clamps typed input to 0 or 2 to 20: empty gives 0, "1" gives 2, "25" gives 20, and text
		// that will not parse, such as a number too large for an int, gives 3.
		TextWatcher textWatcherNbRings = new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				if ( s.toString().length() > 0 )
				{
					try
					{
						dialogInitNbRings = Integer.parseInt(s.toString());
					}
					catch(NumberFormatException e)
					{
						dialogInitNbRings = 3;
					}
				}
				else
				{
					dialogInitNbRings = 0;
				}
				if ( dialogInitNbRings > 20 )
					dialogInitNbRings = 20;
				if ( dialogInitNbRings == 1 )
					dialogInitNbRings = 2;
				if ( dialogInitNbRings < 0 )
					dialogInitNbRings = 0;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

		};
		edNbRings.addTextChangedListener(textWatcherNbRings);
		
		CheckBox cb = new CheckBox(mContext);
		cb.setText(R.string.sequentialring_answerconfirmationrequired);
		cb.setTextColor(Color.BLACK);
		if(dialogToShow == NONE)
			dialogInitCheckBox = seqRingData.getSeqRingLocations().get(childPos).isAnswerConfirmationRequired();
		cb.setChecked(dialogInitCheckBox);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				dialogInitCheckBox = isChecked;

			}

		});
		
		LinearLayout llay = new LinearLayout(mContext);
		llay.setOrientation(LinearLayout.VERTICAL); 
		llay.addView(tvPhone);
		llay.addView(edPhone);
		llay.addView(tvNbRings);
		// Only one of the two count inputs is added, depending on the platform release.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			llay.addView(edNbRings);
		else
			llay.addView(spNbRings);
		llay.addView(cb);
		llay.setPadding(10, 20, 10, 20);
		llay.setBackgroundColor(Color.WHITE);
		ScrollView scroll = new ScrollView(mContext);
		scroll.addView(llay);

		configDialog.setView(scroll);
		String label = mContext.getString(android.R.string.ok);
		if(bAdd)
			label = mContext.getString(R.string.add);
		// Saves the dialog's values into the location and starts a save. If the trimmed number is
		// empty the entry is removed instead, and an emptied list becomes null, which matches the
		// null checks elsewhere.
		configDialog.setButton(CustomAlertDialog.BUTTON_POSITIVE, label,
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							String tn = edPhone.getText().toString().trim();

							if(tn.length() == 0)
							{
								seqRingData.getSeqRingLocations().remove(childPos);
								if(seqRingData.getSeqRingLocations().size() == 0)
									seqRingData.setSeqRingLocations(null);
							}
							else
							{
								seqRingData.getSeqRingLocations().get(childPos).setAddress(dialogInitText);
								seqRingData.getSeqRingLocations().get(childPos).setNumberOfRings(dialogInitNbRings);
								seqRingData.getSeqRingLocations().get(childPos).setAnswerConfirmationRequired(dialogInitCheckBox);
							}
							
							// The new task's onPreExecute redraws the lists, so no redraw is
							// needed here.
							serverTask.cancel(true);
							serverTask = new ServerTask();
							serverTask.execute();
							
							configDialog.dismiss();
							dialogToShow = NONE;
						}
					});

		// Deleting is offered only for an existing entry; it removes the entry and saves at once.
		if(!bAdd)
			configDialog.setButton(CustomAlertDialog.BUTTON_NEUTRAL, mContext.getString(R.string.delete),
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							seqRingData.getSeqRingLocations().remove(childPos);
							if(seqRingData.getSeqRingLocations().size() == 0)
								seqRingData.setSeqRingLocations(null);

							serverTask.cancel(true);
							serverTask = new ServerTask();
							serverTask.execute();

							configDialog.dismiss();
							dialogToShow = NONE;
						}
					});

		// The cancel button dismisses rather than cancels, so the cancel listener does not run. It
		// removes a placeholder itself and redraws, because no task is started to do that.
		configDialog.setButton(CustomAlertDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel),
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							configDialog.dismiss();
							dialogToShow = NONE;
							if(bAdd)
							{
								seqRingData.getSeqRingLocations().remove(childPos);
								if(seqRingData.getSeqRingLocations().size() == 0)
									seqRingData.setSeqRingLocations(null);
	
								showLocationList(seqRingData.getSeqRingLocations());
							}
						}
					});

		// Runs for Back: a placeholder being added is dropped, and dialogToShow is reset so the
		// next open seeds its fields afresh.
		configDialog.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					if(bAdd)
					{
						seqRingData.getSeqRingLocations().remove(childPos);
						if(seqRingData.getSeqRingLocations().size() == 0)
							seqRingData.setSeqRingLocations(null);

						showLocationList(seqRingData.getSeqRingLocations());
					}
					dialogToShow = NONE;
				}
		});
		
		// The text watcher fires only on edits, so the positive button's starting state is set
		// here from the seeded text.
		if(!isFinishing())
		{
			configDialog.show();
			dialogToShow = CONFIGDIALOG;

			boolean bEnable = false;
			if(dialogInitText.length() > 0 && PhoneNumberUtils.isGlobalPhoneNumber(dialogInitText))
				bEnable = true;
			configDialog.getButton(CustomAlertDialog.BUTTON_POSITIVE).setEnabled(bEnable);
		}
	}
	
	/**
	 * Sends the whole working copy in one request. It shows progress only when the copy differs
	 * from the baseline, then either moves the baseline forward or rolls the copy back.
	 */
	protected class ServerTask extends
			AsyncTask<String, Void, Boolean>
	{
		public String errorMessage = null;
		/**
		 * errorCode 0 means success; any other value marks a failure in doInBackground.
		 */
		public int errorCode = 0;

		protected void onPreExecute()
		{
			errorMessage = null;
			errorCode = 0;
			
			showFeatureList();
			showLocationList(seqRingData.getSeqRingLocations());
			showCriteriaList(seqRingData.getSeqRingCriterias());
			
			// Replaces the spare task, since this one may be the spare the criteria adapter just
			// executed.
			serverTaskStatic = null;
			serverTaskStatic = new ServerTask();

			try
			{
				if(serverDialog != null && serverDialog.isShowing())
				{
					serverDialog.dismiss();
					serverDialog = null;
				}
			}
			catch (IllegalArgumentException e) {  }

			// Unchanged data cancels the task, so nothing is sent and onPostExecute does not run.
			// This also covers listeners that fire only because the screen was redrawn.
			if(!LoaderData.equals(seqRingData, oldSeqRingData))
				serverDialog = ProgressDialog.show(mContext, "",
						SequentialRingActivity.this
								.getString(R.string.pleasewait), true, false);
			else
				cancel(true);
		}

		/**
		 * Each catch turns its exception into a message and a code. A request error carries its
		 * own code; missing or rejected credentials map to NO_AUTH; network trouble maps to
		 * NO_NETWORK; any other XsiException maps to UNKOWN_ERROR.
		 */
		protected Boolean doInBackground(String... params)
		{
			Boolean success = true;

			try
			{
				xsiManager.connect().putSequentialRingServicesRequest(seqRingData);
			}
			catch(XsiRequestException e)
			{
				XsiError xsiError = e.getXsiError();
				errorMessage = xsiError.getErrorMessage();
				errorCode = xsiError.getErrorCode();
			}
			catch(UnauthorizedXsiException e)
			{
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			}
			catch(MissingCredentialsException e)
			{
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			}
			catch(NetworkProblemException e)
			{
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_NETWORK;
			}
			catch(XsiException e)
			{
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			}

			if(errorCode != 0)
				success = false;
			else
			{
				// On success the manager's stored data for the same feature key used in onCreate
				// is cleared.
				xsiManager.clearFeaturesData(213);
			}
			return success;
		}

		/**
		 * Runs only for a task that was not cancelled, so a request replaced mid-flight never
		 * updates the baseline.
		 */
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if(serverDialog != null && serverDialog.isShowing())
				{
					serverDialog.dismiss();
					serverDialog = null;
				}
			}
			catch (IllegalArgumentException e) {  }
			
			if(!result)
			{
				Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
				// An authorization failure logs out and closes the screen instead of rolling back.
				if ( errorCode == XSIManager.NO_AUTH )
				{
					xsiManager.doLogout();
					finish();
				}
				else
				{
					// Any other failure restores the last saved values and redraws, so the screen
					// matches the server again.
					LoaderData.copyFrom(seqRingData,oldSeqRingData);
					showFeatureList();
					showLocationList(seqRingData.getSeqRingLocations());
					showCriteriaList(seqRingData.getSeqRingCriterias());
				}
			}
			else
			{
				// The saved values become the new baseline for later comparisons.
				LoaderData.copyFrom(oldSeqRingData, seqRingData);
			}
		}

	}

	/**
	 * Reacts to the manager's broadcast: a logout extra closes the screen, and anything else
	 * redraws from the working copy.
	 */
	protected class ServerStateListener extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(
					xsiManager.getIntentServiceSupported()))
			{
				boolean bLogout = intent.getBooleanExtra("logout", false);
				if(bLogout)
				{
					finish();
				}
				else
				{
					showFeatureList();
					showLocationList(seqRingData.getSeqRingLocations());
					showCriteriaList(seqRingData.getSeqRingCriterias());
				}

			}
		}
	}

	/**
	 * Static adapter for the criteria rows. Tapping a row flips that criterion's active flag in
	 * place and starts a save.
	 */
	public static class SequentialRingCriteriaListAdapter extends BaseAdapter 
	{

	    private LayoutInflater mInflater;
	    private ArrayList<SequentialRingCriteriaData> criteriaArrayList;

	    public SequentialRingCriteriaListAdapter(Context context, ArrayList<SequentialRingCriteriaData> results) 
	    {
	    	criteriaArrayList = results;
	       
	        mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() 
	    {
	    	// A null list shows zero rows, which is how showCriteriaList clears it.
	    	return criteriaArrayList == null ? 0 : criteriaArrayList.size(); 
	    }

	    public Object getItem(int position) 
	    {
	        return criteriaArrayList.get(position);
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    /**
	     * Reuses recycled rows through the ViewHolder stored as the view tag and records the row
	     * position so the shared click listener knows which item was tapped.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.sequential_ring_criteria_entry, null);
	            holder = new ViewHolder();
	            holder.tvName = (TextView) convertView.findViewById(R.id.sequentialring_criterianame);
	            holder.cbActive = (CheckBox) convertView.findViewById(R.id.sequentialring_criteriaactive);
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.tvName.setText(criteriaArrayList.get(position).getCriteriaName());
	        holder.cbActive.setChecked(criteriaArrayList.get(position).isActive());
	        holder.nPosition = position;

	        convertView.setOnClickListener(mOnCriteriaClick);
	        
	        return convertView;
	    }
	    
	    /**
	     * Flips the flag on the shared list object, so the change is already in seqRingData. It
	     * then runs the spare task, because a static class cannot create a new inner ServerTask.
	     */
	    OnClickListener mOnCriteriaClick = new OnClickListener(){

			@Override
			public void onClick(View view) 
			{
				ViewHolder holder = (ViewHolder) view.getTag();
				criteriaArrayList.get(holder.nPosition).setActive(!criteriaArrayList.get(holder.nPosition).isActive());
				
				serverTask.cancel(true);
				serverTask = serverTaskStatic;
				serverTask.execute();
			}};

	    static class ViewHolder 
	    {
	        TextView tvName;
	        CheckBox cbActive;
	        int nPosition;
	    }
	}


	/**
	 * Inner, not static, so that a tap on a row can open showLocationConfigDialog for that
	 * position.
	 */
	public class SequentialRingLocationListAdapter extends BaseAdapter 
	{

	    private LayoutInflater mInflater;
	    private ArrayList<SequentialRingLocationData> locationArrayList;

	    public SequentialRingLocationListAdapter(Context context, ArrayList<SequentialRingLocationData> results) 
	    {
	    	locationArrayList = results;
	       
	        mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() 
	    {
	    	// A null list shows zero rows.
	    	return locationArrayList == null ? 0 : locationArrayList.size(); 
	    }

	    public Object getItem(int position) 
	    {
	        return locationArrayList.get(position);
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.sequential_ring_location_entry, null);
	            holder = new ViewHolder();
	            holder.tn = (TextView) convertView.findViewById(R.id.tn);
	            holder.nbRings = (TextView) convertView.findViewById(R.id.nbrings);
	            holder.bConfirm = (CheckBox) convertView.findViewById(R.id.confirm);
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // The number is shown formatted by PhoneNumberUtils, while the stored address stays as
	        // entered.
	        if(locationArrayList.get(position).getAddress() != null)
	        {
	        	holder.tn.setText(PhoneNumberUtils.formatNumber(locationArrayList.get(position).getAddress()));
	        }
	        holder.nbRings.setText(String.valueOf(locationArrayList.get(position).getNumberOfRings()));
	        holder.bConfirm.setChecked(locationArrayList.get(position).isAnswerConfirmationRequired());
	        
	        holder.nPosition = position;
	        
	        convertView.setOnClickListener(mOnLocationClick);
	        
	        return convertView;
	    }
	    
	    /**
	     * Opens the edit dialog for the tapped row, using the position recorded in getView.
	     */
	    OnClickListener mOnLocationClick = new OnClickListener(){

			@Override
			public void onClick(View view) 
			{
				ViewHolder holder = (ViewHolder) view.getTag();
				
				showLocationConfigDialog(holder.nPosition);
			}};
			
	    class ViewHolder 
	    {
	        TextView tn;
	        TextView nbRings;
	        CheckBox bConfirm;
	        int nPosition;
	    }
	}
}
