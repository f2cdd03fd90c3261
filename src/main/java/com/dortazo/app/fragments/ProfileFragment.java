/*
 * Shows one person's profile screen and fills it from whichever source its arguments name: a
 * device contact, a server user, search matches, or a bare number that is looked up on the server.
 * readArguments sets the identity fields, and onViewCreated picks one loading path after bindViews
 * has bound every view. Each path ends in showContactDetails, showUserProfile or showMatches,
 * which fill the views and may start the mutual-contacts, possible-numbers and call-log loads. The
 * results stay in shared fields: userId, dialCode, number, contactId, requestId and the loaded
 * lists, which the call, SMS, chat, block and request buttons read when tapped. Every server call
 * goes through a Retrofit service created with one PausableHandler, and that handler is paused and
 * resumed with the fragment.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.adapters.CallLogProfileAdapter;
import com.dortazo.app.adapters.EmailListAdapter;
import com.dortazo.app.adapters.NumberDialogAdapter;
import com.dortazo.app.adapters.PhoneNumberAdapter;
import com.dortazo.app.adapters.PhoneNumbersAdapter;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.Conversation;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.BlurTransformation;
import com.dortazo.app.helpers.CallSmsHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.http.models.response.MutualContactsResponse;
import com.dortazo.app.http.models.response.PossibleNumbersResponse;
import com.dortazo.app.http.models.response.SendRequestResponse;
import com.dortazo.app.http.models.response.Users;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Match;
import com.dortazo.app.models.MutualContact;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.models.PossibleNumber;
import com.dortazo.app.models.UserProfile;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the callback for the email list, the contact phone list and the possible-numbers list;
 * the adapters are built with this fragment as their listener, so taps on their rows come back to
 * the methods below.
 */
public class ProfileFragment extends BaseFragment implements EmailListAdapter.EmailClickListener, PhoneNumberAdapter.PhoneNumberListener,
        PhoneNumbersAdapter.NumberActionListener {

    /**
     * Row id of the device contact shown or matched; 0 means none, which hides the share item in
     * onPrepareOptionsMenu and sends profile_save down the insert path instead of the editor.
     */
    private long contactId;
    /**
     * Server user id; above 0 it enables chat, mutual contacts and contact-detail requests, and
     * readArguments compares it with the signed-in user to flag the user's own profile.
     */
    private long userId;
    /**
     * dialCode and number hold the number the screen was opened for, or the profile's own number;
     * both are positive only when known, e.g. 44 and 7700900123 for +447700900123, and block,
     * unblock and user requests send them as they stand, zeros included.
     */
    private int dialCode;
    private long number;
    /**
     * Id of a pending contact-details request; 0 means none. requestClickListener sends a new
     * request while it is 0 and deletes the pending one while it is positive.
     */
    private long requestId;
    private String name;
    private String secondaryName;
    /**
     * Pair used for the possible-numbers query and the call-log lookup; loadPossibleNumbers
     * returns early while either is 0, so they must be set before it can fetch anything.
     */
    private int countryCode;
    private long nationalNumber;
    private String phone;
    private String email;
    private String job;
    private String birthdate;
    /**
     * -2 marks an unknown gender; the display switches show 0 as male, 1 as female and hide the
     * row for any other value.
     */
    private int gender = -2;
    private String imageUrl;
    private boolean isPro = false;
    /**
     * Set only by readArguments when opened with a positive userId and no contactId; onViewCreated
     * then loads the profile from the server.
     */
    private boolean isUserLookup = false;
    private boolean isOwnProfile = false;
    /**
     * Recomputed by refreshBlockState on each resume and after a block or unblock; the chat and
     * block buttons read it to choose between acting and offering an unblock.
     */
    private boolean isBlocked = false;

    /**
     * Search results from the arguments or from lookupNumber; showMatches reads only the first
     * entry.
     */
    private Match[] matches;

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ProgressBar progressBar;
    private ImageView photoView;
    private ImageView backgroundView;
    private View colorOverlay;

    private ImageView callButton;
    private ImageView chatButton;
    private Button requestButton;
    private Button removeAdsButton;
    private LinearLayout adParentContainer;
    private FrameLayout adContainer;

    private AdView adView;

    private TextView nameText, secondaryNameText, numberText, emailText, birthdateText, workText, sexText, blockText, proBadge;
    private TextView mutualCountText, possibleCountText;
    private View divider1, divider2;
    private ImageView smsButton, blockButton;

    private RecyclerView emailsList, phoneNumbersList, possibleNumbersList, callLogList;
    private List<String> emails;
    private LinearLayoutManager emailsLayoutManager, phoneNumbersLayoutManager, possibleNumbersLayoutManager;
    /**
     * Numbers shown in the phone list; collectNumbers normalises them and merges them with the
     * opened number and the possible numbers to build the call and SMS choices.
     */
    private List<String> phoneNumbers;
    private EmailListAdapter emailsAdapter;
    private PhoneNumberAdapter phoneNumbersAdapter;
    private PhoneNumbersAdapter possibleNumbersAdapter;

    private ViewGroup contactLayout, requestLayout, possibleNumbersLayout;
    private ViewGroup callLogsLayout, mutualContactsLayout, additionalInfoLayout;
    private ViewGroup phoneNumbersLayout, emailsLayout, birthdateLayout, sexLayout, workLayout;
    /**
     * Last results of the two server lists; the click listeners serialise them with Gson to open
     * the full-list screens, and collectNumbers adds each possible number to the dial choices.
     */
    private MutualContact[] mutualContacts;
    private PossibleNumber[] possibleNumbers;
    /**
     * Set when the matching request fails; the click listener of that section then retries the
     * load instead of opening the list.
     */
    private boolean mutualContactsFailed, possibleNumbersFailed;

    /**
     * Created in onCreate, paused in onPause and resumed in onResume; every ApiService created in
     * this class is given it.
     */
    private PausableHandler handler;
    private ShimmerFrameLayout mutualContactsShimmer, possibleNumbersShimmer;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all inputs
     * travel in the arguments bundle built by the factories below.
     */
    public ProfileFragment() {

    }

    /**
     * The keys chosen here steer readArguments: with neither a contactId nor a userId key, its
     * last branch reads dialCode, number and the match array.
     */
    public static Fragment newInstance(int dialCode, long number, Match[] matches) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("dialCode", dialCode);
        args.putLong("number", number);
        args.putParcelableArray("results", matches);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Without a dialCode key readArguments reads 0 for both number parts, so onViewCreated goes
     * straight to showMatches and the number comes from the first match.
     */
    public static Fragment newInstance(Match[] matches) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("results", matches);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opens a server profile by id; readArguments sets isUserLookup and onViewCreated calls
     * loadProfileFromServer.
     */
    public static Fragment newInstance(long userId) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putLong("userId", userId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Like the single-id factory but also passes the number, which getUser receives and which lets
     * refreshBlockState check the user and the number together.
     */
    public static Fragment newInstance(long userId, int dialCode, long number) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putInt("dialCode", dialCode);
        args.putLong("number", number);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The contactId key takes precedence in readArguments, so the device contact is shown first
     * and loadContactDetails looks the number up afterwards.
     */
    public static Fragment newInstanceForContact(long contactId, int dialCode, long number) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putLong("contactId", contactId);
        args.putInt("dialCode", dialCode);
        args.putLong("number", number);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With a userId above 0, loadContactDetails follows the device contact with
     * loadProfileFromServer so server fields are added to the device data.
     */
    public static Fragment newInstanceForContactUser(long contactId, long userId) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putLong("contactId", contactId);
        args.putLong("userId", userId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Rebuilds the menu on every invalidate; items are addressed by position, item 0 taking the
     * favourite icon and item 1 the edit title, so their order in the menu resource matters.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.view_profile_more, menu);

        if (contactId > 0) {
            menu.getItem(0).setVisible(true);
            updateFavouriteIcon(menu.getItem(0));

            menu.getItem(1).setVisible(true);
            menu.getItem(1).setTitle(R.string.editProfile);

            menu.getItem(2).setVisible(true);
        }
        else {
            // Only the third item is hidden here; items 0 and 1 keep whatever visibility the menu
            // resource gives them.
            menu.getItem(2).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home-as-up is enabled in bindViews; tapping it pops this fragment off the back
                // stack.
                getFragmentManager().popBackStack();
                return true;

            case R.id.addToFavourite:
                // With no device contact there is nothing to star, so the tap is consumed with no
                // effect.
                if (contactId == 0) {
                    return true;
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 400 is handled in onRequestPermissionsResult, which toggles the
                    // favourite once the user grants the permission.
                    requestPermissions(
                            new String[] {Manifest.permission.WRITE_CONTACTS}, 400);
                    return true;
                }

                toggleFavourite();
                return true;

            case R.id.profile_save:
                // An existing contact opens the system editor; request code 500 makes
                // onActivityResult reload its details when the editor returns.
                if (contactId > 0) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    intent.setData(uri);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivityForResult(intent, 500);
                }
                else {
                    // With no contact yet, the insert-or-edit screen is prefilled with the name, a
                    // phone and the current photo. The phone falls back to the toolbar title,
                    // which showFormattedNumber sets to the formatted number.
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                    if (name != null && name.length() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    }

                    if (phone != null && phone.length() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                    }
                    else if (collapsingToolbar != null && collapsingToolbar.getTitle().length() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, collapsingToolbar.getTitle().toString());
                    }


                    // The photo comes from the view's drawing cache, so the image as shown in the
                    // view is saved, compressed as a quality-100 JPEG into a single Photo data
                    // row.
                    photoView.buildDrawingCache();
                    Bitmap image = photoView.getDrawingCache();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    ContentValues values = new ContentValues();
                    ArrayList<ContentValues> contact = new ArrayList();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
                    contact.add(values);

                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contact);
                    // Request code 600 makes onActivityResult search for the new contact by number
                    // so the contact menu items appear.
                    startActivityForResult(intent, 600);
                }

                return true;

            case R.id.proflie_share:
                // Share as vCard
                PhoneContact contact = ContactQueries.getContactById(getContext(), contactId);
                if (contact != null && contact.lookupKey != null) {
                    shareVcard(contact.lookupKey);
                    return true;
                }

            default:
                return false;
        }
    }

    /**
     * The vCard URI is the contact's lookup key appended to the vCard content URI; a toast is
     * shown instead when no installed app accepts ACTION_SEND with this type.
     */
    private void shareVcard(String lookupKey) {
        Uri uri =
                Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/x-vcard");
        shareIntent.putExtra(
                Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, R.string.app_name);
        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(shareIntent);
        }
        else {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Built before any view or request exists, because every service created later takes this
        // handler.
        handler = new PausableHandler(getActivity().getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_profileinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before anything below touches them, including initAds, which reads
        // the ad view from the layout.
        bindViews();

        // Ads load only for users who are not pro.
        if (!UserProfile.isPro(getActivity())) {
            initAds();
        }

        readArguments();

        // Shows the number in the title and enables call and SMS before any other data arrives.
        if (dialCode > 0 && number > 0) {
            showFormattedNumber(dialCode, number);
        }

        // Loading order by precedence: a device contact, then a server user, then passed matches,
        // then a lookup of the bare number; only the first that applies runs.
        if (contactId > 0) {
            loadContactDetails();
        }
        else if (isUserLookup) {
            loadProfileFromServer();
        }
        else if (matches != null && matches.length > 0) {
            showMatches();
        }
        else if (dialCode > 0 && number > 0) {
            lookupNumber(dialCode, number);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The request handler is paused while the fragment is not in the foreground and resumed in
        // onResume.
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onViewCreated, so the block button and label are bound when the
        // block state is read again here.
        refreshBlockState();

        handler.resume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so returning from the editor reloads the contact even
        // when editing was cancelled.
        if (requestCode == 500) {
            if (contactId > 0) {
                loadContactDetails();
            }
            return;
        }
        else if (requestCode == 600) {
            // The search key is the national number alone, e.g. "7700900123" for +447700900123; a
            // positive id refreshes the menu so the contact items show.
            contactId = ContactQueries.lookupContactId(getContext(), String.valueOf(number));
            if (contactId > 0) {
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
            return;
        }
    }

    /**
     * Opens the full image over this screen with add rather than replace, so this fragment keeps
     * its views underneath; does nothing without an image URL.
     */
    OnClickListener photoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (imageUrl != null && imageUrl.length() > 0) {
                Fragment fragment = ImageViewFragment.newInstance(imageUrl, name);
                getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("ImageView").commit();
            }
        }
    };

    @Override
    public void onItemClick(View view, String phone) {
        // The four item labels line up with cases 0 to 3 of createActionListener, so reordering
        // one needs the other changed to match.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.takeAction));

        builder.setItems(new CharSequence[]{
                getString(R.string.call), getString(R.string.sendSMS),
                getString(R.string.copyNumber), getString(R.string.cancel),

        }, createActionListener(phone));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Calls straight away, bypassing the number picker and any saved main number.
     */
    @Override
    public void onCallClick(View view, String phone) {
        CallSmsHelper.call(getActivity(), phone);
    }

    @Override
    public void onMessageClick(View view, String phone) {
        CallSmsHelper.sendSms(getActivity(), phone);
    }

    @Override
    public void onEmailClick(View view, String email) {
        // The dialog's listener sends to or copies the tapped address.
        this.email = email;
        // From here on the email field holds the tapped address rather than the profile's email.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.takeAction));

        builder.setItems(new CharSequence[]{
                getString(R.string.sendEmail),
                getString(R.string.copyEmail),
                getString(R.string.cancel),
        }, emailDialogListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Possible-number rows call, text or show the same action dialog as the contact's own numbers.
     */
    public void onPossibleNumberCallClick(View view, String phone) {
        CallSmsHelper.call(getActivity(), phone);
    }

    public void onPossibleNumberMessageClick(View view, String phone) {
        CallSmsHelper.sendSms(getActivity(), phone);
    }

    public void onPossibleNumberClick(View view, String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.takeAction));

        builder.setItems(new CharSequence[]{
                getString(R.string.call), getString(R.string.sendSMS),
                getString(R.string.copyNumber), getString(R.string.cancel),

        }, createActionListener(phone));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds the listener last built by createActionListener; each dialog still gets its own
     * instance bound to its number.
     */
    DialogInterface.OnClickListener actionListener;

    /**
     * Case 2 copies the number and also records it as the last clipboard string in AppPreferences;
     * cases 0 and 1 dismiss the dialog before starting the call or SMS.
     */
    private DialogInterface.OnClickListener createActionListener(String number) {
        actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        CallSmsHelper.call(getActivity(), number);
                        break;

                    case 1:
                        dialog.dismiss();

                        CallSmsHelper.sendSms(getActivity(), number);
                        break;

                    case 2:
                        AppPreferences appPreferences = new AppPreferences(getActivity());
                        ContactUtils.copyToClipboard(getActivity(), number);
                        appPreferences.setLastClipboardString(number);

                        dialog.dismiss();

                        Toast.makeText(getActivity(), getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
                        break;

                    case 3:
                        dialog.dismiss();
                        break;
                }
            }
        };

        return actionListener;
    }

    /**
     * Reads the email field at tap time, which onEmailClick sets before showing this dialog, so
     * the address used is always the last one tapped.
     */
    DialogInterface.OnClickListener emailDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    dialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type addresses the send intent to apps that handle mail,
                    // with the chosen address as the recipient.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    startActivity(intent);
                    break;

                case 1:
                    AppPreferences appPreferences = new AppPreferences(getActivity());
                    ContactUtils.copyToClipboard(getActivity(), email);

                    dialog.dismiss();

                    Toast.makeText(getActivity(), getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    dialog.dismiss();
                    break;

            }
        }
    };

    /**
     * Serialises the possible numbers with Gson and replaces this screen with the full list,
     * keeping it on the back stack.
     */
    @Override
    public void onMoreClick(View view) {
        Fragment fragment = PossibleNumbersFragment.newInstance(new Gson().toJson(possibleNumbers));
        getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("PossibleNumbers").commit();
    }

    /**
     * Codes 200 and 300 come from the call and SMS buttons and the picker; nothing is retried
     * after a grant, so the user taps again. Code 110 from checkCallPermission falls to default
     * and the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
            case 300:
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 400:
                // Only code 400 acts on the grant, toggling the favourite the user asked for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleFavourite();
                }
                break;

        }
    }

    /**
     * The ad container stays hidden until an ad has actually loaded; the test device ids come from
     * a string resource.
     */
    private void initAds() {
        MobileAds.initialize(getActivity(), getString(R.string.admob_publisher_id));

        // getView is non-null here because initAds runs from onViewCreated.
        adView = (AdView) getView().findViewById(R.id.adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adParentContainer != null) {
                    adParentContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device_ids))
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Attached to the shimmer only after the first mutual-contacts reply or failure. Order
     * matters: a failed load is retried before the pro check, non-pro users are sent to the
     * purchase screen, and only pro users with loaded data open the list.
     */
    OnClickListener mutualClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mutualContactsFailed) {
                loadMutualContacts();
                return;
            }

            UserProfile userProfile = AuthHelper.getCurrentUser(getActivity());
            if (userProfile == null || !userProfile.isPro) {
                Fragment fragment = BuyProFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                        .add(R.id.mainContent, fragment)
                        .addToBackStack("BuyPro")
                        .commit();
                return;
            }

            if (mutualContacts == null) {
                return;
            }

            Fragment fragment = MutualContactsFragment.newInstance(new Gson().toJson(mutualContacts));
            getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("MutualContacts").commit();
        }
    };

    /**
     * Set on the possible-numbers layout in bindViews, so it is live before any load finishes; a
     * failure retries, non-pro users get the purchase screen, and an empty or unloaded list does
     * nothing.
     */
    OnClickListener possibleNumbersClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (possibleNumbersFailed) {
                loadPossibleNumbers();
                return;
            }

            UserProfile userProfile = AuthHelper.getCurrentUser(getActivity());
            if (userProfile == null || !userProfile.isPro) {
                Fragment fragment = BuyProFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                        .add(R.id.mainContent, fragment)
                        .addToBackStack("BuyPro")
                        .commit();

                return;
            }

            if (possibleNumbers == null || possibleNumbers.length <= 0) {
                return;
            }

            Fragment fragment = PossibleNumbersFragment.newInstance(new Gson().toJson(possibleNumbers));
            // The possible-numbers list replaces this screen, whereas the mutual-contacts list is
            // added on top of it.
            getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("PossibleNumbers").commit();
        }
    };

    /**
     * Unblocking needs no confirmation and passes action 0, so nothing follows it; blocking asks
     * for confirmation first.
     */
    OnClickListener blockClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBlocked) {
                unblockContact(0);
            }
            else {
                DialogUtils.showDialog(getActivity(), getString(R.string.blockContact), getString(R.string.blockContactConfirmation),
                        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                blockContact();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
            }

        }
    };

    OnLongClickListener callLongClickListener= new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The key joins every dial choice with a trailing slash, e.g.
            // "+12015550123/+12015550199/"; saved main numbers are stored per key and contactId,
            // so a change in the set of numbers gives a new key with nothing saved.
            List<String> numbers = collectNumbers();
            StringBuilder numberString = new StringBuilder();
            for (String number : numbers) {
                numberString.append(number);
                numberString.append("/");
            }

            String dialedNumber = numberString.toString();
            LocalDataStore db = LocalDataStore.getInstance(getActivity());
            String existingNumber = db.getMainNumber(dialedNumber, contactId);
            if (existingNumber == null || existingNumber.length() <= 0) {
                // Show dialog on normal click

            }
            else {
                showNumberPicker(db, dialedNumber, existingNumber, true);
                // Consumed, so the ordinary click doesn't call the saved number when the finger
                // lifts.
                return true;
            }
            // Returning false leaves the long press unconsumed, so this view's ordinary click
            // listener still runs when the finger lifts and shows the picker.
            return false;
        }
    };

    /**
     * Same as the call long press but opens the picker for SMS; returning true consumes the press
     * when a main number is saved.
     */
    OnLongClickListener smsLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            List<String> numbers = collectNumbers();
            StringBuilder numberString = new StringBuilder();
            for (String number : numbers) {
                numberString.append(number);
                numberString.append("/");
            }

            String dialedNumber = numberString.toString();
            LocalDataStore db = LocalDataStore.getInstance(getActivity());
            String existingNumber = db.getMainNumber(dialedNumber, contactId);
            if (existingNumber == null || existingNumber.length() <= 0) {
                // Show dialog on normal click

            }
            else {
                showNumberPicker(db, dialedNumber, existingNumber, false);
                return true;
            }
            return false;
        }
    };

    /**
     * Only users with a server id can chat; a blocked user is offered an unblock instead, and
     * action 200 opens the chat once the unblock succeeds.
     */
    OnClickListener chatClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (userId > 0) {
                if (!isBlocked) {
                    Fragment fragment = ChatFragment.newInstance(userId, name, imageUrl);
                    getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Chat").commit();
                }
                else {
                    DialogUtils.showDialog(getActivity(), getString(R.string.unblock), getString(R.string.unblockConfirm),
                            getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    unblockContact(200);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                }
            }
        }
    };

    /**
     * Also used by the remove-ads button; pro users get no action from either.
     */
    OnClickListener proBadgeClickListener = new OnClickListener() {
        @Override
        public void onClick(View clickView) {
            UserProfile userProfile = AuthHelper.getCurrentUser(getActivity());
            if (userProfile == null || !userProfile.isPro) {
                Fragment fragment = BuyProFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                        .add(R.id.mainContent, fragment)
                        .addToBackStack("BuyPro")
                        .commit();
            }
        }
    };

    /**
     * requestId drives the button: 0 with a known user sends a request, a positive id deletes the
     * pending one, and any other state does nothing. The button is disabled while a call is in
     * flight.
     */
    OnClickListener requestClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String token = AuthHelper.getAuthToken(getActivity());
            ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

            if (requestId == 0L && userId > 0) {
                requestButton.setText(getString(R.string.sendingRequest));
                requestButton.setEnabled(false);

                service.sendRequest(0, userId).enqueue(new Callback<ApiResponse<SendRequestResponse>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<SendRequestResponse>> call, Response<ApiResponse<SendRequestResponse>> response) {
                        requestButton.setEnabled(true);

                        if (response == null || !response.isSuccessful()) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        ApiResponse<SendRequestResponse> apiResponse = response.body();

                        if (apiResponse == null || apiResponse.Data == null || apiResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                            requestButton.setText(getResources().getString(R.string.requestContactDetails));
                            ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.accentColor)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
                            }
                            return;
                        }

                        // The server may reply OK with no request id; a non-positive id keeps the
                        // button in its request appearance.
                        requestId = apiResponse.Data.requestId;

                        if (requestId > 0) {
                            requestButton.setText(getString(R.string.cancelRequest));
                            ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.cancelColor)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp), null, null, null);
                            }
                        }
                        else {
                            requestButton.setText(getResources().getString(R.string.requestContactDetails));
                            ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.accentColor)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<SendRequestResponse>> call, Throwable t) {
                        // Timeouts, server and parse errors each get their own message; after any
                        // failure the button returns to its request appearance.
                        if (t instanceof SocketTimeoutException) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ConnectTimeoutException) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ServerException) {
                            Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ParseException) {
                            Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                        }
                        else {
                            Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                        }

                        requestButton.setEnabled(true);
                        requestButton.setText(getResources().getString(R.string.requestContactDetails));
                        ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.accentColor)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
                        }
                    }
                });
            }
            else if (requestId > 0) {
                // While deleting, a refusal from the server keeps the cancel appearance, so the
                // request still counts as pending.
                requestButton.setText(getString(R.string.cancelingRequest));
                requestButton.setEnabled(false);

                service.deleteRequest(requestId).enqueue(new Callback<ApiResponse<BaseResponse>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                        requestButton.setEnabled(true);

                        if (response == null || !response.isSuccessful()) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        BaseResponse apiResponse = response.body().Data;

                        if (apiResponse == null || apiResponse.statusCode != BaseResponse.STATUS_CODE_OK) {
                            requestButton.setText(getString(R.string.cancelRequest));
                            ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.cancelColor)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp), null, null, null);
                            }
                            return;
                        }

                        // Clearing requestId makes the next tap send a fresh request.
                        requestId = 0;
                        requestButton.setText(getResources().getString(R.string.requestContactDetails));
                        ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.accentColor)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                        if (t instanceof SocketTimeoutException) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ConnectTimeoutException) {
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ServerException) {
                            Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                        }
                        else if (t instanceof ParseException) {
                            Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                        }
                        else {
                            Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                        }

                        requestButton.setEnabled(true);
                        requestButton.setText(getString(R.string.cancelRequest));
                        ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.cancelColor)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp), null, null, null);
                        }
                    }
                });
            }
        }
    };

    /**
     * With no saved main number a tap opens the picker for SMS; a saved one is texted directly
     * once SEND_SMS is granted. Request code 300 is not retried after a grant.
     */
    OnClickListener smsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> numbers = collectNumbers();
            StringBuilder numberString = new StringBuilder();
            for (String number : numbers) {
                numberString.append(number);
                numberString.append("/");
            }
            String dialedNumber = numberString.toString();
            LocalDataStore db = LocalDataStore.getInstance(getActivity());
            String existingNumber = db.getMainNumber(dialedNumber, contactId);
            if (existingNumber == null || existingNumber.length() <= 0) {
                // Show dialog on normal click
                showNumberPicker(db, dialedNumber, null, false);
            }
            else {

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[] {Manifest.permission.SEND_SMS}, 300);
                }
                else if(!existingNumber.isEmpty()){
                    CallSmsHelper.sendSms(getActivity(), existingNumber.toString());
                }
            }
        }
    };

    OnClickListener emptyClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * Same flow as SMS but for calls: the picker when no main number is saved, otherwise a direct
     * call once CALL_PHONE is granted, asking with request code 200 when it is not.
     */
    OnClickListener callClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> numbers = collectNumbers();
            StringBuilder numberString = new StringBuilder();
            for (String number : numbers) {
                numberString.append(number);
                numberString.append("/");
            }

            String dialedNumber = numberString.toString();
            LocalDataStore db = LocalDataStore.getInstance(getActivity());

            String existingNumber = db.getMainNumber(dialedNumber, contactId);

            if (existingNumber == null || existingNumber.length() <= 0) {
                // Show dialog on normal click
                showNumberPicker(db, dialedNumber, null, true);
            }
            else {
                // Call directly
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[] {Manifest.permission.CALL_PHONE}, 200);
                }
                else {
                    if(!existingNumber.isEmpty()){
                        CallSmsHelper.call(getActivity(), existingNumber.toString());
                    }
                }
            }
        }
    };

    /**
     * Also wires every button listener and installs the toolbar as the action bar, so it must run
     * before readArguments and the loading paths.
     */
    private void bindViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.vpToolbar);
        collapsingToolbar = (CollapsingToolbarLayout) getView().findViewById(R.id.collapsing_toolbar);
        proBadge = (TextView) getView().findViewById(R.id.proBadge);

        progressBar = (ProgressBar) getView().findViewById(R.id.imgProgress);
        photoView = (ImageView) getView().findViewById(R.id.imgUser);
        backgroundView = (ImageView) getView().findViewById(R.id.imgBackGround);
        colorOverlay = getView().findViewById(R.id.colorOverlay);

        callButton = (ImageView) getView().findViewById(R.id.btnCall);
        chatButton = (ImageView) getView().findViewById(R.id.btnChat);
        requestButton = (Button) getView().findViewById(R.id.btnRequest);
        removeAdsButton = (Button) getView().findViewById(R.id.btnRemoveAds);

        adParentContainer = (LinearLayout) getView().findViewById(R.id.adParentContainer);
        adContainer = (FrameLayout) getView().findViewById(R.id.adContainer);

        mutualCountText = (TextView) getView().findViewById(R.id.txtMutualContactsCount);
        possibleCountText = (TextView) getView().findViewById(R.id.txtPossibleNumbersCount);
        nameText = (TextView) getView().findViewById(R.id.txtName);
        numberText = (TextView) getView().findViewById(R.id.txtNumber);
        emailText = (TextView) getView().findViewById(R.id.txtEmail);
        birthdateText = (TextView) getView().findViewById(R.id.txtBirthdate);

        secondaryNameText = (TextView) getView().findViewById(R.id.txtSecondaryName);
        blockText = (TextView) getView().findViewById(R.id.txtBlock);

        callLogsLayout = (ViewGroup) getView().findViewById(R.id.layoutCallLogs);
        callLogList = (RecyclerView) getView().findViewById(R.id.LVCallLogs);

        contactLayout = (ViewGroup) getView().findViewById(R.id.layoutContact);
        mutualContactsLayout = (ViewGroup) getView().findViewById(R.id.layoutMutualContacts);
        mutualContactsShimmer = (ShimmerFrameLayout) getView().findViewById(R.id.layoutMutualContactsView);

        additionalInfoLayout = (ViewGroup) getView().findViewById(R.id.layoutAdditionalInfo);

        emailsLayout = (ViewGroup) getView().findViewById(R.id.layoutEmails);
        phoneNumbersLayout = (ViewGroup) getView().findViewById(R.id.layoutPhoneNumbers);
        birthdateLayout = (ViewGroup) getView().findViewById(R.id.layoutBirthdate);
        requestLayout = (ViewGroup) getView().findViewById(R.id.layoutRequest);
        birthdateLayout = (ViewGroup) getView().findViewById(R.id.layoutBirthdate);
        possibleNumbersLayout = (ViewGroup) getView().findViewById(R.id.layoutPossibleNumbers);

        possibleNumbersShimmer = (ShimmerFrameLayout) getView().findViewById(R.id.layoutPossibleNumbersLock);

        possibleNumbersList = (RecyclerView) getView().findViewById(R.id.lvPossibleNumbers);

        phoneNumbersList = (RecyclerView) getView().findViewById(R.id.lvPhoneNumbers);
        emailsList = (RecyclerView) getView().findViewById(R.id.lvEmails);

        blockButton = (ImageView) getView().findViewById(R.id.btnProfileBlock);

        smsButton = (ImageView) getView().findViewById(R.id.btnSms);

        smsButton.setOnClickListener(smsClickListener);
        smsButton.setOnLongClickListener(smsLongClickListener);

        photoView.setOnClickListener(photoClickListener);
        requestButton.setOnClickListener(requestClickListener);
        removeAdsButton.setOnClickListener(proBadgeClickListener);
        possibleNumbersLayout.setOnClickListener(possibleNumbersClickListener);
        chatButton.setOnClickListener(chatClickListener);
        callButton.setOnClickListener(callClickListener);
        callButton.setOnLongClickListener(callLongClickListener);

        blockButton.setOnClickListener(blockClickListener);

        workLayout = (ViewGroup) getView().findViewById(R.id.layoutWork);
        workText = (TextView) getView().findViewById(R.id.txtWork);

        sexLayout = (ViewGroup) getView().findViewById(R.id.layoutSex);
        sexText = (TextView) getView().findViewById(R.id.txtSex);

        divider1 = getView().findViewById(R.id.divider1);
        divider2 = getView().findViewById(R.id.divider2);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Placeholder title until contact, profile or number data replaces it.
        collapsingToolbar.setTitle(getString(R.string.searching));

        // Tints the up arrow white and swaps in a white overflow icon so both show against the
        // header.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_more_vert_white_24dp);
        toolbar.setOverflowIcon(d);
    }

    /**
     * Assumes the arguments came from one of the factories; the key present picks the branch,
     * contactId first, then userId, then a plain number with optional matches. getInt and getLong
     * give 0 for missing keys.
     */
    private void readArguments() {
        Bundle args = getArguments();
        // A contact opening leaves isUserLookup false; loadContactDetails decides whether the
        // server profile follows.
        if (args.containsKey("contactId")) {
            contactId = args.getLong("contactId");
            userId = args.getLong("userId", 0);
            dialCode = args.getInt("dialCode", 0);
            number = args.getLong("number", 0);
        }
        else if (args.containsKey("userId")) {
            userId = args.getLong("userId");
            dialCode = args.getInt("dialCode", 0);
            number = args.getLong("number", 0);

            if (userId > 0) {
                isUserLookup = true;

                UserProfile profile = AuthHelper.getCurrentUser(getActivity());
                // Comparing with the signed-in user flags the user's own profile.
                if (profile != null && profile.id == userId) {
                    isOwnProfile = true;
                }
            }
        }
        else {
            dialCode = args.getInt("dialCode");
            this.number = args.getLong("number");

            if (args.containsKey("results")) {
                Parcelable[] parcels = args.getParcelableArray("results");
                this.matches = new Match[parcels.length];
                // Each parcel is cast back to Match one by one, because getParcelableArray returns
                // a Parcelable[] that cannot be cast as a whole.
                for (int i = 0; i < parcels.length; i++) {
                    this.matches[i] = (Match) parcels[i];
                }
            }

            isUserLookup = false;
        }
    }

    /**
     * Picks the most specific check the known identifiers allow: user and number together, the
     * user alone, or the number alone. With neither known, isBlocked keeps its old value. A
     * blocked profile shows an open lock, since the button then unblocks.
     */
    private void refreshBlockState() {
        if (userId > 0 && dialCode > 0 && number > 0) {
            isBlocked = ContactUtils.isBlockedUserOrNumber(getActivity(), userId, dialCode, number);
        }
        else if (userId > 0) {
            isBlocked = ContactUtils.isUserBlocked(getActivity(), userId);
        }
        else if (dialCode > 0 && number > 0) {
            isBlocked = ContactUtils.isNumberBlocked(getActivity(), dialCode, number);
        }


        if (isBlocked) {
            blockButton.setImageResource(R.drawable.ic_lock_open_black_24dp);
            blockText.setText(R.string.unblockSmall);
        }
        else {
            blockButton.setImageResource(R.drawable.ic_lock_black_24dp);
            blockText.setText(R.string.blockSmall);
        }
    }

    /**
     * Flips the starred flag, invalidates the menu so onPrepareOptionsMenu redraws the star
     * through updateFavouriteIcon, then clears the starred cache in ContactQueries.
     */
    private void toggleFavourite() {
        if(ContactQueries.isStarredContact(getContext(), contactId)){
            ContactQueries.setStarred(getContext(), contactId, false);
        }
        else {
            ContactQueries.setStarred(getContext(), contactId, true);
        }
        ActivityCompat.invalidateOptionsMenu(getActivity());
        ContactQueries.clearStarredCache();
    }

    /**
     * Orange star for a starred contact, white outline otherwise; no query is made when there is
     * no contact.
     */
    private void updateFavouriteIcon(MenuItem favouriteMenuItem){
        if(contactId == 0){
            return;
        }
        if(ContactQueries.isStarredContact(getContext(), contactId)){
            favouriteMenuItem.setIcon(R.drawable.ic_star_border_orange);
        }
        else {
            favouriteMenuItem.setIcon(R.drawable.ic_star_border_white_24dp);
        }
    }

    /**
     * A missing contact stops here, leaving only the placeholders. Otherwise the device data is
     * shown first and then enriched from the server by user id, or by a number lookup when only
     * the number is known.
     */
    private void loadContactDetails() {
        PhoneContact contact = ContactQueries.getContactById(getContext(), contactId);
        if (contact == null) {
            return;
        }

        showContactDetails(contact);

        if (userId > 0) {
            loadProfileFromServer();
        }
        else if (dialCode > 0 && number > 0) {
            lookupNumber(dialCode, number);
        }
    }

    /**
     * The progress bar fades in before the request and out when it answers. Both callbacks return
     * early once the fragment is detached, since getView and getString need an attached fragment.
     */
    private void loadProfileFromServer() {
        String token = AuthHelper.getAuthToken(getActivity());
        final ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        ObjectAnimator.ofFloat(progressBar, "alpha", 1f).start();

        // getUser receives the user id plus the dial code and number, which are 0 when the screen
        // was opened by id alone.
        service.getUser(userId, dialCode, number).enqueue(new Callback<ApiResponse<Users>>() {
            @Override
            public void onResponse(Call<ApiResponse<Users>> call, Response<ApiResponse<Users>> response) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                ObjectAnimator.ofFloat(progressBar, "alpha", 0f).start();

                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), getString(R.string.errorLoading), Snackbar.LENGTH_LONG).show();
                    return;
                }

                // A successful reply with a non-OK status or no user ends here without filling the
                // screen.
                final Users profile = response.body().Data;
                if (profile == null || profile.statusCode != BaseResponse.STATUS_CODE_OK) {
                    if (profile != null && profile.statusCode == 200) {
                        Snackbar.make(getView(), getString(R.string.errorLoading), Snackbar.LENGTH_LONG).show();
                    }
                    return;
                }

                if (profile.user == null) {
                    return;
                }

                // The request id from the reply lets showUserProfile restore the cancel appearance
                // for a pending request.
                showUserProfile(profile.user, profile.requestId);
            }

            @Override
            public void onFailure(Call<ApiResponse<Users>> call, Throwable t) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                ObjectAnimator.ofFloat(progressBar, "alpha", 0f).start();

                if(t instanceof SocketTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                }
                else if(t instanceof ConnectTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                }
                else if(t instanceof ParseException) {
                    // A ParseException relaunches the app from its launch activity with
                    // CLEAR_TOP.
                    Intent i = getActivity().getPackageManager()
                            .getLaunchIntentForPackage(getActivity().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                else {
                    Snackbar.make(getView(), getString(R.string.errorLoading), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Device contacts supply no birthdate or extra info here, so those sections are hidden. Chat
     * is enabled only when the contact is linked to a server user; call, SMS and the number list
     * need at least one number.
     */
    private void showContactDetails(PhoneContact contact) {
        additionalInfoLayout.setVisibility(View.GONE);
        birthdateLayout.setVisibility(View.GONE);
        name = contact.name;
        if (contact.name != null && contact.name.length() > 0) {
            collapsingToolbar.setTitle(contact.name);
        }
        else {
            // A single space replaces the searching placeholder when the contact has no name.
            collapsingToolbar.setTitle(" ");
        }

        loadPhoto(contact.photoUri);

        if(contact.userId > 0){
            chatButton.setEnabled(true);
        }
        else {
            chatButton.setEnabled(false);
            chatButton.setBackgroundResource(R.drawable.circle_disabled);
        }

        if (contact.numbers != null && contact.numbers.size() > 0) {
            callButton.setEnabled(true);
            callButton.setBackgroundResource(R.drawable.circle_primary);
            smsButton.setEnabled(true);
            smsButton.setBackgroundResource(R.drawable.circle_primary);

            phoneNumbersLayout.setVisibility(View.VISIBLE);
            // phoneNumbers also feeds collectNumbers, so the call and SMS pickers offer these
            // numbers.
            phoneNumbers = ContactUtils.toStringList(contact.numbers);
            phoneNumbersLayoutManager = new LinearLayoutManager(getContext());
            phoneNumbersAdapter = new PhoneNumberAdapter(phoneNumbers, this);
            phoneNumbersList.setLayoutManager(phoneNumbersLayoutManager);
            phoneNumbersList.setAdapter(phoneNumbersAdapter);
        }
        else {
            phoneNumbersLayout.setVisibility(View.GONE);
            callButton.setEnabled(false);
            callButton.setBackgroundResource(R.drawable.circle_disabled);
            smsButton.setEnabled(false);
            smsButton.setBackgroundResource(R.drawable.circle_disabled);
        }

        // Device emails are listed as they are; tapping a row opens the email action dialog.
        if (contact.emails != null && contact.emails.size() > 0) {
            emailsLayout.setVisibility(View.VISIBLE);
            emails = contact.emails;
            emailsLayoutManager = new LinearLayoutManager(getContext());
            emailsAdapter = new EmailListAdapter(emails, this);
            emailsList.setLayoutManager(emailsLayoutManager);
            emailsList.setAdapter(emailsAdapter);
        }
        else {
            emailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * loadMutualContacts runs before the fields below are copied from profile, with the userId
     * held beforehand. loadPossibleNumbers runs once countryCode and nationalNumber are copied.
     */
    private void showUserProfile(UserProfile profile, long requestId) {
        loadMutualContacts();

        if (profile == null) {
            return;
        }

        // The fields below are overwritten from the server profile, replacing what the arguments
        // or a device contact set.
        this.requestId = requestId;

        userId = profile.id;
        dialCode = profile.dialCode;
        number = profile.number;
        name = profile.name;
        // countryCode and nationalNumber mirror the profile's dial code and number, e.g. 44 and
        // 7700900123, for the possible-numbers query and the call-log lookup.
        countryCode = profile.dialCode;
        nationalNumber = profile.number;
        loadPossibleNumbers();
        email = profile.email;
        job = profile.job;
        birthdate = profile.birthdate;
        gender = profile.gender;
        imageUrl = profile.image;
        isPro = profile.isPro;

        if (profile.dialCode > 0 && profile.number > 0) {
            // Builds the dial string, e.g. dial code 44 and number 7700900123 give
            // "+447700900123"; when either part is 0, phone keeps its earlier value.
            phone = "+" + String.valueOf(profile.dialCode) + String.valueOf(profile.number);
        }

        imageUrl = profile.image;

        // Call-log history is read only when allowed, on a background task.
        if (countryCode > 0 && nationalNumber > 0) {
            if(canReadCallLog()) {
                String phoneNumber = String.format(Locale.ENGLISH, "+%d%d", countryCode, nationalNumber);
                new CallLogTask(phoneNumber).execute();
            }
        }

        if(profile.name != null && profile.name.length() > 0){
            // A device contact's name, already in the title, takes precedence over the server
            // name.
            if(contactId == 0){
                collapsingToolbar.setTitle(profile.name);
            }
        }
        else {
            collapsingToolbar.setTitle("");
        }

        if(profile.id > 0){
            chatButton.setEnabled(true);
            chatButton.setBackgroundResource(R.drawable.circle_primary);
        }
        else {
            chatButton.setEnabled(false);
            chatButton.setBackgroundResource(R.drawable.circle_disabled);
        }
        if (profile.dialCode != 0 && profile.number != 0) {
            callButton.setEnabled(true);
            callButton.setBackgroundResource(R.drawable.circle_primary);
            smsButton.setEnabled(true);
            smsButton.setBackgroundResource(R.drawable.circle_primary);

            phoneNumbersLayout.setVisibility(View.VISIBLE);

            PhoneContact contact = null;
            // Without READ_CONTACTS only the profile's own number is listed; with it, a matching
            // device contact supplies its id and all of its numbers.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contact = ContactQueries.findContactByNumber(getContext(), phone);
            }

            if (contact != null) {
                // Setting contactId here also changes the key under which saved main numbers are
                // stored and read.
                contactId = contact.contactId;
                phoneNumbers = ContactUtils.toStringList(contact.numbers);
                phoneNumbersLayoutManager = new LinearLayoutManager(getContext());
                phoneNumbersAdapter = new PhoneNumberAdapter(phoneNumbers, this);
                phoneNumbersList.setLayoutManager(phoneNumbersLayoutManager);
                phoneNumbersList.setAdapter(phoneNumbersAdapter);
            }
            else {
                String[] numbers = {phone};
                // Arrays.asList gives a fixed-size one-item list; the code here only reads it.
                phoneNumbers = Arrays.asList(numbers);
                phoneNumbersLayoutManager = new LinearLayoutManager(getContext());
                phoneNumbersAdapter = new PhoneNumberAdapter(phoneNumbers, this);
                phoneNumbersList.setLayoutManager(phoneNumbersLayoutManager);
                phoneNumbersList.setAdapter(phoneNumbersAdapter);
            }
        }
        else {
            phoneNumbersLayout.setVisibility(View.GONE);
            callButton.setEnabled(false);
            callButton.setBackgroundResource(R.drawable.circle_disabled);
            smsButton.setEnabled(false);
            smsButton.setBackgroundResource(R.drawable.circle_disabled);
        }

        // The server profile carries at most one email, wrapped as a one-item list for the
        // adapter.
        if (profile.email != null && profile.email.length() > 0) {
            emailsLayout.setVisibility(View.VISIBLE);
            String[] temp = new String[1];
            temp[0] = profile.email;
            emails = Arrays.asList(temp);
            emailsLayoutManager = new LinearLayoutManager(getContext());
            emailsAdapter = new EmailListAdapter(emails, this);
            emailsList.setLayoutManager(emailsLayoutManager);
            emailsList.setAdapter(emailsAdapter);
        }
        else {
            emailsLayout.setVisibility(View.GONE);
        }

        boolean hasGender = false;
        // The gender field was set above; this switch reads the profile value directly and shows
        // the additional-info section when it is 0 or 1.
        switch (profile.gender) {
            case 0:
                hasGender = true;
                additionalInfoLayout.setVisibility(View.VISIBLE);
                sexLayout.setVisibility(View.VISIBLE);
                sexText.setText(R.string.male);
                break;

            case 1:
                hasGender = true;
                additionalInfoLayout.setVisibility(View.VISIBLE);
                sexLayout.setVisibility(View.VISIBLE);
                sexText.setText(R.string.female);
                break;

            default:
                sexLayout.setVisibility(View.GONE);
                break;

        }

        boolean hasBirthdate = false;
        if (profile.birthdate != null && profile.birthdate.length() > 0) {
            try {
                // Birthdates arrive as MMddyyyy, e.g. "03151990" becomes "15 March 1990" in an
                // English locale. A string that fails to parse leaves the birthdate row as it was.
                Date date = new SimpleDateFormat("MMddyyyy").parse(profile.birthdate);
                SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
                birthdateLayout.setVisibility(View.VISIBLE);
                birthdateText.setText(format.format(date));
                additionalInfoLayout.setVisibility(View.VISIBLE);
                hasBirthdate = true;
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            birthdateLayout.setVisibility(View.GONE);
        }

        boolean hasJob = false;
        if (profile.job != null && profile.job.length() > 0) {
            hasJob = true;
            workLayout.setVisibility(View.VISIBLE);
            workText.setText(profile.job);
            additionalInfoLayout.setVisibility(View.VISIBLE);
        }
        else {
            workLayout.setVisibility(View.GONE);
        }

        if (hasGender && hasBirthdate) {
            divider1.setVisibility(View.VISIBLE);
        }
        else {
            divider1.setVisibility(View.GONE);
        }

        if (hasGender && hasJob) {
            divider1.setVisibility(View.VISIBLE);
        }
        else {
            divider1.setVisibility(View.GONE);
        }

        if (hasJob && hasBirthdate) {
            divider2.setVisibility(View.VISIBLE);
        }
        else {
            divider2.setVisibility(View.GONE);
        }

        // The photo loads only for a non-empty image URL, so a profile without one keeps the
        // earlier photo or placeholder.
        if (profile.image != null && !profile.image.equals("")) {
            loadPhoto(profile.image);
        }

        // Type 0 profiles show the request section instead of contact details; a pending request
        // id switches the button to its cancel appearance.
        if (profile.type == 0) {
            contactLayout.setVisibility(View.GONE);
            requestLayout.setVisibility(View.VISIBLE);

            if(this.requestId > 0){
                ViewCompat.setBackgroundTintList(requestButton, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.cancelColor)));

                requestButton.setText(getString(R.string.cancelRequest));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    requestButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp), null, null, null);
                }
            }
        }
        else {
            contactLayout.setVisibility(View.VISIBLE);
            requestLayout.setVisibility(View.GONE);
        }

        if (profile.isPro) {
            proBadge.setVisibility(View.VISIBLE);
        }
        else {
            proBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty URL loads twice: a blurred copy into the background, which fades it and the
     * colour overlay to 0.6 alpha once ready, and the plain image into the photo with an anonymous
     * placeholder. A null or empty URL only fills the background with the primary colour.
     */
    private void loadPhoto(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            progressBar.setAlpha(1f);

            ImageLoader.with(this)
                    .load(imageUrl)
                    .transform(new BlurTransformation(getContext()))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The listener returns false in both callbacks, so the loader still
                            // handles the result and sets the drawable on the target itself.
                            ObjectAnimator.ofFloat(backgroundView, "alpha", 0f, 0.6f).setDuration(500).start();
                            ObjectAnimator.ofFloat(colorOverlay, "alpha", 0f, 0.6f).setDuration(500).start();
                            return false;
                        }
                    }).into(backgroundView);

            ImageLoader.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.anonymous_with_shadow)
                    .placeholder(R.drawable.anonymous_with_shadow)
                    .into(photoView);

            progressBar.setAlpha(0f);
        }
        else {
            ImageLoader.with(getActivity()).load(R.color.primaryColor).into(backgroundView);
        }
    }

    /**
     * Only the first match is shown; its fields replace the profile fields, and an empty or null
     * array leaves the screen untouched.
     */
    private void showMatches() {
        if (matches == null || matches.length == 0) {
            return;
        }

        contactLayout.setVisibility(View.VISIBLE);
        requestLayout.setVisibility(View.GONE);

        loadPossibleNumbers();

        // The opened number wins; otherwise the first match's number is parsed, and a parse
        // failure leaves both values unchanged.
        if (dialCode > 0 && number > 0) {
            countryCode = dialCode;
            nationalNumber = number;
        }
        else if (matches[0].number != null && matches[0].number.length() > 0) {
            Phonenumber.PhoneNumber pn = ContactUtils.parseNumberWithDialCode(getContext(), matches[0].number);
            if (pn != null) {
                countryCode = pn.getCountryCode();
                nationalNumber = pn.getNationalNumber();
            }
        }

        userId = matches[0].userId;
        name = matches[0].name;
        secondaryName = matches[0].secondaryName;
        job = matches[0].job;
        email = matches[0].email;
        phone = matches[0].number;
        imageUrl = matches[0].imageUrl;
        birthdate = matches[0].birthdate;
        gender = matches[0].gender;
        isPro = matches[0].isPro;

        // The secondary name line appears only when the match has one.
        if (secondaryName != null && secondaryName.length() > 0) {
            secondaryNameText.setText(secondaryName);
            secondaryNameText.setVisibility(View.VISIBLE);
        }
        else {
            secondaryNameText.setVisibility(View.GONE);
        }

        UserProfile currentUser = AuthHelper.getCurrentUser(getActivity());
        if (currentUser != null && currentUser.id == userId) {
            isOwnProfile = true;
        }

        if(name != null && name.length() > 0){
            if(contactId == 0){
                collapsingToolbar.setTitle(name);
            }
        }
        else {
            collapsingToolbar.setTitle("");
        }

        // A user with no shared number gets the request section instead of call and SMS.
        if (userId > 0 && phone == null) {
            callButton.setEnabled(false);
            callButton.setBackgroundResource(R.drawable.circle_disabled);
            smsButton.setEnabled(false);
            smsButton.setBackgroundResource(R.drawable.circle_disabled);
            contactLayout.setVisibility(View.GONE);
            requestLayout.setVisibility(View.VISIBLE);
        }
        else if (phone != null && phone.length() > 0) {
            callButton.setEnabled(true);
            callButton.setBackgroundResource(R.drawable.circle_primary);
            smsButton.setEnabled(true);
            smsButton.setBackgroundResource(R.drawable.circle_primary);
            phoneNumbersLayout.setVisibility(View.VISIBLE);

            PhoneContact contact = null;
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The device search uses the normalised form, e.g. countryCode 1 and
                // nationalNumber 2015550123 give "+12015550123".
                contact = ContactQueries.findContactByNumber(getContext(), String.format(Locale.ENGLISH, "+%d%d", countryCode, nationalNumber));
            }

            if (contact != null) {
                contactId = contact.contactId;
                phoneNumbers = ContactUtils.toStringList(contact.numbers);
                phoneNumbersLayoutManager = new LinearLayoutManager(getContext());
                phoneNumbersAdapter = new PhoneNumberAdapter(phoneNumbers, this);
                phoneNumbersList.setLayoutManager(phoneNumbersLayoutManager);
                phoneNumbersList.setAdapter(phoneNumbersAdapter);
            }
            else {
                String[] numbers = {phone};
                phoneNumbers = Arrays.asList(numbers);
                phoneNumbersLayoutManager = new LinearLayoutManager(getContext());
                phoneNumbersAdapter = new PhoneNumberAdapter(phoneNumbers, this);
                phoneNumbersList.setLayoutManager(phoneNumbersLayoutManager);
                phoneNumbersList.setAdapter(phoneNumbersAdapter);
            }
        }
        else {
            callButton.setEnabled(false);
            callButton.setBackgroundResource(R.drawable.circle_disabled);
            smsButton.setEnabled(false);
            smsButton.setBackgroundResource(R.drawable.circle_disabled);
            phoneNumbersLayout.setVisibility(View.GONE);
        }

        if (email != null && email.length() > 0) {
            emailsLayout.setVisibility(View.VISIBLE);
            String[] temp = new String[1];
            temp[0] = email;
            emails = Arrays.asList(temp);
            emailsLayoutManager = new LinearLayoutManager(getContext());
            emailsAdapter = new EmailListAdapter(emails, this);
            emailsList.setLayoutManager(emailsLayoutManager);
            emailsList.setAdapter(emailsAdapter);
        }
        else {
            emailsLayout.setVisibility(View.GONE);
        }

        boolean hasBirthdate = false;
        if (birthdate != null && birthdate.length() > 0) {
            try {
                Date date = new SimpleDateFormat("MMddyyyy").parse(birthdate);
                SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
                birthdateText.setText(format.format(date));
                birthdateLayout.setVisibility(View.VISIBLE);
                additionalInfoLayout.setVisibility(View.VISIBLE);
                hasBirthdate = true;
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            birthdateLayout.setVisibility(View.GONE);
        }

        boolean hasGender = false;
        switch (gender) {
            case 0:
                hasGender = true;
                additionalInfoLayout.setVisibility(View.VISIBLE);
                sexLayout.setVisibility(View.VISIBLE);
                sexText.setText(R.string.male);
                break;

            case 1:
                hasGender = true;
                additionalInfoLayout.setVisibility(View.VISIBLE);
                sexLayout.setVisibility(View.VISIBLE);
                sexText.setText(R.string.female);
                break;

            default:
                sexLayout.setVisibility(View.GONE);
                break;

        }

        boolean hasJob = false;
        if (job != null && job.length() > 0) {
            hasJob = true;
            workLayout.setVisibility(View.VISIBLE);
            workText.setText(job);
            additionalInfoLayout.setVisibility(View.VISIBLE);
        }
        else {
            workLayout.setVisibility(View.GONE);
        }

        if (hasGender && hasBirthdate) {
            divider1.setVisibility(View.VISIBLE);
        }
        else {
            divider1.setVisibility(View.GONE);
        }

        if (hasGender && hasJob) {
            divider1.setVisibility(View.VISIBLE);
        }
        else {
            divider1.setVisibility(View.GONE);
        }

        if (hasJob && hasBirthdate) {
            divider2.setVisibility(View.VISIBLE);
        }
        else {
            divider2.setVisibility(View.GONE);
        }

        loadPhoto(imageUrl);

        // Mutual contacts need a server user id, so they load only here.
        if(userId > 0){
            chatButton.setEnabled(true);
            chatButton.setBackgroundResource(R.drawable.circle_primary);
            loadMutualContacts();
        }
        else {
            chatButton.setEnabled(false);
            chatButton.setBackgroundResource(R.drawable.circle_disabled);
        }

        // Asks for possible numbers once countryCode and nationalNumber hold the values chosen
        // above.
        if (countryCode > 0 && nationalNumber >  0 ) {
            loadPossibleNumbers();
        }

        if (isPro) {
            proBadge.setVisibility(View.VISIBLE);
        }
        else {
            proBadge.setVisibility(View.GONE);
        }
    }

    /**
     * The title shows the national format when the number parses, e.g. +12015550123 becomes "(201)
     * 555-0123", and the raw plus-prefixed form otherwise. Call and SMS are enabled at once since
     * a number is known.
     */
    private void showFormattedNumber(int dialCode, long number) {
        String phone = String.format(Locale.ENGLISH, "+%d%d", dialCode, number);
        PhoneNumberUtil util = ContactUtils.getPhoneNumberUtil();
        Phonenumber.PhoneNumber pn = ContactUtils.parseNumberWithDialCode(getContext(), phone);

        callButton.setEnabled(true);
        callButton.setBackgroundResource(R.drawable.circle_primary);

        smsButton.setEnabled(true);
        smsButton.setBackgroundResource(R.drawable.circle_primary);

        if (pn != null) {
            phone = util.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            collapsingToolbar.setTitle(phone);
        }
        else {
            collapsingToolbar.setTitle(phone);
        }

        if(canReadCallLog()) {
            // Local call logs for this number appear once the background query finishes.
            new CallLogTask(dialCode, number).execute();
        }
    }

    /**
     * action 200 opens the chat after a successful unblock; 0 does nothing more. On success the
     * stored block list loses the first entry matching the user id (when positive) or the dial
     * code and number pair, and the block state is recomputed.
     */
    private void unblockContact(final int action) {
        String token = AuthHelper.getAuthToken(getActivity());
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.unblock), getString(R.string.unblockingContact));

        // The unblock request carries the user id and the number; either may be 0 when unknown.
        service.unblockUser(userId, dialCode, number).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                dialog.dismiss();

                // Any failed or refused unblock shows the same error and leaves the stored block
                // list unchanged.
                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                ApiResponse<BaseResponse> apiResponse = response.body();
                if (apiResponse == null || apiResponse.Data == null || apiResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                AppPreferences preferences = new AppPreferences(getActivity());
                BlockedUser[] blockedUsers = preferences.getBlockList();
                if (blockedUsers != null) {
                    for (int i = 0; i < blockedUsers.length; i++) {
                        // Matching by user id is skipped when userId is 0, so a number-only entry
                        // is matched by its dial code and number.
                        if ((userId > 0 && blockedUsers[i].blockedUserId == userId) || (blockedUsers[i].dialCode == dialCode && blockedUsers[i].number == number)) {
                            List<BlockedUser> blockedUserList = new LinkedList<>(Arrays.asList(blockedUsers));
                            // The array is copied into a LinkedList because the list from
                            // Arrays.asList cannot remove items.
                            blockedUserList.remove(i);
                            preferences.setBlockList(blockedUserList.toArray(new BlockedUser[0]));
                            break;
                        }
                    }
                }

                refreshBlockState();

                if (action == 200) {
                    openChat();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                dialog.dismiss();
                Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Blocking starts only if CALL_PHONE is already granted; otherwise checkCallPermission asks
     * for it and the user must tap block again.
     */
    private void blockContact() {
        if (checkCallPermission()) {
            String token = AuthHelper.getAuthToken(getActivity());
            ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

            final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.blockContact), getString(R.string.blockingContact));

            // The block request carries the user id and the number; either may be 0 when unknown.
            service.blockUserByNumber(userId, dialCode, number).enqueue(new Callback<ApiResponse<BlockUserResponse>>() {

                @Override
                public void onResponse(Call<ApiResponse<BlockUserResponse>> call, Response<ApiResponse<BlockUserResponse>> response) {
                    dialog.dismiss();

                    // Any failed or refused block shows the same error, and neither local chats
                    // nor the stored block list are touched.
                    if (response == null || !response.isSuccessful()) {
                        Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    ApiResponse<BlockUserResponse> apiResponse = response.body();
                    if (apiResponse == null || apiResponse.Data == null || apiResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                        Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    AppPreferences preferences = new AppPreferences(getActivity());

                    LocalDataStore db = LocalDataStore.getInstance(getActivity());
                    // Local chat history with this user is deleted once the server confirms the
                    // block.
                    db.deleteChatMessagesForUser(userId);

                    if (apiResponse.Data.blockedUser != null) {

                        BlockedUser[] blockedUsers = preferences.getBlockList();
                        // Copied into a LinkedList since the list from Arrays.asList cannot grow;
                        // the block entry from the reply is appended and saved.
                        List<BlockedUser> blockedUserList = new LinkedList<>(Arrays.asList(blockedUsers));
                        blockedUserList.add(apiResponse.Data.blockedUser);

                        preferences.setBlockList(blockedUserList.toArray(new BlockedUser[0]));
                    }

                    refreshBlockState();
                }

                @Override
                public void onFailure(Call<ApiResponse<BlockUserResponse>> call, Throwable t) {
                    dialog.dismiss();

                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    // =============================================================================================
    // UTILITY functions

    private boolean checkCallPermission() {
        // Returns true only when CALL_PHONE is already granted; otherwise a rationale dialog or a
        // direct request with code 110 is started and false is returned at once.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessCallPhonePermissionExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(
                                new String[] {Manifest.permission.CALL_PHONE}, 110);
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[] {Manifest.permission.CALL_PHONE}, 110);
            }

            return false;
        }

        return true;
    }

    // =============================================================================================
    // CALL LOGS BLOCK

    private boolean canReadCallLog() {
        // Devices at JELLY_BEAN or lower count as allowed without a check; later ones need
        // READ_CALL_LOG granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Reads the call logs for one number off the main thread and shows them in the call-log list,
     * or hides the section when there are none.
     */
    private class CallLogTask extends AsyncTask<Void, Void, List<Conversation>> {
        private String phoneNumber;

        public CallLogTask(int dialCode, long number) {
            // Builds the same plus-prefixed form the other constructor takes, e.g. 1 and
            // 2015550123 give "+12015550123".
            phoneNumber = String.format(Locale.ENGLISH, "+%d%d", dialCode, number);
        }

        public CallLogTask(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected List<Conversation> doInBackground(Void... params) {
            LocalDataStore db = LocalDataStore.getInstance(getActivity());
            return db.getCallLogsByNumber(phoneNumber);
        }

        @Override
        protected void onPostExecute(List<Conversation> conversations) {
            super.onPostExecute(conversations);

            // An empty or null result hides both the list and its section.
            if (conversations != null && conversations.size() > 0) {
                callLogList.setVisibility(View.VISIBLE);
                callLogsLayout.setVisibility(View.VISIBLE);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                CallLogProfileAdapter mAdapter = new CallLogProfileAdapter(getActivity(), conversations);
                callLogList.setLayoutManager(layoutManager);
                callLogList.setAdapter(mAdapter);
            }
            else {
                callLogList.setVisibility(View.GONE);
                callLogsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the failure flag first, so a retry tap leaves retry mode; does nothing without a
     * server user or a token. The section shows a loading label and shimmer until the reply.
     */
    private void loadMutualContacts() {
        mutualContactsFailed = false;

        if (userId == 0) {
            return;
        }

        String token = AuthHelper.getAuthToken(getActivity());
        if (token == null) {
            return;
        }

        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        mutualContactsLayout.setVisibility(View.VISIBLE);
        mutualCountText.setText(getString(R.string.loading));

        mutualContactsShimmer.startShimmerAnimation();
        service.getMutualContacts(userId).enqueue(new Callback<ApiResponse<MutualContactsResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<MutualContactsResponse>> call, Response<ApiResponse<MutualContactsResponse>> response) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                mutualContactsShimmer.stopShimmerAnimation();

                // A bad HTTP reply or an empty body hides the whole section.
                if (response == null || !response.isSuccessful() || response.body().Data == null) {
                    mutualContactsLayout.setVisibility(View.GONE);
                    return;
                }

                MutualContactsResponse data = response.body().Data;

                // The click handler goes on the shimmer only once a reply arrives, so taps during
                // loading do nothing.
                mutualContactsShimmer.setOnClickListener(mutualClickListener);

                if (data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    mutualContactsLayout.setVisibility(View.GONE);
                    return;
                }

                mutualContacts = data.mutualContacts;

                // A zero or negative count shows the no-mutual-contacts text; otherwise a count of
                // 3 shows "3" followed by the label.
                if (data.count <= 0) {
                    mutualCountText.setText(getString(R.string.noMatualContacts));
                }
                else {
                    mutualCountText.setVisibility(View.VISIBLE);
                    mutualCountText.setText(String.format(Locale.ENGLISH, "%d %s", data.count, getString(R.string.matualContacts)));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<MutualContactsResponse>> call, Throwable t) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                mutualContactsShimmer.setOnClickListener(mutualClickListener);
                mutualContactsShimmer.stopShimmerAnimation();
                mutualCountText.setText(getString(R.string.failedTapToRetry));
                // The flag turns the next tap on the shimmer into a retry.
                mutualContactsFailed = true;
            }
        });

    }

    /**
     * Needs both countryCode and nationalNumber nonzero and a token; otherwise it returns with the
     * section as it was.
     */
    private void loadPossibleNumbers() {
        possibleNumbersFailed = false;

        if (countryCode == 0 || nationalNumber == 0 ) {
            return;
        }

        String token = AuthHelper.getAuthToken(getActivity());
        if (token == null) {
            return;
        }

        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        possibleNumbersLayout.setVisibility(View.VISIBLE);
        possibleCountText.setText(getString(R.string.loading));

        possibleNumbersShimmer.startShimmerAnimation();
        service.getPossibleNumbers(countryCode, nationalNumber).enqueue(new Callback<ApiResponse<PossibleNumbersResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<PossibleNumbersResponse>> call, Response<ApiResponse<PossibleNumbersResponse>> response) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                possibleNumbersShimmer.stopShimmerAnimation();

                if (response == null || !response.isSuccessful() || response.body().Data == null) {
                    possibleCountText.setText(getString(R.string.failed));
                    return;
                }

                PossibleNumbersResponse data = response.body().Data;
                if (data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    possibleCountText.setText(getString(R.string.failed));
                    return;
                }

                possibleNumbers = data.possibleNumbers;

                // A count of 0 keeps the shimmer and shows the no-other-numbers text; a positive
                // count with an empty list shows the count only. With rows, the adapter gets both
                // the rows and the server count, and the list replaces the shimmer.
                if (data.count == 0) {
                    possibleCountText.setText(getString(R.string.noOtherPossibleNumbers));
                }
                else {
                    possibleCountText.setText(String.format(Locale.ENGLISH, "%d %s", data.count, getString(R.string.numbers)));

                    if(possibleNumbers == null || possibleNumbers.length == 0) return;
                    possibleNumbersLayoutManager = new LinearLayoutManager(getActivity());
                    possibleNumbersAdapter = new PhoneNumbersAdapter(possibleNumbers != null ? Arrays.asList(possibleNumbers) : null, data.count, getActivity(), ProfileFragment.this);
                    possibleNumbersList.setLayoutManager(possibleNumbersLayoutManager);
                    possibleNumbersList.setAdapter(possibleNumbersAdapter);
                    possibleNumbersShimmer.setVisibility(View.GONE);
                    possibleNumbersList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PossibleNumbersResponse>> call, Throwable t) {
                possibleNumbersShimmer.stopShimmerAnimation();
                possibleCountText.setText(getString(R.string.failedTapToRetry));
                // The layout's click listener retries on the next tap.
                possibleNumbersFailed = true;
            }
        });
    }

    // =============================================================================================
    // Server lookup

    public void lookupNumber(int dialCode, long number) {
        String token = AuthHelper.getAuthToken(getActivity());
        String appVersion = ContactUtils.getAppVersionName(getActivity());

        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        // The number is parsed from its plus-prefixed form and sent as the parsed country code and
        // national number; an unparsable number returns before the progress bar or request starts.
        Phonenumber.PhoneNumber pn = ContactUtils.parseInternationalNumber(String.format(Locale.ENGLISH, "+%d%d", dialCode, number));
        if (pn == null) {
            return;
        }

        ObjectAnimator.ofFloat(progressBar, "alpha", 1f).start();

        service.lookupContact(pn.getCountryCode(), pn.getNationalNumber(), appVersion, 1).enqueue(new Callback<ApiResponse<Match>>() {
            @Override
            public void onResponse(Call<ApiResponse<Match>> call, Response<ApiResponse<Match>> response) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                ObjectAnimator.ofFloat(progressBar, "alpha", 0f).start();

                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                Match match = response.body().Data;
                // A reply with no match or no name counts as not found: the background gets the
                // plain colour, a no-matches line appears and chat is disabled.
                if (match == null || match.name == null) {
                    loadPhoto("");
                    secondaryNameText.setText(getString(R.string.valNoMatchesFound));
                    secondaryNameText.setVisibility(View.VISIBLE);
                    chatButton.setEnabled(false);
                    chatButton.setBackgroundResource(R.drawable.circle_disabled);
                }
                else {
                    // A found match is wrapped as the only entry so showMatches can fill the
                    // screen from it.
                    matches = new Match[] { match };
                    showMatches();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Match>> call, Throwable t) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                ObjectAnimator.ofFloat(progressBar, "alpha", 0f).start();

                if (t instanceof SocketTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.requestTimedOut), Snackbar.LENGTH_SHORT).show();
                }
                else if (t instanceof ConnectTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                }
                else if (t instanceof ServerException) {
                    Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                }
                else if (t instanceof ParseException) {
                    // A parse error restarts the app from its launch activity, finishes this
                    // activity and exits the process.
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                    Runtime.getRuntime().exit(0);
                }
                else {
                    Snackbar.make(getView(), getString(R.string.errorWhileFindingThisNumber), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the ordered, duplicate-free list of dial choices: the listed phone numbers normalised
     * to plus, country code and national number (kept unchanged when parsing fails), then the
     * opened number, then each possible number. If a listed "+1 201-555-0123" parses to 1 and
     * 2015550123 and the opened number is the same, only one "+12015550123" results.
     */
    private List<String> collectNumbers() {
        List<String> numbers = new ArrayList<>();
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            for (String number : phoneNumbers) {
                try {
                    Phonenumber.PhoneNumber phoneNumber = ContactUtils.parseNumberWithDialCode(getContext(), number);
                    // A null result from parsing throws here and lands in the catch, which keeps
                    // the original string.
                    int countryCode = phoneNumber.getCountryCode();
                    Long nationalNumber = phoneNumber.getNationalNumber();
                    number = String.format(Locale.ENGLISH, "+%d%d", countryCode, nationalNumber);
                } catch (Exception ignored) {

                }
                // The duplicate check compares exact strings, so only numbers that reach the same
                // normalised form collapse into one.
                if (!numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        if (dialCode > 0 && number > 0) {
            // The opened number joins the choices even when no list holds it, e.g. after a bare
            // number search.
            String phone = String.format(Locale.ENGLISH, "+%d%d", dialCode, number);
            if (!numbers.contains(phone)) {
                numbers.add(phone);
            }
        }
        // Possible numbers come last, so the picker lists known numbers first.
        if (possibleNumbers != null && possibleNumbers.length > 0) {
            for (PossibleNumber n : possibleNumbers) {
                String number = String.format(Locale.ENGLISH, "+%d%d", n.dialCode, n.number);
                if (!numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        return numbers;
    }

    /**
     * The picker lists the choices from collectNumbers and passes existingNumber to the adapter
     * (null on a plain tap). A tapped row is saved as the main number for this key and contact
     * when the checkbox is ticked, then called or texted if the permission is held; the dialog
     * closes either way.
     */
    private void showNumberPicker(LocalDataStore db, String dialedNumber, String existingNumber, boolean call) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_set_primary, null);
        AlertDialog.Builder number_picker = new AlertDialog.Builder(getActivity());
        number_picker.setTitle(R.string.choose_number);
        final List<String> numbers = collectNumbers();
        final CheckBox alwaysCall = (CheckBox) view.findViewById(R.id.always_call);
        ListView listView = (ListView) view.findViewById(R.id.lvNumbers);
        listView.setAdapter(new NumberDialogAdapter(getContext(), numbers, existingNumber));
        number_picker.setView(view);
        final AlertDialog dialog = number_picker.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (alwaysCall.isChecked()) {
                    // Saving happens before the permission check, so the choice is kept even when
                    // the call or SMS has to wait for a grant.
                    db.setMainNumber(dialedNumber, numbers.get(position).toString(), contactId);
                }
                if (call) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.CALL_PHONE}, 200);
                    } else {
                        if (!numbers.get(position).isEmpty()) {
                            CallSmsHelper.call(getActivity(), numbers.get(position));
                        }
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.SEND_SMS}, 300);
                    } else {
                        if (!numbers.get(position).isEmpty()) {
                            CallSmsHelper.sendSms(getActivity(), numbers.get(position).toString());
                        }
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces this screen, unlike the chat button, which adds the chat on top; nothing opens
     * while the user is blocked.
     */
    private void openChat() {
        if (!isBlocked) {
            Fragment fragment = ChatFragment.newInstance(userId, name, imageUrl);
            getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("Chat").commit();
        }
    }

}
