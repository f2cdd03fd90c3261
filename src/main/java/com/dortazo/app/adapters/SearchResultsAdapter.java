/*
 * Lists search results, each a SearchItem, and shows a no-results row for any item that is an
 * EmptySearchResult. getItemViewType returns 1 for that marker and the default type, 0, otherwise;
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only type-0 rows.
 * Each filled row stores its position in its tag, and SearchResultHolder.onClick hands that
 * position to the SearchItemClickListener. Binding sets the type label, PRO badge, number, name
 * and initials, avatar and divider in that order, and later steps can override earlier ones.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.callbacks.SearchItem;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.EmptySearchResult;

import java.util.List;

/*
This adapter is used to show a list of search results to a user.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SearchItem> results;

    private Context context;

    private SearchItemClickListener listener;

    public SearchResultsAdapter(List<SearchItem> results, Context context, SearchItemClickListener listener) {
        this.results = results;
        this.context = context;
        this.listener = listener;
    }

    public int getItemCount() {
        return results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An EmptySearchResult becomes a no-results row; any other item falls through to the
        // default type, 0.
        if (results.get(position) instanceof EmptySearchResult) {
            return 1;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // Type 1 gets a holder with nothing to bind; every other type gets a SearchResultHolder.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.search_no_results_item, parent, false);
            return new NoResultsHolder(view);
        }

        view = inflater.inflate(R.layout.search_dortazo_item, parent, false);

        return new SearchResultHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Don't do anything for a no results item.
        if (holder.getItemViewType() != 0) {
            // No-results rows are not SearchResultHolders, so this check must come before the cast
            // below.
            return;
        }

        SearchResultHolder searchResultHolder = (SearchResultHolder) holder;

        if (results == null || results.size() == 0) {
            return;
        }

        SearchItem item = results.get(position);

        if (item == null) {
            return;
        }

        // The tag is reset on each bind so clicks report the row's current position.
        searchResultHolder.itemView.setTag(position);

        // Update search type
        switch (item.getSearchType()) {
            // Types 0, 1 and 2 pick the contact, dortazo and facebook labels and colours. Any other
            // value leaves the label and colour from the row's previous binding.
            case 0: {
                searchResultHolder.searchTypeText.setText(R.string.contactSmall);
                searchResultHolder.searchTypeText.setTextColor(context.getResources().getColor(R.color.textGray));
                break;
            }
            case 1: {
                searchResultHolder.searchTypeText.setText(R.string.dortazoSmall);
                searchResultHolder.searchTypeText.setTextColor(context.getResources().getColor(R.color.primaryColor));
                break;
            }
            case 2: {
                searchResultHolder.searchTypeText.setText(R.string.facebookSmall);
                searchResultHolder.searchTypeText.setTextColor(context.getResources().getColor(R.color.imageBlue));
                break;
            }
        }

        // Update PRO badge
        if (item.getSearchIsPro()) {
            // The badge is set both ways because a recycled row may still show it from an earlier
            // result.
            searchResultHolder.proBadge.setVisibility(View.VISIBLE);
        }
        else {
            searchResultHolder.proBadge.setVisibility(View.GONE);
        }

        // Update number
        if (item.getSearchNumber() == null || item.getSearchNumber().number == null || item.getSearchNumber().number.length() <= 0) {
            // The number row is hidden when the item has no number object or its number string is
            // null or empty.
            searchResultHolder.numberLayout.setVisibility(View.GONE);
        }
        else {
            searchResultHolder.numberLayout.setVisibility(View.VISIBLE);
            searchResultHolder.numberText.setText(item.getSearchNumber().number);
        }

        // Update the name and initials
        if (item.getSearchName() == null || item.getSearchName().length() <= 0) {
            // Without a name the initials are hidden and the name text is emptied rather than
            // hidden.
            searchResultHolder.lettersText.setVisibility(View.GONE);
            searchResultHolder.nameText.setText("");
        }
        else {
            searchResultHolder.lettersText.setText(ContactUtils.getInitials(item.getSearchName()));
            searchResultHolder.lettersText.setVisibility(View.VISIBLE);
            searchResultHolder.nameText.setText(item.getSearchName());
        }

        // Update the image
        if (item.getSearchImage() != null && item.getSearchImage().length() > 0) {
            // A photo hides the initials set just above, so a named result with an image URL shows
            // only the photo.
            searchResultHolder.lettersText.setVisibility(View.GONE);

            ImageLoader.with(context)
                    .load(item.getSearchImage())
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(searchResultHolder.avatar);
        }
        else {
            if (item.getSearchName() != null && item.getSearchName().length() > 0) {
                searchResultHolder.lettersText.setVisibility(View.VISIBLE);
                // With a name but no photo, a solid colour fills the avatar behind the initials.
                searchResultHolder.avatar.setImageResource(R.color.accentAltColor);
            }
            else {
                // With neither photo nor name, only the placeholder picture shows.
                searchResultHolder.lettersText.setVisibility(View.GONE);
                ImageLoader.with(context)
                        .load(R.drawable.anonymous_profile_pic)
                        .into(searchResultHolder.avatar);
            }
        }

        // The divider is hidden on the last row only; with 3 results that is position 2.
        if (position == results.size() - 1) {
            searchResultHolder.divider.setVisibility(View.GONE);
        }
        else {
            searchResultHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    public static class SearchResultHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView avatar;
        private TextView nameText;
        private TextView numberText;
        private TextView lettersText;
        private TextView searchTypeText;
        private ViewGroup numberLayout;
        private TextView proBadge;
        private View divider;

        private SearchItemClickListener listener;

        public SearchResultHolder(View view, SearchItemClickListener listener) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.imgUser);
            nameText = (TextView) view.findViewById(R.id.txtName);
            numberText = (TextView) view.findViewById(R.id.txtNumber);
            lettersText = (TextView) view.findViewById(R.id.txtLetters);
            searchTypeText = (TextView) view.findViewById(R.id.txtSearchType);
            numberLayout = (ViewGroup) view.findViewById(R.id.layoutNumber);
            proBadge = (TextView) view.findViewById(R.id.proBadge);
            divider = view.findViewById(R.id.divider);

            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null || listener == null) {
                return;
            }

            // The tag holds the position from the last bind.
            int position = (int)v.getTag();

            listener.onItemClick(v, position);
        }
    }

    /**
     * Used only for the no-results row; it holds no views to bind.
     */
    public static class NoResultsHolder extends RecyclerView.ViewHolder {

        public NoResultsHolder(View view) {
            super(view);
        }
    }

    public interface SearchItemClickListener {
        void onItemClick(View view, int position);
    }
}
