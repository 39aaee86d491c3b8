/*
 * Shows a three-column grid of the most recent wallpapers that are fetched page by page from the
 * remote API through Volley. Only the first page is cached in the tbl_recent table, for use
 * offline. onCreateView sets up the views, attaches the click listener and calls loadRecent, which
 * requests offset 0 or, with no connection, shows the cached table. Scrolling down to the bottom
 * calls loadMore with the lastNumber cursor, and canLoadMore keeps it to one page request at a
 * time. Swipe refresh reloads when online; offline it only shows a retry snackbar. Tapping a tile
 * hands the list to the slider activity and may show an interstitial ad.
 */
package app.wallpaper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.activities.ActivityImageSlider;
import com.batiquin.wallpaper.activities.ActivitySearch;
import com.batiquin.wallpaper.activities.MyApplication;
import com.batiquin.wallpaper.utilities.AdRequestFactory;
import com.batiquin.wallpaper.utilities.GridSpacingDecoration;
import com.batiquin.wallpaper.utilities.NetworkChecker;
import com.batiquin.wallpaper.utilities.SharedWallpapers;
import com.batiquin.wallpaper.utilities.WallpaperDatabase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.wallpaper.adapters.WallpaperAdapter;
import app.wallpaper.models.Wallpaper;

/**
 * The grid reads from the list object held in wallpapers. The offline branch of loadRecent
 * replaces that object and builds a new adapter around it.
 */
public class RecentWallpapersFragment extends Fragment {

    //View variables
    View rootView, noItemLayout;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    WallpaperDatabase database;
    /**
     * Stays null until onCreateView finds it, so setRefreshing cannot be used before then.
     */
    SwipeRefreshLayout swipeRefresh = null;

    //Wallpaper list and adapter variables
    private ArrayList<Wallpaper> wallpapers;
    /**
     * Paging cursor, sent as the offset of the next loadMore request. Each parsed item overwrites
     * it with its "no" field, so after a page it holds the "no" of the last item parsed. "0" means
     * start from the beginning. Offline it is the count of cached items, which is where the cached
     * first page ends.
     */
    private String lastNumber = "0";
    private WallpaperAdapter adapter;

    //InterstitialAd variables
    private InterstitialAd interstitialAd;
    /**
     * Counts taps made while an ad is loaded; showInterstitialAd explains the cycle.
     */
    int adCounter = 1;

    //Root layout and helper classes
    RelativeLayout rootLayout;
    NetworkChecker networkChecker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate root view
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        //Find widgets by id
        rootLayout = rootView.findViewById(R.id.lyt_parent);
        noItemLayout = rootView.findViewById(R.id.lyt_no_item);

        //Enable options menu on this fragment
        setHasOptionsMenu(true);

        //Load interstitial ad
        loadInterstitialAd();

        //Initialize database and helper classes
        database = new WallpaperDatabase(getActivity());         //Database class for cached wallpapers
        networkChecker = new NetworkChecker(getActivity());         //Helper class to check `network connection`

        //Setup swipe refresh view
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);
        // The spinner starts on here. It is turned off by the first-page response, by its error,
        // or by the offline branch of loadRecent.
        setRefreshing(true);

        //Find progressBar instance
        progressBar = rootView.findViewById(R.id.progressBar);

        //Initialize `wallpaper list` and `wallpaperAdapter`
        wallpapers = new ArrayList<>();
        // The adapter shares this list object, so appending to wallpapers and notifying the
        // adapter is enough to update the grid.
        adapter = new WallpaperAdapter(getActivity(), wallpapers);

        //Declare and setup the recyclerView
        recyclerView = rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // set divider in the grid layout
        GridSpacingDecoration decoration = new GridSpacingDecoration(getActivity(), R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        //Load the first page of wallpapers
        loadRecent();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A page is requested only when the user scrolls downward and the list can scroll
                // no further down. Other scrolls do nothing.
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(View.FOCUS_DOWN)) {
                        //Prevent `loadMore()` from being called when canLoadMore is set to `false`
                        if (canLoadMore) {
                            loadMore();
                        }
                    }
                }
            }
        });

        //Refresh the wallpapers when swipe refresh is triggered
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Attached once, to the adapter created in this method.
        adapter.setOnItemClickListener(new WallpaperAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, final Wallpaper obj, int position) {
                Intent intent = new Intent(getActivity(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                SharedWallpapers.wallpapers.clear();
                // The slider reads from the shared list. Clearing it first makes it match the
                // current grid in the same order, so position points at the tapped tile.
                SharedWallpapers.wallpapers.addAll(wallpapers);
                startActivity(intent);
                showInterstitialAd();
            }
        });

        return rootView;
    }

    /**
     * False while a page request is in flight, so further scroll events at the bottom of the list
     * are ignored. Both the response and error paths set it back to true.
     */
    private boolean canLoadMore = true;

    /**
     * Loads page one. Online it requests offset 0 and stores each item in both the list and the
     * cache table. Offline it shows the cached rows.
     */
    private void loadRecent() {

        //Check for network connection
        if (networkChecker.isConnected()) {

            String url = "https://api.example/api/api.php?action=get_recent&offset=0";
            // Keeps loadMore from firing before the first page has answered.
            canLoadMore = false;
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            //Enable swipeRefresh other features
                            setRefreshing(false);
                            canLoadMore = true;

                            // The table is emptied once page one has arrived, so it only holds the
                            // first page from the latest online load, and a failed load keeps it.
                            // Pages fetched by loadMore are never cached.
                            database.deleteAll("tbl_recent");

                            // The cache table was cleared above, so an empty first page also
                            // empties the offline cache and shows the no-items layout.
                            if (response.length() <= 0) {
                                noItemLayout.setVisibility(View.VISIBLE);
                                return;
                            }

                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject object = response.getJSONObject(i);

                                    // "no" is read first. If a later field of this item is
                                    // missing, the item is skipped, but the cursor has already
                                    // moved to it.
                                    lastNumber = object.getString("no");
                                    String image_id = object.getString("image_id");
                                    String image_upload = object.getString("image_upload");
                                    String image_url = object.getString("image_url");
                                    String type = object.getString("type");
                                    int view_count = object.getInt("view_count");
                                    int download_count = object.getInt("download_count");
                                    String featured = object.getString("featured");
                                    String tags = object.getString("tags");
                                    String category_id = object.getString("category_id");
                                    String category_name = object.getString("category_name");

                                    Wallpaper wallpaper = new Wallpaper(
                                            image_id, image_upload, image_url, type,
                                            view_count, download_count, featured, tags, category_id, category_name
                                    );

                                    wallpapers.add(wallpaper);

                                    database.insertWallpaper(wallpaper, "tbl_recent");
                                    adapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    // A bad item is skipped and the loop goes on with the next
                                    // one.
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Enable all other actions
                    canLoadMore = true;
                    setRefreshing(false);
                    // A fragment that has left its activity has no context to show the toast in.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            setRefreshing(false);
            // With 12 cached rows, for example, lastNumber becomes "12", so the next loadMore
            // requests offset 12.
            wallpapers = database.getRecentWallpapers("tbl_recent");
            lastNumber = String.valueOf(wallpapers.size());
            adapter = new WallpaperAdapter(getActivity(), wallpapers);
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * The retry action turns the spinner on and calls refresh, which checks the connection again.
     */
    private void showOfflineSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.msg_offline), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRefreshing(true);
                refresh();
            }
        });
        snackbar.show();
    }

    /**
     * Requests the page that follows lastNumber and appends it. offset records the cursor as it
     * was when the request went out. A page requested at "30" that arrives after refresh has set
     * "0" fails the equality check and is discarded.
     */
    private void loadMore() {

        String url = "https://api.example/api/api.php?action=get_recent&offset=" + lastNumber;
        final String offset = lastNumber;

        //Set progressBar to Visible
        progressBar.setVisibility(View.VISIBLE);
        canLoadMore = false;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Applied 1500 ms after arrival. Until then the progress bar stays shown
                        // and canLoadMore stays false.
                        int delay = 1500;
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Enable swipeRefresh other features
                                setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                canLoadMore = true;

                                // An empty page means nothing is left to append. canLoadMore is
                                // already true, so the next scroll to the bottom asks again with
                                // the same offset. A page asked for before a refresh is dropped.
                                if (response.length() <= 0 || !offset.equals(lastNumber)) {
                                    return;
                                }

                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        JSONObject object = response.getJSONObject(i);

                                        lastNumber = object.getString("no");
                                        String image_id = object.getString("image_id");
                                        String image_upload = object.getString("image_upload");
                                        String image_url = object.getString("image_url");
                                        String type = object.getString("type");
                                        int view_count = object.getInt("view_count");
                                        int download_count = object.getInt("download_count");
                                        String featured = object.getString("featured");
                                        String tags = object.getString("tags");
                                        String category_id = object.getString("category_id");
                                        String category_name = object.getString("category_name");

                                        Wallpaper wp = new Wallpaper(image_id, image_upload, image_url, type,
                                                view_count, download_count, featured, tags, category_id, category_name);

                                        wallpapers.add(wp);
                                        adapter.notifyDataSetChanged();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, delay);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The cursor is left unchanged, so retrying asks for the same offset again.
                progressBar.setVisibility(View.GONE);
                setRefreshing(false);
                canLoadMore = true;
                if (isAdded()) {
                    showOfflineSnackbar();
                }
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Loads an ad up front. Closing one starts loading the next, so one can be ready again for a
     * later show.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_unit_id));
        interstitialAd.loadAd(AdRequestFactory.create(getActivity()));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(AdRequestFactory.create(getActivity()));
            }
        });
    }

    /**
     * Taps count only while an ad is loaded. From adCounter 1, two taps raise it to 3, and the
     * third tap shows the ad and resets it to 1. Taps made while no ad is loaded change nothing.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (adCounter == 3) {
                interstitialAd.show();
                adCounter = 1;
            } else {
                adCounter++;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_wallpaper, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(getActivity(), ActivitySearch.class);
            startActivity(intent);
        }
        // Returns false whether or not search was opened, so the selection is not reported as
        // consumed.
        return false;
    }

    /**
     * Starting the spinner is immediate, while stopping it waits 200 ms on the main thread.
     */
    private void setRefreshing(final boolean status) {
        if (status) {
            swipeRefresh.setRefreshing(true);
        } else {
            //Delay the refresh by 200 milliseconds
            int REFRESH_DELAY = 200;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, REFRESH_DELAY);
        }
    }

    /**
     * Online, this hides the no-items layout, empties the grid, resets the cursor to "0" and
     * reruns loadRecent 1000 ms later. The reset cursor also makes any loadMore still in flight
     * drop its page.
     */
    private void refresh() {

        if (networkChecker.isConnected()) {
            noItemLayout.setVisibility(View.GONE);

            wallpapers.clear();
            adapter.notifyDataSetChanged();
            lastNumber = "0";

            int REFRESH_DELAY = 1000;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRecent();
                }
            }, REFRESH_DELAY);
        } else {
            // Offline, the current list and the cache are left as they are. The spinner stops and
            // the snackbar offers a retry that calls refresh again.
            setRefreshing(false);
            showOfflineSnackbar();
        }
    }

}
