/*
 * Binds phone contacts to rows that all use one layout, showing a name, a photo or initials, a
 * letter header, a dortazo badge and a star. Rows are bound in list order, and the header decision
 * for a row reads only the contact just before it, so the caller's sort order decides where
 * headers land. Each row view is tagged with its PhoneContact, which the holder's click handler
 * reads back and passes to the listener instead of a position.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.PhoneContact;

import java.util.List;
import java.util.Map;

/**
 * Lists phone contacts. A letter header appears where the first letter changes, plus badges for
 * dortazo users and favorites.
 */
public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<PhoneContact> contacts;
    private Map<Character, Integer> alphabetIndex;
    private ContactClickListener listener;
    private int lastIndex =0;

    /**
     * Constructor to get the required dependencies and properties for this list adapter.
     */
    public ContactListAdapter(Context context, List<PhoneContact> data, Map<Character, Integer> alphabetIndex, ContactClickListener listener) {
        // The contact list and the alphabet map are kept as passed, not copied.
        this.context = context;
        contacts = data;
        this.alphabetIndex = alphabetIndex;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ContactViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder contactHolder = (ContactViewHolder) holder;

        final PhoneContact contact = contacts.get(position);
        // The tag carries the contact itself, so a click needs no position lookup.
        contactHolder.itemView.setTag(contact);

        // A header can show only on rows after the first, and only for non-favorites whose name
        // starts at 'A' or above and not between 'Z' and 'a'. For example, previous "anna" and
        // current "Bob" give "a" and "b", so the header reads "B"; previous "Ben" hides it; a name
        // starting with '#' never gets one.
        if(position > 0 && !contact.isFavorite && contact.name!=null && contact.name.length()>0 &&
                !isNonAlphabetic(contact.name.charAt(0))) {
            String previousFirstLetter = "";
            // If the previous contact has no name, this stays empty. Empty never equals a letter,
            // so the current row gets a header.
            if(contacts.get(position-1).name!=null && contacts.get(position-1).name.length()>0)
                previousFirstLetter = String.valueOf(contacts.get(position - 1).name.charAt(0)).toLowerCase();
            String firstLetter = String.valueOf(contact.name.charAt(0)).toLowerCase();

            if(!previousFirstLetter.equals(firstLetter)) {
                contactHolder.alphabetHeader.setVisibility(View.VISIBLE);
                contactHolder.alphabetHeader.setText(firstLetter.toUpperCase());
            } else {
                contactHolder.alphabetHeader.setVisibility(View.GONE);
            }

        } else {
            contactHolder.alphabetHeader.setVisibility(View.GONE);
        }

        // Set the name of the user.
        contactHolder.nameText.setText(contact.name);

        // Now set the photo of the contact.
        if (contact.photoUri != null && contact.photoUri.length() > 0) {
            contactHolder.lettersText.setVisibility(View.GONE);
            contactHolder.avatar.setVisibility(View.VISIBLE);
            contactHolder.avatar.setImageURI(Uri.parse(contact.photoUri));

        } else if (contact.photoUri == null) {
            contactHolder.avatar.setVisibility(View.GONE);
            contactHolder.lettersText.setVisibility(View.VISIBLE);
            contactHolder.lettersText.setText(ContactUtils.getInitials(contact.name));
        } else if (contact.name == null || contact.name.isEmpty()) {
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(contactHolder.avatar);
        }

        // Make sure this contact is dortazo or not.
        if(contact.userId > 0) {
            contactHolder.dortazoBadge.setVisibility(View.VISIBLE);
        } else {
            contactHolder.dortazoBadge.setVisibility(View.GONE);
        }

        // Show or hide the star icon.
        if(contact.isFavorite) {
            contactHolder.starIcon.setVisibility(View.VISIBLE);
        } else {
            contactHolder.starIcon.setVisibility(View.GONE);
        }

        // If last contact is displayed remove the divider.
        if(position == contacts.size() - 1) {
            contactHolder.divider.setVisibility(View.GONE);
        } else {
            contactHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    // True below 'A' and between 'Z' and 'a'.
    private boolean isNonAlphabetic(int charValue) {
        // Compares raw character codes, so anything above 'z', such as 'é' (233) or a non-Latin
        // letter, counts as alphabetic here.
        return charValue < 65 || charValue > 90 && charValue < 97;
    }

    /**
     * List holder to handle the contact list information arrangement.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView nameText;
        private View dortazoBadge;
        private TextView alphabetHeader;
        private TextView lettersText;
        private ImageView starIcon;
        private View divider;
        private ContactClickListener listener;

        public ContactViewHolder(View view, ContactClickListener listener) {
            super(view);
            this.listener = listener;
            this.avatar = view.findViewById(R.id.imgUser);
            this.alphabetHeader = view.findViewById(R.id.txtAlphabet);
            this.nameText = view.findViewById(R.id.txtName);
            this.dortazoBadge = view.findViewById(R.id.dortazoBadge);
            this.lettersText = view.findViewById(R.id.txtLetters);
            this.starIcon = view.findViewById(R.id.imgStar);
            this.divider = view.findViewById(R.id.divider);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view != null && listener != null) {
                // Reads back the contact stored in onBindViewHolder.
                PhoneContact contact = (PhoneContact) view.getTag();
                listener.onItemClick(view, contact);
            }
        }
    }

    /**
     * Handling clicks inside this adapter.
     */
    public interface ContactClickListener {
        public void onItemClick(View view, PhoneContact contact);
    }
}
