/*
 * Renders MutualContact entries in mutual_contact_list_item rows. When a contact is attached, the
 * row shows the contact's name with the full number beneath it; otherwise the number alone becomes
 * the title line. onBindViewHolder delegates to bindItem, which tags the row with its position
 * before anything else, so a tap can report a position to MutualContactListener. The avatar URL
 * comes first from the entry itself and then from the attached contact's search image, with a
 * placeholder when neither is set.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.MutualContact;

import java.util.List;
import java.util.Locale;

public class MutualContactAdapter extends RecyclerView.Adapter<MutualContactAdapter.MutualContactViewHolder> {
    private Context context;
    private MutualContactListener listener;
    private List<MutualContact> mutualContacts;

    public interface MutualContactListener {
        void onItemClick(View item, int position);
    }

    public static class MutualContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, numberText;
        private ImageView avatar;
        private TextView lettersText;
        private MutualContactListener listener;
        private View divider;

        public MutualContactViewHolder(View itemView, MutualContactListener listener) {
            super(itemView);

            avatar = itemView.findViewById(R.id.imgUser);
            nameText = itemView.findViewById(R.id.txtName);
            numberText = itemView.findViewById(R.id.txtNumber);
            lettersText = itemView.findViewById(R.id.txtLetters);
            divider = itemView.findViewById(R.id.divider);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                int position = (Integer)v.getTag();

                listener.onItemClick(v, position);
            }
        }
    }

    public MutualContactAdapter(Context context, List<MutualContact> mutualContacts, MutualContactListener listener) {
        this.context = context;
        this.mutualContacts = mutualContacts;
        this.listener = listener;
    }

    @Override
    public MutualContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType and always inflates the same layout without attaching it, because
     * RecyclerView adds the view itself.
     */
    public MutualContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mutual_contact_list_item, parent, false);
        return new MutualContactViewHolder(v, listener);
    }

    public void bindItem(final MutualContactViewHolder holder, int position) {
        MutualContact mutualContact = mutualContacts.get(position);

        // The tag is set before the null check so that the holder's click handler always finds
        // this row's current position.
        holder.itemView.setTag(position);

        if(mutualContact == null) {
            // A null entry stops here, leaving the previous row's text and image in the holder.
            return;
        }

        if(mutualContact.contact != null) {
            // numberText is made visible again because the other branch hides it and holders are
            // reused.
            holder.numberText.setVisibility(View.VISIBLE);
            holder.nameText.setText(mutualContact.contact.name);
            // Formatting with %d under Locale.ENGLISH keeps the digits ASCII in any locale. For
            // example, dialCode 44 and number 7700900123 give "447700900123". Both fields must be
            // integer types, or %d throws at runtime.
            holder.numberText.setText(String.format(Locale.ENGLISH, "%d%d", mutualContact.dialCode, mutualContact.number));
            holder.lettersText.setText(ContactUtils.getInitials(mutualContact.contact.name));
        } else {
            holder.numberText.setVisibility(View.GONE);
            // Without a contact, the joined number takes the name line instead.
            holder.nameText.setText(String.format(Locale.ENGLISH, "%d%d", mutualContact.dialCode, mutualContact.number));
        }

        // Avatar image
        String imageUrl = null;
        // The entry's own imageUrl takes precedence. The contact's search image is consulted only
        // when imageUrl is null.
        if(mutualContact.imageUrl != null) {
            imageUrl = mutualContact.imageUrl;
        } else if(mutualContact.contact != null && mutualContact.contact.getSearchImage() != null) {
            imageUrl = mutualContact.contact.getSearchImage();
        }

        if(imageUrl != null) {
            holder.lettersText.setVisibility(View.GONE);
            // The placeholder shows while the image loads and stays if loading fails.
            ImageLoader.with(context).load(imageUrl).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        } else {
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }

        // Hide the last divider
        if(position == mutualContacts.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(MutualContactViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return mutualContacts.size();
    }
}
