/*
 * Shows past searches as rows with an avatar or initials, name, number, a label for where the
 * result came from, and a delete button. onBindViewHolder sets every view on each bind because
 * rows are recycled, and the image step runs after the name step, so it can hide the initials just
 * shown. Row clicks and delete clicks both reach a HistoryListener with the row view; the delete
 * button finds that view through its tag.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.ContactProfile;

import java.util.List;
import java.util.Locale;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryHolder> {

    private Context context;

    private List<ContactProfile> history;

    private HistoryListener listener;

    public SearchHistoryAdapter(List<ContactProfile> history, Context context, HistoryListener listener) {
        this.history = history;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_item, parent, false);
        return new HistoryHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        ContactProfile contact = history.get(position);

        // A null name hides both name and initials. An empty name still shows them here, but with
        // no photo the image step below hides the initials again.
        if (contact.name != null) {
            holder.lettersText.setVisibility(View.VISIBLE);
            holder.lettersText.setText(ContactUtils.getInitials(contact.name));

            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(contact.name);
        }
        else {
            holder.lettersText.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
        }

        // Update search type
        switch (contact.type) {
            // Types 0, 1 and 2 choose the contact, dortazo and facebook labels with their colours;
            // any other value leaves whatever the recycled row showed before.
            case 0: {
                holder.searchTypeText.setText(R.string.contactSmall);
                holder.searchTypeText.setTextColor(context.getResources().getColor(R.color.textGray));
                break;
            }
            case 1: {
                holder.searchTypeText.setText(R.string.dortazoSmall);
                holder.searchTypeText.setTextColor(context.getResources().getColor(R.color.primaryColor));
                break;
            }
            case 2: {
                holder.searchTypeText.setText(R.string.facebookSmall);
                holder.searchTypeText.setTextColor(context.getResources().getColor(R.color.imageBlue));
                break;
            }
        }

        // Update the number
        if (contact.dialCode > 0 && contact.number > 0) {
            // The number shows only when both the dial code and the number are positive; 1 and
            // 5550100 print as "15550100", with no plus sign.
            holder.numberText.setVisibility(View.VISIBLE);
            holder.numberText.setText(String.format(Locale.ENGLISH, "%d%d", contact.dialCode, contact.number));
        }
        else {
            holder.numberText.setVisibility(View.GONE);
        }

        // Set the image url
        if (contact.imageUrl != null && contact.imageUrl.length() > 0) {
            // A photo replaces the initials; the placeholder shows while it loads and if it fails.
            holder.lettersText.setVisibility(View.GONE);

            ImageLoader.with(context)
                    .load(contact.imageUrl)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(holder.avatar);
        }
        else {
            if (contact.name != null && contact.name.length() > 0) {
                holder.lettersText.setVisibility(View.VISIBLE);
                // A name without a photo gets a solid colour behind the visible initials.
                holder.avatar.setImageResource(R.color.accentAltColor);
            }
            else {
                // With neither photo nor name, only the placeholder picture shows.
                holder.lettersText.setVisibility(View.GONE);
                ImageLoader.with(context)
                        .load(R.drawable.anonymous_profile_pic)
                        .into(holder.avatar);
            }
        }

        // The divider is hidden on the last row only, e.g. on position 2 of three entries.
        if (position == history.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    public class HistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Delete clicks read the row view from the button's tag. Here listener is the holder's own
         * field; it is read at click time, after the constructor has assigned it.
         */
        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && listener != null) {
                    listener.onDeleteClick( (View)v.getTag() );
                }
            }
        };

        private ImageView avatar;
        private TextView nameText;
        private TextView numberText;
        private ImageButton deleteButton;
        private TextView lettersText;
        private View divider;
        private TextView searchTypeText;

        private HistoryListener listener;

        public HistoryHolder(View view, HistoryListener listener) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.imgUser);
            nameText = (TextView) view.findViewById(R.id.txtName);
            numberText = (TextView) view.findViewById(R.id.txtNumber);
            deleteButton = (ImageButton) view.findViewById(R.id.btnDelete);
            lettersText = (TextView) view.findViewById(R.id.txtLetters);
            divider = view.findViewById(R.id.divider);
            searchTypeText = (TextView) view.findViewById(R.id.txtSearchType);

            this.listener = listener;

            view.setOnClickListener(this);

            // The row view travels in the tag so onDeleteClick receives the row, not the button.
            deleteButton.setTag(view);
            deleteButton.setOnClickListener(deleteClickListener);
        }

        @Override
        public void onClick(View v) {
            if ( v != null && listener != null) {
                // Row clicks pass the row view itself.
                listener.onItemClick(v);
            }
        }
    }

    public interface HistoryListener {
        void onDeleteClick(View view);
        void onItemClick(View view);
    }
}
