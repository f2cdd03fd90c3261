/*
 * Shows one conversation as a RecyclerView list with three kinds of rows: the user's own messages,
 * the other side's messages, and date separator headers. Each ListItem reports its kind through
 * getViewType. getItemViewType passes that kind to RecyclerView, so onCreateViewHolder inflates
 * the matching layout and onBindViewHolder casts the item to ChatMessage or HeaderItem. All three
 * kinds share one holder class whose views are looked up by id, so a holder field is null for any
 * id its layout lacks. Selection mode is a flag set from outside; binding reads it together with
 * each item's expanded state to highlight chosen rows.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.database.notifications.HeaderItem;
import com.dortazo.app.database.notifications.ListItem;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {
    /**
     * Used during binding for colour and drawable lookups, image loading and reading the signed-in
     * user.
     */
    private Context context;
    private List<ListItem> messages;
    private SimpleDateFormat timeFormat;
    private boolean selectionMode;
    private MessageClickListener listener;

    /**
     * Create instance of this class.
     */
    public ChatMessageAdapter(Context context, List<ListItem> data, MessageClickListener listener) {
        // The list is held as given, not copied, so changes the caller makes to it appear once the
        // adapter is notified.
        this.context = context;
        messages = data;
        // "KK:mm aa" gives a two-digit hour from 0 to 11 plus the AM/PM marker in the default
        // locale, so 13:05 renders as "01:05 PM" and 12:30 as "00:30 PM".
        timeFormat = new SimpleDateFormat("KK:mm aa");
        this.listener = listener;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 inflates the own-message layout, 1 the other
        // side's, and 2 the date separator; the same holder class wraps all three.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View holderView = null;
        if (viewType == 0) {
            holderView = inflater.inflate(R.layout.chat_msg_item, parent, false);
        } else if (viewType == 1) {
            holderView = inflater.inflate(R.layout.chat_msg_opponent_item, parent, false);
        } else if (viewType == 2) {
            holderView = inflater.inflate(R.layout.chat_msg_date_seperator, parent, false);
        }
        return new MessageViewHolder(holderView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, final int position) {
        // Kinds 0 and 1 get text, clock time and an avatar, kind 0 also gets a delivery status,
        // and kind 2 gets a relative day. The background is set on every bind so a recycled holder
        // never keeps an earlier highlight.
        ListItem item = messages.get(position);
        if (item != null) {
            // If it is chat item, or message to show its details.
            if (item.getViewType() == 0 || item.getViewType() == 1) {
                ChatMessage message = (ChatMessage) item;
                holder.messageText.setText(message.content);
                // Clock time only, formatted with timeFormat, for example "01:05 PM".
                holder.dateText.setText(timeFormat.format(new Date(message.timestamp)));

                // If message is mine.
                if(message.viewType == 0) {
                    // Clears the icon and the failed colour left by a recycled holder before the
                    // status switch sets new ones.
                    holder.statusIcon.setBackground(null);
                    // Resets to the normal colour first; only status 4 below switches it to the
                    // cancel colour.
                    holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    // The avatar for the user's own messages comes from the signed-in profile, not
                    // the message. A stored image URL wins, then the initials of the name, then
                    // the anonymous picture.
                    UserProfile currentUser = AuthHelper.getCurrentUser(context);
                    if (currentUser != null) {
                        if (currentUser.image != null && currentUser.image.length() > 0) {
                            holder.lettersText.setVisibility(View.GONE);
                            com.bumptech.glide.Glide.with(context).load(currentUser.image).into(holder.avatar);

                        } else if (currentUser.name != null && !currentUser.name.isEmpty()) {
                            holder.lettersText.setVisibility(View.VISIBLE);
                            holder.lettersText.setText(ContactUtils.getInitials(currentUser.name));
                        } else {
                            holder.lettersText.setVisibility(View.GONE);
                            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
                        }
                    }

                    // Now set the status of the message.
                    switch(message.status) {
                        // Status 0 to 3 shows the sending, sent, delivered and seen icons. Status
                        // 4 fills the icon background and colours the text with the cancel colour.
                        // Any other value hides the icon.
                        case 0:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.chat_statue_sending));
                            break;
                        case 1:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.chat_statue_sent));
                            break;
                        case 2:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.chat_statue_deleverd));
                            break;
                        case 3:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.chat_statue_seen));
                            break;
                        case 4:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            // A colour resource is loaded here as the background drawable, so the
                            // icon area is filled with the cancel colour.
                            holder.statusIcon.setBackground(context.getResources().getDrawable(R.color.cancelColor));
                            holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.cancelColor));
                            break;
                        default:
                            holder.statusIcon.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    // Message is from the other side.
                    if (message.userImage != null && message.userImage.length() > 0) {
                        holder.lettersText.setVisibility(View.GONE);
                        com.bumptech.glide.Glide.with(context).load(message.userImage).into(holder.avatar);
                    } else if (message.userName != null && !message.userName.isEmpty()) {
                        holder.lettersText.setVisibility(View.VISIBLE);
                        holder.lettersText.setText(ContactUtils.getInitials(message.userName));
                    } else {
                        holder.lettersText.setVisibility(View.GONE);
                        ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
                    }
                }
            }
            else if (item.getViewType() == 2) {
                HeaderItem header = (HeaderItem) item;
                // Header rows show only the day, relative to now.
                holder.dateText.setText(formatRelativeTime(header.getTimestamp()));
            }
        }

        // Now check if selection mode.
        if (selectionMode && item.isExpanded()) {
            // A row is highlighted only while selection mode is on and its item is marked
            // expanded. With the mode off, an expanded item still gets the transparent background.
            holder.messageHolder.setBackgroundResource(R.color.lightGray);
        } else {
            holder.messageHolder.setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Format the time relative to now, in days.
     */
    private String formatRelativeTime(long timestamp) {
        // Whole days are the smallest unit, so a timestamp from earlier today reads as today
        // rather than as hours ago.
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        return relativeTime.toString();
    }

    @Override
    public long getItemId(int position) {
        // Position 0 always reports id 0, and every other row reports its item's getId.
        // RecyclerView uses these ids only when stable ids are turned on, which is not done inside
        // this class.
        if(position == 0) {
            return 0;
        }
        return messages.get(position).getId();
    }

    // Binding every thing in the item view of message holder.
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView messageText;
        private TextView dateText;
        private ImageView avatar;
        private TextView lettersText;
        private LinearLayout messageHolder;
        private ImageView statusIcon;
        private MessageClickListener listener;

        /**
         * Views are found by id in whichever layout was inflated; a view missing from that layout
         * leaves its field null.
         */
        public MessageViewHolder(View view, MessageClickListener listener) {
            super(view);
            this.messageText = view.findViewById(R.id.txtMessage);
            this.dateText = view.findViewById(R.id.txtMessageDate);
            this.avatar = view.findViewById(R.id.imgUser);
            this.messageHolder = view.findViewById(R.id.message_holder);
            this.lettersText = view.findViewById(R.id.txtLetters);
            this.statusIcon = view.findViewById(R.id.chatsItemStatue);
            this.listener = listener;

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener gets only the tapped row view, with no position or item, so it must
            // work out which message was tapped on its own.
            if(view != null && listener != null) {
                listener.onItemClick(view);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns the listener's answer, so the listener decides whether the long press is
            // consumed; with no listener, nothing is consumed.
            if(view != null && listener != null) {
                return listener.onItemLongClick(view);
            }
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Feeds onCreateViewHolder, so each item's getViewType must be 0, 1 or 2 to get a layout.
        return messages.get(position).getViewType();
    }

    /**
     * Handling clicks inside this adapter.
     */
    public interface MessageClickListener {
        public void onItemClick(View view);
        public boolean onItemLongClick(View view);
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Only stores the flag; rows show the change once they are bound again, for example after
        // notifyDataSetChanged.
        this.selectionMode = selectionMode;
    }
}
