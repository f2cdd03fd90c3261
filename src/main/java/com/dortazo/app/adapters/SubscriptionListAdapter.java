/*
 * Feeds an AdapterView one row per product, showing its title, description and price. getView
 * inflates a row only when no recycled one is offered and stores the found TextViews in a
 * RowHolder tag. On reuse it takes them back from the tag before filling them from the product at
 * that position.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.models.ProductDetails;

import java.util.List;

/**
 * Lists the subscription products with their title, description and price.
 */
public class SubscriptionListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * The caller's list itself, not a copy; it must not be null, since getCount calls size on it.
     */
    private List<ProductDetails> products;

    public SubscriptionListAdapter(Context context, List<ProductDetails> products) {
        this.products = products;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subscription_list_item, parent, false);
            holder = new RowHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.txtDescription);
            holder.priceText = (TextView) convertView.findViewById(R.id.txtPrice);
            convertView.setTag(holder);
        }
        else {
            // A recycled row already carries its holder, so findViewById is skipped.
            holder = (RowHolder) convertView.getTag();
        }

        ProductDetails product = products.get(position);
        holder.titleText.setText(product.title);
        holder.descriptionText.setText(product.description);
        holder.priceText.setText(product.price);

        return convertView;
    }

    static class RowHolder {
        TextView titleText;
        TextView descriptionText;
        TextView priceText;
    }
}
