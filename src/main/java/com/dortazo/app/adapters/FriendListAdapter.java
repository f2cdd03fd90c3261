/*
 * Binds a list of Friend records into friend_list_item rows and marks any friend found in a block
 * list read from AppPreferences. Each row shows a remote avatar, initials over a placeholder, or a
 * bare placeholder. During binding the row's adapter position is stored as the item view's tag,
 * and the view holder reads that tag back on click to pass it to FriendClickListener. The block
 * list is fetched once in the constructor and re-read only when refreshBlockedUsers is called.
 * Rows already on screen keep their old styling until the adapter is notified and they are
 * rebound.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Friend;

import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private FriendClickListener listener;
    private List<Friend> friends;
    private AppPreferences blockedUsersHelper;
    /**
     * Snapshot of the block list, taken from blockedUsersHelper. ContactUtils.isBlockedUser checks
     * each row's userId against it.
     */
    private BlockedUser[] blockedUsers;

    public interface FriendClickListener {
        void onItemClick(View item, int position);
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, numberText;
        private ImageView avatar;
        private TextView lettersText;
        private FriendClickListener listener;
        private View divider;

        /**
         * Looks up the row's views once and registers the holder itself as the click handler for
         * the whole row.
         */
        public FriendViewHolder(View itemView, FriendClickListener listener) {
            super(itemView);

            avatar = itemView.findViewById(R.id.imgUser);
            nameText = itemView.findViewById(R.id.txtName);
            numberText = itemView.findViewById(R.id.txtNumber);
            lettersText = itemView.findViewById(R.id.txtLetters);
            this.listener = listener;
            divider = itemView.findViewById(R.id.divider);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                // Relies on onBindViewHolder having set the tag to this row's position before any
                // click arrives.
                int position = (Integer)v.getTag();

                listener.onItemClick(v, position);
            }
        }
    }

    public FriendListAdapter(Context context, List<Friend> friends, FriendClickListener listener) {
        blockedUsersHelper = new AppPreferences(context);
        this.context = context;
        this.friends = friends;
        blockedUsers = blockedUsersHelper.getBlockList();
        this.listener =listener;
    }

    /**
     * Re-reads the block list. Rows already on screen keep their previous blocked styling until
     * they are rebound.
     */
    public void refreshBlockedUsers() {
        blockedUsers = blockedUsersHelper.getBlockList();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType, so every row inflates friend_list_item. It passes attachToRoot false
     * because RecyclerView adds the view itself and only needs the parent's layout params.
     */
    public FriendViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_item, parent, false);
        return new FriendViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder viewHolder, int position) {
        FriendViewHolder holder = (FriendViewHolder) viewHolder;
        // Storing the position here lets FriendViewHolder.onClick report which row was tapped.
        holder.itemView.setTag(position);

        Friend friend = friends.get(position);
        boolean isBlocked = ContactUtils.isBlockedUser(friend.userId, blockedUsers);
        // A friend with no contact shows the literal "Unknown", and initials are still derived
        // from that text below.
        String userName = (friend.contact != null) ? friend.contact.name : "Unknown";
        // The two values are joined with no separator, so 44 and 7700900123 become "447700900123".
        String mobileNumber = friend.dialCode + String.valueOf(friend.number);

        // Both branches set the text colour because a recycled holder may still carry the colour
        // of a row bound earlier.
        if(isBlocked) {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.secondaryText));
            holder.nameText.setText(userName + " (" + context.getString(R.string.blocked) + ")");
        } else {
            holder.nameText.setText(userName);
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.baseText));
        }

        // The initials are overwritten only for a non-empty name. Otherwise they keep the previous
        // row's text, but every avatar branch below that handles that case hides them.
        if(userName != null && userName.length() > 0)
            holder.lettersText.setText(ContactUtils.getInitials(userName));

        holder.numberText.setText(mobileNumber);

        // Avatar icon or name initials
        if(friend.imageUrl != null && friend.imageUrl.length() > 0) {
            // A non-empty imageUrl takes precedence and hides the initials. The placeholder shows
            // while the image loads and replaces it if loading fails.
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(friend.imageUrl).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else if(userName == null || userName.length() <= 0) {
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else {
            // Only a named friend without an image shows initials over the placeholder avatar. The
            // letters are made visible again because a reused holder may have had them hidden.
            holder.lettersText.setVisibility(View.VISIBLE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }

        // Hide divider if last item
        if(position == friends.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position inside the list yields type 0. onCreateViewHolder ignores the type
        // anyway.
        return (position < friends.size()) ? 0 : 1;
    }
}
