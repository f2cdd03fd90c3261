/*
 * Binds a list of FriendRequest objects into RecyclerView rows that show a name, initials, a
 * relative date, a profile picture and a divider. Row clicks and delete-button clicks go to the
 * RequestActionListener given to the constructor. onCreateViewHolder passes that listener to each
 * RequestViewHolder, and the holder picks the callback by the id of the clicked view. The
 * constructor stores the request list as given, and getItemCount and onBindViewHolder read it
 * directly.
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

import com.crashlytics.android.Crashlytics;
import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.FriendRequest;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class SentRequestAdapter extends RecyclerView.Adapter<SentRequestAdapter.RequestViewHolder> {
    private Context context;
    private List<FriendRequest> requests;
    private PrettyTime prettyTime;
    private RequestActionListener listener;

    public SentRequestAdapter(Context context, List<FriendRequest> requests, RequestActionListener listener) {
        this.requests = requests;
        this.context = context;
        // One PrettyTime instance is shared by every bind and formats dates relative to the
        // current time.
        this.prettyTime = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sent_request_list_item, parent, false);
        return new RequestViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        FriendRequest request = requests.get(position);
        if (request != null) {
            // A null or empty name leaves the name and initials text untouched, so neither is set
            // for that row here.
            if (request.userName != null && request.userName.length() > 0) {
                holder.nameView.setText(request.userName);
                holder.initialsView.setText(ContactUtils.getInitials(request.userName));
            }

            // request.date is taken as epoch milliseconds by new Date, and PrettyTime turns it
            // into a relative phrase such as "3 days ago".
            holder.dateView.setText(prettyTime.format(new Date(request.date)));


            String userImage = request.userImage;
            // A non-empty image URL hides the initials and loads that picture, using the anonymous
            // picture both as placeholder and on error.
            if (userImage != null && userImage.length() > 0) {
                holder.initialsView.setVisibility(View.GONE);

                ImageLoader.with(context).load(userImage)
                        .placeholder(R.drawable.anonymous_profile_pic)
                        .error(R.drawable.anonymous_profile_pic)
                        .into(holder.imageUser);
            } else {
                try {
                    // Without a name there are no initials to show, so fall back to the anonymous picture
                    if (request.userName == null || request.userName.length() <= 0) {
                        holder.initialsView.setVisibility(View.GONE);
                        ImageLoader.with(context).load(R.drawable.anonymous_profile_pic)
                                .placeholder(R.drawable.anonymous_profile_pic)
                                .error(R.drawable.anonymous_profile_pic)
                                .into(holder.imageUser);
                    } else {
                        // With a name but no image URL, the initials stay visible while the
                        // anonymous picture is still loaded into the image view.
                        holder.initialsView.setVisibility(View.VISIBLE);
                        ImageLoader.with(context).load(R.drawable.anonymous_profile_pic)
                                .into(holder.imageUser);
                    }
                } catch (Exception e) {
                    // Failures while loading the fallback picture are reported to Crashlytics and
                    // do not stop the rest of the bind.
                    Crashlytics.logException(e);
                }
            }

            // Only the last row hides its divider: in a list of 3, position 2 hides it and
            // positions 0 and 1 show it. Both branches set visibility because holders are reused
            // for other positions.
            if (position == requests.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The request's own id is the item id. RecyclerView relies on it only when stable ids are
        // enabled.
        return requests.get(position).id;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * onRequestClicked receives the clicked row view. onDeleteRequested receives the row view
     * stored as the delete button's tag, not the button. The holder ignores the boolean returned
     * by onRequestClicked.
     */
    public interface RequestActionListener {
        boolean onRequestClicked(View view);
        void onDeleteRequested(View view);
    }
    public static class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageUser;
        private TextView nameView;
        private TextView initialsView;
        private TextView dateView;
        private View divider;
        private ImageButton deleteButton;

        private RequestActionListener listener;

        public RequestViewHolder(View itemView, RequestActionListener listener) {
            super(itemView);
            imageUser = itemView.findViewById(R.id.imgUser);
            nameView  = itemView.findViewById(R.id.txtName);
            dateView = itemView.findViewById(R.id.txtDate);
            initialsView = itemView.findViewById(R.id.txtLetters);
            divider = itemView.findViewById(R.id.divider);
            deleteButton = itemView.findViewById(R.id.btnDelete);

            this.listener = listener;

            // The row view is stored as the button's tag so that onClick can pass the whole row to
            // onDeleteRequested.
            deleteButton.setTag(itemView);
            itemView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing when the holder was built without a listener.
            if (v != null && listener != null) {
                if (v.getId() == R.id.btnDelete)
                    listener.onDeleteRequested((View) v.getTag());
                else
                    listener.onRequestClicked(v);

            }
        }
    }
}
