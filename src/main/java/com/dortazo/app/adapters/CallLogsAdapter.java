/*
 * Shows call log entries followed by one trailing loading row while showLoadMore is true. An entry
 * row shows a name or number, badges for a matched profile, a relative date and a short time, a
 * photo or initials, a direction icon and a shimmer while hasMatch is set. Each bind stores the
 * row position as the item view tag. The holder's handlers read that tag to report taps, long
 * presses, delete and view-more actions to CallLogListener. setShowLoadMore adds or removes the
 * trailing row and notifies the view.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.dortazo.app.R;
import com.dortazo.app.database.notifications.Conversation;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class CallLogsAdapter extends RecyclerView.Adapter {
    private List<Conversation> entries;
    private Context context;
    private PrettyTime timeFormatter;
    private CallLogListener listener;
    /**
     * Starts true, so a fresh adapter already counts the loading row after its entries.
     */
    private boolean showLoadMore = true;

    public CallLogsAdapter(Context context, List<Conversation> entries, CallLogListener listener) {
        this.entries = entries;
        this.context = context;
        this.timeFormatter = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 = trailing "load more" row, 1 = call log entry
        if(position >= entries.size() && showLoadMore) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than 1 gets the loading row layout.
        if(viewType == 1) {
            View view = inflater
                    .inflate(R.layout.call_logs_list_item, parent, false);
            return new CallLogViewHolder(view, listener);
        }
        View view = inflater
                .inflate(R.layout.load_more, parent, false);
        return new LoadMoreViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind, because its indicator starts in its holder's
        // constructor.
        if(!(holder instanceof CallLogViewHolder)) {
            return;
        }
        final Conversation entry = entries.get(position);
        if(entry == null) {
            return;
        }

        final CallLogViewHolder viewHolder = (CallLogViewHolder)holder;
        viewHolder.itemView.setTag(position);


        // dortazoBadge shows for a match with a positive userId. The pro badge below depends only
        // on match.isPro().
        if(entry.match != null && entry.match.userId > 0) {
            viewHolder.dortazoBadge.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.dortazoBadge.setVisibility(View.GONE);
        }

        if(entry.match != null && entry.match.isPro()) {
            viewHolder.proBadge.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.proBadge.setVisibility(View.GONE);
        }

        String number;
        if(entry.rawNumber != null && entry.rawNumber.length() > 0) {
            number = entry.rawNumber;
        }
        else {
            // Without a raw number, the unkown string resource is shown in its place.
            number = context.getString(R.string.unkown);
        }

        if(entry.type == CallLog.Calls.MISSED_TYPE || entry.type == CallLog.Calls.REJECTED_TYPE || entry.type == CallLog.Calls.BLOCKED_TYPE) {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.cancelColor));
        }
        else {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.baseText));
        }

        viewHolder.numberView.setText(number);
        // Here name supplies the display name and its initials. The photo URL comes from
        // photoUri or match.imageUrl below.
        if(entry.name != null && entry.name.length() > 0) {
            viewHolder.initialsView.setText(ContactUtils.getInitials(entry.name));
            viewHolder.nameView.setText(entry.name);
        }
        else if(entry.match != null) {
            viewHolder.nameView.setText(entry.match.name);
        }
        else {
            // With neither a name nor a match, the number moves to the name line and the number
            // line is overwritten with the unkown string.
            viewHolder.nameView.setText(number);
            viewHolder.numberView.setText(R.string.unkown);
        }
        // The date line is relative, from the shared formatter. The time line uses the default
        // locale's short time format. Both read entry.date as epoch milliseconds.
        viewHolder.dateView.setText(timeFormatter.format(new Date(entry.date)));
        viewHolder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(entry.date)));

        String imageUrl = null;
        // photoUri takes precedence over match.imageUrl whenever it is non-null, even if empty.
        // An empty value then falls through to the branches below.
        if(entry.photoUri != null) {
            imageUrl = entry.photoUri;
        }
        else if(entry.match != null && entry.match.imageUrl != null) {
            imageUrl = entry.match.imageUrl;
        }
        // There are three outcomes. A non-empty URL hides the initials and loads the photo. No
        // name hides the initials and loads the anonymous picture. Otherwise the initials set
        // above are shown and the anonymous picture is loaded.
        if(imageUrl != null && !imageUrl.equals("")) {
            viewHolder.initialsView.setVisibility(View.GONE);

            ImageLoader.with(context).load(imageUrl)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);
        }
        else if(entry.name == null || entry.name.length() == 0) {
            viewHolder.initialsView.setVisibility(View.GONE);
            ImageLoader.with(context)
                    .load(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);
        }
        else {
            viewHolder.initialsView.setVisibility(View.VISIBLE);
            ImageLoader.with(context)
                    .load(R.drawable.anonymous_profile_pic)
                    .into(viewHolder.photo);
        }

        if(entry.type == CallLog.Calls.INCOMING_TYPE) {
            viewHolder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.accentColor));
            viewHolder.markIcon.setImageResource(R.drawable.ic_call_received);
        }
        else if(entry.type == CallLog.Calls.OUTGOING_TYPE) {
            viewHolder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.primaryColor));
            viewHolder.markIcon.setImageResource(R.drawable.ic_call_made);
        }
        else if(entry.type == CallLog.Calls.MISSED_TYPE || entry.type == CallLog.Calls.REJECTED_TYPE || entry.type == CallLog.Calls.BLOCKED_TYPE) {
            viewHolder.markIcon.setColorFilter(ContextCompat.getColor(
                    context, R.color.cancelColor));
            viewHolder.markIcon.setImageResource(R.drawable.ic_call_missed);
        }

        // The shimmer runs while hasMatch is set. Stopping is guarded by isAnimationStarted, so a
        // recycled row that was shimmering stops and an idle one is left alone.
        if(entry.hasMatch) {
            viewHolder.shimmerLayout.startShimmerAnimation();
        }
        else {
            if(viewHolder.shimmerLayout.isAnimationStarted()) {
                viewHolder.shimmerLayout.stopShimmerAnimation();
            }
        }
    }

    @Override
    public long getItemId(int position) { return entries.get(position).id; }

    @Override
    public int getItemCount() {
        // For example, 20 entries with showLoadMore true give 21 rows, with the loading row at
        // position 20.
        return entries.size() + (showLoadMore?1:0);
    }

    public void setShowLoadMore(boolean showLoadMore) {
        // Returning early avoids reporting an insert or removal that did not happen.
        if(this.showLoadMore == showLoadMore) {
            return;
        }
        // The flag is set before notifying so getItemCount already reflects the new count. The
        // loading row's index is entries.size(), so entries must be current when this is called.
        this.showLoadMore = showLoadMore;
        if(showLoadMore) {
            notifyItemInserted(entries.size());
        }
        else {
            notifyItemRemoved(entries.size());
        }
    }

    public boolean isShowLoadMore() {
        return showLoadMore;
    }

    public interface CallLogListener {
        public void onItemClicked(View v, int position);
        public boolean onItemLongClicked(View v);
        public void onDeleteClicked(View v, int position);
        public void onViewMoreClicked(View v, int position);
    }

    public static class CallLogViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private TextView nameView;
        private TextView numberView;
        private TextView dateView;
        private TextView timeView;
        private TextView countView;
        private ImageView markIcon;
        private ImageButton deleteButton;
        private ViewGroup backgroundView;
        private CallLogListener listener;
        private ImageView photo;
        private TextView initialsView;
        private ViewGroup viewMoreView;
        private ShimmerFrameLayout shimmerLayout;
        private ImageView dortazoBadge;
        private TextView proBadge;

        public CallLogViewHolder(View itemView, CallLogListener listener) {
            super(itemView);

            this.markIcon = (ImageView) itemView.findViewById(R.id.imgMark);
            this.nameView = (TextView) itemView.findViewById(R.id.txtName);
            this.numberView = (TextView) itemView.findViewById(R.id.txtNumber);
            this.dateView = (TextView) itemView.findViewById(R.id.txtDate);
            this.timeView = (TextView) itemView.findViewById(R.id.txtTime);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
            this.backgroundView = (ViewGroup) itemView.findViewById(R.id.layoutBackground);
            this.photo = (ImageView) itemView.findViewById(R.id.imgUser);
            this.initialsView = (TextView) itemView.findViewById(R.id.txtLetters);
            this.viewMoreView = (ViewGroup) itemView.findViewById(R.id.viewMore);
            this.shimmerLayout = (ShimmerFrameLayout) itemView.findViewById(R.id.layoutShimmer);
            this.dortazoBadge = (ImageView) itemView.findViewById(R.id.dortazoBadge);
            this.proBadge = (TextView) itemView.findViewById(R.id.proBadge);
            this.countView = (TextView) itemView.findViewById(R.id.txtCount);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            backgroundView.setOnClickListener(backgroundClickListener);
            deleteButton.setOnClickListener(backgroundClickListener);
            viewMoreView.setOnClickListener(viewMoreClickListener);
        }

        @Override
        public void onClick(View view) {
            if(view != null && listener != null) {
                // Only itemView registers this handler, so view is the item view and its tag holds
                // the bound position.
                int position = (Integer) view.getTag();
                listener.onItemClicked(view, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(view != null && listener != null) {
                // Returns the listener's answer, so the listener decides whether the long press is
                // consumed.
                return listener.onItemLongClicked(view);
            }
            return false;
        }

        /**
         * Field initializers run after super(itemView) and before the constructor body, so this
         * listener and backgroundClickListener exist when the constructor assigns them.
         */
        private View.OnClickListener viewMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view != null && listener != null) {
                    int position = (Integer)itemView.getTag();
                    listener.onViewMoreClicked(itemView, position);
                }
            }
        };

        /**
         * Shared by the background view and the delete button, so tapping either one reports a
         * delete for this row.
         */
        private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view != null && listener != null) {
                    int position = (Integer) itemView.getTag();
                    listener.onDeleteClicked(itemView, position);
                }
            }
        };
    }


    /**
     * The indicator starts when the holder is created and is not touched again on bind.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private AVLoadingIndicatorView progressIndicator;
        public LoadMoreViewHolder(View itemView, CallLogListener listener) {
            super(itemView);

            progressIndicator = (AVLoadingIndicatorView)itemView.findViewById(R.id.progress);
            progressIndicator.setIndicator(new LoadingIndicatorStyle());
            progressIndicator.show();
        }
    }
}
