/*
 * Lists blocked users. When a contact name is known, a row shows that name and its initials;
 * otherwise it shows the raw dial code and number with an anonymous picture. Each bind stores the
 * row's position as the item view's tag. The view holder reads that tag on click and reports
 * either a delete tap or a row tap to the BlockedContactListener.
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
import com.dortazo.app.models.BlockedUser;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class BlockedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<BlockedUser> contacts;
    private Context context;
    private BlockedContactListener listener;
    private PrettyTime timeFormatter;

    public BlockedContactsAdapter(Context context, List<BlockedUser> entries, BlockedContactListener listener) {
        this.contacts = entries;
        this.context = context;
        this.timeFormatter = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_contact_list_item, parent, false);

        return new BlockedContactViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder originalHolder, int position) {
        final BlockedContactViewHolder viewHolder = (BlockedContactViewHolder)originalHolder;
        if(contacts == null || contacts.size() <= 0) return;

        final BlockedUser entry = contacts.get(position);
        // The tag is set before the null-entry check, so even a row with no entry reports its
        // position when clicked.
        viewHolder.itemView.setTag(position);

        if(entry == null) {
            return;
        }

        // Without a contact name, the row shows the anonymous picture and puts the joined number
        // in the name line: dial code 44 and number 2071234567 read 442071234567.
        if(entry.contact == null || entry.contact.name == null) {
            viewHolder.initialsView.setVisibility(View.GONE);

            ImageLoader.with(context)
                    .load(R.drawable.anonymous_profile_pic)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);

            viewHolder.numberView.setVisibility(View.GONE);
            viewHolder.nameView.setText(String.valueOf(entry.dialCode)
                    + String.valueOf(entry.number));
        }
        else {
            viewHolder.initialsView
                    .setText(ContactUtils.getInitials(entry.contact.name));
            viewHolder.nameView.setText(entry.contact.name);
            // The number line is shown only when both the dial code and the number are positive.
            if(entry.dialCode > 0 && entry.number > 0) {
                viewHolder.numberView.setVisibility(View.VISIBLE);
                viewHolder.numberView.setText(String.valueOf(entry.dialCode)
                        + String.valueOf(entry.number));
            }
        }

        String imageUrl = entry.imageUrl;
        // A non-empty URL hides the initials and loads the photo, with the anonymous picture while
        // loading and on error. With no URL, the anonymous picture is drawn and the initials keep
        // whatever visibility was set above.
        if(imageUrl != null && imageUrl.length() > 0) {
            viewHolder.initialsView.setVisibility(View.GONE);

            ImageLoader.with(context).load(imageUrl)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);
        }
        else {
            ImageLoader.with(context)
                    .load(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);
        }

        // The divider is hidden under the last row and shown on every other row, so recycled rows
        // get the right state.
        if(position == contacts.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        }
        else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public interface BlockedContactListener {
        public boolean onItemClicked(View v, int position);
        public void onDeleteClicked(View v, int position);
    }

    public static class BlockedContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameView;
        private TextView numberView;
        private ImageView photo;
        private TextView initialsView;
        private ViewGroup deleteButton;
        private BlockedContactListener listener;
        private View divider;

        public BlockedContactViewHolder(View itemView, BlockedContactListener listener) {
            super(itemView);

            this.photo = (ImageView) itemView.findViewById(R.id.imgUser);
            this.nameView = (TextView) itemView.findViewById(R.id.txtName);
            this.numberView = (TextView) itemView.findViewById(R.id.txtNumber);
            this.initialsView = (TextView) itemView.findViewById(R.id.txtLetters);
            this.deleteButton = (ViewGroup) itemView.findViewById(R.id.btnDelete);
            this.divider = itemView.findViewById(R.id.divider);

            this.listener  = listener;
            itemView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view != null && listener != null) {
                final int viewId = view.getId();
                final int position = (Integer) itemView.getTag();
                if(viewId == R.id.btnDelete) {
                    listener.onDeleteClicked(itemView, position);
                }
                else {
                    listener.onItemClicked(view, position);
                }
            }
        }
    }
}
