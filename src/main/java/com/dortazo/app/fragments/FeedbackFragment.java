/*
 * Feedback form screen: it shows email, name, subject and message fields, prefills email and name
 * from the signed-in user's profile, and posts the form to the feedback API. onViewCreated looks
 * up the views and sets up the toolbar's up arrow, then fills in the profile. Focusing the subject
 * field opens a picker, and the chosen text is kept in the subject field until onClick reads it.
 * onClick checks the email and message, shows a blocking progress dialog and enqueues the request.
 * The callback closes the dialog, then shows an error Snackbar or, on success, pops the back stack
 * through the "Feedback" entry.
 */
package com.dortazo.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the send button only; subject is the shared state between the
 * picker dialogs and the send step.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private Toolbar toolbar;
    private EditText emailField;
    private EditText messageField;
    private EditText nameField;
    private ImageView sendButton;
    private TextView subjectView;
    /**
     * Starts as the literal "default", so a send made without picking a subject still puts that
     * word in front of the message.
     */
    private String subject = "default";
    /**
     * Paused in onPause and resumed in onResume, so it follows the fragment's visible lifecycle.
     */
    private PausableHandler handler;

    public static Fragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so myLooper() here gives the UI looper.
        this.handler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this the fragment would not receive onOptionsItemSelected for the toolbar's up
        // arrow.
        setHasOptionsMenu(true);
        // initViews must run first, because fillUserInfo writes into the fields it looks up.
        initViews();
        fillUserInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in initViews; it pops the top back-stack
        // entry. Other items return false so the activity can still handle them.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
    }

    private void initViews() {
        // getView() is non-null here because initViews is only called from onViewCreated.
        toolbar = (Toolbar) getView().findViewById(R.id.feedback_toolbar);
        emailField = (EditText) getView().findViewById(R.id.txtEmail);
        nameField = (EditText) getView().findViewById(R.id.txtName);
        messageField = (EditText) getView().findViewById(R.id.txtMessage);
        sendButton = (ImageView) getView().findViewById(R.id.btnSend);
        subjectView = (TextView) getView().findViewById(R.id.txtSubject);

        sendButton.setOnClickListener(this);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Empty title so the toolbar shows only the up arrow and the layout's own views.
        toolbar.setTitle("");
    }

    private void fillUserInfo() {
        UserProfile profile = AuthHelper.getCurrentUser(getActivity());
        // With no signed-in profile the fields stay empty and the subject focus listener is never
        // attached, so subject keeps its initial "default".
        if (profile == null) {
            return;
        }

        emailField.setText(profile.email);
        nameField.setText(profile.name);

        // The picker opens on focus, not on click, so it shows again each time the field regains
        // focus.
        subjectView.setOnFocusChangeListener(subjectFocusListener);
    }

    // Shows the subject picker when the subject field gains focus.
    View.OnFocusChangeListener subjectFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The order of this array matters: the click handler treats index 4, the fifth
                // entry, as the free-text Others choice.
                final String[] subjects = {
                        String.valueOf(getString(R.string.Performance_issue)),
                        String.valueOf(getString(R.string.professionalAccount)),
                        String.valueOf(getString(R.string.searchResults)),
                        String.valueOf(getString(R.string.Design)),
                        String.valueOf(getString(R.string.Others)),
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(String.valueOf(getString(R.string.select_subject)));
                builder.setItems(subjects, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 4 stores the label as is; for example picking the
                        // fourth entry (index 3) sets subject to the Design string and shows it in
                        // the field.
                        if (which != 4) {
                            subject = subjects[which];
                            subjectView.setText(subject);
                        } else {
                            // "Others": let the user type a custom subject
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            final EditText input = new EditText(getActivity());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            input.setLayoutParams(lp);
                            alert.setMessage(R.string.Others);
                            alert.setView(input);
                            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming with nothing typed stores an empty subject, so
                                    // the sent text then begins with the eight-space separator.
                                    subject = input.getText().toString();
                                    subjectView.setText(subject);
                                }
                            });

                            // Cancel leaves subject and the field as they were before the dialog
                            // opened.
                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // nothing
                                }
                            });

                            alert.show();
                        }
                    }
                });
                builder.show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        final String email = emailField.getText().toString();
        final String message = messageField.getText().toString();
        String subjectAndMessage;

        if (subject == null) {
            subjectAndMessage = " ";
        } else {
            // Subject and message are joined by eight spaces into the single text argument of
            // sendFeedback; for example "Design" and "Slow list" become "Design        Slow list".
            subjectAndMessage = subject + "        " + message;
        }
        // The app's version name is sent along with the text and email.
        final String version = ContactUtils.getAppVersionName(getActivity());

        // Checks run in order, so with both fields empty only the email field shows an error;
        // whitespace-only input passes because only a length of zero is rejected.
        if (email.length() == 0) {
            emailField.setError(getString(R.string.emailRequired));
            return;
        }
        if (message.length() == 0) {
            messageField.setError(getString(R.string.mustWriteFeedback));
            return;
        }
        // The keyboard is hidden before the modal progress dialog covers the screen.
        ContactUtils.hideKeyboard(getActivity(), messageField);
        // Stays up, blocking input, until one of the callbacks below dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sendingFeedback));
        RetrofitClient.createService(getContext(), ApiService.class, AuthHelper.getAuthToken(getActivity())).sendFeedback(email, version, subjectAndMessage).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                // The reply can arrive after the user has left this screen; getView and getString
                // need an attached fragment, so nothing is touched in that case.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                progressDialog.dismiss();
                // An HTTP error or a body without Data gives the same retry message, and the form
                // keeps its contents.
                if (response == null || !response.isSuccessful() || response.body().Data == null) {
                    Snackbar.make(getView(), getString(R.string.errorSendingFeedbackTryAgain), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // A successful HTTP reply can still carry a non-OK statusCode inside Data, which
                // is treated as a failure too.
                if (response.body().Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    Snackbar.make(getView(), getString(R.string.errorSendingFeedbackTryAgain), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // POP_BACK_STACK_INCLUSIVE removes every entry up to and including the one named
                // "Feedback", closing this screen when it was added under that name.
                getFragmentManager().popBackStack("Feedback", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Toast.makeText(getActivity(), R.string.FeedbackSentSuccessfully, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                // Network or parsing failure: the dialog is closed and the form stays filled so
                // the user can retry. As above, UI work is skipped once the fragment is detached.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                progressDialog.dismiss();
                Snackbar.make(getView(), getString(R.string.errorSendingFeedbackTryAgain), Snackbar.LENGTH_SHORT).show();
            }
        });
    }
}
