package com.dortazo.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.database.notifications.ChatMessageDetails;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one row per conversation and can narrow the rows to chats whose contact name matches a
 * search.
 */
public class ChatListAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<ChatMessageDetails> chats;
    /**
     * Starts as the same list object as chats. All positions, ids and counts refer to this list,
     * not to chats.
     */
    private List<ChatMessageDetails> filteredChats;
    private ChatClickListener listener;
    private Animation zoomOutAnimation;
    private boolean selectionMode;

    /**
     * Constructor to get the required dependencies and properties for this list adapter.
     */
    public ChatListAdapter(final Activity activity, List<ChatMessageDetails> data, ChatClickListener listener) {
        this.activity = activity;
        chats = data;
        filteredChats = data;
        this.listener = listener;
        // A single Animation instance is shared by every row that plays it.
        zoomOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_zoom_out);
    }

    public int selectedCount=0;
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
        return new ChatViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // With an empty filtered list nothing is bound, and the recycled views keep their old
        // content.
        if (filteredChats.size() == 0) {
            return;
        }
        ChatViewHolder chatHolder = (ChatViewHolder)holder;
        final ChatMessageDetails chat = filteredChats.get(position);
        if (chat == null) {
            return;
        }

        // Stores the position in filteredChats at bind time. The click handlers read it back, so
        // it goes stale until the row is rebound after the list changes.
        chatHolder.itemView.setTag(position);

        // Set the text for the latest message.
        String text = chat.content;

        // Check if the latest message is mine
        if (chat.viewType == 0) {
            // Joins the R.string.you text and the message with ": ".
            text = String.format("%s: %s", activity.getString(R.string.you), chat.content);
        }

        // Set the name of the other side from the contacts.
        if (chat.userName != null && !chat.userName.isEmpty()) {
            // If name in the contacts set the name and the first letter in the letters text.
            chatHolder.lettersText.setText(ContactUtils.getInitials(chat.userName));
            chatHolder.nameText.setText(chat.userName);
        } else {
            // The sender is not in the contacts.
            chatHolder.nameText.setText(R.string.unkown);
            chatHolder.lettersText.setText(R.string.un);
        }

        // Change the color of the text if the status is failed.
        chatHolder.messageText.setText(text);
        // Set before the unread check below, which turns unread rows black again. An unread failed
        // message therefore ends up black.
        if (chat.status == 4) {
            chatHolder.messageText.setTextColor(ContextCompat.getColor(activity, R.color.cancelColor));
        } else {
            chatHolder.messageText.setTextColor(Color.BLACK);
        }

        // If latest message is mine show its status,else hide the status
        if (chat.viewType == 0) {
            chatHolder.statusIcon.setVisibility(View.VISIBLE);

            // Same mapping as in the message view: 0 sending, 1 sent, 2 delivered, 3 seen, 4
            // failed. Any other value hides the icon.
            switch(chat.status) {
                case 0:
                    chatHolder.statusIcon.setImageResource(R.drawable.chat_statue_sending);
                    break;
                case 1:
                    chatHolder.statusIcon.setImageResource(R.drawable.chat_statue_sent);
                    break;
                case 2:
                    chatHolder.statusIcon.setImageResource(R.drawable.chat_statue_deleverd);
                    break;
                case 3:
                    chatHolder.statusIcon.setImageResource(R.drawable.chat_statue_seen);
                    break;
                case 4:
                    chatHolder.statusIcon.setImageResource(R.drawable.chat_statue_failed);
                    break;
                default:
                    chatHolder.statusIcon.setVisibility(View.GONE);
                    break;
            }
        } else {
            chatHolder.statusIcon.setVisibility(View.GONE);
        }

        // Bolding the user message if it is not read.
        if (chat.isNew) {
            chatHolder.messageText.setTypeface(chatHolder.messageText.getTypeface(), Typeface.BOLD);
            chatHolder.messageText.setTextColor(ContextCompat.getColor(activity, R.color.black));
        } else {
            chatHolder.messageText.setTypeface(Typeface.create(chatHolder.messageText.getTypeface(), Typeface.NORMAL));
        }

        // Load the image of the other side.
        if (chat.userImage != null && chat.userImage.length() > 0) {
            chatHolder.chatCheckedIcon.setVisibility(View.GONE);
            chatHolder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(activity).load(chat.userImage).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(chatHolder.avatar);
        }

        // The other side has no name, show the anonymous picture.
        else if (chat.userName == null || chat.userName.length() <= 0) {
            chatHolder.chatCheckedIcon.setVisibility(View.GONE);
            chatHolder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(activity).load(R.drawable.anonymous_profile_pic).into(chatHolder.avatar);
        }

        // The other side has a name and no picture, show the initials.
        else {
            chatHolder.lettersText.setVisibility(View.VISIBLE);
            ImageLoader.with(activity).load(R.drawable.anonymous_profile_pic).into(chatHolder.avatar);
        }

        // Display the number of the un-read messages.
        if (chat.count > 0) {
            chatHolder.countLayout.setVisibility(View.VISIBLE);
            // For example, 3 unread messages show as "+3".
            chatHolder.countText.setText("+" + String.valueOf(chat.count));
        } else {
            chatHolder.countLayout.setVisibility(View.GONE);
        }

        // Display the time in relative format and the date.
        chatHolder.dateText.setText(formatRelativeTime(chat.timestamp));
        // Short time style in the default locale, shown next to the relative date.
        chatHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(chat.timestamp)));

        // Show the checked icon only in selection mode.
        if (selectionMode && chat.isExpanded()) {
            chatHolder.chatCheckedIcon.setVisibility(View.VISIBLE);
            // Replays every time a selected row is rebound while selection mode is on.
            chatHolder.chatCheckedIcon.startAnimation(zoomOutAnimation);
        } else {
            chatHolder.chatCheckedIcon.setVisibility(View.GONE);
        }

        // If it is the last chat remove the divider.
        if (position == filteredChats.size() - 1) {
            chatHolder.divider.setVisibility(View.GONE);
        } else {
            chatHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Format the time relative to now, in seconds.
     */
    private String formatRelativeTime(long timestamp) {
        // Second resolution lets recent chats read in seconds, minutes or hours. For example, a
        // chat 90 seconds old reads as one minute ago, in abbreviated form.
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        return relativeTime.toString();
    }

    /**
     * Binding every thing in the item view of chat holder.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView nameText;
        private TextView messageText;
        private TextView dateText;
        private TextView timeText;
        private TextView countText;
        private View divider;
        private ViewGroup countLayout;
        private ImageView statusIcon;
        private ImageView statusBadge;
        private ImageView avatar;
        private ImageView chatCheckedIcon;
        private TextView lettersText;
        private ChatClickListener listener;

        /**
         * List holder constructor.
         */
        public ChatViewHolder(View view, ChatClickListener listener) {
            super(view);

            this.timeText = view.findViewById(R.id.txtTime);
            this.avatar = view.findViewById(R.id.imgUserChecked);
            this.chatCheckedIcon = view.findViewById(R.id.imgChatIsChecked);
            this.nameText = view.findViewById(R.id.txtName);
            this.messageText = view.findViewById(R.id.txtMessage);
            this.dateText = view.findViewById(R.id.txtDate);
            this.countText = view.findViewById(R.id.txtCount);
            this.countLayout = view.findViewById(R.id.layoutCount);
            this.statusIcon = view.findViewById(R.id.chatsItemStatue);
            // Same id as statusIcon, so both fields refer to one ImageView.
            this.statusBadge = view.findViewById(R.id.chatsItemStatue);
            this.divider = view.findViewById(R.id.divider);
            this.lettersText = view.findViewById(R.id.txtLetters);
            this.listener = listener;

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view != null && listener != null) {
                // Relies on the Integer tag stored during binding. A null tag fails when the cast
                // unboxes it.
                int index = (int) view.getTag();
                listener.onItemClick(view, index);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(view != null && listener != null) {
                int index = (int) view.getTag();
                return listener.onItemLongClick(view, index);
            }
            return false;
        }
    }

    /**
     * Handling clicks inside this adapter.
     */
    public interface ChatClickListener {
        public void onItemClick(View view, int position);
        public boolean onItemLongClick(View view, int position);
    }

    /**
     * Filter the users by their name.
     */
    public void filter(String searchQuery) {
        // A null or empty query restores the full list object.
        if (searchQuery == null || searchQuery.equals("")) {
            filteredChats = chats;
            notifyDataSetChanged();
        } else {
            // Case-insensitive substring match on userName in the default locale. For example,
            // "al" matches "Alice" and "Khalid". Chats with no name never match a non-empty query.
            List<ChatMessageDetails> filteredList = new ArrayList<>();
            for (ChatMessageDetails chatDetails: chats) {
                String subString = searchQuery.toLowerCase();
                if (chatDetails.userName != null && chatDetails.userName.toLowerCase().contains(subString)) {
                    filteredList.add(chatDetails);
                }
            }
            filteredChats = filteredList;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return filteredChats.size();
    }

    public ChatMessageDetails getItem(int position) {
        return filteredChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is taken from the filtered list, so it follows whatever is currently displayed.
        return filteredChats.get(position).itemId;
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Does not refresh any rows. The new mode appears only as rows are rebound.
        this.selectionMode = selectionMode;
    }
}
