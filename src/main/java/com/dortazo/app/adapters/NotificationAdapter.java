/*
 * Displays Notification records in notification_list_item rows. Each row shows the names as its
 * title, an HTML message from getMessage(true), a relative timestamp from PrettyTime and an icon
 * image. onBindViewHolder delegates to bindItem, and a tap hands only the row view to
 * NotificationClickListener. When a notification has no image URL, the icon falls back to a
 * bundled drawable, first through ImageLoader and then, for some types, by setting the resource
 * directly.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.database.notifications.Notification;
import com.dortazo.app.helpers.ImageLoader;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private Context context;
    private PrettyTime timeFormatter;
    private List<Notification> notifications;
    private NotificationClickListener listener;

    public interface NotificationClickListener {
        void onNotificationClick(View v);
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView descriptionText, dateText, titleText;
        private ImageView iconImage;
        private NotificationClickListener listener;

        public NotificationViewHolder(View itemView, NotificationClickListener listener) {
            super(itemView);

            this.iconImage = itemView.findViewById(R.id.imgIcon);
            this.descriptionText = itemView.findViewById(R.id.txtDescription);
            this.dateText = itemView.findViewById(R.id.txtDate);
            this.titleText = itemView.findViewById(R.id.txtTitle);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                listener.onNotificationClick(v);
            }
        }
    }

    public NotificationAdapter(Context context, List<Notification> notifications, NotificationClickListener listener) {
        this.context = context;
        this.notifications = notifications;
        // Created once and reused for every row's date text.
        timeFormatter = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType and always inflates notification_list_item without attaching it to the
     * parent.
     */
    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false);

        return new NotificationViewHolder(v, listener);
    }

    public void bindItem(final NotificationViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        // A null entry returns before touching any view, so the holder keeps its previous content.
        if(notification == null) return;

        // timestamp is given to Date as milliseconds since the epoch. PrettyTime then describes
        // how long ago that moment was.
        holder.dateText.setText(timeFormatter.format(new Date(notification.timestamp)));

        holder.titleText.setText(notification.names);
        // Whatever getMessage(true) returns is parsed as HTML, so any tags in it are rendered as
        // styling rather than shown as text.
        holder.descriptionText.setText(Html.fromHtml(notification.getMessage(true)));

        // The URL comes from the notification itself. A null or empty value selects the fallback
        // branch.
        String imageUrl = notification.getImageUrl();

        if(imageUrl != null && imageUrl.length() > 0) {
            // The placeholder shows while the image loads and replaces it if loading fails.
            ImageLoader.with(context).load(imageUrl).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.iconImage);
        }
        else {
            // The ImageLoader request is made first. The switch then sets the resource directly
            // for types 1 to 4, 8 and 9, and any other type keeps only the ImageLoader result.
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).into(holder.iconImage);
            switch (notification.type) {
                case 1:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
                case 2:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
                case 3:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
                case 4:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
                case 8:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
                case 9:
                    holder.iconImage.setImageResource(R.drawable.anonymous_profile_pic);
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the notification's id field rather than from the position.
        return notifications.get(position).id;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }
}
