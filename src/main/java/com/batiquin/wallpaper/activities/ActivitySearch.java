/*
 * Runs a search against the API when the keyboard's action fires. The parsed reply replaces the
 * grid's list, and the no-item layout shows when that list comes back empty. The grid, the adapter
 * and the search callbacks all share the one wallpapers list, which is only changed in place. A
 * tap copies the current results into SharedWallpapers before starting the slider, so the slider
 * pages through exactly what the grid shows.
 */
package com.batiquin.wallpaper.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.utilities.GridSpacingDecoration;
import com.batiquin.wallpaper.utilities.SharedWallpapers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.wallpaper.adapters.WallpaperAdapter;
import app.wallpaper.models.Wallpaper;

/**
 * A word in, the wallpapers whose tags or category contain it out, in the grid of the tabs. A tap
 * opens the slider as the tabs do.
 */
public class ActivitySearch extends AppCompatActivity {

    private final ArrayList<Wallpaper> wallpapers = new ArrayList<>();
    private WallpaperAdapter adapter;
    private View noItemLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        noItemLayout = findViewById(R.id.lyt_no_item);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, R.dimen.grid_space_wallpaper));
        adapter = new WallpaperAdapter(this, wallpapers);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new WallpaperAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper obj, int position) {
                // Cleared first so that no entries from an earlier grid remain; the tapped
                // position indexes this copy.
                SharedWallpapers.wallpapers.clear();
                SharedWallpapers.wallpapers.addAll(wallpapers);
                startActivity(new Intent(ActivitySearch.this, ActivityImageSlider.class).putExtra("POSITION_ID", position));
            }
        });

        EditText searchField = findViewById(R.id.et_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The text is trimmed, so a word of spaces alone counts as empty; returning true
                // consumes every action, whatever actionId or key event fired it.
                search(view.getText().toString().trim());
                return true;
            }
        });
    }

    private void search(String word) {
        // An empty word sends nothing and leaves the earlier results on screen.
        if (word.isEmpty()) {
            return;
        }
        // Uri.encode escapes the word, so "red car" goes out as red%20car; offset=0 asks for the
        // first page only.
        String url = "https://api.example/api/api.php?action=get_search&search=" + Uri.encode(word) + "&offset=0";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Cleared when the reply arrives, not when the request is sent, so old
                        // results stay up until then; with two searches in flight, the reply that
                        // arrives last is the one shown.
                        wallpapers.clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                wallpapers.add(new Wallpaper(object.getString("image_id"), object.getString("image_upload"),
                                        object.getString("image_url"), object.getString("type"), object.getInt("view_count"),
                                        object.getInt("download_count"), object.getString("featured"), object.getString("tags"),
                                        object.getString("category_id"), object.getString("category_name")));
                            } catch (JSONException e) {
                                // A malformed object is skipped and the loop goes on, so a reply
                                // of 6 objects with one bad one shows 5 tiles.
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        noItemLayout.setVisibility(wallpapers.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list and the no-item layout stay as they were.
                Toast.makeText(ActivitySearch.this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Sent on the app-wide queue; Volley delivers both callbacks on the main thread.
        MyApplication.getInstance().addToRequestQueue(request);
    }
}
