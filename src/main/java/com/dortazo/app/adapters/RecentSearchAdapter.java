/*
 * Shows Conversation entries in recent_search_item rows. Each row has a name, a second line, an
 * avatar, and a check icon that can appear only in selectable mode. bindItem derives the name
 * line, initials and avatar from each conversation, and setSelectable and getSelectable toggle the
 * mode that later binds read. Clicks and long clicks go to RecentSearchListener with the row view.
 * The long-click result is returned to Android, so the listener decides whether the press is
 * consumed. The zoom animation is loaded once in the constructor and shared by every check icon.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.database.notifications.Conversation;
import com.dortazo.app.helpers.ImageLoader;

import java.util.List;

public class RecentSearchAdapter extends RecyclerView.Adapter {
    private Context context;
    private Animation zoomAnimation;
    private RecentSearchListener listener;
    private boolean selectable;
    private List<Conversation> items;
    public int selectedCount = 0;

    public class RecentSearchViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view != null && listener != null) {
                    listener.onItemCheck(itemView);
                }
            }
        };
        private TextView nameText, numberText;
        private ImageView avatar, checkIcon;
        private TextView lettersText;
        private RecentSearchListener listener;

        /**
         * Looks up the row's views once and registers the holder as both the click and the
         * long-click handler for the whole row.
         */
        public RecentSearchViewHolder(View itemView, RecentSearchListener listener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txtName);
            numberText = itemView.findViewById(R.id.txtNumber);

            avatar = itemView.findViewById(R.id.imgUser);
            checkIcon = itemView.findViewById(R.id.imgChatIsChecked);
            lettersText = itemView.findViewById(R.id.txtLetters);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v != null && listener != null) {
                listener.onItemClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(v != null && listener != null) {
                // Returning the listener's result lets it decide whether the long press is
                // consumed. With no listener, false passes the event on.
                return listener.onItemLongClick(v);
            }

            return false;
        }
    }

    /**
     * Callbacks for clicks on the list items
     */
    public interface RecentSearchListener {
        void onItemClick(View view);

        boolean onItemLongClick(View view);

        void onItemCheck(View view);
    }

    /**
     * Loads anim_zoom_out once. The same Animation object is started on each check icon that
     * becomes visible.
     */
    public RecentSearchAdapter(List<Conversation> items, Context context, RecentSearchListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_zoom_out);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType and always inflates recent_search_item without attaching it to the parent.
     */
    public RecentSearchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_item, parent, false);

        return new RecentSearchViewHolder(v, listener);
    }

    public boolean getSelectable() {
        return selectable;
    }

    public void bindItem(final RecentSearchViewHolder holder, int position) {
        Conversation item = items.get(position);

        // Here both the name line and the initials come from name, and rawNumber moves to the
        // second line.
        if(item.name != null && !item.name.isEmpty()) {
            holder.nameText.setText(item.name);

            // Initials come from the first letter of the first token, plus the first letter of the
            // last token when the second token is non-empty. For example, "Ana Maria Lopez" gives
            // "AL" and "Ana" gives "A". "Ana  Lopez", with a double space, gives only "A" because
            // its second token is empty.
            String[] tokens = item.name.split(" ");
            if(tokens.length > 0 && tokens[0].length() > 0) {
                holder.lettersText.setText(tokens[0].substring(0,1));
            }

            if(tokens.length > 1 && tokens[1].length() > 0) {
                // Appends to the text set just above by reading it back from the view. When the
                // first token is non-empty, that earlier setText has already replaced any initials
                // left from a previous row.
                holder.lettersText.setText(holder.lettersText.getText().toString() + tokens[tokens.length - 1].substring(0,1));
            }

            holder.numberText.setText(item.rawNumber);

        } else {
            // With no name, the raw number moves up to the name line and the second line shows the
            // R.string.unkown text.
            holder.nameText.setText(item.rawNumber);
            holder.numberText.setText(R.string.unkown);
        }

        // photoUri wins whenever it is non-null, even when it is empty. An empty value skips
        // match.imageUrl and falls through to the checks below.
        String url = null;
        if(item.photoUri != null) {
            url = item.photoUri;
        } else if (item.match != null && item.match.imageUrl != null) {
            url = item.match.imageUrl;
        }

        // Only a non-empty URL loads an image. The placeholder covers both the loading time and a
        // failed load.
        if(url != null && url.length() > 0) {
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(url).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else if(item.name == null || item.name.isEmpty()) {
            holder.lettersText.setVisibility(View.GONE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }
        else {
            // The initials are shown again because earlier branches may have hidden them on this
            // reused holder.
            holder.lettersText.setVisibility(View.VISIBLE);
            ImageLoader.with(context).load(R.drawable.anonymous_profile_pic).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(holder.avatar);
        }

        // The check icon appears only when selectable mode is on and item.isRead() is true. Each
        // bind that shows the icon restarts the shared zoom animation on it.
        if(selectable && item.isRead()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.checkIcon.startAnimation(zoomAnimation);
        }
        else {
            holder.checkIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecentSearchViewHolder) holder, position);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Changing the mode affects only rows bound afterwards. Rows already visible change only after
     * the adapter is notified.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
