/*
 * Shows candidate phone numbers as rows with an avatar, a name or number, and initials. Each bind
 * stores the row position in the row's tag; the holder's click handler reads it back and passes it
 * to the ItemClickListener, so the listener receives positions, not items. Rows with a name show
 * the name with the number beneath it; rows without one show the number in the name slot.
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
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.models.PossibleNumber;

import java.util.List;
import java.util.Locale;

public class PossibleNumbersAdapter extends RecyclerView.Adapter<PossibleNumbersAdapter.PossibleNumberHolder> {

    private Context context;

    private List<PossibleNumber> items;

    private ItemClickListener listener;

    public PossibleNumbersAdapter(Context context, List<PossibleNumber> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public PossibleNumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.possible_number_item, parent, false);
        return new PossibleNumberHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(PossibleNumberHolder holder, int position) {
        PossibleNumber item = items.get(position);
        // The tag is set before the null check, so even a row bound to a null item reports its
        // position when clicked.
        holder.itemView.setTag(position);

        if (item == null) {
            return;
        }

        if (item.name != null && item.name.length() > 0) {
            holder.number.setVisibility(View.VISIBLE);
            // The number prints without a plus sign: dialCode 44 and number 2071234567 give
            // "442071234567".
            holder.number.setText(String.format(Locale.ENGLISH, "%d%d", item.dialCode, item.number));
            holder.name.setText(item.name);

            holder.letters.setText(ContactUtils.getInitials(item.name));
        }
        else {
            holder.number.setVisibility(View.GONE);
            holder.name.setText(String.format(Locale.ENGLISH, "%d%d", item.dialCode, item.number));
            // Without a name there are no initials; the letters view is cleared so a recycled row
            // does not keep old ones.
            holder.letters.setText("");
        }

        // A photo URL hides the initials; without one, the initials, possibly empty, sit over the
        // placeholder picture.
        if (item.imageUrl != null && item.imageUrl.length() > 0) {
            holder.letters.setVisibility(View.GONE);
            ImageLoader.with(context)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.anonymous_profile_pic)
                    .error(R.drawable.anonymous_profile_pic)
                    .into(holder.image);
        }
        else {
            holder.letters.setVisibility(View.VISIBLE);
            ImageLoader.with(context)
                    .load(R.drawable.anonymous_profile_pic)
                    .into(holder.image);
        }

        // The divider is hidden only on the last row, so none shows below the list.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PossibleNumberHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView image;
        private TextView number;
        private TextView name;
        private TextView letters;
        private View divider;

        private ItemClickListener listener;

        public PossibleNumberHolder(View view, ItemClickListener listener) {
            super(view);

            image = (ImageView) view.findViewById(R.id.imgUser);
            name = (TextView) view.findViewById(R.id.txtName);
            number = (TextView) view.findViewById(R.id.txtNumber);
            letters = (TextView) view.findViewById(R.id.txtLetters);
            divider = view.findViewById(R.id.divider);

            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null || listener == null) {
                return;
            }

            // The tag is the position from the most recent bind in onBindViewHolder.
            int position = (int)v.getTag();

            listener.onItemClick(v, position);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
