/*
 * Lists at most four phone numbers and, when the reported total exceeds four, a final 'view more'
 * row. The constructor fixes the row count once from the list size and the total, so later changes
 * to the list do not change getItemCount. getItemViewType and onBindViewHolder both treat the last
 * position as the 'view more' row whenever hasMore is set. Number rows store their "+dialcode
 * number" text in the row tag, and the holder's click handler reads that tag to tell the listener
 * which number was tapped.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.models.PossibleNumber;
import com.dortazo.app.models.UserProfile;

import java.util.List;
import java.util.Locale;

/*
Shows up to four phone numbers, followed by a 'view more' row when the total count
is larger than four.
 */
public class PhoneNumbersAdapter extends RecyclerView.Adapter<PhoneNumbersAdapter.PhoneNumberHolder> {

    private Context context;

    private List<PossibleNumber> numbers;

    private int totalCount = 0;

    private int itemCount = 0;

    private boolean hasMore = false;

    private boolean isPro = false;

    // Number actions listener
    private NumberActionListener listener;

    /**
     * Numbers beyond the first four: a total of 7 gives 3, and four or fewer give 0.
     */
    private int extraCount = 0;

    public PhoneNumbersAdapter(List<PossibleNumber> numbers, int totalCount, Context context, NumberActionListener listener) {
        this.context = context;
        this.numbers = numbers;
        this.totalCount = totalCount;
        this.listener = listener;

        this.hasMore = totalCount > 4;
        this.extraCount = hasMore ? totalCount - 4 : 0;
        // More than four numbers in the list give five rows, four numbers plus the extra row;
        // otherwise each number gets a row, plus one when hasMore is set. Example: 3 numbers with
        // a total of 10 give 4 rows, the last being 'view more'; 7 numbers with a total of 7 give
        // 5.
        this.itemCount = (numbers != null) ? (numbers.size() > 4) ? 5 : numbers.size() + (hasMore ? 1 : 0) : 0;

        UserProfile user = AuthHelper.getCurrentUser(context);

        // isPro is true only when a current user exists and has isPro set.
        isPro = user != null && user.isPro;
    }

    @Override
    public PhoneNumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if  (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_number_list_item, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_more_item, parent, false);
        }
        return new PhoneNumberHolder(view, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the 'view more' row at the last position; every other row is type 0 and uses
        // the number layout.
        return (hasMore && position == itemCount - 1) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(PhoneNumberHolder holder, int position) {
        if (hasMore && position == itemCount - 1) {
            // The 'view more' row has no data to bind.
            return;
        }

        PossibleNumber number = numbers.get(position);
        // Example: dialCode 44 and number 2071234567 give "+442071234567".
        String dialedNumber = String.format(Locale.ENGLISH, "+%d%d", number.dialCode, number.number);

        // This is the phone number as dialed with the country dial code
        holder.numberText.setText(dialedNumber);

        // The tag carries the dialed number to PhoneNumberHolder.onClick.
        holder.itemView.setTag(dialedNumber);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public interface NumberActionListener {
        void onMoreClick(View view);
        void onCallClick(View view, String dialedNumber);
        void onMessageClick(View view, String dialNumber);
        void onItemClick(View view, String dialedNumber);
    }

    public class PhoneNumberHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private NumberActionListener listener;

        private TextView numberText;
        private ImageButton callButton;
        private ImageButton messageButton;
        private Button moreButton;

        public PhoneNumberHolder(View view, NumberActionListener listener) {
            super(view);

            this.listener = listener;

            numberText = (TextView) view.findViewById(R.id.txtNumber);
            callButton = (ImageButton) view.findViewById(R.id.btnCall);
            messageButton = (ImageButton) view.findViewById(R.id.btnMessage);
            moreButton = (Button) view.findViewById(R.id.btnMore);

            view.setOnClickListener(this);

            // findViewById returns null for ids the inflated layout lacks, so only the buttons
            // present in this row's layout get the listener.
            if (callButton != null) {
                callButton.setOnClickListener(this);
            }

            if (messageButton != null) {
                messageButton.setOnClickListener(this);
            }

            if (moreButton != null) {
                moreButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (view == null || listener == null) {
                return;
            }

            int id = view.getId();
            // On the 'view more' row nothing sets the tag, so number is null there.
            String number = (String) itemView.getTag();

            // Call and message report the whole row view, the more button reports itself, and any
            // other click, such as on the row itself, goes to onItemClick.
            if (id ==  R.id.btnCall) {
                listener.onCallClick(itemView, number);
            }
            else if (id == R.id.btnMessage) {
                listener.onMessageClick(itemView, number);
            }
            else if (id == R.id.btnMore) {
                listener.onMoreClick(view);
            }
            else {
                listener.onItemClick(view, number);
            }
        }
    }
}
