/*
 * Lists email address strings as tappable rows. onBindViewHolder puts each address into the text
 * view and also sets it as the row's tag. The click handler reads that tag back and passes the
 * address, not a position, to the listener.
 */
package com.dortazo.app.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortazo.app.R;

import java.util.List;

public class EmailListAdapter extends RecyclerView.Adapter {
    private List<String> emails;
    private EmailClickListener listener;

    /**
     * Create instance of this class.
     */
    public EmailListAdapter(List<String> data, EmailClickListener listener) {
        // The list is held as given, not copied, so the caller's later changes show once the
        // adapter is notified.
        emails = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View holderView = inflater.inflate(R.layout.email_list_item, parent, false);
        return new EmailViewHolder(holderView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        EmailViewHolder emailViewHolder = (EmailViewHolder)holder;

        // Set the text of email item.
        String email = emails.get(position);
        emailViewHolder.emailText.setText(email);
        // Storing the address on the row lets a click report it without looking up the position.
        emailViewHolder.itemView.setTag(email);
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }

    /**
     * Binding every thing in the item view of Email holder.
     */
    public class EmailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView emailText;
        private EmailClickListener listener;

        /**
         * Email view holder.
         */
        public EmailViewHolder(View view, EmailClickListener listener) {
            super(view);
            this.listener = listener;
            this.emailText = view.findViewById(R.id.txtEmail);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view != null && listener != null) {
                // Reads the tag from itemView, the same view that carries the click listener, so
                // it matches the address bound most recently.
                String email = (String) itemView.getTag();
                listener.onEmailClick(view, email);
            }
        }
    }

    /**
     * Handling clicks inside this adapter.
     */
    public interface EmailClickListener {
        public void onEmailClick(View view, String email);
    }
}
