package com.dortazo.app.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.dortazo.app.DeviceContacts;
import com.dortazo.app.MainActivity;
import com.dortazo.app.TestBackend;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.DialNumber;
import com.dortazo.app.models.MutualContact;
import com.dortazo.app.services.SyncContactsJobService;
import com.dortazo.app.services.SyncService;
import com.dortazo.app.sync.ContactSyncThread;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    /**
     * Content authority that the account's contact sync is requested on.
     */
    private static final String AUTHORITY = "com.dortazo.app.provider";

    @Rule
    public final TestBackend backend = new TestBackend();
    private Context context;
    private AppPreferences preferences;
    private DigitsVerifyResponse me;
    private DigitsVerifyResponse other;
    private DeviceContacts contacts;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The sync adapter lives once per process; each test is a new process.
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);

        context = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(context);
        me = TestBackend.logIn("2025550101", "Me");
        other = TestBackend.signUp("2025550109", "Other");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Installed after READ_CONTACTS is granted, so the app can query the device contacts.
        contacts = DeviceContacts.install();
    }

    @Test
    public void aContactSearchMatchingExactlyOneBatchOfIdsReadsThemAll() {
        // All 900 contacts match "Batch". The test name ties this count to exactly one batch of
        // ids, and every one of them must come back.
        for (int i = 0; i < 900; i++) {
            contacts.add("Batch " + i, false, "+1 202-556-" + (1000 + i));
        }
        assertEquals(900, ContactQueries.findContacts(context, "Batch", 0, 20).size());
    }

    @Test
    public void theContactsJobSyncsAddedAndChangedContacts() throws Exception {
        // Anna's number below is written in national form, with no dial code.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        long anna = contacts.add("Anna", false, "020 7946 0018");
        long bob = contacts.add("Bob", false, "+1 202-555-0111");
        startLoggedIn();
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));

        // Starting logged in starts several services; the loop takes them off one by one until it
        // reaches SyncContactsJobService.
        Intent job;
        do {
            job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!new ComponentName(context, SyncContactsJobService.class).equals(job.getComponent()));
        Robolectric.buildService(SyncContactsJobService.class, job).create().startCommand(0, 1);
        // Running the job must request exactly one sync. sync then performs it, and the contact
        // threads are joined.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        sync();
        join(syncThreads());

        // A number without "+" takes the SIM's country.
        assertEquals(new TreeSet<>(Arrays.asList("44:2079460018", "1:2025550111")), syncedNumbers());
        // The saved state maps each contact id to a value. Both contacts must be present, with the
        // synced flag set and no unsynced list left.
        Map<Long, Integer> synced = syncedState();
        assertEquals(new TreeSet<>(Arrays.asList(anna, bob)), synced.keySet());
        assertTrue(preferences.isServerSyncedContacts());
        assertNull(preferences.getServerUnsyncedContacts());

        // Changing Bob's number and notifying the vCard uri must request a second sync. Afterwards
        // Anna's stored value is unchanged and Bob's differs.
        contacts.changeNumber("+1 202-555-0111", "+1 202-555-0112");
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_VCARD_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        sync();
        join(syncThreads());

        assertTrue(syncedNumbers().contains("1:2025550112"));
        assertEquals(synced.get(anna), syncedState().get(anna));
        assertNotEquals(synced.get(bob), syncedState().get(bob));
    }

    @Test
    public void aSyncStartedWhileAnotherRunsStopsTheOlderRun() throws Exception {
        contacts.add("Anna", false, "+1 202-555-0121");
        contacts.add("Bob", false, "+1 202-555-0122");
        startLoggedIn();

        // The first run has read the contacts and is held before it goes on.
        Semaphore held = new Semaphore(0);
        // DeviceContacts.hold reads as cleared once the run has reached it. The poll gives up
        // after 500 sleeps of 10 ms, about 5 s.
        DeviceContacts.hold = held;
        sync();
        for (int i = 0; i < 500 && DeviceContacts.hold != null; i++) {
            Thread.sleep(10);
        }
        // The threads alive now belong to the first run; removing them from the later list leaves
        // only the second run's threads.
        List<Thread> first = syncThreads();
        contacts.changeNumber("+1 202-555-0122", "+1 202-555-0123");
        sync();
        List<Thread> second = syncThreads();
        second.removeAll(first);
        join(second);
        String syncedBySecond = preferences.getServerSyncedContacts();
        // The second run finishes and saves its state while the first is still held.
        assertNotNull(syncedBySecond);
        // Once released, the older run must not undo the newer one. The final numbers hold only
        // Bob's new number, and the saved state is still the second run's.
        held.release();
        join(first);

        assertEquals(new TreeSet<>(Arrays.asList("1:2025550121", "1:2025550123")), syncedNumbers());
        assertEquals(syncedBySecond, preferences.getServerSyncedContacts());
    }

    private void startLoggedIn() {
        // Setting up the activity adds the account, and the first account of the app's type is
        // used.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        account = AccountManager.get(context).getAccountsByType("dortazo.com")[0];
    }

    /**
     * Runs the requested sync as the system does: binds the sync service and starts the sync on its adapter.
     */
    private void sync() throws Exception {
        // Binding with the SyncAdapter action returns the adapter's binder, which is wrapped here
        // as ISyncAdapter.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        AtomicReference<Thread> finished = new AtomicReference<>();
        // The call is made under the system uid, as a sync started by the system would be, and the
        // calling uid is reset right after.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // Records the thread that finishes the sync; the test waits for it and joins it
                // for up to 5 s.
                finished.set(Thread.currentThread());
            }
        }, AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        TestBackend.await(finished).join(5000);
    }

    /**
     * Every live thread that is a ContactSyncThread, including ones from earlier runs that are
     * still alive.
     */
    private static List<Thread> syncThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ContactSyncThread) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Joins each thread for up to 5 s; a thread still running after that does not fail here.
     */
    private static void join(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            thread.join(5000);
        }
    }

    /**
     * Parses the saved state JSON into contact id to value, or null when nothing is saved.
     */
    private Map<Long, Integer> syncedState() {
        return new Gson().fromJson(preferences.getServerSyncedContacts(), new TypeToken<Map<Long, Integer>>() {}.getType());
    }

    /**
     * My numbers that the stand-in holds, seen as the contacts that another user shares with me.
     */
    private Set<String> syncedNumbers() throws Exception {
        // Other uploads every number the tests use, 1:2025550111 to 1:2025550123 plus
        // 44:2079460018, and asks for mutual contacts with me. The answer is the subset that my
        // sync put on the backend.
        ApiService api = RetrofitClient.createService(context, ApiService.class, other.token);
        List<DialNumber> candidates = new ArrayList<>();
        for (long number = 2025550111L; number <= 2025550123L; number++) {
            candidates.add(new DialNumber(1, number));
        }
        candidates.add(new DialNumber(44, 2079460018L));
        api.uploadMultiContacts(candidates).execute();
        Set<String> held = new TreeSet<>();
        for (MutualContact contact : api.getMutualContacts(me.user.id).execute().body().Data.mutualContacts) {
            // Each number is kept as dial code and number, for example 1:2025550121, to match the
            // sets the tests compare.
            held.add(contact.dialCode + ":" + contact.number);
        }
        return held;
    }
}
