/*
 * Shows the device call history as a paged list together with a horizontal strip of recent
 * searches, and opens profile, chat, search and no-result screens from either. Background tasks
 * read entries from LocalDataStore, rewrite each raw number into a country code and national
 * number, and attach stored matches that have the same pair; the lists are then updated on the
 * main thread. Numbers that still lack a stored match are sent to the server in one batch, and the
 * answers are saved locally. The strip has a selection mode in which the Conversation read flag
 * marks selected items and the adapter's selectedCount tracks how many there are. Delayed work
 * goes through mHandler, which is paused in onPause and resumed in onResume, and neither list
 * loads until READ_CALL_LOG is granted on API levels above 16.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.adapters.CallLogsAdapter;
import com.dortazo.app.adapters.RecentSearchAdapter;
import com.dortazo.app.callbacks.EndlessNestedScrollListener;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.Conversation;
import com.dortazo.app.database.notifications.MatchItem;
import com.dortazo.app.database.notifications.StatusCodes;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.CallSmsHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.helpers.SwipeTouchListener;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.MultiContactsResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.DialNumber;
import com.dortazo.app.models.Match;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LinearLayoutManagerWrapper;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallLogFragment extends Fragment implements CallLogsAdapter.CallLogListener, RecentSearchAdapter.RecentSearchListener, ScreenCallbacks
{
	/**
	 * Opens SearchFragment without its dial pad on top of mainContent and adds it to the back
	 * stack, so Back returns to this list; bindViews attaches it to layoutSearch.
	 */
	public View.OnClickListener searchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			getFragmentManager().beginTransaction().add(R.id.mainContent, SearchFragment.createWithDialPad(false)).addToBackStack("Search").commit();
		}
	};

	private Toolbar toolbar;
	private CoordinatorLayout coordinatorLayout;
	private AppBarLayout appBarLayout;
	private ImageButton menuButton;

	private ViewGroup layoutSearch;

	private RecyclerView lvFrequentCalls;
	/**
	 * Filled by RecentSearchesTask and null until that task finishes, then replaced wholesale on
	 * each load; on these entries the read flag marks selection.
	 */
	private List<Conversation> recentSearches;
	private LinearLayoutManager layoutManager;
	/**
	 * Null until a recent-search load returns at least one entry, which is why the selection
	 * checks test it before use.
	 */
	private RecentSearchAdapter recentSearchesAdapter;

	private RecyclerView lvCallLogs;
	/**
	 * The first page replaces this list and later pages append to it; background tasks read it to
	 * find the paging offset and row indexes.
	 */
	private List<Conversation> callLogs;
	/**
	 * Recreated with each first-page load in CallLogPageTask, bound to the new callLogs list.
	 */
	private CallLogsAdapter callLogAdapter;

	private Vibrator vibrator;

	private boolean actionModeEnabled = false;

	/**
	 * Main-looper handler for delayed page loads and contact lookups.
	 */
	private PausableHandler mHandler;
	private NestedScrollView nestedScrollView;

	private ViewGroup layoutFrequentCalls;
	private ViewGroup layoutStatus;
	private TextView txtStatus;
	private AVLoadingIndicatorView progress;
	private Button btnAskPermission;

	/**
	 * Takes no arguments; all state is loaded from LocalDataStore once the view exists.
	 */
	public static Fragment newInstance()
	{
		return new CallLogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// Makes the host call onPrepareOptionsMenu, where the selection toolbar is shown or
		// hidden.
		setHasOptionsMenu(true);
		// Built on the main looper so the runnables it posts can start AsyncTasks, which must be
		// executed from the UI thread.
		mHandler = new PausableHandler(getActivity().getMainLooper());
		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
	{
		super.onCreateView(inflater, parent, bundle);

		// attachToRoot is false because the fragment manager adds the returned view to parent
		// itself.
		return inflater.inflate(R.layout.fragment_finder, parent, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (getActivity() == null) return;
		// The menu is rebuilt from scratch on each call: outside selection mode it stays empty
		// with the toolbar hidden, and in selection mode the edit menu with its delete item
		// appears.
		menu.clear();

		toolbar.setVisibility(View.GONE);

		if (recentSearchesAdapter != null && recentSearchesAdapter.getSelectable())
		{
			toolbar.setVisibility(View.VISIBLE);
			getActivity().getMenuInflater().inflate(R.menu.fragment_recent_search_editmode, menu);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		bindViews();

		// Only the recent-search strip loads here; the first call-log page loads in onResume,
		// which runs after this.
		if(hasCallLogPermission())
		{
			new RecentSearchesTask().execute(1);
		}
		else
		{
			// Without the permission the spinner stops and the status text and grant button stand
			// in for the lists.
			progress.hide();

			txtStatus.setText(R.string.call_log_per);
			btnAskPermission.setVisibility(View.VISIBLE);
			btnAskPermission.setOnClickListener(permissionClickListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			switch (requestCode)
			{
				// Code 200 comes from the popup's call action; only a toast follows, so the user
				// must pick Call again to dial.
				case 200:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Toast.makeText(getActivity(), R.string.call_granted, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), R.string.call_not_granted, Toast.LENGTH_SHORT).show();
					}
					break;
				// Code 600 comes from permissionClickListener; on a grant the button hides and
				// both the strip and the first call-log page load.
				case 600:
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						btnAskPermission.setVisibility(View.GONE);
						new RecentSearchesTask().execute();
						new CallLogPageTask().execute(1);
					}
					else
					{
						DialogUtils.showMessage(getActivity(), null, getString(R.string.permissionRequiredForTheAppToFunc));
					}
					break;
			}
		}
		else
		{
			// Below API 23 any result, whatever its request code, reloads both lists.
			new RecentSearchesTask().execute();
			new CallLogPageTask().execute(1);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mHandler.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume reloads the first call-log page, which replaces callLogs and its adapter
		// rather than appending to them.
		mHandler.resume();

		if(hasCallLogPermission())
		{
			new CallLogPageTask().execute(1);
		}
		else
		{
			txtStatus.setText(R.string.call_log_per);
			progress.hide();

			btnAskPermission.setVisibility(View.VISIBLE);
			btnAskPermission.setOnClickListener(permissionClickListener);
		}
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event)
	{
		// In selection mode the key only leaves selection mode and returns false; otherwise it
		// finishes the host activity and reports the key as handled.
		if (recentSearchesAdapter != null && recentSearchesAdapter.getSelectable())
		{
			exitSelectionMode();
		}
		else
		{
			getActivity().finish();

			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == R.id.menu_recent_search_delete)
		{
			// Deletes every selected recent search, meaning each entry whose read flag is set,
			// from the store by dial code, number and id.
			if (recentSearchesAdapter.getSelectable() && recentSearches != null && recentSearches.size() > 0)
			{
				LocalDataStore store = LocalDataStore.getInstance(getActivity());

				for (int i = 0; i < recentSearches.size(); i++)
				{
					if (recentSearches.get(i).isRead())
					{
						Conversation c = recentSearches.get(i);
						store.deleteMatch(StatusCodes.matched, c.dialCode, c.number, c.id);
						recentSearches.remove(i);
						// Stepping i back after a removal makes the next pass look at the element
						// that slid into slot i; for [A*, B*, C] both A and B are removed at index
						// 0 in turn, and C is then checked and kept.
						i--;

						if(recentSearches.size() == 0)
						{
							lvFrequentCalls.setVisibility(View.GONE);
						}
					}
				}

				recentSearchesAdapter.notifyDataSetChanged();
				exitSelectionMode();

				return true;
			}
		}

		return false;
	}

	@Override
	public void onItemClicked(View v, int position)
	{
		// The row index comes from the view itself, and -1, meaning the view has no adapter
		// position, aborts the click.
		int p = lvCallLogs.getChildAdapterPosition(v);

		if(p == -1) return;

		Conversation c = callLogs.get(p);

		// Stays 0 when the lookup throws, so the later branches decide which profile opens.
		long contactId = 0;

		try
		{
			contactId = ContactQueries.lookupContactId(getContext(), String.valueOf(c.rawNumber));
		}
		catch(Exception e)
		{
			Crashlytics.logException(e);
		}

		android.support.v4.app.Fragment fragment;

		// Profile sources in priority order: device contact, stored match number, number parsed
		// from the rawNumber, then the match's userId.
		if(contactId > 0)
		{
			fragment = ProfileFragment.newInstanceForContact(contactId, c.dialCode, c.number);
			getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
		}
		else if (c.match != null && c.match.number > 0)
		{
			Match[] matches = new Match[]{ContactUtils.toMatch(c.match)};
			fragment = ProfileFragment.newInstance(c.dialCode, c.number, matches);
			getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
		}
		else if(c.rawNumber != null && c.rawNumber.length() > 0)
		{
			Phonenumber.PhoneNumber number = ContactUtils.parseNumberWithDialCode(getContext(), c.rawNumber);

			// An unparseable number opens nothing.
			if(number == null) return;

			fragment = ProfileFragment.newInstance(0, number.getCountryCode(), number.getNationalNumber());
			getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
		}
		else if (c.match != null && c.match.userId > 0)
		{
			fragment = ProfileFragment.newInstance(c.match.userId, c.dialCode, c.number);
			getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
		}
	}

	@Override
	public void onViewMoreClicked(View v, int position)
	{
		int p = lvCallLogs.getChildAdapterPosition(v);

		if(p == -1) return;

		Conversation c = callLogs.get(p);

		// Dials rawNumber directly; an empty number does nothing.
		if (!c.rawNumber.isEmpty())
			CallSmsHelper.call(getActivity(), c.rawNumber.toString());
	}

	@Override
	public void onDeleteClicked(View v, int position)
	{
		// Without WRITE_CALL_LOG this tap only asks for it, showing an explanation first when the
		// system advises one; the row is deleted only on a later tap once the permission is
		// granted.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALL_LOG))
			{
				DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessCallLogExplaination), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALL_LOG}, 600);
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALL_LOG}, 600);
			}
		}
		else
		{
			int p = lvCallLogs.getChildAdapterPosition(v);

			if(p == -1) return;

			Conversation c = callLogs.get(p);

			if(c == null) return;

			// The entry is removed by id from LocalDataStore and then from callLogs, and
			// notifyItemRemoved shifts later rows up, so all three steps must use the same index
			// p.
			LocalDataStore.getInstance(getContext()).deleteCallLog(c.id);

			callLogs.remove(p);

			callLogAdapter.notifyItemRemoved(p);
		}
	}

	@Override
	public void onItemClick(View v)
	{
		final int pos = lvFrequentCalls.getChildAdapterPosition(v);

		// Outside selection mode a tap opens a popup, and the menu with a chat item is used only
		// when the entry has a match with a nonzero userId.
		if (!recentSearchesAdapter.getSelectable())
		{
			PopupMenu popup = new PopupMenu(getActivity(), v);

			if (recentSearches.get(pos).match != null && recentSearches.get(pos).match.userId != 0)
			{
				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
			}
			else
			{
				popup.getMenuInflater().inflate(R.menu.popup_menu_no_caht, popup.getMenu());
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				// These field initialisers run when the listener is created, which fixes the
				// position and entry before any later removal changes the list.
				int position = lvFrequentCalls.getChildAdapterPosition(v);
				Conversation conversation = recentSearches.get(position);

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
						case R.id.latest_searched_numbers_chat:
							// A blocked user gets an unblock prompt instead of the chat;
							// confirming calls unblockContact with this entry's number and
							// position.
							if (!ContactUtils.isUserBlocked(getActivity(), conversation.match.userId))
							{
								Fragment fragment = ChatFragment.newInstance(conversation.match.userId, conversation.name, conversation.photoUri);
								getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Chat").commit();

							}
							else
							{
								DialogUtils.showDialog(getActivity(), getString(R.string.unblock), getString(R.string.unblockConfirm), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										unblockContact(conversation.match.userId, conversation.dialCode, conversation.number, position);
									}
								}, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
							}

							return true;

						case R.id.latest_searched_numbers_call:
							// The permission is requested through the fragment with code 200, and
							// the call is not placed after the grant.
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
							{
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 200);
							}
							else
							{
								CallSmsHelper.call(getActivity(), conversation.rawNumber);
							}

							return true;

						case R.id.latest_searched_numbers_delete:
							// Removes every matched entry stored for this dial code and number,
							// whereas the selection delete also passes the entry id.
							LocalDataStore.getInstance(getActivity()).deleteMatchesByNumber(StatusCodes.matched, conversation.dialCode, conversation.number);
							recentSearches.remove(position);
							recentSearchesAdapter.notifyItemRemoved(position);

							if(recentSearches.size() == 0)
							{
								lvFrequentCalls.setVisibility(View.GONE);
							}

							return true;

						case R.id.latest_searched_numbers_view_profile:
							// Same source order as onItemClicked, but the matched-number branch
							// passes only the match and the userId branch only the userId.
							long contactId = ContactQueries.lookupContactId(getContext(), String.valueOf(conversation.rawNumber));

							android.support.v4.app.Fragment fragment;

							if(contactId > 0)
							{
								fragment = ProfileFragment.newInstanceForContact(contactId, conversation.dialCode, conversation.number);
								getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
							}
							else if (conversation.match != null && conversation.match.number > 0)
							{
								fragment = ProfileFragment.newInstance(new Match[]{ContactUtils.toMatch(conversation.match)});
								getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
							}
							else if (conversation.rawNumber != null && conversation.rawNumber.length() > 0)
							{
								Phonenumber.PhoneNumber number = ContactUtils.parseNumberWithDialCode(getContext(), conversation.rawNumber);

								// An unparseable rawNumber closes the menu without opening a profile.
								if(number == null) return true;

								fragment = ProfileFragment.newInstance(0, number.getCountryCode(), number.getNationalNumber());
								getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
							}
							else if (conversation.match != null && conversation.match.userId > 0)
							{
								fragment = ProfileFragment.newInstance(conversation.match.userId);
								getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
							}

							return true;
					}

					return false;
				}
			});

			popup.show();
		}
		else
		{
			if (recentSearchesAdapter.getSelectable() && recentSearchesAdapter != null & recentSearches != null & recentSearches.size() > 0)
			{
				// selectedCount counts selected items. It goes up when an item becomes selected
				// and down when one is cleared, and reaching 0 leaves selection mode.
				recentSearches.get(pos).toggleRead();
				if (recentSearches.get(pos).isRead())
					recentSearchesAdapter.selectedCount++;
				else
					recentSearchesAdapter.selectedCount--;
				recentSearchesAdapter.notifyItemChanged(pos);

				if (recentSearchesAdapter.selectedCount <= 0)
				{
					exitSelectionMode();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(View v)
	{
		int pos = lvFrequentCalls.getChildAdapterPosition(v);

		// A long press outside selection mode enters it with the pressed entry selected, vibrates
		// for 100 ms and refreshes the menu so the delete toolbar shows; selectedCount goes from 0
		// to 1. When already selecting it returns false.
		if (!recentSearchesAdapter.getSelectable())
		{
			recentSearchesAdapter.setSelectable(true);

			recentSearches.get(pos).toggleRead();

			recentSearchesAdapter.notifyItemChanged(pos);

			vibrator.vibrate(100);

			recentSearchesAdapter.selectedCount++;

			getActivity().invalidateOptionsMenu();

			return true;
		}

		return false;
	}

	@Override
	public void onItemCheck(View v)
	{
		int pos = lvFrequentCalls.getChildAdapterPosition(v);
		// Check-box path: it toggles like a selection tap, but when the count reaches 0 it clears
		// every flag and leaves selection mode inline, and it always refreshes the whole list.
		recentSearches.get(pos).toggleRead();
		if (recentSearches.get(pos).isRead())
			recentSearchesAdapter.selectedCount++;
		else
			recentSearchesAdapter.selectedCount--;

		if (recentSearchesAdapter.selectedCount <= 0)
		{
			// Clamped to 0 so that a count pushed below zero does not carry into the next
			// selection.
			recentSearchesAdapter.selectedCount = 0;

			if (recentSearches != null)
			{
				for (Conversation c : recentSearches)
				{
					if (c.isRead()) c.toggleRead();
				}
			}

			recentSearchesAdapter.setSelectable(false);

			ActivityCompat.invalidateOptionsMenu(getActivity());
		}
		recentSearchesAdapter.notifyDataSetChanged();
	}

	private View.OnClickListener drawerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the drawer through the static MainActivity.instance, so that activity must
			// exist.
			MainActivity.instance.getDrawerLayout().openDrawer(GravityCompat.START);
		}
	};

	private void bindViews()
	{
		// Needs getView(), so it only runs from onViewCreated; the toolbar becomes the support
		// action bar but stays hidden until selection mode.
		toolbar = (Toolbar)getView().findViewById(R.id.main_toolbar);
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		toolbar.setTitle("");
		toolbar.setVisibility(View.GONE);

		coordinatorLayout = (CoordinatorLayout)getView().findViewById(R.id.coordinator_layout);
		appBarLayout = (AppBarLayout)getView().findViewById(R.id.main_fragment_app_bar_layout);
		nestedScrollView = (NestedScrollView)getView().findViewById(R.id.nestedScrollView);
		btnAskPermission = (Button)getView().findViewById(R.id.btnAskPermission);
		menuButton = (ImageButton) getView().findViewById(R.id.btnMenu);

		layoutSearch = (ViewGroup)getView().findViewById(R.id.layoutSearch);

		layoutFrequentCalls = (ViewGroup)getView().findViewById(R.id.layoutFrequentCalls);
		lvFrequentCalls = (RecyclerView)getView().findViewById(R.id.lvFrequentCalls);
		lvCallLogs = (RecyclerView)getView().findViewById(R.id.lvCallLogs);

		layoutStatus = (ViewGroup)getView().findViewById(R.id.layoutStatus);
		txtStatus = (TextView)getView().findViewById(R.id.txtStatus);
		progress = (AVLoadingIndicatorView)getView().findViewById(R.id.progress);
		progress.setIndicator(new LoadingIndicatorStyle());
		// The spinner runs until a call-log page arrives or the missing-permission path hides it.
		progress.show();

		menuButton.setOnClickListener(drawerClickListener);
		layoutSearch.setOnClickListener(searchClickListener);

		// With nested scrolling off, the outer NestedScrollView does all scrolling, and that
		// scroll is what the endless-scroll listener set in CallLogPageTask watches.
		lvCallLogs.setNestedScrollingEnabled(false);
	}

	private void exitSelectionMode()
	{
		// Clears every selection flag, turns selection off, refreshes the strip and menu, zeroes
		// selectedCount and hides the toolbar.
		if (lvFrequentCalls != null)
		{
			for (Conversation conversation : recentSearches)
			{
				if (conversation.isRead()) conversation.toggleRead();
			}
		}

		if (recentSearchesAdapter != null)
		{
			recentSearchesAdapter.setSelectable(false);
			recentSearchesAdapter.notifyDataSetChanged();
			ActivityCompat.invalidateOptionsMenu(getActivity());
			recentSearchesAdapter.selectedCount = 0;
		}

		toolbar.setVisibility(View.GONE);
	}

	private boolean hasCallLogPermission()
	{
		// At API 16 (JELLY_BEAN) and below this returns true without a check; above it, the
		// READ_CALL_LOG grant decides.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ||
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks the server about one number. A result with a name is stored as a typed match with the
	 * current time and opens its profile; any other result opens NoResultsFragment.
	 */
	public void searchNumber(final Phonenumber.PhoneNumber number)
	{
		final String authToken = AuthHelper.getAuthToken(getActivity());
		final String appVer = ContactUtils.getAppVersionName(getActivity());
		RetrofitClient.createService(getContext(), ApiService.class, authToken, mHandler)
				.lookupContact(number.getCountryCode(), number.getNationalNumber(), appVer, 1).enqueue(new retrofit2.Callback<ApiResponse<Match>>()
		{
			@Override
			public void onResponse(Call<ApiResponse<Match>> call, Response<ApiResponse<Match>> response)
			{
				// A failed HTTP status shows a connection error and opens nothing.
				if(response == null || !response.isSuccessful())
				{
					Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
					return;
				}

				Match match = response.body().Data;

				if(match != null && match.name != null)
				{
					Match[] matches = new Match[]{match};

					final Fragment fragment;

					LocalDataStore.getInstance(getActivity()).insertTypedMatch(MatchItem.matched, match.name, match.job, number.getCountryCode(), number.getNationalNumber(), match.email, match.imageUrl, match.userId, System.currentTimeMillis());

					fragment = ProfileFragment.newInstance(number.getCountryCode(), number.getNationalNumber(), matches);
					getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
				}
				else
				{
					// searchNotification comes from the body's Data when there is one and is false
					// when Data is null.
					boolean searchNotification = match != null ? match.searchNotification : false;
					final Fragment fragment;
					fragment = NoResultsFragment.newInstance(number.getCountryCode(), number.getNationalNumber(), searchNotification);
					getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("NoResult").commit();
				}
			}

			@Override
			public void onFailure(Call<ApiResponse<Match>> call, Throwable t)
			{
				// Each failure type maps to its own message: read timeout, connect timeout and
				// server error; any other type gets the generic lookup error.
				if(t instanceof SocketTimeoutException)
				{
					Snackbar.make(getView(), getString(R.string.requestTimedOut), Snackbar.LENGTH_SHORT).show();
				}
				else if(t instanceof ConnectTimeoutException)
				{
					Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
				}
				else if(t instanceof ServerException)
				{
					Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
				}
				else if (t instanceof ParseException)
				{
					// A ParseException restarts the app from its launch activity with CLEAR_TOP
					// instead of showing a message.
					Intent i = getActivity().getPackageManager().getLaunchIntentForPackage( getActivity().getPackageName() );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				else
				{
					Snackbar.make(getView(), getString(R.string.errorWhileFindingThisNumber), Snackbar.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Static, so the last chosen country code is shared by every instance of this fragment within
	 * the process.
	 */
	public static int lastCountryCode;
	public void onPhoneNumberSelected(final Phonenumber.PhoneNumber number)
	{
		lastCountryCode = number.getCountryCode();
		searchNumber(number);
	}

	private void checkNumberBlocked(int position)
	{
		// position must still index recentSearches when the unblock reply arrives.
		Conversation conversation = recentSearches.get(position);
		ContactUtils.isNumberBlocked(getActivity(), conversation.dialCode, conversation.number);
	}

	View.OnClickListener permissionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Requested through the fragment so that the result with code 600 comes back to
			// onRequestPermissionsResult here.
			requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 600);
		}
	};

	private void unblockContact(final long blockedUserId, int dialCode, long nationalNumber, final int position)
	{
		// Unblocks on the server while a progress dialog shows, and every reply path dismisses
		// that dialog first. On STATUS_CODE_OK the first stored block-list entry with this user id
		// is dropped and the list saved back.
		String authToken = AuthHelper.getAuthToken(getActivity());

		ApiService service = RetrofitClient.createService(getContext(), ApiService.class, authToken, mHandler);

		final ProgressDialog progress = ProgressDialog.show(getActivity(), getString(R.string.unblock), getString(R.string.unblockingContact));

		service.unblockNumber(dialCode, nationalNumber).enqueue(new retrofit2.Callback<ApiResponse<BaseResponse>>()
		{
			@Override
			public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response)
			{
				progress.dismiss();

				if (response == null || !response.isSuccessful())
				{
					Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
					return;
				}

				ApiResponse<BaseResponse> data = response.body();

				if (data != null && data.Data.statusCode == BaseResponse.STATUS_CODE_OK)
				{
					AppPreferences preferences = new AppPreferences(getActivity());

					BlockedUser[] blockList = preferences.getBlockList();

					if (blockList != null)
					{
						for (int i = 0; i < blockList.length; i++)
						{
							if (blockList[i].blockedUserId == blockedUserId)
							{
								// Copied into a LinkedList because Arrays.asList returns a
								// fixed-size list that cannot remove; a list of 3 with the match
								// at index 1 is saved back with 2 entries.
								List<BlockedUser> toList = new LinkedList<BlockedUser>(Arrays.asList(blockList));
								toList.remove(i);
								BlockedUser[] result = toList.toArray(new BlockedUser[0]);
								preferences.setBlockList(result);

								checkNumberBlocked(position);

								break;
							}
						}
					}
				}
				else
				{
					Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t)
			{
				progress.dismiss();
				Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onItemLongClicked(View v)
	{
		return false;
	}

	/**
	 * Loads the entries for the recent-search strip, normalises their numbers and attaches stored
	 * matches before onPostExecute shows them.
	 */
	private class RecentSearchesTask extends AsyncTask<Integer, Void, List<Conversation>>
	{
		@Override
		protected List<Conversation> doInBackground(Integer... params)
		{
			LocalDataStore dataStore = LocalDataStore.getInstance(getContext());

			List<Conversation> conversations = dataStore.getCallLogsByRecentIds();

			String[] lookupKeys = buildLookupKeys(conversations);

			List<MatchItem> matches = dataStore.getMatchesByFullNumbers(lookupKeys);

			attachMatches(conversations, matches);

			return conversations;
		}

		private String[] buildLookupKeys(List<Conversation> conversations)
		{
			if(conversations == null || conversations.size() == 0) return null;

			List<String> keys = new ArrayList<>();

			for(Conversation c : conversations)
			{
				try
				{
					Phonenumber.PhoneNumber num = ContactUtils.parseNumberWithDialCode(getContext(), c.rawNumber);

					if(num == null) continue;

					// The parsed country code goes into dialCode and the national number into number.
					// attachMatches and ContactLookupTask compare against these fields, so an
					// entry whose rawNumber fails to parse keeps its earlier values.
					c.dialCode = num.getCountryCode();
					c.number = num.getNationalNumber();

					// The key is the country code followed by the national number, passed to SQL as a
					// parameter. For example, 44 and 2071234567 give 442071234567.
					String key = String.valueOf(num.getCountryCode()) + String.valueOf(num.getNationalNumber());

					if(!keys.contains(key))
					{
						keys.add(key);
					}
				}
				catch(Exception e)
				{
				}
			}

			String[] lookup = new String[keys.size()];

			lookup = keys.toArray(lookup);

			return lookup;
		}

		private void attachMatches(List<Conversation> conversations, List<MatchItem> matches)
		{
			// Matches attach regardless of their valid flag, and when several share a number the
			// last one in matches wins.
			if(conversations == null || matches == null) return;

			for(MatchItem m : matches)
			{
				for(Conversation c : conversations)
				{
					if(c.dialCode == m.dialCode && c.number == m.number)
					{
						c.match = m;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(List<Conversation> list)
		{
			super.onPostExecute(list);

			// The task can finish after the fragment is detached, and in that case the result is
			// dropped.
			if (!isAdded() || getActivity() == null)
			{
				return;
			}

			recentSearches = list;

			// An empty or null result hides the whole recent-search section.
			if(list == null || list.size() == 0)
			{
				lvFrequentCalls.setVisibility(View.GONE);
				layoutFrequentCalls.setVisibility(View.GONE);

				return;
			}

			if (lvFrequentCalls != null)
			{
				lvFrequentCalls.setVisibility(View.VISIBLE);
				layoutFrequentCalls.setVisibility(View.VISIBLE);

				// A fresh horizontal layout manager and adapter are created on each load, bound to
				// the new list.
				layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				recentSearchesAdapter = new RecentSearchAdapter(list, getActivity(), CallLogFragment.this);
				lvFrequentCalls.setLayoutManager(layoutManager);
				lvFrequentCalls.setAdapter(recentSearchesAdapter);
			}
		}
	}

	/**
	 * Loads 20 call-log entries per run. Argument 1 loads from the start and replaces the list;
	 * any other value continues after the last loaded entry and appends.
	 */
	private class CallLogPageTask extends AsyncTask<Integer, Void, List<Conversation>>
	{
		private int triggerType = 1;
		@Override
		protected List<Conversation> doInBackground(Integer... params)
		{
			// Raises the priority of the AsyncTask pool thread this runs on.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			triggerType = params[0];

			LocalDataStore dataStore = LocalDataStore.getInstance(getActivity());

			List<Conversation> conversations;

			if(triggerType == 1)
			{
				conversations = dataStore.getCallLogsPage(0, 20);
			}
			else
			{
				// The id of the last loaded entry is narrowed to int before it is used as the page offset
				long latestId = callLogs != null && callLogs.size() > 0 ? (int) callLogs.get(callLogs.size() - 1).id : 0;

				// With callLogs empty or null the offset is 0, the same start as the first page.
				conversations = dataStore.getCallLogsPage(latestId, 20);
			}

			String[] keys = buildLookupKeys(conversations);

			List<MatchItem> matches = dataStore.getMatchesByFullNumbers(keys);

			attachMatches(conversations, matches);

			return conversations;
		}

		/**
		 * Same normalisation as in RecentSearchesTask: each parsed entry has its dialCode and
		 * number rewritten and adds one distinct key.
		 */
		private String[] buildLookupKeys(List<Conversation> conversations)
		{
			if(conversations == null || conversations.size() == 0) return null;

			List<String> keys = new ArrayList<>();

			for(Conversation c : conversations)
			{
				try
				{
					Phonenumber.PhoneNumber num = ContactUtils.parseNumberWithDialCode(getContext(), c.rawNumber);

					if(num == null) continue;

					c.dialCode = num.getCountryCode();
					c.number = num.getNationalNumber();

					String key = String.valueOf(num.getCountryCode()) + String.valueOf(num.getNationalNumber());

					if(!keys.contains(key))
					{
						keys.add(key);
					}
				}
				catch(Exception e)
				{
				}
			}

			String[] lookup = new String[keys.size()];

			lookup = keys.toArray(lookup);

			return lookup;
		}

		private void attachMatches(List<Conversation> conversations, List<MatchItem> matches)
		{
			if(conversations == null || matches == null) return;

			for(MatchItem m : matches)
			{
				// Unlike RecentSearchesTask, stored matches whose valid flag is false are skipped
				// here, so those rows get no match.
				if(!m.valid) continue;

				for(Conversation c : conversations)
				{
					if(c.dialCode == m.dialCode && c.number == m.number)
					{
						c.match = m;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final List<Conversation> list)
		{
			super.onPostExecute(list);

			if (!isAdded() || getActivity() == null)
			{
				return;
			}

			progress.hide();

			// Only an empty first page shows the no-records status; an empty later page falls
			// through to the paging branch.
			if(triggerType == 1 && (list == null || list.size() == 0))
			{
				layoutStatus.setVisibility(View.VISIBLE);
				lvCallLogs.setVisibility(View.GONE);

				txtStatus.setText(getString(R.string.noRecordsYet));

				return;
			}

			if(triggerType == 1)
			{
				callLogs = list;

				layoutStatus.setVisibility(View.GONE);
				lvCallLogs.setVisibility(View.VISIBLE);

				callLogAdapter = new CallLogsAdapter(getActivity(), callLogs, CallLogFragment.this);
				final LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(getActivity());
				lvCallLogs.setLayoutManager(layoutManager);
				lvCallLogs.setAdapter(callLogAdapter);

				lvCallLogs.addOnItemTouchListener(new SwipeTouchListener(R.id.layoutDetails, R.id.layoutBackground, 1));

				nestedScrollView.setOnScrollChangeListener(new EndlessNestedScrollListener(layoutManager) {
					@Override
					public void onLoadMore(final int page, int totalItemsCount) {
						// Paging stops once the adapter's load-more flag is off; otherwise the
						// next page starts one second later through mHandler. A page value of 1
						// would reload the first page instead of appending.
						if(!callLogAdapter.isShowLoadMore()) return;

						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								new CallLogPageTask().execute(page);
							}
						}, 1000);
					}
				});

				// One second after the first page shows, the server lookup starts for that page's
				// entries.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						new ContactLookupTask(list).execute();
					}
				}, 1000);
			}
			else
			{
				if(list.size() > 0)
				{
					// New rows are announced after the old end: with 20 loaded and 20 returned,
					// rows 20 to 39 are inserted.
					int count = callLogs.size();
					callLogs.addAll(list);

					callLogAdapter.notifyItemRangeInserted(count, list.size());

					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							new ContactLookupTask(list).execute();
						}
					}, 1000);
				}

				// A short page, including an empty one, turns load-more off, so onLoadMore queues
				// nothing further; a page of 13 entries ends paging.
				if(list.size() < 20)
				{
					callLogAdapter.setShowLoadMore(false);
				}
			}
		}
	}

	// Looks up numbers without a stored match on the server and stores the results
	private class ContactLookupTask extends AsyncTask<Void, Void, List<Conversation>>
	{
		/**
		 * Distinct keys for the entries, in the same dial-code-then-number form used for the
		 * stored-match lookup.
		 */
		List<String> lookupKeys = new ArrayList<>();

		List<Conversation> contacts = null;

		/**
		 * Entries with no stored match, which go to the server in one batch.
		 */
		List<DialNumber> pendingContacts = new ArrayList<>();

		ContactLookupTask(List<Conversation> conversations)
		{
			contacts = conversations;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected List<Conversation> doInBackground(Void... voids)
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// The fragment is checked on the background thread before any work and again before
			// the UI is touched.
			if(!isAdded() || getActivity() == null) return null;

			if(contacts == null || contacts.size() == 0) return null;

			for(Conversation c : contacts)
			{
				// With dialCode 1 and number 2125550100 the key is 12125550100; Locale.ENGLISH
				// keeps the digits ASCII whatever the device locale.
				String s = String.format(Locale.ENGLISH, "%d%d", c.dialCode, c.number);

				if(!lookupKeys.contains(s))
				{
					lookupKeys.add(s);
				}
			}

			LocalDataStore dataStore = LocalDataStore.getInstance(getContext());
			List<MatchItem> existingMatches = dataStore.getMatchesByFullNumbers(lookupKeys.toArray(new String[0]));

			List<Integer> updatedIndices = new ArrayList<>();

			for(Conversation c : contacts)
			{
				MatchItem existing = findExistingEntry(existingMatches, c.dialCode, c.number);

				// Entries with no stored match are queued for upload, flagged with hasMatch and
				// have their rows refreshed now if they are still in callLogs; onPostExecute
				// clears the flag and refreshes them again.
				if(existing == null)
				{
					pendingContacts.add(new DialNumber(c.dialCode, c.number));

					int index = callLogs.indexOf(c);

					c.hasMatch = true;

					if(index != -1)
					{
						updatedIndices.add(index);
					}
				}
			}

			if(!isAdded() || getActivity() == null) return null;

			// Adapter notifications must run on the main thread, hence runOnUiThread from this
			// background method.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!isAdded() || getActivity() == null) return;

					for(int index : updatedIndices)
					{
						callLogAdapter.notifyItemChanged(index);
					}
				}
			});

			// When every entry already has a stored match, no request is sent.
			if(pendingContacts.size() == 0) return null;

			String authToken = AuthHelper.getAuthToken(getContext());

			ApiService service = RetrofitClient.createService(getContext(), ApiService.class, authToken);

			try
			{
				// execute runs the request synchronously, which is fine here because
				// doInBackground is off the main thread.
				Response<ApiResponse<MultiContactsResponse>> resp = service.uploadMultiContacts(pendingContacts).execute();

				// An unsuccessful or empty response stores nothing; onPostExecute still runs and
				// clears the flags.
				if(resp == null || resp.body() == null || resp.body().Data == null || !resp.isSuccessful()) return null;

				MultiContactsResponse data = resp.body().Data;

				// When the server finds no matches, every queued number is stored as pending with
				// the current time.
				if(data == null || data.matches == null || data.matches.size() == 0)
				{
					for(DialNumber d : pendingContacts)
					{
						dataStore.insertPendingMatch(System.currentTimeMillis(), d.dialCode, d.number);
					}

					return null;
				}

				List<Conversation> matchList = new ArrayList<>();

				for(DialNumber n : pendingContacts)
				{
					// Each queued number with a server match is stored with its details and
					// attached to the in-memory entries; the rest are stored as pending.
					Match match = findMatch(data.matches, n);

					if(match != null)
					{
						dataStore.insertMatchDetails(match.name, match.secondaryName, match.job, match.dialCode, match.nationalNumber, match.email, match.imageUrl, match.userId, System.currentTimeMillis());
						applyMatch(match);
					}
					else
					{
						dataStore.insertPendingMatch(System.currentTimeMillis(), n.dialCode, n.number);
					}
				}

				return matchList;
			}
			catch (IOException e)
			{
				// An IOException is printed and nothing further is stored.
				e.printStackTrace();
			}

			return null;
		}

		private void applyMatch(Match match)
		{
			// Attaches to every entry with the same number, since one number can appear in several
			// call-log rows.
			for(Conversation c : contacts)
			{
				if(c.dialCode == match.dialCode && c.number == match.nationalNumber)
				{
					c.match = new MatchItem(match);
				}
			}
		}

		private MatchItem findExistingEntry(List<MatchItem> matches, int dialCode, long number)
		{
			// Linear scan that returns the first stored match with the same dial code and national
			// number, or null.
			for(MatchItem m : matches)
			{
				if(m.dialCode == dialCode && m.number == number) return m;
			}

			return null;
		}

		private Match findMatch(List<Match> matches, DialNumber dn)
		{
			// Linear scan over the server's matches, comparing nationalNumber with the queued
			// number.
			for(Match m : matches)
			{
				if(m.dialCode == dn.dialCode && m.nationalNumber == dn.number) return m;
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<Conversation> contacts)
		{
			super.onPostExecute(contacts);

			if(!isAdded() || getActivity() == null) return;

			// Walks the entries given to the constructor and refreshes only the flagged rows,
			// clearing each flag so a later lookup starts clean.
			for(Conversation c : this.contacts)
			{
				if(!c.hasMatch) continue;

				int index = callLogs.indexOf(c);
				c.hasMatch = false;
				if (index != -1)
				{
					callLogAdapter.notifyItemChanged(index);
				}
			}
		}
	}

}
