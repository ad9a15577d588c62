/*
 * Shows a searchable contact list built from four concurrent background searches: device contacts,
 * the XSI directory through XSIManager, an ActiveSync address list and an LDAP server. All four
 * write into one shared DirectoryData, and a spinner chooses which of its lists is shown. Typing
 * arms a delayed search, while the search button or keyboard action starts one at once; either way
 * the previous tasks are cancelled and lastsearchstr is set. Each task stores its results only if
 * its own string still equals lastsearchstr, then rebuilds the combined list and redraws through
 * showList. onResume wires everything up only while logged in, and onPause hands DirectoryData
 * back to XSIManager and saves the search text.
 */
package org.belrito.mobilelinkcore.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ListFragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.ContactLookup;
import org.belrito.mobilelinkcore.util.CustomQuickContactBadge;
import org.belrito.mobilelinkcore.util.DirectoryData;
import org.belrito.mobilelinkcore.util.LocalContactContentObserver;
import org.belrito.mobilelinkcore.util.activesync.ActiveSyncManager;
import org.belrito.mobilelinkcore.util.activesync.ActiveSyncXMLParser;
import org.belrito.mobilelinkcore.util.activesync.Contact;
import org.belrito.mobilelinkcore.util.ldap.LDAPManager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Implements OnClickListener only for the search button; onClick ignores every other view.
 */
public class DirectoryFragment extends ListFragment implements
		View.OnClickListener {

	/**
	 * These are the source types and also the spinner positions. onCreateView inserts entries 0 to
	 * 3 at these indexes and appends ActiveSync and LDAP only when XSIManager enables them, so
	 * position 4 can hold LDAP.
	 */
	public static final int CONTACTS_ALL = 0;
	public static final int CONTACTS_ENTDIRECTORY = 1;
	public static final int CONTACTS_NATIVE = 2;
	public static final int CONTACTS_EXCHANGE = 3;
	public static final int CONTACTS_ACTIVESYNC = 4;
	public static final int CONTACTS_LDAP = 5;
	
	/**
	 * Context menu item ids offset from Menu.FIRST. The menu group id carries the row position,
	 * and onContextItemSelected switches on these item ids.
	 */
	private static final int MENU_CALL = Menu.FIRST;
	private static final int MENU_TEXT = Menu.FIRST + 1;

	private static final int MENU_VIEWCONTACT = Menu.FIRST + 2;
	private static final int MENU_ADDCONTACT = Menu.FIRST + 3;

	private ListView listView;
	EditText mSearchName;
	Spinner spinner;

	// delay before a live search starts
	final static long searchTimerDelay = 2000;

	ImageButton mSearchButton;

	/**
	 * Each search task shows this in onPreExecute, and it is hidden again only once all four
	 * isSearching flags are false.
	 */
	LinearLayout mProgressBarWidget;
	
	private XSIManager xsiManager;
	private SharedPreferences mPreferences;

	/**
	 * Set to the hosting activity in onCreateView and used for toasts, intents and the list
	 * adapter.
	 */
	Context mContext = null;
	/**
	 * Registered on the contacts provider in onResume and unregistered in onPause, so it only
	 * listens while the fragment is on screen.
	 */
	private LocalContactContentObserver contentObserver = null;
	
	View directoryView = null;

	/**
	 * Created by the first showList call and reused afterwards by swapping in a new list and
	 * search string.
	 */
	private DirectoryListAdapter dla = null;
	/**
	 * Holds one result list per source plus the combined allContacts. Every search task, the
	 * adapter and the click handlers share it, and onPause passes it to XSIManager so it outlives
	 * the view.
	 */
	private DirectoryData directoryData = null;

	/**
	 * The text of the newest search that was started. Tasks whose own string differs drop their
	 * results, and the text watcher skips a search when new text equals this value, ignoring case.
	 */
	String lastsearchstr = null;
	boolean bCaseInsenstiveSearchAllowed = false;

	/**
	 * The pending delayed search from the text watcher. Each keystroke, the search button and the
	 * keyboard action cancel it first so that an older timer cannot fire later.
	 */
	Timer searchTimer = null;
	/**
	 * onCreateContextMenu sets this from a contacts lookup on the row's number, and the
	 * view-contact action reads it afterwards, so it always refers to the row of the most recent
	 * long press.
	 */
	private Long contactid = null;
	
	/**
	 * Each task field holds the latest AsyncTask for its source and is replaced on every search,
	 * because an AsyncTask instance can execute only once. The paired flag becomes true in
	 * doInBackground and false again in onPostExecute.
	 */
	private LocalSearch localSearch = null;
	boolean isSearchingLocal = false;
	private XSISearch xsiSearch = null;
	boolean isSearchingXSI = false;
	private ActiveSyncSearch activeSyncSearch = null;
	boolean isSearchingAS = false;
	/**
	 * Configured from preferences in loadPreferences. onPause writes its version, device id and
	 * policy key back to preferences.
	 */
	private ActiveSyncManager activeSyncManager = null;

	private LDAPSearch ldapSearch = null;
	boolean isSearchingLDAP = false;
	private LDAPManager ldapManager = null;
	
	/**
	 * Stays null until CheckExchangeAccount or a local search decides it. It becomes true once any
	 * phone row belongs to an account whose type contains exchange, activesync or outlook, and
	 * showList uses it for a warning toast.
	 */
	private Boolean mExchangeAccount = null;
	/**
	 * Kept so that onResume can remove the watcher added on an earlier resume before adding a new
	 * one; otherwise each edit would start searches more than once.
	 */
	private TextWatcher mSearchTextWatcher = null;

	// The spinner's source; with ActiveSync hidden, LDAP takes its place in the spinner.
	private int getSelectedContactType() {
		// Example: with showActiveSync false and showLDAP true, the spinner's entry at position 4
		// is LDAP, so this returns CONTACTS_LDAP (5) and the switch statements reach the LDAP
		// case.
		int contactType = spinner.getSelectedItemPosition();
		if (contactType == CONTACTS_ACTIVESYNC && !xsiManager.showActiveSync())
			contactType = CONTACTS_LDAP;
		return contactType;
	}

	/**
	 * Picks the list for the given source type from dd and hands it, together with searchString,
	 * to the adapter, which highlights matches. A null dd or a null list gives an empty list. Type
	 * 4 with ActiveSync hidden, and any type above 4, fall through to the LDAP branch, so raw
	 * spinner positions also work here.
	 */
	private void showList(int type, DirectoryData dd, String searchString) {
		ArrayList<ContactInfo> ll = null;
		
		if (dd != null) {
			// 0: ALL (DEFAULT), 1: Enterprise, 2: Native, 3: Exchange, 4: ActiveSync, otherwise LDAP
			if (type == CONTACTS_ALL) {
				ll = dd.allContacts;
			} else if (type == CONTACTS_ENTDIRECTORY) {
				ll = dd.entDirectories;
			} else if (type == CONTACTS_NATIVE) {
				ll = dd.nativeContacts;
			} else if (type == CONTACTS_EXCHANGE) {
				// Warns only when a check has already run and found no such account; a null value
				// means the question is still open, and no toast is shown.
				if (mExchangeAccount != null && mExchangeAccount == false) {
					Toast.makeText(mContext, getString(R.string.exchange_not_configured), Toast.LENGTH_SHORT).show();
				}
				ll = dd.exchangeContacts;
			} else if (type == CONTACTS_ACTIVESYNC && xsiManager.showActiveSync()) {
				// An empty stored user name means ActiveSync was never set up. The toast warns
				// about it, but the list is still shown.
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				String activeSyncUserName = mPrefs.getString("MLActiveSyncUserName", "");
				if (activeSyncUserName.length() == 0)
					Toast.makeText(mContext, getString(R.string.activesync_not_configured), Toast.LENGTH_SHORT).show();
				ll = dd.activesyncContacts;		
			} else {
				// An empty stored server means LDAP was never set up. The list is still shown
				// after the warning.
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				String ldapServer = mPrefs.getString("MLLDAPServer", "");
				if (ldapServer.length() == 0)
					Toast.makeText(mContext, getString(R.string.ldap_not_configured), Toast.LENGTH_SHORT).show();
				ll = dd.ldapContacts;		
			}
		
		}

		// The adapter gets an empty list rather than null, because getCount calls size() on it.
		if (ll == null) {
			ll = new ArrayList<ContactInfo>();
		}

		if (dla == null) {
			dla = new DirectoryListAdapter(this.mContext, ll, searchString);
			listView.setAdapter(dla);
		} else {
			// Swaps the data in place; notifyDataSetChanged makes the ListView bind its rows again
			// from the new list and search string.
			dla.directoryArrayList = ll;
			dla.searchStr = searchString;
			dla.notifyDataSetChanged();
		}
		
		// While a search is running, the empty-list text is hidden so that it does not show under
		// the progress bar.
		if (mProgressBarWidget.getVisibility() == View.VISIBLE) {
			TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the tapped row's fields from the selected source's list into a Bundle and opens
	 * ContactDetailsActivity. Nothing starts when directoryData is null, when the list is empty,
	 * or when pos is out of range, because the IndexOutOfBoundsException is caught and bToSave
	 * stays false.
	 */
	private void toContactDetail(int pos) {
		if (directoryData != null) {
			Bundle b = new Bundle();
			boolean bToSave = false;
			// Uses the remapped type rather than the raw spinner position, so position 4 reaches
			// the LDAP case when ActiveSync is hidden.
			int contactType = getSelectedContactType();
			
			switch (contactType) {
			case CONTACTS_ALL:
				try {
					if (directoryData.allContacts != null
							&& directoryData.allContacts.size() > 0) {
						b.putString("name", directoryData.allContacts.get(pos)
								.getDisplayName());
						// Device rows fall back to getNumber when the default number is empty,
						// since LocalSearch only calls setNumber. Non-local rows send the default
						// number as it is.
						if (directoryData.allContacts.get(pos).isLocal()) {
							if (TextUtils.isEmpty(directoryData.allContacts.get(pos).getDefaultNumber())) {
								b.putString("tn", directoryData.allContacts.get(pos).getNumber());
							} else {
								b.putString("tn", directoryData.allContacts.get(pos).getDefaultNumber());
							}
						} else {
							b.putString("tn", directoryData.allContacts.get(pos).getDefaultNumber());
						}
						b.putString("ext", directoryData.allContacts.get(pos).getExtension());
						b.putString("impId", directoryData.allContacts.get(pos).getImpId());
						b.putString("roomId", directoryData.allContacts.get(pos).getRoomId());
						// The stored bridge id goes through XSIManager.getBridgeId, whose mapping
						// XSISearch fills with updateBridgeId after a directory search.
						b.putString("bridgeId", XSIManager
								.getBridgeId(directoryData.allContacts.
										get(pos).getBridgeId()));
						bToSave = true;
					}
				} catch (IndexOutOfBoundsException ex) {
				}
				break;
			case CONTACTS_ENTDIRECTORY:
				try {
					if (directoryData.entDirectories != null
							&& directoryData.entDirectories.size() > 0) {
						b.putString("name", directoryData.entDirectories.get(
								pos).getDisplayName());
						b.putString("tn", directoryData.entDirectories.get(pos)
								.getDefaultNumber());
						b.putString("ext", directoryData.entDirectories.get(pos)
								.getExtension());
						b.putString("impId", directoryData.entDirectories.get(pos)
								.getImpId());
						b.putString("roomId", directoryData.entDirectories.get(pos)
								.getRoomId());
						b.putString("bridgeId",
								XSIManager.getBridgeId(directoryData.entDirectories.get(pos).getBridgeId()));
						bToSave = true;
					}
				} catch (IndexOutOfBoundsException ex) {
				}
				break;
			case CONTACTS_NATIVE:
				try {
					if (directoryData.nativeContacts != null
							&& directoryData.nativeContacts.size() > 0) {
						b.putString("name", directoryData.nativeContacts.get(
								pos).getDisplayName());
						b.putString("tn", directoryData.nativeContacts.get(pos)
								.getDefaultNumber());
						b.putString("ext", directoryData.nativeContacts.get(pos)
								.getExtension());
						b.putString("impId", directoryData.nativeContacts.get(pos)
								.getImpId());
						b.putString("roomId", directoryData.nativeContacts.get(
								pos).getRoomId());
						b.putString("bridgeId", XSIManager
								.getBridgeId(directoryData.nativeContacts.get(pos).getBridgeId()));
						bToSave = true;
					}
					
				} catch (IndexOutOfBoundsException ex) {
				}
				
				break;
			case CONTACTS_EXCHANGE:
				try {
					if (directoryData.exchangeContacts != null
							&& directoryData.exchangeContacts.size() > 0) {
						b.putString("name", directoryData.exchangeContacts
								.get(pos).getDisplayName());
						b.putString("tn", directoryData.exchangeContacts
								.get(pos).getDefaultNumber());
						b.putString("ext", directoryData.exchangeContacts
								.get(pos).getExtension());
						b.putString("impId", directoryData.exchangeContacts
								.get(pos).getImpId());
						b.putString("roomId", directoryData.exchangeContacts
								.get(pos).getRoomId());
						b.putString("bridgeId", 
								XSIManager.getBridgeId(directoryData.exchangeContacts.get(pos).getBridgeId()));
						bToSave = true;
					}
				} catch (IndexOutOfBoundsException ex) {
				}
				
				break;

			// ActiveSync and LDAP rows put no room or bridge id, so those keys are missing from
			// the Bundle that ContactDetailsActivity receives.
			case CONTACTS_ACTIVESYNC:
				try {
					if (directoryData.activesyncContacts != null
							&& directoryData.activesyncContacts.size() > 0) {
						b.putString("name", directoryData.activesyncContacts
								.get(pos).getDisplayName());
						b.putString("tn", directoryData.activesyncContacts.
								get(pos).getDefaultNumber());
						b.putString("ext", directoryData.activesyncContacts
								.get(pos).getExtension());
						b.putString("impId", directoryData.activesyncContacts
								.get(pos).getImpId());
						bToSave = true;
					}
				} catch (IndexOutOfBoundsException ex) {
				}
				
				break;

			case CONTACTS_LDAP:
				try {
					if (directoryData.ldapContacts != null
							&& directoryData.ldapContacts.size() > 0) {
						b.putString("name", directoryData.ldapContacts
								.get(pos).getDisplayName());
						b.putString("tn", directoryData.ldapContacts.
								get(pos).getDefaultNumber());
						b.putString("ext", directoryData.ldapContacts
								.get(pos).getExtension());
						b.putString("impId", directoryData.ldapContacts
								.get(pos).getImpId());
						bToSave = true;
					}
				} catch (IndexOutOfBoundsException ex) {
				}
				
				break;

			default:
			}
			
			// The activity starts only when one of the cases managed to fill the Bundle without an
			// exception.
			if (bToSave) {
				Intent i = new Intent(mContext, ContactDetailsActivity.class);
				i.putExtras(b);
				startActivity(i);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment adds no options menu items; its row actions live in the context menu.
		setHasOptionsMenu(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null container nothing is inflated, and none of the fields below are set.
		if (container == null) {
			return null;
		}

		directoryView = inflater.inflate(R.layout.directory_tab, 
				container, false);

		// The application object must implement XSIProvider, otherwise this cast throws
		// ClassCastException.
		xsiManager = ((XSIProvider) getActivity().getApplicationContext()).getXSIManager();
		
		mContext = this.getActivity();

		mSearchName = (EditText) directoryView.findViewById(R.id.searchname);
		mSearchButton = (ImageButton) directoryView.findViewById(R.id.searchbutton);
		mSearchButton.setOnClickListener(this);

		mProgressBarWidget = (LinearLayout) directoryView.findViewById(R.id.searchprogressbarwidget);
		mProgressBarWidget.setVisibility(View.GONE);
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				mContext,
				android.R.layout.simple_spinner_item);
		// Inserting at the constant indexes makes spinner positions 0 to 3 match CONTACTS_ALL
		// through CONTACTS_EXCHANGE.
		adapter.insert(getString(R.string.displayall),
				CONTACTS_ALL);
		adapter.insert(getString(R.string.displayglobal),
				CONTACTS_ENTDIRECTORY);
		adapter.insert(getString(R.string.displaylocal),
				CONTACTS_NATIVE);
		adapter.insert(getString(R.string.displayoutlook),
				CONTACTS_EXCHANGE);
		
		// Optional entries are appended: ActiveSync takes position 4 when it is shown. LDAP then
		// follows at 5, or takes 4 when it is the only optional entry.
		if (xsiManager.showActiveSync())
			adapter.add(getString(R.string.displayactivesync));
		
		if (xsiManager.showLDAP())
			adapter.add(getString(R.string.displayldap));
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner = (Spinner) directoryView.findViewById(R.id.searchcontactspinner);
		spinner.setAdapter(adapter);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Restores results that XSIManager kept from an earlier onPause. The saved search text is
		// read back only when such data exists, so the watcher later recognises that search and
		// does not run it again.
		directoryData = xsiManager.getDirectoryData();
		
		if (directoryData == null) {
			directoryData = new DirectoryData();
		} else {
			lastsearchstr = mPreferences.getString("MLDirectorySearch", "");
		}
		
		// Placeholder tasks that let the first search call cancel on them without a null check.
		// Every search path replaces them before calling execute.
		localSearch = new LocalSearch();
		
		xsiSearch = new XSISearch();
		activeSyncSearch = new ActiveSyncSearch();
		activeSyncManager = new ActiveSyncManager();
		
		
		ldapSearch = new LDAPSearch();
		ldapManager = new LDAPManager();
		
		contentObserver = new LocalContactContentObserver();
		
		return (directoryView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners, the context menu, the content observer and the settings are set up only while
		// logged in. When logged out, the view stays inert.
		if (xsiManager.isLoggedIn()) {
			listView = getListView();
	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
					toContactDetail(position);
				}
	
			});
	
			// The raw spinner position is passed to showList unchanged; showList itself routes
			// position 4 to LDAP when ActiveSync is hidden.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					showList(pos, directoryData, mSearchName.getText().toString().trim());
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
	
			// watcher to monitor the search box for live searching; the one of an earlier resume goes.
			mSearchName.removeTextChangedListener(mSearchTextWatcher);
			mSearchTextWatcher = new TextWatcher() {
	
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
				}
	
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
					// Any edit hides the progress bar and drops the pending timer, so only the
					// last edit within searchTimerDelay actually starts a search.
					final int length = s.length();
					
					mProgressBarWidget.setVisibility(View.GONE);
					
					if (searchTimer != null) {
						searchTimer.cancel();
						searchTimer.purge();
						searchTimer = null;
					}
					
					if (length > 0) {
						final String _searchStr = s.toString();
						
						// Text equal to the last search, ignoring case, keeps the current results.
						// This is what lets onResume restore the saved text without searching
						// again.
						if (_searchStr.equalsIgnoreCase(lastsearchstr)) {
							// no need to search if it is the previous search
							// string.
						} else {
							// Old results are cleared for every new text, including a single
							// character that does not start a search.
							directoryData.clearAllContacts();
							
							// A search needs at least two characters. With only one, the results
							// are cleared and no task is started.
							if (length > 1) {
								searchTimer = new Timer();
								// The TimerTask runs on the timer's own thread, so it posts the
								// work to the UI thread, where AsyncTasks have to be created and
								// executed. The getActivity check skips everything once the
								// fragment is detached.
								searchTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										if (getActivity() != null) {
											getActivity().runOnUiThread(
													new Runnable() {
												@Override
												public void run() {
													// lastsearchstr is set before the tasks start, so
													// each task's result check only accepts this search,
													// and older tasks that still finish are discarded.
													lastsearchstr = _searchStr;
													
													// Each old task is cancelled with interruption and a
													// fresh object is executed, since a finished or
													// running AsyncTask cannot be executed again.
													xsiSearch.cancel(true);
													xsiSearch = new XSISearch();
													xsiSearch.execute(_searchStr);
													activeSyncSearch.cancel(true);
													activeSyncSearch = new ActiveSyncSearch();
													activeSyncSearch.execute(_searchStr);
													
													ldapSearch.cancel(true);
													ldapSearch = new LDAPSearch();
													ldapSearch.execute(_searchStr);
													
													localSearch.cancel(true);
													localSearch = new LocalSearch();
													localSearch.execute(_searchStr);
												}
											});
										}
									}
								}, searchTimerDelay);
							}
						}
					} else {
						// Empty text clears every result and shows an empty list for the raw
						// spinner position.
						directoryData.clearAllContacts();
						showList(spinner.getSelectedItemPosition(),
								directoryData, "");
					}
				}
	
				public void afterTextChanged(Editable s) {
				}
			};
	
			// Shows a search key on the soft keyboard. The IME_NULL check below also accepts a
			// hardware Enter key.
			mSearchName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			mSearchName.addTextChangedListener(mSearchTextWatcher);
			mSearchName
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| actionId == EditorInfo.IME_NULL) {
	
								// Stops any delayed search so that it cannot fire again right
								// after this immediate one.
								if (searchTimer != null) {
									searchTimer.cancel();
									searchTimer.purge();
									searchTimer = null;
								}
	
								// hide keyboard
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mSearchName
										.getWindowToken(), 0);
	
								// Trimmed here, unlike in the watcher, so " ab " searches for "ab"
								// and stores "ab" as lastsearchstr.
								String _searchStr = mSearchName.getText()
										.toString().trim();
								if (_searchStr.length() > 0) {
									TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
									emptyText.setVisibility(View.GONE);
										
									// The progress bar is shown before the tasks start and stays
									// visible until every task has finished.
									mProgressBarWidget.setVisibility(View.VISIBLE);
									directoryData.clearAllContacts();
									
									lastsearchstr = _searchStr;
									
									xsiSearch.cancel(true);
									xsiSearch = new XSISearch();
									xsiSearch.execute(_searchStr);
									
									activeSyncSearch.cancel(true);
									activeSyncSearch = new ActiveSyncSearch();
									activeSyncSearch.execute(_searchStr);
									
									ldapSearch.cancel(true);
									ldapSearch = new LDAPSearch();
									ldapSearch.execute(_searchStr);
									
									localSearch.cancel(true);
									localSearch = new LocalSearch();
									localSearch.execute(_searchStr);
									
								}
	
								// The action is consumed even when the text is empty.
								handled = true;
							}
	
							return handled;
						}
	
					});
	
			// From here on, long presses on rows build their menu in onCreateContextMenu.
			registerForContextMenu(getListView());
	
			// only register the contents observer when displaying the DirectoryFragment content
			getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contentObserver);
			
			// load the ActiveSync and LDAP settings, then restore the last search string
			loadPreferences();
	
			// Setting the text fires the watcher. If it equals lastsearchstr nothing is searched;
			// otherwise text of two or more characters arms a delayed search.
			EditText text = (EditText) directoryView.findViewById(R.id.searchname);
			text.setText(mPreferences.getString("MLDirectorySearch", ""));
			
			// Moves the cursor to the end so that typing continues the restored text.
			text.setSelection(text.length());
	
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
	}

	@Override
	public void onPause() {
		
		// The keyboard is hidden and the observer unregistered even when logged out; only the
		// saving step depends on the login state.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchName.getWindowToken(), 0);
		
		if (xsiManager.isLoggedIn()) {
			// Hands the current results to XSIManager so that onCreateView can restore them when
			// the view is rebuilt.
			xsiManager.setDirectoryData(directoryData);
			
			SharedPreferences.Editor editor = mPreferences.edit();
			
			// Saves the ActiveSync manager's current version, device id and policy key, which
			// loadPreferences reads back on the next resume.
			editor.putString("MLActiveSyncVer", activeSyncManager.getActiveSyncVersion());
			editor.putInt("MLActiveSyncDevID", activeSyncManager.getDeviceId());
			editor.putString("MLActiveSyncPolicyKey", activeSyncManager.getPolicyKey());
			
			EditText text = (EditText) directoryView.findViewById(R.id.searchname);
			editor.putString("MLDirectorySearch", text.getText().toString());
			
			// commit writes synchronously, so the values are stored before the fragment finishes
			// pausing.
			editor.commit();
		}
		
		// only unregister the contents observer when not displaying the DirectoryFragment content
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// Builds the long-press menu for the row at info.position in the selected source. Every
		// item gets that position as its group id so that onContextItemSelected can find the row
		// again.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (directoryData != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String title = null;
			String tn = null;
			int contactType = getSelectedContactType();
		
			switch (contactType) {
			case CONTACTS_ALL:
				if (directoryData.allContacts != null && directoryData.allContacts.size() > 0) {
					title = directoryData.allContacts.get(info.position).getDisplayName();
					tn = directoryData.allContacts.get(info.position).getDefaultNumber();
				}
				
				break;
			case CONTACTS_ENTDIRECTORY:
				if (directoryData.entDirectories != null && directoryData.entDirectories.size() > 0) {
					title = directoryData.entDirectories.get(info.position).getDisplayName();
					tn = directoryData.entDirectories.get(info.position).getDefaultNumber();
				}
				
				break;
			case CONTACTS_NATIVE:
				if (directoryData.nativeContacts != null && directoryData.nativeContacts.size() > 0) {
					title = directoryData.nativeContacts.get(info.position).getDisplayName();
					tn = directoryData.nativeContacts.get(info.position).getDefaultNumber();
				}
				
				break;
			case CONTACTS_EXCHANGE:
				if (directoryData.exchangeContacts != null && directoryData.exchangeContacts.size() > 0) {
					title = directoryData.exchangeContacts.get(info.position).getDisplayName();
					tn = directoryData.exchangeContacts.get(info.position).getDefaultNumber();
				}
				
				break;

			case CONTACTS_ACTIVESYNC:
				if (directoryData.activesyncContacts != null && directoryData.activesyncContacts.size() > 0) {
					title = directoryData.activesyncContacts.get(info.position).getDisplayName();
					tn = directoryData.activesyncContacts.get(info.position).getDefaultNumber();
				}
				
				break;

			case CONTACTS_LDAP:
				if (directoryData.ldapContacts != null && directoryData.ldapContacts.size() > 0) {
					title = directoryData.ldapContacts.get(info.position).getDisplayName();
					tn = directoryData.ldapContacts.get(info.position).getDefaultNumber();
				}
				
				break;

			default:
			}
			
			// A row without a title adds no items, so the menu stays empty.
			if (title != null) {
				
				menu.setHeaderTitle(title);
				
				// Call and text need a non-empty number. View or add contact is offered whenever a
				// title exists.
				if (tn != null && tn.length() > 0) {
					menu.add(info.position, MENU_CALL, 0, getString(R.string.call) + " "+ tn);
					menu.add(info.position, MENU_TEXT, 0, getString(R.string.sendtextmessage));
				}
	
				// Looks the number up in the device contacts; a found id means the row already has
				// a contact, and it is kept in contactid for MENU_VIEWCONTACT.
				ContactLookup contact = new ContactLookup(this.mContext, tn);
				contactid = contact.contactid;
				
				if (contactid != null) {
					menu.add(info.position, MENU_VIEWCONTACT, 0, getString(R.string.viewcontact));
				} else {
					menu.add(info.position, MENU_ADDCONTACT, 0, getString(R.string.addcontact));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean ret = true;
		
		// Context item selections reach every fragment of the activity, so returning false here
		// while the tab is not visible leaves the item for another fragment.
		if (!this.getUserVisibleHint()) { // the current tab is not being displayed
			ret = false; 
		} else if (directoryData == null) { // no more corresponded index
			ret = true;
		} else {
			String tn = null;
			
			// The row index comes from the menu group id set in onCreateContextMenu, not from the
			// menu info.
			int contactType = getSelectedContactType();
		
			// retrieve telephone number first
			switch (contactType) {
			case CONTACTS_ALL:
				if (directoryData.allContacts != null && directoryData.allContacts.size() > 0) {
					tn = directoryData.allContacts.get(item.getGroupId()).getDefaultNumber();
				}
				
				break;
			case CONTACTS_ENTDIRECTORY:
				if (directoryData.entDirectories != null && directoryData.entDirectories.size() > 0) {
					tn = directoryData.entDirectories.get(item.getGroupId()).getDefaultNumber();	
				}
				
				break;
			case CONTACTS_NATIVE:
				if (directoryData.nativeContacts != null && directoryData.nativeContacts.size() > 0) {
					tn = directoryData.nativeContacts.get(item.getGroupId()).getDefaultNumber();
				}
				
				break;
			case CONTACTS_EXCHANGE:
				if (directoryData.exchangeContacts != null && directoryData.exchangeContacts.size() > 0) {
					tn = directoryData.exchangeContacts.get(item.getGroupId()).getDefaultNumber();
				}
				
				break;

			case CONTACTS_ACTIVESYNC:
				if (directoryData.activesyncContacts != null && directoryData.activesyncContacts.size() > 0) {
					tn = directoryData.activesyncContacts.get(item.getGroupId()).getDefaultNumber();
				}
				
				break;

			case CONTACTS_LDAP:
				if (directoryData.ldapContacts != null && directoryData.ldapContacts.size() > 0) {
					tn = directoryData.ldapContacts.get(item.getGroupId()).getDefaultNumber();
				}
				
				break;

			default:
			}
			
			// With no number, no action runs, and that includes view and add contact.
			if (tn == null) { // no more corresponded index
				ret = true;
			} else {
			
				switch (item.getItemId()) {

				case MENU_TEXT: {
					// Opens the messaging app with the number prefilled through the address extra
					// and the MMS/SMS directory type.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("address", tn);
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
					ret = true;
					break;
				}

				case MENU_CALL: {
					Intent callIntent;
					// The two call-through and callback options send the number to
					// MobileLinkActivity. Any other option dials directly with ACTION_CALL and a
					// tel: URI.
					switch (xsiManager.getOutgoingCallOption()) {
					case XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH:
					case XSIManager.CALLOPTION_MOBILELINKCALLBACK:
						// Start MobileLinkActivity
						callIntent = new Intent(mContext, MobileLinkActivity.class);
						callIntent.putExtra("address", tn);
						break;
					default:
						// regular android call
						callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+tn));
						break;
					}
					startActivity(callIntent);
					ret = true;
					break;
				}

				case MENU_VIEWCONTACT: {
	
					// Uses the contactid set by the most recent onCreateContextMenu call.
					Intent contactIntent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI, String
									.valueOf(contactid));
					contactIntent.setData(uri);
					contactIntent.addFlags(
						Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(contactIntent);
					
					ret = true;
					break;
				}
	
				case MENU_ADDCONTACT: {
	
					// Opens the contacts app to insert or update a contact, with this number
					// prefilled as a mobile phone.
					Intent addContactIntent = new Intent(
							Intent.ACTION_INSERT_OR_EDIT);
					addContactIntent
							.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, tn);
					addContactIntent
							.putExtra(
									ContactsContract.Intents.Insert.PHONE_TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
					startActivity(addContactIntent);
					
					ret = true;
					break;
				}

				default:
					// Unknown item ids go to the base class.
					ret = super.onContextItemSelected(item);
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Starts the same immediate search as the keyboard search action. It cancels the delayed
	 * search and hides the keyboard, and with non-empty trimmed text it clears old results and
	 * restarts all four tasks.
	 */
	public void onClick(View v) {
		if (v == mSearchButton) {

			if (searchTimer != null) {
				searchTimer.cancel();
				searchTimer.purge();
				searchTimer = null;
			}

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchName.getWindowToken(), 0);

			String _searchStr = mSearchName.getText().toString().trim();
			if (_searchStr.length() > 0) {
				TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
				emptyText.setVisibility(View.GONE);
					
				mProgressBarWidget.setVisibility(View.VISIBLE);
				directoryData.clearAllContacts();
				
				lastsearchstr = _searchStr;
				
				xsiSearch.cancel(true);
				xsiSearch = new XSISearch();
				xsiSearch.execute(_searchStr);
				
				activeSyncSearch.cancel(true);
				activeSyncSearch = new ActiveSyncSearch();
				activeSyncSearch.execute(_searchStr);
				
				ldapSearch.cancel(true);
				ldapSearch = new LDAPSearch();
				ldapSearch.execute(_searchStr);
				
				localSearch.cancel(true);
				localSearch = new LocalSearch();
				localSearch.execute(_searchStr);
				
			}
		}
	}
	
	/**
	 * Static, so it holds no reference to the fragment; it reads only the list and search string
	 * that the fragment assigns to its fields.
	 */
	static public class DirectoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<ContactInfo> directoryArrayList;
		/**
		 * Text whose matches are highlighted in each name; null turns highlighting off.
		 */
		public String searchStr = null;

		public DirectoryListAdapter(Context context,
				ArrayList<ContactInfo> ll, String searchString) {

			directoryArrayList = ll;
			mInflater = LayoutInflater.from(context);

			// A null searchString leaves searchStr null, so no highlighting is applied.
			if (searchString != null) {
				searchStr = searchString;
			}
		}

		public int getCount() {
			return directoryArrayList.size();
		}

		public Object getItem(int position) {
			return directoryArrayList.get(position);
		}

		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		/**
		 * Caches a row's child views in its tag so that recycled rows skip findViewById.
		 */
		static class ViewHolder {
			TextView txtLabel1;
			TextView txtLabel2;
			TextView txtLabel3;
			CustomQuickContactBadge badge;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				// Inflated with a null parent, so the ListView does not supply layout parameters
				// for the row's root.
				convertView = mInflater.inflate(R.layout.directory_entry, null);

				// Creates a ViewHolder and stores references to the child
				// views we want to bind data to.

				holder = new ViewHolder();

				holder.txtLabel1 = (TextView) convertView
						.findViewById(R.id.label);
				holder.txtLabel2 = (TextView) convertView
						.findViewById(R.id.label2);
				holder.txtLabel3 = (TextView) convertView
						.findViewById(R.id.label3);
				holder.badge = (CustomQuickContactBadge) convertView
						.findViewById(R.id.badge);
			
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String displayName = directoryArrayList.get(position).getDisplayName();

			Spannable WordtoSpan = new SpannableString(displayName);

			// highlight every occurrence of the search string in red
			if (searchStr != null) {
				// Asterisks are removed before matching, since GLOB in LocalSearch treats them as
				// wildcards rather than text in names.
				String searchString = searchStr.replace("*", "");

				if (searchString.length() != 0) {
					// Tries every start index where the query still fits. Example: the name "Ana
					// Banana" (10 chars) and the query "an" give j from 0 to 8, and the
					// case-insensitive matches at 0, 5 and 7 color those three pairs red.
					for (int j = 0; j < displayName.length()
							- searchString.length() + 1; j++) {
						if (displayName.toLowerCase(Locale.getDefault())
								.startsWith(
										searchString.toLowerCase(Locale.getDefault()),
										j)) {

							WordtoSpan.setSpan(
									new ForegroundColorSpan(Color.RED), j,
									j + searchString.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

					}
				}
			}

			holder.txtLabel1.setText(WordtoSpan);

			// The shown number falls back from the default number to the number, then the
			// extension, then the mobile number, and takes the first one that is non-empty.
			String tn = directoryArrayList.get(position).getDefaultNumber();
			if (tn == null || tn.length() == 0) {
				tn = directoryArrayList.get(position).getNumber();
			}
			if (tn == null || tn.length() == 0) {
				tn = directoryArrayList.get(position).getExtension();
			}
			if (tn == null || tn.length() == 0) {
				tn = directoryArrayList.get(position).getMobile();
			}

			if (tn == null || tn.length() == 0) {
				holder.txtLabel2.setText(parent.getContext().getString(R.string.phone_number_unavailable));
			} else {
				String prefix;
				String _tn;
				
				// A leading plus is split off, the remaining digits are formatted in place by
				// formatNanpNumber, and the plus is then put back in front of the result.
				if (tn.length() > 0 && tn.charAt(0) == '+') {
					prefix = "+";
					_tn = tn.substring(1);
				} else {
					prefix = "";
					_tn = tn;
				}
				
				Editable et = Editable.Factory.getInstance().newEditable(_tn);
				PhoneNumberUtils.formatNanpNumber(et);
				holder.txtLabel2.setText(prefix + et.toString());
			}

			// For local rows the id holds the account name stored by LocalSearch. Other rows get a
			// blank third line, which also replaces any text left in a recycled view.
			String extra = directoryArrayList.get(position).getId();
			if ((directoryArrayList.get(position).isLocal() && extra != null && extra
					.length() != 0)) {
				holder.txtLabel3.setText(extra);
			} else {
				holder.txtLabel3.setText(" ");
			}

			
			// The badge depends on the source. Directory, ActiveSync and LDAP rows get a fixed
			// disabled icon, local and isExchange rows get an active badge tied to the number, and
			// any other row gets a disabled fallback icon.
			if (directoryArrayList.get(position).isDirectory()) {
				holder.badge.setEnabled(false);
				holder.badge.setImageResource(R.drawable.globe);
			} else if (directoryArrayList.get(position).isActiveSync()) {
				holder.badge.setEnabled(false);
				holder.badge.setImageResource(R.drawable.globe_blue);
			} else if (directoryArrayList.get(position).isLDAP()) {
				holder.badge.setEnabled(false);
				holder.badge.setImageResource(R.drawable.globe_red);
			} else if (directoryArrayList.get(position).isLocal() || directoryArrayList.get(position).isExchange()){
				holder.badge.setEnabled(true);
				holder.badge.assignContactFromPhone(directoryArrayList
								.get(position).getDefaultNumber(), true);
				holder.badge.setMode(ContactsContract.QuickContact.MODE_LARGE);

				// The photo comes from a fresh contacts lookup every time a local or exchange row
				// is bound.
				ContactLookup info = new ContactLookup(parent
								.getContext(), directoryArrayList.get(
								position).getDefaultNumber());

				Bitmap bitmap = info.bitmap;
				if (bitmap != null) {
					holder.badge.setImageBitmap(bitmap);
				} else {
					// Both checks run, so a row flagged both local and exchange ends up with the
					// orange default image.
					if (directoryArrayList.get(position).isLocal()) {
						holder.badge
								.setImageResource(R.drawable.defaultimage);
					}
					
					if (directoryArrayList.get(position).isExchange()) {
						holder.badge
								.setImageResource(R.drawable.defaultimage_orange);					
					}
				}

			} else {
				holder.badge.setEnabled(false);
				holder.badge.setImageResource(R.drawable.defaultimage_red);
			}

			return convertView;
		}
	};
		
	/**
	 * Copies the stored ActiveSync and LDAP settings into their managers and initializes both,
	 * then checks for exchange accounts. It runs on each resume, so settings saved elsewhere apply
	 * when the tab returns.
	 */
	private void loadPreferences() {
		activeSyncManager.setmUsername(mPreferences.getString("MLActiveSyncUserName", ""));
		activeSyncManager.setPassword(mPreferences.getString("MLActiveSyncUserPass", ""));
		activeSyncManager.setDomain(mPreferences.getString("MLActiveSyncDomain", ""));
		activeSyncManager.setServerName(mPreferences.getString("MLActiveSyncServer", ""));
		// Missing keys fall back to defaults: version "12.1", an empty policy key, device id 0 and
		// SSL on. The version, policy key and device id are the ones onPause wrote last.
		activeSyncManager.setActiveSyncVersion(mPreferences.getString("MLActiveSyncVer", "12.1"));
		activeSyncManager.setPolicyKey(mPreferences.getString("MLActiveSyncPolicyKey", ""));
		activeSyncManager.setAcceptAllCerts(mPreferences.getBoolean("MLActiveSyncAllCerts", false));
		activeSyncManager.setUseSSL(mPreferences.getBoolean("MLActiveSyncUseSSL", true));
		activeSyncManager.setDeviceId(mPreferences.getInt("MLActiveSyncDevID", 0));
		activeSyncManager.Initialize();
		
		ldapManager.setServer(mPreferences.getString("MLLDAPServer", ""));
		// The LDAP port is kept as a string with a "0" default, and LDAP SSL defaults to off.
		ldapManager.setServerPort(mPreferences.getString("MLLDAPPort", "0"));
		ldapManager.setUserName(mPreferences.getString("MLLDAPUserName", ""));
		// The LDAP password comes from LDAPSettingsActivity.getPassword rather than from a plain
		// preference read like the other values.
		ldapManager.setUserPass(LDAPSettingsActivity.getPassword(getActivity(), mPreferences));
		ldapManager.setBind(mPreferences.getString("MLLDAPBind", ""));
		ldapManager.setBase(mPreferences.getString("MLLDAPBase", ""));
		// useSSL takes the boolean as the string "true" or "false".
		ldapManager.useSSL(String.valueOf(mPreferences.getBoolean("MLLDAPUseSSL", false)));
		ldapManager.Initialize();
		
		CheckExchangeAccount();
	}
	
	/**
	 * Scans the account type of every phone row and sets mExchangeAccount true at the first type
	 * containing exchange, activesync or outlook; otherwise it sets false, but only if the flag is
	 * still null. A value that is already true therefore stays true, and a detached fragment gives
	 * no cursor and ends with false.
	 */
	private void CheckExchangeAccount() {
		final String[] ACCOUNT_PROJECTION = new String[] {
			ContactsContract.RawContacts.ACCOUNT_TYPE
		};
		
		Cursor c = null;
		
		if (getActivity() != null) {
			c = getActivity().getContentResolver().query(
					Phone.CONTENT_URI,
					ACCOUNT_PROJECTION, 
					null, 
					null,
					null);
		}
		
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				// The match is a case-sensitive substring test on the raw account type string.
				String account_type = c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
				
				if (account_type != null && 
					(account_type.contains("exchange") || account_type.contains("activesync") || account_type.contains("outlook"))) {
					mExchangeAccount = new Boolean(true);
					break;
				}
			}
		}
		
		if (c != null) {
			c.close();
		}
		
		if (mExchangeAccount == null) {
			mExchangeAccount = new Boolean(false);
		}
	}
	
	/*****
	 * Search Local Contact using AsyncTask
	 *******/
	class LocalSearch extends AsyncTask<String, Void, Boolean> {

		/**
		 * Results of one run, split by account type. Each stays null when no row of that kind
		 * matches, and DirectoryData receives it that way.
		 */
		ArrayList<ContactInfo> llLocal = null;
		ArrayList<ContactInfo> llExchange = null;
		/**
		 * The projection joins each phone row with its raw contact's account type and name, which
		 * searchthis uses to sort the row.
		 */
		private final String[] PEOPLE_PROJECTION = new String[] {
			Phone._ID,
			Phone.NUMBER,
			Phone.TYPE,
			Phone.DISPLAY_NAME,
			ContactsContract.RawContacts.ACCOUNT_TYPE,
			ContactsContract.RawContacts.ACCOUNT_NAME
		};
		String searchStr;

		/**
		 * Sorts each matching phone row into llExchange or llLocal by account type. Numbers that
		 * isGlobalPhoneNumber rejects after stripping separators are skipped, and a contact with
		 * several numbers yields one entry per number.
		 */
		private void searchthis(CharSequence constraint) {
			Cursor c = searchNativeContact(constraint);
			
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					
					final String account_type = c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
					final String account_name = c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
											
					String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
					String tn = c.getString(c.getColumnIndex(Phone.NUMBER));
					
					// Example: "(555) 123-4567" becomes "5551234567" before the number is checked.
					tn = PhoneNumberUtils.stripSeparators(tn);
					
					if (PhoneNumberUtils.isGlobalPhoneNumber(tn)) {
						ContactInfo temp = new ContactInfo();
						temp.setNumber(tn);
						temp.setDisplayName(name);
						temp.setId(account_name);
						
						if ((account_type != null && (account_type.contains("exchange") || account_type.contains("activesync") || account_type.contains("outlook")))) {
							temp.setType(CONTACTS_EXCHANGE);
							
							if (llExchange == null) {
								llExchange = new ArrayList<ContactInfo>();
							}
							
							llExchange.add(temp);
							// Finding one such row also records that an exchange account exists,
							// which showList uses for its warning.
							mExchangeAccount = new Boolean(true);
						} else {
							temp.setType(CONTACTS_NATIVE);
						
							if (llLocal == null) {
								llLocal = new ArrayList<ContactInfo>();
							}
							
							llLocal.add(temp);
						}
					}
				}
			}
			
			if (c != null)
				c.close();
		}

		/**
		 * Matches display names with SQLite GLOB, upper-casing both sides so the match ignores
		 * case. Example: "ann" becomes the argument "*ANN*", which matches "Joanna"; a "*" or "?"
		 * typed by the user acts as a wildcard as well. Returns null when the fragment is
		 * detached.
		 */
		private Cursor searchNativeContact(CharSequence constraint) {
			StringBuilder buffer = null;
			String[] args = null;
			Cursor cursor = null;
			
			// search the display name
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("UPPER(")
						.append(Phone.DISPLAY_NAME).append(") GLOB ?");
				args = new String[] { "*"
						+ constraint.toString().toUpperCase(Locale.getDefault())
						+ "*" };
			}
			
			return (getActivity() != null) ? 
					getActivity().getContentResolver().query(
				Phone.CONTENT_URI, PEOPLE_PROJECTION,
				buffer == null ? null : buffer.toString(), args,
				null) : cursor;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {

			// Decides mExchangeAccount first if no earlier check or search has done so.
			if (mExchangeAccount == null) {
				CheckExchangeAccount();
			}

			isSearchingLocal = true;
			try {
				llLocal = null;
				llExchange = null;
				
				searchStr = params[0];
				
				searchthis(searchStr);
				
				// True only when at least one list is non-null; false makes onPostExecute store
				// nothing. An exception instead returns true with whatever lists were filled
				// before it.
				if (llLocal != null || llExchange != null) {
					return Boolean.valueOf(true);
				} else {
					return Boolean.valueOf(false);
				}
			} catch (Exception ex) {
			}
			
			return Boolean.valueOf(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// Every task's onPostExecute clears its own flag and hides the progress bar only when
			// all four flags are false, so the bar stays up until the last search finishes.
			isSearchingLocal = false;
			
			if (!isSearchingLocal && !isSearchingXSI && !isSearchingAS && !isSearchingLDAP) {
				mProgressBarWidget.setVisibility(View.GONE);
			}
			
			// Results are stored only if no newer search has started since; this equals is
			// case-sensitive, unlike the watcher's check.
			if (result.booleanValue() == true && searchStr.equals(lastsearchstr)) {
				directoryData.nativeContacts = llLocal;
				directoryData.exchangeContacts = llExchange;
				// rebuildAllContacts refreshes the combined list after any one source changes.
				directoryData.rebuildAllContacts();
				
				if (getActivity() != null) {
					// Redraws with the raw spinner position. A detached fragment skips the redraw
					// but keeps the data.
					showList(spinner.getSelectedItemPosition(), directoryData, searchStr);
				}
			}
		}
	}
	
	/*****
	 * Search Enterprise Contact using AsyncTask
	 *******/
	class XSISearch extends AsyncTask<String, Void, Boolean> {
		String searchStr;
		/**
		 * Filled in doInBackground and turned into a toast text in onPostExecute.
		 */
		public String errorMessage = null;
		public int errorCode = XSIManager.NO_ERROR;
		ContactsData data = null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request: it resets the error fields, hides the
			// empty text and shows the progress bar.
			errorMessage = null;
			errorCode = XSIManager.NO_ERROR;
			data = null;
			
			TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
			emptyText.setVisibility(View.GONE);
				
			mProgressBarWidget.setVisibility(View.VISIBLE);
		}
	
		@Override
		protected Boolean doInBackground(String... params) {

			isSearchingXSI = true;
			try {
				searchStr = params[0];
				
				// The directory request for the typed text. connect() is called again below for
				// the bridge lookup.
				data = xsiManager.connect().getDirRequest(searchStr);
				
				if (data != null) {
					ArrayList<ContactInfo> contactInfoList = data.getEnterpriseContacts();
					
					if (contactInfoList != null && contactInfoList.size()> 0) {
						
						// Only the first result's bridge id is resolved. If XSIManager has no
						// mapping for it yet, a second request fetches it, and updateBridgeId
						// stores the first returned number, which toContactDetail later reads
						// through getBridgeId.
						ContactInfo contactInfo = contactInfoList.get(0);
						String bridgeUserId = contactInfo.getBridgeId();
						if (!XSIManager.isBridgeIdExists(bridgeUserId)) {
							ContactsData tempContactsData = xsiManager.connect()
										.getBridgeNumberFromDefaultId(bridgeUserId);
							if (tempContactsData != null) {								
								ArrayList<ContactInfo> listData =tempContactsData.getEnterpriseContacts();
									
								if (listData != null && listData.size()> 0) {
									String bridgeId = listData.get(0).getNumber();
									XSIManager.updateBridgeId(bridgeUserId, bridgeId);
								}
							}
						}
					}
				}
			
			} catch (XsiRequestException e) {

				// Request errors carry a server XsiError with its own code and message.
				final XsiError xsiError = e.getXsiError();				
				errorMessage = xsiError.getErrorMessage();
				errorCode = xsiError.getErrorCode(); 

			} catch (UnauthorizedXsiException e) {
				errorMessage = e.getMessage();
				// Unauthorized and missing credentials both map to NO_AUTH, which makes
				// onPostExecute log out.
				errorCode = XSIManager.NO_AUTH;
				
			} catch (MissingCredentialsException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			} catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_NETWORK;
			} catch (XsiException e) {
				// Any other XSI failure maps to UNKOWN_ERROR. If the earlier exception types
				// extend XsiException, they must stay above this catch, or Java rejects them as
				// unreachable.
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			}
			
			// Any error code gives false. data can still be set when the failure came from the
			// bridge lookup after the main request succeeded.
			if (errorCode != XSIManager.NO_ERROR) {
				return Boolean.valueOf(false);
			} else {
				return Boolean.valueOf(true);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			isSearchingXSI = false;
			
			if (!isSearchingLocal && !isSearchingXSI && !isSearchingAS && !isSearchingLDAP) {
				mProgressBarWidget.setVisibility(View.GONE);
			}
			
			if (result.booleanValue() == false) {
				final String errorMsg = XSIManager.displayError(errorMessage, errorCode);
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				// on an authorization error, log out
				if (errorCode == XSIManager.NO_AUTH) {
					xsiManager.doLogout();
					// Returns before storing anything, so no results are shown after the logout.
					return;
				}
			}
			// Also runs after failures other than NO_AUTH. Null data then clears the directory
			// results and resets the count to 0.
			if (searchStr.equals(lastsearchstr)) {
				if(data != null) {	
					directoryData.entDirectories = data.getEnterpriseContacts();
					// Keeps the total record count reported by the response alongside the returned
					// entries.
					directoryData.numOfEntUsers = data
							.getTotalAvailableRecords();
				} else {
					directoryData.entDirectories = null;
					directoryData.numOfEntUsers = 0;
				}
				directoryData.rebuildAllContacts();
				
				if (getActivity() != null) {
					showList(spinner.getSelectedItemPosition(),
							directoryData, searchStr);
				}
			}
		}
	}
	
	/*****
	 * Search ActiveSync using AsyncTask
	 *******/
	class ActiveSyncSearch extends AsyncTask<String, Void, Boolean> {

		/**
		 * Stays null when nothing was parsed, so storing it clears the ActiveSync list.
		 */
		ArrayList<ContactInfo> llactivesync = null;
		/**
		 * Contacts collected by the parser. Hashtable iteration order is unspecified, so the order
		 * of the results is too.
		 */
		Hashtable<String, Contact> mActiveSyncContacts = null;
		
		String searchStr;

		@Override
		protected void onPreExecute() {
			
			TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
			emptyText.setVisibility(View.GONE);
				
			mProgressBarWidget.setVisibility(View.VISIBLE);
			
		}

		/**
		 * Parses the response with a SAX reader driving ActiveSyncXMLParser, keeps the parser's
		 * contacts, and returns the status the parser found, which the loop then uses as its
		 * status code.
		 */
		public int parseActiveSyncXML(String xml) throws Exception {
			// escape '&' so the parser keeps the text that follows it
			String s = xml.replaceAll("&", "&amp;");
			
			ByteArrayInputStream xmlParseInputStream = new ByteArrayInputStream(
					s.getBytes());
			
			XMLReader xr = XMLReaderFactory.createXMLReader();
			ActiveSyncXMLParser parser = new ActiveSyncXMLParser();
			xr.setContentHandler(parser);
			xr.parse(new InputSource(xmlParseInputStream));
			mActiveSyncContacts = parser.getContacts();
			return parser.getStatus();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {

			isSearchingAS = true;
			
			try {
				mActiveSyncContacts = null;
				
				StringBuffer sb = new StringBuffer();
				int statusCode = -1;
				searchStr = params[0];

				// Loops until the status is 200. 142 and 449 call provisionDevice and retry, 200
				// parses the XML and replaces the status with the parser's, and any other code
				// returns false. A parsed status other than 200 therefore sends the loop round for
				// another searchGAL call.
				do {
					statusCode = activeSyncManager.searchGAL(params[0], sb);

					// Checked after each blocking request so that a superseded task stops looping.
					if (isCancelled()) {
						return false;
					}
					
					switch (statusCode) {
					
					case 142:
					case 449:
						activeSyncManager.provisionDevice();
						break;
					case 200:
						String searchResultXML = sb.toString();
						statusCode = parseActiveSyncXML(searchResultXML);
						break;
					case 401:
					default:
						return false;
					}
				} while (statusCode != 200);

			} catch (Exception ex) {
			}

			// Reached after a 200 parse or after an exception; contacts parsed before an exception
			// are still converted.
			if (mActiveSyncContacts != null && mActiveSyncContacts.size() > 0) {
				llactivesync = new ArrayList<ContactInfo>();

				Enumeration<String> e = mActiveSyncContacts.keys();
				while (e.hasMoreElements()) {
					Contact contact = mActiveSyncContacts.get(e.nextElement());
					ContactInfo temp = new ContactInfo();

					// we have parsed the requested contact by this point
					String tn = contact.getWorkPhone();
					// The number falls back from work to mobile to home phone.
					if (tn == null || tn.length() == 0) {
						tn = contact.getMobilePhone();
					}
					if (tn == null || tn.length() == 0) {
						tn = contact.getHomePhone();
					}

					tn = PhoneNumberUtils.stripSeparators(tn);

					temp.setNumber(tn);
					temp.setDisplayName(contact.getDisplayName());
					temp.setEmailAddress(contact.getEmail());
					
					temp.setType(CONTACTS_ACTIVESYNC); 
					temp.setImpId("");

					llactivesync.add(temp);
				}
			}

			// Returns true even when nothing was found or an exception occurred, so only the
			// explicit false returns show the network error toast.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			isSearchingAS = false;
			
			if (!isSearchingLocal && !isSearchingXSI && !isSearchingAS && !isSearchingLDAP) {
				mProgressBarWidget.setVisibility(View.GONE);
			}
			
			// A status the loop does not retry shows a generic network error and stores nothing,
			// so the previous ActiveSync results stay.
			if (result.booleanValue() == false) {
				Toast.makeText(mContext, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			} else {
				if (searchStr.equals(lastsearchstr)) {
					directoryData.activesyncContacts = llactivesync;
					directoryData.rebuildAllContacts();
			
					if (getActivity() != null) {
						showList(spinner.getSelectedItemPosition(), directoryData, searchStr);
					}
				}
			}
		}
	}

	/*****
	 * Search LDAP Server using AsyncTask
	 *******/
	class LDAPSearch extends AsyncTask<String, Void, Boolean> {

		ArrayList<ContactInfo> llLDAP = null;
		String searchStr;
		/**
		 * -1 means failure, and the manager's message is in searchResult. A positive value means
		 * results are available, and 0 means success with no list.
		 */
		int statusCode = 0;
		String searchResult;

		@Override
		protected void onPreExecute() {
			
			TextView emptyText = (TextView) directoryView.findViewById(android.R.id.empty);
			emptyText.setVisibility(View.GONE);
				
			mProgressBarWidget.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			isSearchingLDAP = true;
			
			llLDAP = null;
			StringBuffer sb = new StringBuffer();
			
			searchStr = params[0];
			
			// Blocks on the server and writes text into sb, which becomes the error toast when the
			// status is -1.
			statusCode = ldapManager.Search(params[0], sb);

			if (isCancelled()) {
				return false;
			}
			
			searchResult = sb.toString();
			
			if (statusCode == -1) {
				return false;
			} else if (statusCode > 0) {
				// A positive status loads the manager's result list. Zero leaves llLDAP null, so
				// the stored LDAP list is cleared.
				llLDAP = ldapManager.returnSearchResult();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			isSearchingLDAP = false;
			
			if (!isSearchingLocal && !isSearchingXSI && !isSearchingAS && !isSearchingLDAP) {
				mProgressBarWidget.setVisibility(View.GONE);
			}
			
			if (result.booleanValue() == false) {
				// Only a -1 status shows the server's message; a false result never stores
				// anything.
				if (statusCode == -1) {
					Toast.makeText(mContext, searchResult, Toast.LENGTH_LONG).show();
				}
			} else {
				// Stores the LDAP results only for the newest search, then rebuilds the combined
				// list and redraws it if the fragment is still attached.
				if (searchStr.equals(lastsearchstr)) {
					directoryData.ldapContacts = llLDAP;
					directoryData.rebuildAllContacts();

					if (getActivity() != null) {
						showList(spinner.getSelectedItemPosition(), directoryData, searchStr);
					}
				}
			}
		}
	}
}
