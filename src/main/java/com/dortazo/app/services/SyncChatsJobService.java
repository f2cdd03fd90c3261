package com.dortazo.app.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.database.notifications.MessageRecord;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.SendChatMessageResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Retries sending all failed chat messages and status updates when the network is available.
 */
public class SyncChatsJobService extends JobService
{
    /**
     * Public and static so every caller of syncChats shares it. It covers only reading the pending
     * lists and queuing the sends; the requests finish later on the executor, outside the lock.
     */
    public static final Object syncLock = new Object();
    private Handler mainHandler;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d("Job", "Syncing chats");

        mainHandler = new Handler(Looper.myLooper());

        syncChats();

        // Returning false ends the job at once; the queued sends keep running on the executor
        // after this returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }

    /**
     * Syncs all failed messages and status updates with the backend.
     */
    public void syncChats()
    {
        Log.d("RetryReceiver", "Called");

        // Without READ_PHONE_STATE nothing is synced and the job just ends.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        final String authToken = AuthHelper.getAuthToken(this);
        // Without an auth token nothing is sent; pending items stay stored.
        if (authToken == null || authToken.length() == 0)
        {
            return;
        }

        // When offline nothing is attempted; failed items stay in the store for a later run.
        if (ContactUtils.isNetworkAvailable(this))
        {
            // Having these objects in a synchronized block enables us to execute this method from multiple threads
            // without running into concurrency issues.
            synchronized (syncLock)
            {
                final LocalDataStore localDataStore = LocalDataStore.getInstance(this);
                final ApiService apiService = RetrofitClient.createService(this, ApiService.class, authToken);

                List<MessageRecord> statuses = localDataStore.getFailedStatuses();
                List<ChatMessage> chatMessages = localDataStore.getPendingChatMessages();

                // Update message statuses and send out new chat messages.
                sendStatusUpdates(apiService, localDataStore, statuses);
                // Status updates are queued before messages; the order in which they complete
                // depends on the shared executor.
                sendChatMessages(apiService, localDataStore, chatMessages);

                if (chatMessages.size() > 0 || statuses.size() > 0)
                {
                }
            }
        }

        Log.d("RetryReceiver", "Ended");
    }

    /**
     * Runs the code to send out all chat messages that previously failed to send.
     * Each message is executed on a separate thread.
     * @param apiService The API service for running the requests on.
     * @param localDataStore The local data store.
     * @param chatMessages The messages to send out.
     */
    private void sendChatMessages(final ApiService apiService, final LocalDataStore localDataStore, List<ChatMessage> chatMessages)
    {
        // Each message becomes its own task on the executor shared through ContactUtils.
        ExecutorService executor = ContactUtils.getExecutor();

        for (final ChatMessage chatMessage : chatMessages)
        {
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    sendChatMessage(apiService, localDataStore, chatMessage);
                }
            });
        }
    }

    /**
     * Runs the code to send out message status updates that previously failed to send.
     * Each status update is executed on a separate thread.
     * @param apiService The API service for running the requests on.
     * @param localDataStore The local data store.
     * @param statusUpdates The status updates to run.
     */
    private void sendStatusUpdates(final ApiService apiService, final LocalDataStore localDataStore, List<MessageRecord> statusUpdates)
    {
        // Each status update becomes its own task on the same shared executor.
        ExecutorService executor = ContactUtils.getExecutor();

        for (final MessageRecord statusUpdate : statusUpdates)
        {
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    sendStatusUpdate(apiService, localDataStore, statusUpdate);
                }
            });
        }
    }

    // Sends out a message status update to the backend.
    private synchronized void sendStatusUpdate(ApiService apiService, LocalDataStore localDataStore, MessageRecord record)
    {
        // Synchronized on the service instance, like sendChatMessage, so one instance runs only
        // one request at a time even if the executor has several threads.
        try
        {
            Call<ApiResponse<BaseResponse>> apiCall = apiService.updateMessageStatus(record.messageId, record.status, record.date);
            // Blocking call; it runs on an executor thread, not the thread that started the job.
            Response<ApiResponse<BaseResponse>> apiResponse = apiCall.execute();

            // If request was not successful, return.
            if (apiResponse == null || !apiResponse.isSuccessful() || apiResponse.body() == null)
            {
                // On an HTTP failure or an empty body the failed status stays stored and is
                // retried on the next run.
                return;
            }

            final BaseResponse baseResponse = apiResponse.body().Data;

            // If request was not successfully processed by the API, return.
            if (baseResponse == null || baseResponse.statusCode != BaseResponse.STATUS_CODE_OK)
            {
                // A status the API rejects is also kept for retry.
                return;
            }

            // Record the new message status in the database.
            localDataStore.updateMessageStatusByMessageId(record.messageId, record.status, record.date);

            // Delete the message status from the list of failed statuses.
            localDataStore.deleteFailedStatus(record.id);

            // The new status is stored and the failed entry removed before this point, so skipping
            // the chat view update loses nothing in the store.
            if (MainActivity.instance != null && MainActivity.isVisible)
            {
                // If we're in the chat holding the message, update its status in the chat fragment.
                if (ChatListenerRegistry.isChatOpen(record.userId))
                {
                    Fragment fragment = MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.mainContent);
                    if (fragment != null && fragment instanceof ChatFragment)
                    {
                        final ChatFragment chatFragment = (ChatFragment) fragment;
                        // Status records are found by server message id; -1 means the open chat
                        // does not list this message.
                        int chatMessageIndex = chatFragment.indexOfMessageId(record.messageId);
                        if (chatMessageIndex != -1)
                        {
                            chatFragment.updateSentMessage(chatMessageIndex, record.messageId, record.status, record.date);
                            chatFragment.notifyItemChangedAt(chatMessageIndex);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught; the record stays stored and is retried. Other exceptions
            // end this task.
            e.printStackTrace();
        }
    }

    // Sends out the chat message to the backend and records the result.
    private synchronized void sendChatMessage(ApiService apiService, LocalDataStore localDataStore, ChatMessage chatMessage)
    {
        // Same retry rule as status updates: any early return or IOException leaves the message
        // pending.
        try
        {
            Call<ApiResponse<SendChatMessageResponse>> apiCall = apiService.sendChatMessage(chatMessage.itemId, chatMessage.userId, chatMessage.content);
            Response<ApiResponse<SendChatMessageResponse>> apiResponse = apiCall.execute();

            // If the request was not successful, return.
            if (apiResponse == null || !apiResponse.isSuccessful() || apiResponse.body() == null)
            {
                return;
            }

            // The response carries the server messageId and date, which replace the local values
            // together with status 1.
            SendChatMessageResponse sendResponse = apiResponse.body().Data;

            // If the request was not successfully processed by the backend, return.
            if (sendResponse == null || sendResponse.statusCode != BaseResponse.STATUS_CODE_OK)
            {
                return;
            }

            // Record that the message was sent.
            localDataStore.updateChatMessageIdAndStatus(chatMessage.itemId, sendResponse.messageId, 1, sendResponse.date);

            if (MainActivity.instance != null && MainActivity.isVisible)
            {
                // If we're in the chat holding the message, update its status in the chat fragment.
                if (ChatListenerRegistry.isChatOpen(chatMessage.userId))
                {
                    Fragment fragment = MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.mainContent);
                    if (fragment != null && fragment instanceof ChatFragment)
                    {
                        final ChatFragment chatFragment = (ChatFragment) fragment;
                        // Messages are found by their local id, unlike status records, which use
                        // the server message id.
                        int chatMessageIndex = chatFragment.indexOfItemId(chatMessage.itemId);
                        if (chatMessageIndex != -1)
                        {
                            chatFragment.updateSentMessage(chatMessageIndex, sendResponse.messageId, 1, sendResponse.date);
                            chatFragment.notifyItemChangedAt(chatMessageIndex);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The message stays pending and is resent on a later run.
            e.printStackTrace();
        }
    }
}
