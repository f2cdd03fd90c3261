/*
 * Lists phone number strings in phone_number_list_item rows, each with a call button and a message
 * button. bindItem stores the number itself as the row's tag. The holder's single click handler
 * reads that tag and, based on the clicked view's id, calls onCallClick, onMessageClick or
 * onItemClick. The listener therefore receives the number string, not a position.
 */
package com.dortazo.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortazo.app.R;

import java.util.List;

public class PhoneNumberAdapter extends RecyclerView.Adapter<PhoneNumberAdapter.PhoneNumberViewHolder> {
    private List<String> phoneNumbers;
    private PhoneNumberListener listener;

    public interface PhoneNumberListener {
        void onItemClick(View item, String number);
        void onCallClick(View item, String number);
        void onMessageClick(View item, String number);
    }

    /**
     * Declared as an inner, non-static class, so each holder keeps a reference to its adapter. It
     * still uses its own listener field, which was passed in at construction.
     */
    public class PhoneNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView numberText;
        private ImageButton callButton, messageButton;
        private PhoneNumberListener listener;

        public PhoneNumberViewHolder(View itemView, PhoneNumberListener listener) {
            super(itemView);

            this.listener = listener;
            numberText = itemView.findViewById(R.id.txtNumber);
            callButton = itemView.findViewById(R.id.btnCall);
            messageButton = itemView.findViewById(R.id.btnMessage);

            itemView.setOnClickListener(this);
            callButton.setOnClickListener(this);
            messageButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                int id = v.getId();
                // The tag is read from itemView, not from v, so button clicks also get the row's
                // number. It is null until the holder has been bound.
                String tag = (String) this.itemView.getTag();

                if(id == R.id.btnCall) {
                    listener.onCallClick(itemView, tag);
                } else if(id == R.id.btnMessage) {
                    listener.onMessageClick(itemView, tag);
                } else {
                    // Only the row, the call button and the message button have this handler, so
                    // this branch runs only for the row itself and v here is itemView.
                    listener.onItemClick(v, tag);
                }

            }
        }
    }

    /**
     * The list is kept by reference, not copied. Changes made to it later appear only after the
     * adapter is notified.
     */
    public PhoneNumberAdapter(List<String> phoneNumbers, PhoneNumberListener listener) {
        this.phoneNumbers = phoneNumbers;
        this.listener = listener;
    }

    @Override
    public PhoneNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType and always inflates phone_number_list_item without attaching it to the
     * parent.
     */
    public PhoneNumberViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_number_list_item, parent, false);
        return new PhoneNumberViewHolder(v, listener);
    }

    public void bindItem(final PhoneNumberViewHolder holder, int position) {
        // Show the number and keep it as the row's tag
        String number = phoneNumbers.get(position);
        holder.numberText.setText(number);
        holder.itemView.setTag(number);
    }

    @Override
    public void onBindViewHolder(PhoneNumberViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }
}
