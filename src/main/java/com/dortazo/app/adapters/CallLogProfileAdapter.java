/*
 * Binds each Conversation entry to a row showing its call duration, a name or number, a relative
 * date and a direction icon. Missed, rejected and blocked calls use cancelColor for both the name
 * text and the icon. Incoming and outgoing calls each get their own color and icon.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.database.notifications.Conversation;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class CallLogProfileAdapter extends RecyclerView.Adapter<CallLogProfileAdapter.ProfileViewHolder> {
    private List<Conversation> entries;
    private Context context;

    public CallLogProfileAdapter(Context context, List<Conversation> entries) {
        this.entries = entries;
        this.context = context;
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_logs_profile_list_item, parent, false);

        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        // A null entry leaves the row with whatever a recycled holder last showed.
        Conversation entry = entries.get(position);
        if(entry == null) {
            return;
        }

        // duration must hold a decimal long, or parseLong throws. It is the call's length in
        // seconds, shown as hours, minutes and seconds: 90 gives "00:01:30".
        if(entry.duration != null && entry.duration.length() > 0) {
            long seconds = Long.parseLong(entry.duration);
            String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            holder.durationView.setText(duration);
        }

        String number;
        // An empty or null rawNumber falls back to the literal text Unknown.
        if(entry.rawNumber != null && entry.rawNumber.length() > 0) {
            number = entry.rawNumber;
        }
        else {
            number = "Unknown";
        }

        // Missed, rejected and blocked calls get cancelColor. Every other type resets the name to
        // baseText, which a recycled row needs.
        if(entry.type == CallLog.Calls.MISSED_TYPE || entry.type == CallLog.Calls.REJECTED_TYPE || entry.type == CallLog.Calls.BLOCKED_TYPE) {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.cancelColor));
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.baseText));
        }

        // When a name exists, the number line below shows the rawNumber under it. When the rawNumber
        // itself is the name, the number line is hidden.
        if(entry.name != null && entry.name.length() > 0) {
            holder.numberView.setVisibility(View.VISIBLE);
            holder.nameView.setText(entry.name);
        }
        else if(entry.match != null) {
            holder.numberView.setVisibility(View.VISIBLE);
            holder.nameView.setText(entry.match.name);
        }
        else {
            holder.nameView.setText(number);
            holder.numberView.setVisibility(View.GONE);
        }
        holder.numberView.setText(number);
        // entry.date is read as milliseconds since the epoch and shown relative to now. A new
        // PrettyTime is created on every bind.
        holder.dateView.setText(new PrettyTime().format(new Date(entry.date)));

        // Each of the five handled call types picks a color and an icon; any other type leaves the
        // icon as it was.
        if(entry.type == CallLog.Calls.INCOMING_TYPE) {
            holder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.accentColor));
            holder.markIcon.setImageResource(R.drawable.ic_call_received);
        }
        else if(entry.type == CallLog.Calls.OUTGOING_TYPE) {
            holder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.primaryColor));
            holder.markIcon.setImageResource(R.drawable.ic_call_made);
        }
        else if(entry.type == CallLog.Calls.MISSED_TYPE || entry.type == CallLog.Calls.REJECTED_TYPE || entry.type == CallLog.Calls.BLOCKED_TYPE) {
            holder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.cancelColor));
            holder.markIcon.setImageResource(R.drawable.ic_call_missed);
        }
    }


    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView numberView;
        private TextView dateView;
        private TextView durationView;
        private ImageView markIcon;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            this.markIcon = (ImageView) itemView.findViewById(R.id.imgMark);
            this.nameView = (TextView) itemView.findViewById(R.id.txtName);
            this.numberView = (TextView) itemView.findViewById(R.id.txtNumber);
            this.dateView = (TextView) itemView.findViewById(R.id.txtDate);
            this.durationView = (TextView) itemView.findViewById(R.id.txtDuration);
        }

    }
}
