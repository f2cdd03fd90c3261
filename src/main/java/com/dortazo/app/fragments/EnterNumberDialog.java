/*
 * Builds an AlertDialog around an inflated number field with OK and Cancel buttons. The OK
 * button's listener is replaced once the dialog is shown, so validation decides whether the dialog
 * closes. Parsing goes through ContactUtils.parseNumberWithDialCode, and its null result puts an
 * error on the field. Cancel keeps the default behaviour of closing without any callback.
 */
package com.dortazo.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;

/**
 * Asks for a phone number and hands the parsed number to the target fragment, which must be a
 * NumberListener. A number that does not parse keeps the dialog open with an error.
 */
public class EnterNumberDialog extends DialogFragment {

    /**
     * Receives the number only after it has parsed successfully.
     */
    public interface NumberListener {
        void onNumberEntered(Phonenumber.PhoneNumber number);
    }

    public static EnterNumberDialog newInstance() {
        return new EnterNumberDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_number, null);
        final EditText numberText = (EditText) view.findViewById(R.id.txtPhoneNumber);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enterPhoneNumber)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The OK button is wired after show, so a bad number does not close the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Phonenumber.PhoneNumber number = ContactUtils.parseNumberWithDialCode(getContext(), numberText.getText().toString());
                        if (number == null) {
                            numberText.setError(getString(R.string.invalidPhoneNumber));
                            return;
                        }
                        // A missing target, or one that is not a NumberListener, receives nothing,
                        // yet the dialog still closes below.
                        if (getTargetFragment() instanceof NumberListener) {
                            ((NumberListener) getTargetFragment()).onNumberEntered(number);
                        }
                        dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
