/*
 * Starts the login screen and finishes if XSIManager reports no login, before any layout is set.
 * Otherwise it registers a receiver that closes the screen on a logout broadcast, then builds the
 * tabs at once or after the EULA is agreed. The tab id list built in showTabs is indexed by the
 * pager adapter, both change listeners and the options menu. This keeps the pager page and the
 * checked radio button in step. On pause and resume, a pending background-dialog id is handed to
 * and from the XSIManager dialog handler, and it is kept in the saved state.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;

import com.hkbn.mobileoffice.R;

import java.util.ArrayList;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;

/**
 * The main screen: the Dialer, Call History, Directory and Call Settings tabs in a ViewPager.
 * Logged out it hands over to the login screen; the EULA is agreed once per version first.
 */
public class MobileLinkActivity extends FragmentActivity {

	private XSIManager xsiManager;

	private ViewPager mPager;
	private RadioGroup mTabs;
	/**
	 * Pager position i shows tab mTabIds.get(i). The list stays empty until showTabs runs.
	 */
	private final ArrayList<Integer> mTabIds = new ArrayList<Integer>();

	private AlertDialog mEulaDialog = null;
	private BroadcastReceiver serverListener = null;
	private int mDialogToShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
		mDialogToShow = xsiManager.backgroundDialogHandler().NONE;
		if (!xsiManager.isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			// The early return skips receiver registration, so onDestroy finds serverListener null
			// and does not unregister.
			return;
		}
		if (savedInstanceState != null) {
			// After recreation, the saved id replaces NONE so that onResume can restore that
			// dialog.
			mDialogToShow = savedInstanceState.getInt("dialogToShow", mDialogToShow);
		}

		setContentView(R.layout.mobilelink_main);
		mPager = (ViewPager) findViewById(R.id.pager);
		mTabs = (RadioGroup) findViewById(R.id.tabs);

		serverListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts on this action without a true "logout" extra are ignored.
				if (intent.getBooleanExtra("logout", false)) {
					finish();
				}
			}
		};
		registerReceiver(serverListener, new IntentFilter(xsiManager.getIntentServiceSupported()));

		if (xsiManager.getEulaKeyAgreed()) {
			showTabs();
		} else {
			mEulaDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.eula_title)
					.setMessage(R.string.eula_text)
					.setCancelable(false)
					.setPositiveButton(R.string.eula_agree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the field stops onDestroy from dismissing a dialog that is
							// already closed.
							mEulaDialog = null;
							xsiManager.setEulaKeyAgreed(true);
							showTabs();
						}
					})
					.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mEulaDialog = null;
							// Declining never calls setEulaKeyAgreed, and it leaves the screen
							// without building the tabs.
							finish();
						}
					})
					.show();
		}
	}

	/**
	 * Builds the pager. Every page is kept alive (offscreen limit), because the fragments set up
	 * their views only once per instance.
	 */
	private void showTabs() {
		// The order of adds fixes the page positions: the dialer is always first and call settings
		// always last. Example: with history hidden and directory shown, the list is dialer,
		// directory, settings, so settings sits at position 2.
		mTabIds.add(R.id.tab_dialer);
		if (xsiManager.showCallHistory())
			mTabIds.add(R.id.tab_callhistory);
		else
			findViewById(R.id.tab_callhistory).setVisibility(View.GONE);
		if (xsiManager.showDirectories())
			mTabIds.add(R.id.tab_directory);
		else
			findViewById(R.id.tab_directory).setVisibility(View.GONE);
		mTabIds.add(R.id.tab_callsettings);

		// A limit of size minus one keeps every other page alive. Four tabs give a limit of 3.
		mPager.setOffscreenPageLimit(mTabIds.size() - 1);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mTabIds.size();
			}

			@Override
			public Fragment getItem(int position) {
				int id = mTabIds.get(position);
				if (id == R.id.tab_callhistory)
					return new CallLogFragment();
				if (id == R.id.tab_directory)
					return new DirectoryFragment();
				if (id == R.id.tab_callsettings)
					return new CallSettingsFragment();
				// The dialer is also returned for any id not matched above.
				return new DialerFragment();
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabs.check(mTabIds.get(position));
				invalidateOptionsMenu();
			}
		});
		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int position = mTabIds.indexOf(checkedId);
				// The guard ends the loop in which a page change checks a radio button, which
				// fires this listener again; the position then already matches. indexOf gives -1
				// for an id not in the list, which is ignored.
				if (position >= 0 && position != mPager.getCurrentItem())
					mPager.setCurrentItem(position);
			}
		});

		// After a call the dialer asks for the call history.
		int position = 0;
		// The call history page is chosen only when its tab exists; otherwise the pager opens on
		// the dialer at position 0.
		if (getIntent().getBooleanExtra("call_history", false) && mTabIds.contains(R.id.tab_callhistory)) {
			position = mTabIds.indexOf(R.id.tab_callhistory);
		}
		mPager.setCurrentItem(position);
		mTabs.check(mTabIds.get(position));

		xsiManager.postLoad(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		xsiManager.backgroundDialogHandler().setActivityContext(this);
		xsiManager.backgroundDialogHandler().restoreDialog(mDialogToShow);
	}

	@Override
	protected void onPause() {
		// The handler's returned id is kept so that onResume, or a recreated activity through the
		// saved state, can show the dialog again.
		mDialogToShow = xsiManager.backgroundDialogHandler().dismissDialog();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogToShow", mDialogToShow);
	}

	@Override
	protected void onDestroy() {
		// The EULA dialog is still open if neither button was pressed, so it is dismissed together
		// with its window.
		if (mEulaDialog != null)
			mEulaDialog.dismiss();
		if (serverListener != null)
			unregisterReceiver(serverListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refresh belongs to the Call Settings tab, which handles it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu can be prepared while the EULA is still pending and the list is empty, where
		// get would throw. The refresh item is shown only while the settings page is current.
		menu.findItem(R.id.menu_settings_refresh).setVisible(!mTabIds.isEmpty()
				&& mTabIds.get(mPager.getCurrentItem()) == R.id.tab_callsettings);
		return super.onPrepareOptionsMenu(menu);
	}
}
