/*
 * Lists received friend requests with the sender's avatar or initials, the name, and accept and
 * cancel buttons. Each row's buttons carry the row's root view as their tag, so the
 * RequestListener always receives the whole row view; no position or request object is passed.
 * getItemId exposes each request's own id, which RecyclerView consults only when stable ids are
 * enabled on the adapter.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.FriendRequest;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/*
This adapter is used to show a list of users that have sent you a friend request.
 */
public class ReceivedRequestsAdapter extends RecyclerView.Adapter<ReceivedRequestsAdapter.RequestHolder> {

    private Context context;

    private List<FriendRequest> requests;

    private PrettyTime timeFormatter;

    private RequestListener listener;

    public ReceivedRequestsAdapter(Context context, List<FriendRequest> requests, RequestListener listener) {
        this.requests = requests;
        this.context = context;
        this.timeFormatter = new PrettyTime();
        this.listener = listener;
    }

    @Override
    public RequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.received_request_list_item, parent, false);
        return new RequestHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RequestHolder holder, int position) {
        FriendRequest request = requests.get(position);

        if (request == null) {
            return;
        }

        // A null or empty name falls back to the unknown string resource.
        if (request.userName != null && request.userName.length() > 0) {
            holder.nameText.setText(request.userName);
        }
        else {
            holder.nameText.setText(R.string.unkown);
        }

        String userImage = request.userImage;

        // There are three avatar cases: a photo URL loads the image and hides the initials, a name
        // without a photo shows initials over the placeholder, and neither leaves only the
        // placeholder.
        if (userImage != null && userImage.length() > 0) {
            holder.lettersText.setVisibility(View.GONE);

            ImageLoader.with(context)
                    .load(userImage)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(holder.avatar);
        }
        else if (request.userName != null && request.userName.length() > 0) {
            holder.lettersText.setVisibility(View.VISIBLE);
            holder.lettersText.setText(ContactUtils.getInitials(request.userName));
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else {
            // With neither photo nor name, the placeholder is set directly, once a photo still
            // loading for this recycled row is cancelled.
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.anonymous_profile_pic);
        }
    }

    @Override
    public long getItemId (int position) {
        // Reads the id straight from the list, so every position must hold a non-null request.
        return requests.get(position).id;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    public static class RequestHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView avatar;
        private TextView nameText;
        private Button acceptButton;
        private Button cancelButton;
        private TextView lettersText;

        private RequestListener listener;

        public RequestHolder(View view, RequestListener listener) {
            super(view);

            this.avatar = (ImageView) view.findViewById(R.id.request_user_img);
            this.nameText = (TextView) view.findViewById(R.id.request_user_name);
            this.acceptButton = (Button) view.findViewById(R.id.btnAcceptLayout);
            this.cancelButton = (Button) view.findViewById(R.id.btnCancel);
            this.lettersText = (TextView) view.findViewById(R.id.txtLetters);
            this.listener = listener;

            // Tagging each button with the root view lets onClick hand the listener the row rather
            // than the button.
            acceptButton.setTag(view);
            acceptButton.setOnClickListener(this);

            cancelButton.setTag(view);
            cancelButton.setOnClickListener(this);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null || listener == null) {
                return;
            }

            // The button ids pick accept or cancel; any other id is the row itself, reported as
            // itemView.
            int id = v.getId();

            if (id == R.id.btnAcceptLayout) {
                listener.onAcceptClick( (View)v.getTag() );
            }
            else if (id == R.id.btnCancel) {
                listener.onCancelClick( (View)v.getTag() );
            }
            else {
                listener.onItemClick(itemView);
            }
        }
    }

    public interface RequestListener {
        void onItemClick(View view);
        void onAcceptClick(View view);
        void onCancelClick(View view);
    }
}
