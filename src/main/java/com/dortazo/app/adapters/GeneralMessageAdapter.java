/*
 * Shows PushNotification messages in general_message_list_item rows, each with a title, a body and
 * a relative time produced by PrettyTime. onBindViewHolder delegates to bindItem, which prefers
 * the HTML fullMessage over the plain message text. A tap on a row passes only the row view to
 * MessageClickListener, with no position, so the listener has to work out the message from the
 * view.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.models.PushNotification;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class GeneralMessageAdapter extends RecyclerView.Adapter<GeneralMessageAdapter.MessageViewHolder> {
    private Context context;
    private PrettyTime timeFormatter;
    private List<PushNotification> messages;
    private MessageClickListener listener;

    public interface MessageClickListener {
        void onItemClick(View v);
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText, fullMessageText, dateText;
        private MessageClickListener listener;

        public MessageViewHolder(View itemView, MessageClickListener listener) {
            super(itemView);

            titleText = itemView.findViewById(R.id.txtTitle);
            fullMessageText = itemView.findViewById(R.id.txtFullMessage);
            dateText = itemView.findViewById(R.id.txtDate);
            // LinkMovementMethod makes links in the HTML body respond to taps instead of only
            // being styled.
            fullMessageText.setMovementMethod(LinkMovementMethod.getInstance());
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                listener.onItemClick(v);
            }
        }
    }

    public GeneralMessageAdapter(Context context, List<PushNotification> messages, MessageClickListener listener) {
        this.context = context;
        this.messages = messages;
        // One PrettyTime instance is created here and reused for every row's date text.
        timeFormatter = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType and always inflates the same layout, leaving attachment to RecyclerView.
     */
    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.general_message_list_item, parent, false);

        return new MessageViewHolder(v, listener);
    }

    public void bindItem(final MessageViewHolder holder, int position) {
        PushNotification message = messages.get(position);
        // A null entry returns before touching any view, so the holder keeps whatever it last
        // displayed.
        if(message == null) return;

        // Set the message title if possible
        if(message.title != null) {
            holder.titleText.setText(message.title);
        }

        // A non-empty fullMessage is parsed as HTML. Otherwise the plain message is used, and if
        // both are absent the previous row's body text remains.
        if(message.fullMessage != null && message.fullMessage.length() > 0)
            holder.fullMessageText.setText(Html.fromHtml(message.fullMessage));
        else if(message.message != null){
            holder.fullMessageText.setText(message.message);
        }

        // message.date is handed to Date as milliseconds since the epoch, and PrettyTime turns it
        // into relative text.
        holder.dateText.setText(timeFormatter.format(new Date(message.date)));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the message's own id field rather than its position.
        return messages.get(position).id;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
