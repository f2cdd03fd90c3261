/*
 * Lists phone contacts in local_cobtacts_list_item rows, each with an invite button. A row shows
 * the contact photo from photoUri, or a placeholder with the name's initials. During binding the
 * position is written as a tag on both the row and the invite button. The holder handles a click
 * on either by reading the clicked view's tag and calling ContactInviteListener.onInviteClick. A
 * row tap and a button tap therefore produce the same callback, distinguished only by the view
 * passed in.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.PhoneContact;

import java.util.List;

public class LocalContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<PhoneContact> contacts;
    private ContactInviteListener listener;

    public interface ContactInviteListener {
        void onInviteClick(View view, int position);
    }

    public static class LocalContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, numberText;
        private ImageView avatar;
        private TextView lettersText;
        private Button inviteButton;
        private View divider;
        private ContactInviteListener listener;

        /**
         * viewType is accepted but not used. The row and the invite button are both routed to the
         * same onClick.
         */
        public LocalContactViewHolder(int viewType, View itemView, ContactInviteListener listener) {
            super(itemView);

            avatar = itemView.findViewById(R.id.imgUser);
            nameText = itemView.findViewById(R.id.txtName);
            numberText = itemView.findViewById(R.id.txtNumber);
            lettersText = itemView.findViewById(R.id.txtLetters);
            inviteButton = itemView.findViewById(R.id.btnInvite);
            divider = itemView.findViewById(R.id.divider);
            this.listener = listener;

            itemView.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                // Reads the tag from whichever view was clicked, which is why onBindViewHolder
                // tags the button as well as the row.
                int position = (Integer)v.getTag();

                listener.onInviteClick(v, position);
            }
        }
    }

    public LocalContactsAdapter(Context context, List<PhoneContact> contacts, ContactInviteListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_cobtacts_list_item, parent, false);
        return new LocalContactViewHolder(viewType, v, listener);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder viewHolder, int position) {
        LocalContactViewHolder holder = (LocalContactViewHolder)viewHolder;
        PhoneContact item = contacts.get(position);

        // Set the position tag
        holder.itemView.setTag(position);
        holder.inviteButton.setTag(position);

        // A named contact shows its name and initials. Otherwise the name line shows the
        // R.string.unkown text and the initials are hidden.
        if(item.name != null && item.name.length() > 0) {
            holder.nameText.setText(item.name);
            holder.lettersText.setText(ContactUtils.getInitials(item.name));
        }
        else {
            holder.lettersText.setVisibility(View.GONE);
            holder.nameText.setText(R.string.unkown);
        }

        // Avatar icon or name initials
        if(item.photoUri != null && item.photoUri.length() > 0) {
            // A non-empty photoUri is decoded straight into the ImageView with setImageURI,
            // bypassing ImageLoader, so no placeholder or error image applies on this path.
            holder.lettersText.setVisibility(View.GONE);
            holder.avatar.setImageURI(Uri.parse(item.photoUri));
        }
        else if(item.name == null || item.name.isEmpty()) {
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else {
            // The initials are made visible again because the branches above, or an earlier
            // binding of this reused holder, may have hidden them.
            holder.lettersText.setVisibility(View.VISIBLE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from contactId rather than from the position.
        return contacts.get(position).contactId;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
