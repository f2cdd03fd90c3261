/*
 * Shows one clickable row per letter key of a map from letters to list positions. On each bind,
 * the letter text view carries that letter's position as a tag and the row carries the letter
 * itself. A tap then hands both values to the AlphabetClickListener without another map lookup.
 */
package com.dortazo.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortazo.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {
    private Map<Character, Integer> letterPositions;
    private List<Character> letters;
    private AlphabetClickListener listener;

    public AlphabetAdapter(Map<Character, Integer> letterPositions, AlphabetClickListener listener) {
        this.letterPositions = letterPositions;
        this.listener = listener;
        // Row order follows the map's keySet iteration order, so the caller's map type decides
        // whether letters appear sorted. The list is copied once here.
        this.letters = new ArrayList<Character>(letterPositions.keySet());
    }

    @Override
    public AlphabetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alphabet_list_item, parent, false);
        return new AlphabetViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(AlphabetViewHolder holder, int position) {
        Character letter = letters.get(position);
        holder.letterView.setText(letter.toString());
        // Both tags are rewritten on every bind, so a recycled row reports the letter it currently
        // shows.
        holder.letterView.setTag(letterPositions.get(letter));
        holder.itemView.setTag(letter);
    }

    @Override
    public int getItemCount() {
        // Counts the map, which matches the letters list only while the map is left unchanged
        // after construction.
        return letterPositions.size();
    }

    public interface AlphabetClickListener {
        public void onItemClick(View view, int position, Character letter);
    }

    public class AlphabetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView letterView;
        private AlphabetClickListener listener;

        public AlphabetViewHolder(View itemView, AlphabetClickListener listener) {
            super(itemView);
            this.listener = listener;
            this.letterView = (TextView) itemView.findViewById(R.id.txtCharacter);

            // Only the letter text is clickable, yet the listener receives the whole row view.
            letterView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view != null && listener != null) {
                final int position = (Integer) letterView.getTag();
                final Character letter = (Character) itemView.getTag();
                listener.onItemClick(itemView, position, letter);
            }
        }
    }
}
