/*
 * Shows every Favourite row from the database in a ListView through AdapterFavourite, with this
 * activity as the adapter's listener for deletions; the up arrow closes it.
 */
package com.tt.inovanex.favourite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ListView;

import com.tt.inovanex.R;

/**
 * Lists the saved favourite songs; each row can be deleted or searched for in another app.
 */
public class FavouriteList extends AppCompatActivity implements AdapterFavourite.FavoriteListener {
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the recording list's layout, so that layout must hold the toolbar and lv views.
        setContentView(R.layout.activity_droidgar_list_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Favoritos");
        }
        ListView lv = findViewById(R.id.lv);
        // listAll reads the table once here; the list isn't reloaded while the activity stays
        // open.
        lv.setAdapter(new AdapterFavourite(this, Favourite.listAll(Favourite.class), this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onFavouriteDelete(Favourite favourite) {
        Log.d(TAG, "Borra favorito: " + favourite.getSong());
    }
}
