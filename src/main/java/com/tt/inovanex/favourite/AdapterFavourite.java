/*
 * Shows the saved favourite songs in a list, one row per artist and song. Each row has a delete
 * button and two buttons that start an external app search for the track. Deleting notifies the
 * owner through FavoriteListener, deletes the item through its own delete method, removes it from
 * the shared backing list and redraws the list.
 */
package com.tt.inovanex.favourite;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.R;

import java.util.List;

public class AdapterFavourite extends ArrayAdapter<Favourite> {
    /**
     * The same list given to the ArrayAdapter constructor, so removing from it changes what the
     * adapter shows once notifyDataSetChanged runs.
     */
    private List<Favourite> favourites;
    private final FavoriteListener callback;

    public AdapterFavourite(Context context, List<Favourite> items, FavoriteListener callback) {
        super(context, 0, items);
        this.favourites = items;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners below capture the row's own item.
        final Favourite favourite = getItem(position);

        // Reuses a recycled row when one is offered and inflates a new one only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_row, parent, false);
        }

        TextView tvArtist = convertView.findViewById(R.id.artist);
        TextView tvSong = convertView.findViewById(R.id.song);
        ImageView delete = convertView.findViewById(R.id.delete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assert favourite != null;
                // The callback runs first, so the owner still sees the item before it is deleted
                // and removed from the list.
                callback.onFavouriteDelete(favourite);
                favourite.delete();
                favourites.remove(favourite);
                notifyDataSetChanged();
            }
        });

        tvArtist.setText(favourite.getArtist());
        tvSong.setText(favourite.getSong());

        convertView.findViewById(R.id.iv_spotify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a play-from-search request aimed at one fixed external component, with
                // "artist - song" as the query.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                intent.putExtra(SearchManager.QUERY, favourite.getArtist() + " - " + favourite.getSong());

                ComponentName cn = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
                intent.setComponent(cn);

                // If the target app is not installed, startActivity throws; the catch shows a
                // short toast instead of crashing.
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No se encontro la aplicaci\u00f3n.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        convertView.findViewById(R.id.iv_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search intent limited to a single package with only the song title as the
                // query. FLAG_ACTIVITY_NEW_TASK lets the adapter's context start it.
                Intent youtube_intent = new Intent(Intent.ACTION_SEARCH);
                youtube_intent.setPackage("com.google.android.youtube");
                youtube_intent.putExtra(SearchManager.QUERY, favourite.getSong());
                youtube_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(youtube_intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No se encontro la aplicaci\u00f3n.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }

    @Override
    public int getPosition(@Nullable Favourite item) {
        return super.getPosition(item);
    }

    /**
     * Implemented by the screen that owns the list, so it can react before a favourite is deleted
     * and removed.
     */
    interface FavoriteListener {
        void onFavouriteDelete(Favourite favourite);
    }
}
