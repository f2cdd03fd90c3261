/*
 * Shows the device's contacts as a paged list with an alphabet strip for jumping to a letter. Once
 * the view exists, loadContacts checks the READ_CONTACTS permission and starts a ContactLoadTask.
 * The task concatenates starred and then visible contacts into contacts, builds alphabetIndex from
 * that full list, and exposes only a growing prefix, visibleContacts, to the list adapter. That
 * prefix grows by 20 rows per scroll page, or further when an alphabet jump targets an unloaded
 * row. Reloads happen on resume or onComplete while ContactQueries reports a pending load, and
 * after the add-contact editor returns RESULT_OK.
 */
package com.dortazo.app.fragments;

import android.Manifest.permission;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.adapters.AdInterleaveAdapter;
import com.dortazo.app.adapters.AlphabetAdapter;
import com.dortazo.app.adapters.ContactListAdapter;
import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.EndlessRecyclerScrollListener;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LinearLayoutManagerWrapper;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsFragment extends Fragment implements View.OnClickListener,
    AlphabetAdapter.AlphabetClickListener, ContactListAdapter.ContactClickListener,
    CompletionListener {
  private static final Object lock = new Object();

  /**
   * Created in onCreate and paused or resumed with the fragment, so page-insert notifications
   * posted through postWhenResumed wait until the fragment is resumed.
   */
  private PausableHandler lifecycleHelper;

  // Fields for contacts list
  private ViewGroup statusLayout;
  private AVLoadingIndicatorView progressView;
  private TextView statusText;
  private TextView alphabetText;
  private FloatingActionButton addContactButton;
  private RecyclerView contactsList;
  private LinearLayoutManager contactsLayoutManager;
  private AdInterleaveAdapter contactsAdapter;
  /**
   * Full result of the last successful load, starred contacts first; each load replaces it with a
   * new list.
   */
  private List<PhoneContact> contacts;
  /**
   * Always a prefix of contacts, because every addition takes contacts from index
   * visibleContacts.size() onward.
   */
  private List<PhoneContact> visibleContacts;

  // Fields for alphabet list
  private RecyclerView alphabetList;
  private LinearLayoutManager alphabetLayoutManager;
  private AlphabetAdapter alphabetAdapter;
  /**
   * Maps an uppercase first letter, or '#', to the index in contacts of the first contact with
   * that letter; insertion order follows contact order.
   */
  private LinkedHashMap<Character, Integer> alphabetIndex;

  // Fields for toolbar
  private ImageButton menuButton;
  private ViewGroup searchLayout;
  private ViewGroup alphabetLayout;

  /**
   * Bound to the looper of the thread that constructs the fragment; used only to schedule hiding
   * the letter overlay.
   */
  private Handler handler = new Handler(Looper.myLooper());

  private View.OnClickListener menuClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Relies on the static MainActivity.instance being set while this fragment is shown.
      MainActivity.instance.getDrawerLayout().openDrawer(GravityCompat.START);
    }
  };
  private View.OnClickListener searchClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Fragment findContacts = SearchFragment.newInstance();
      // Uses add rather than replace, so this fragment stays underneath, and the "Search"
      // back-stack entry lets Back remove the search screen.
      getFragmentManager().beginTransaction().add(
          R.id.mainContent, findContacts).addToBackStack("Search").commit();
    }
  };

  public static Fragment newInstance() {
    return new ContactsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycleHelper = new PausableHandler(Looper.myLooper());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    return inflater.inflate(R.layout.fragment_contacts, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // initViews must run first: loadContacts and the load task use the views it looks up.
    initViews();
    loadContacts();
  }

  @Override
  public void onPause() {
    super.onPause();
    lifecycleHelper.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    lifecycleHelper.resume();

    // Retries when ContactQueries still reports either the starred or the visible load as pending.
    if (ContactQueries.isStarredLoadPending() || ContactQueries.isVisibleLoadPending()) {
      loadContacts();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 130 is the request code that onClick uses for the insert intent; only a completed insert
    // drops the cached visible contacts and reloads.
    if (requestCode == 130 &&
        resultCode == Activity.RESULT_OK) {
      ContactQueries.clearVisibleCache();
      loadContacts();
    }
  }

  private void initViews() {
    // Init status views
    statusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatus);
    progressView = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
    progressView.setIndicator(new LoadingIndicatorStyle());
    progressView.show();
    statusText = (TextView) getView().findViewById(R.id.txtStatus);
    alphabetText = (TextView) getView().findViewById(R.id.txtAlphabet);
    addContactButton = (FloatingActionButton) getView().findViewById(R.id.btnAddContact);
    menuButton = (ImageButton) getView().findViewById(R.id.btnMenu);

    // Init contacts list
    contactsList = (RecyclerView) getView().findViewById(R.id.lvContacts);

    // Init alphabet list
    alphabetList = (RecyclerView) getView().findViewById(R.id.lvAlphabets);

    // Init search, alphabet panel
    searchLayout = (ViewGroup) getView().findViewById(R.id.layoutSearch);
    alphabetLayout = (ViewGroup) getView().findViewById(R.id.layoutAlphabets);

    // Attach listeners to views
    menuButton.setOnClickListener(menuClickListener);
    addContactButton.setOnClickListener(this);
    searchLayout.setOnClickListener(searchClickListener);
  }

  /**
   * Without READ_CONTACTS it only shows a message and starts no task, and it requests no
   * permission. Every call with permission starts a fresh ContactLoadTask.
   */
  private synchronized void loadContacts() {
    if (ContextCompat.checkSelfPermission(getContext(), permission.READ_CONTACTS) !=
        PackageManager.PERMISSION_GRANTED) {
      progressView.hide();
      statusText.setText(getString(R.string.contacts_permission_required));
      contactsList.setVisibility(View.GONE);
      statusLayout.setVisibility(View.VISIBLE);
      return;
    }

    new ContactLoadTask().execute();
  }

  @Override
  public void onItemClick(View view, PhoneContact contact) {
    final int index = contacts.indexOf(contact);
    // The profile screen is keyed by both the contact id and the user id, and is added on top
    // under the "Profile" back-stack entry.
    Fragment profile = ProfileFragment.newInstanceForContactUser(contact.contactId, contact.userId);
    getFragmentManager().beginTransaction().add(
            R.id.mainContent, profile
    ).addToBackStack("Profile").commit();
  }

  @Override
  public void onItemClick(View view, int contactIndex, Character letter) {
    int index = alphabetList.getChildAdapterPosition(view);

    // Append more contacts from the full list if the target position isn't loaded yet
    if (contactIndex >= visibleContacts.size()) {
      // The wrapper's count is read before and after the addition, so the inserted range is in
      // wrapper positions rather than in contact counts.
      int offset = contactsAdapter.getItemCount();

      if (contacts.size() > (contactIndex + 20)) {
        visibleContacts.addAll(contacts.subList(visibleContacts.size(),
            contactIndex + 20));
      } else {
        visibleContacts.addAll(contacts.subList(visibleContacts.size(),
            contacts.size()));
      }

      contactsAdapter.notifyItemRangeInserted(offset, contactsAdapter.getItemCount() - offset);
    }

    // toAdjustedPosition converts a contact index into a position in the interleaving wrapper;
    // offset 0 puts the row at the top.
    contactsLayoutManager.scrollToPositionWithOffset(contactsAdapter.toAdjustedPosition(contactIndex), 0);

    alphabetText.setText(String.valueOf(letter).toUpperCase());
    alphabetText.setVisibility(View.VISIBLE);
    alphabetText.setAlpha(1);

    // Cancelling the earlier hide restarts the 2-second timer. Taps at 0 s and 1.5 s fade the
    // letter at 3.5 s, not 2 s.
    handler.removeCallbacks(hideAlphabetTask);
    handler.postDelayed(hideAlphabetTask, 2000);
  }

  /**
   * Only the alpha is animated to 0; the view stays VISIBLE, and onItemClick resets the alpha to 1
   * before showing a new letter.
   */
  private Runnable hideAlphabetTask = new Runnable() {
    @Override
    public void run() {
      // Animate out alphabet text
      ObjectAnimator.ofFloat(alphabetText, "alpha", 0).start();
    }
  };

  @Override
  public void onClick(View view) {
    Intent addIntent = new Intent(Intent.ACTION_INSERT);
    addIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    // The result comes back to onActivityResult with the same request code 130.
    startActivityForResult(addIntent, 130);
  }

  @Override
  public void onComplete() {
    // Called through CompletionListener; it uses the same pending check as onResume, so a load
    // still outstanding triggers another reload.
    if (ContactQueries.isStarredLoadPending() || ContactQueries.isVisibleLoadPending()) {
      loadContacts();
    }
  }

  private class ContactLoadTask extends AsyncTask<Void, Void, List<PhoneContact>> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Runs on the UI thread before the query: the list is hidden and a spinner with an empty
      // status text is shown until onPostExecute.
      progressView.show();
      statusText.setText("");
      contactsList.setVisibility(View.GONE);
      statusLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<PhoneContact> doInBackground(Void... params) {
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      List<PhoneContact> contacts = new ArrayList<>();

      // Checked before each query because getContext needs an attached fragment; a null result
      // tells onPostExecute there is nothing to show.
      if (!isAdded() || getActivity() == null) {
        return null;
      }

      List<PhoneContact> starred = ContactQueries.getSortedStarredContacts(getContext());

      if (!isAdded() || getActivity() == null) {
        return null;
      }

      List<PhoneContact> visible = ContactQueries.getSortedVisibleContacts(getContext());

      // Either query may return null, which is treated as an empty group; starred contacts stay
      // ahead of visible ones.
      if (starred != null) {
        contacts.addAll(starred);
      }

      if (visible != null) {
        contacts.addAll(visible);
      }

      return contacts;
    }

    @Override
    protected void onPostExecute(List<PhoneContact> phoneContacts) {
      super.onPostExecute(phoneContacts);

      // The fragment may have been detached while the queries ran; in that case nothing is
      // touched.
      if (!isAdded() || getActivity() == null) {
        return;
      }

      // Both null and empty results fall through to the "no contacts" message.
      if (phoneContacts != null && phoneContacts.size() != 0) {
        contactsList.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        contacts = phoneContacts;
        alphabetIndex = buildAlphabetIndex(contacts);
        visibleContacts = new ArrayList<>();
        // The first page holds 20 rows; with 45 contacts, rows 0 to 19 are shown at first.
        if (contacts.size() > 20) {
          visibleContacts.addAll(contacts.subList(0, 20));
        } else if (contacts.size() > 0) {
          visibleContacts.addAll(contacts.subList(0, contacts.size()));
        }
        ContactListAdapter adapter = new ContactListAdapter(getContext(), visibleContacts,
            alphabetIndex, ContactsFragment.this);
        // Because of this wrapper, contact indexes and adapter positions can differ, which is why
        // jumps use toAdjustedPosition and inserts use the wrapper's counts.
        contactsAdapter = new AdInterleaveAdapter(getContext(), adapter);
        LinearLayoutManagerWrapper linearLayoutManagerWrapper = new LinearLayoutManagerWrapper(
            getActivity());
        contactsLayoutManager = linearLayoutManagerWrapper;
        contactsList.setLayoutManager(linearLayoutManagerWrapper);
        contactsList.setAdapter(contactsAdapter);
        // A reload must not leave the listener of the previous layout manager paging in too.
        contactsList.clearOnScrollListeners();
        contactsList.addOnScrollListener(
            new EndlessRecyclerScrollListener(linearLayoutManagerWrapper) {
              @Override
              public void onLoadMore(int page, int totalItemsCount) {
                List<PhoneContact> moreContacts;
                // A page starts after the loaded rows, which an alphabet jump may have extended.
                // With 45 contacts and 20 loaded, the pages give 20 to 39, then 40 to 44, then
                // nothing.
                final int start = visibleContacts.size();
                if (contacts.size() > (start + 20)) {
                  moreContacts = contacts
                      .subList(start, start + 20);
                } else if (contacts.size() > start) {
                  moreContacts = contacts
                      .subList(start, contacts.size());
                } else {
                  moreContacts = new ArrayList<>();
                }

                if (moreContacts.size() > 0) {
                  // The offset is captured when rows are added, but the wrapper's new count is
                  // read only when the deferred runnable runs.
                  final int offset = contactsAdapter.getItemCount();
                  visibleContacts.addAll(moreContacts);

                  lifecycleHelper.postWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                      contactsAdapter.notifyItemRangeInserted(offset,
                          contactsAdapter.getItemCount() - offset);
                    }
                  });
                }
              }
            });

        // The alphabet strip is rebuilt on every load from the same index the list adapter
        // receives.
        alphabetLayoutManager = new LinearLayoutManager(getContext());
        alphabetAdapter = new AlphabetAdapter(alphabetIndex, ContactsFragment.this);
        alphabetList.setLayoutManager(alphabetLayoutManager);
        alphabetList.setAdapter(alphabetAdapter);
      } else {
        // statusLayout stays visible from onPreExecute, so the message replaces the spinner.
        progressView.hide();
        contactsList.setVisibility(View.GONE);
        statusText.setText(getString(R.string.noContacts));
      }
    }

    /**
     * Records only the first position of each key. For ["Ann", "Bob", "al", "3M"] the result is
     * A→0, B→1, #→3. Null or empty names are skipped. Characters below 'A', or between 'Z' and
     * 'a', share the key '#'. Characters at or above 'a' after uppercasing, such as 'É', get their
     * own key.
     */
    private LinkedHashMap<Character, Integer> buildAlphabetIndex(List<PhoneContact> contacts) {
      if (contacts == null)
        return null;

      LinkedHashMap<Character, Integer> index = new LinkedHashMap<>();

      for (int i = 0; i < contacts.size(); i++) {
        PhoneContact contact = contacts.get(i);

        if (contact.name == null || contact.name.length() == 0) {
          continue;
        }

        Character firstLetter = contact.name.toUpperCase().charAt(0);

        if (firstLetter >= 'A' && (firstLetter <= 'Z' || firstLetter >= 'a')) {
          if (!index.containsKey(firstLetter)) {
            index.put(firstLetter, i);
          }
        } else if (!index.containsKey('#')) {
          index.put('#', i);
        }
      }

      return index;
    }
  }
}
