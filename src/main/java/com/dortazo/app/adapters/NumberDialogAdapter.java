/*
 * Feeds a list dialog with phone number strings, one row per string, and marks as primary each row
 * whose number matches the dialed number passed to the constructor. The constructor keeps a
 * whitespace-free copy of the dialed number, and getView strips whitespace from each row's number
 * before comparing, so "+1 555 0100" and "+15550100" count as the same. Rows are recycled through
 * a RowHolder kept in the view's tag, which spares looking up the two text views on every call.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;

import java.util.List;
import java.util.Locale;

public class NumberDialogAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    //indicates the primary phone number
    private String dialedNumber;

    private List<String> numbers;

    public NumberDialogAdapter(Context context, List<String> phoneNumbers, String dialedNumber) {
        this.context = context;
        this.numbers = phoneNumbers;

        // A null or empty dialed number leaves the field null, which getView treats as no primary
        // row.
        if (dialedNumber != null && dialedNumber.length() > 0) {
            try {
                Phonenumber.PhoneNumber parsed = ContactUtils.parseNumberWithDialCode(context, dialedNumber);
                int dialCode = parsed.getCountryCode();
                Long number = parsed.getNationalNumber();

                this.dialedNumber = String.format(Locale.ENGLISH, "+%d%d", dialCode, number);

                this.dialedNumber = dialedNumber.replaceAll("\\s+","");
            }
            catch (Exception e) {
                // If parsing throws, the raw input with all whitespace removed is kept, so
                // matching still works on plain strings.
                this.dialedNumber = dialedNumber.replaceAll("\\s+","");
            }
        }
        else {
            this.dialedNumber = null;
        }

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_row_dialog, null);
            holder = new RowHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.number);
            holder.primaryText = (TextView) convertView.findViewById(R.id.primary);

            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder)convertView.getTag();
        }

        // Whitespace is removed only for the comparison; the row shows the string as supplied.
        String phoneNumber = numbers.get(position).replaceAll("\\s+","");
        holder.numberText.setText(numbers.get(position));

        // Visibility is set in both branches because a recycled row may still show the badge from
        // its previous number.
        if (dialedNumber != null && phoneNumber.equals(dialedNumber)) {
            holder.primaryText.setVisibility(View.VISIBLE);
        }
        else {
            holder.primaryText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds a row's two text views; it is stored as the row's tag when the row is first inflated.
     */
    static class RowHolder {
        TextView numberText;
        TextView primaryText;
    }
}
