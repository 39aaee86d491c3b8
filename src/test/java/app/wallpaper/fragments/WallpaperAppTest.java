/*
 * Drives the whole app under Robolectric against a local HTTPS server that ApiStandIn serves from
 * stubs/wallpapers.txt; a fresh server starts before each test and stops after it. The static
 * helpers launch the manifest's launcher, pick a tab's fragment, pump the main looper while
 * Volley's threads work, read private fields by reflection, fake a pull or a tap, and cut the
 * network. The tests check the first page and its cache, paging, refresh, offline and failure
 * handling, malformed rows, taps into the slider, the slider itself, and search.
 */
package app.wallpaper.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.activities.ActivityImageSlider;
import com.batiquin.wallpaper.activities.ActivitySearch;
import com.batiquin.wallpaper.activities.MainActivity;
import com.batiquin.wallpaper.activities.MyApplication;
import com.batiquin.wallpaper.utilities.SharedWallpapers;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.ApiStandIn;
import app.wallpaper.models.Wallpaper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperAppTest {

    /**
     * The ids the first page is expected to hold, newest first: 15 items from 30 down to 16.
     */
    static final List<String> PAGE_ONE = Arrays.asList("30", "29", "28", "27", "26", "25", "24", "23", "22", "21", "20", "19", "18", "17", "16");
    HttpsServer server;

    @Before
    public void startApi() throws Exception {
        // Each test starts from the unmodified file; tests that need other data stop this server
        // and start their own.
        server = ApiStandIn.start(data());
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        // getRequestQueue creates the queue if none exists; stopping it ends the Volley dispatcher
        // threads so that no reply outlives the test.
        MyApplication.getInstance().getRequestQueue().stop();
    }

    static String data() throws Exception {
        // The path is resolved against the working directory of the test run.
        return Files.readString(Path.of("stubs/wallpapers.txt"));
    }

    /** Starts the manifest's launcher activity. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is looked up from the manifest's launch intent, so the cast below fails if the
        // launcher is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        // Both tabs' fragments are found after launch because ViewPager keeps one page on each
        // side of the current one by default.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** The Recent tab of the activity, once it shows page one. */
    static RecentWallpapersFragment recentPageOne(MainActivity activity) throws InterruptedException {
        RecentWallpapersFragment recent = tab(activity, RecentWallpapersFragment.class);
        // 15 tiles is the size of one page.
        waitUntil(() -> tiles(recent.recyclerView) == 15);
        return recent;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds: each one advances the main looper's clock by 20 ms so that posted work
        // runs, then sleeps 20 ms of real time so that Volley's network and cache threads can
        // progress, about 6 s at most.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static int tiles(RecyclerView recyclerView) {
        // Counts the adapter's items, not the views laid out on screen.
        return recyclerView.getAdapter().getItemCount();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The image ids of the list that a fragment's grid shows. */
    @SuppressWarnings("unchecked")
    static List<String> ids(Fragment fragment) throws Exception {
        return ids((List<Wallpaper>) field(fragment, "wallpapers"));
    }

    static List<String> ids(List<Wallpaper> wallpapers) {
        List<String> ids = new ArrayList<>();
        for (Wallpaper wallpaper : wallpapers) {
            ids.add(wallpaper.image_id);
        }
        return ids;
    }

    static void offline() {
        // Only the app's connectivity check sees this; the server keeps answering.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** What a pull on the grid ends in: the spinner on, then the layout's refresh listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
    }

    static TextView findText(View view, String text) {
        // contentEquals compares characters, so styled text matches too; the search is depth-first
        // and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(RecyclerView recyclerView, int position) {
        // Throws NullPointerException unless the position is laid out on screen.
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void launcherOpensOnRecentWithPageOneCached() throws Exception {
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recent", tabs.getTabAt(0).getText());
        assertEquals("Random", tabs.getTabAt(1).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        // Expects one item, so the menu of the tab that is not on screen is left out.
        assertEquals(1, shadowOf(activity).getOptionsMenu().size());

        RecentWallpapersFragment recent = recentPageOne(activity);
        assertEquals(PAGE_ONE, ids(recent));
        // The cache table holds the same ids in the same order as the grid.
        assertEquals(PAGE_ONE, ids(recent.database.getRecentWallpapers("tbl_recent")));
        NetworkImageView tile = (NetworkImageView) recent.recyclerView.getChildAt(0);
        waitUntil(() -> tile.getDrawable() != null);
    }

    @Test
    public void recentOfflineAtStartShowsCachedPage() throws Exception {
        recentPageOne(launch());
        offline();
        // Asserted right after the offline launch, with no waiting, so the cached page must be in
        // place by the end of setup.
        RecentWallpapersFragment recent = tab(launch(), RecentWallpapersFragment.class);
        assertEquals(PAGE_ONE, ids(recent));
        assertEquals(15, tiles(recent.recyclerView));
    }

    @Test
    public void randomOfflineRefreshEmptiesThenShowsCacheAndTapsStillWork() throws Exception {
        MainActivity activity = launch();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        RandomWallpapersFragment random = tab(activity, RandomWallpapersFragment.class);
        waitUntil(() -> tiles(random.recyclerView) == 15 && !random.swipeRefresh.isRefreshing());
        List<String> pageOne = ids(random);
        offline();
        pull(random.swipeRefresh);
        // The grid is expected to empty first, before the cached page comes back.
        waitUntil(() -> tiles(random.recyclerView) == 0);
        // Advancing the looper clock by a second lets delayed posts run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same ids in the same order, so the Random cache keeps the order that was shown.
        assertEquals(pageOne, ids(random));
        assertEquals(15, tiles(random.recyclerView));
        tap(random.recyclerView, 2);
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImageSlider.class.getName(), slider.getComponent().getClassName());
        assertEquals(2, slider.getIntExtra("POSITION_ID", -1));
    }

    @Test
    public void malformedItemsAreSkippedAndTheOthersShownAndCachedOnBothTabs() throws Exception {
        server.stop(0);
        // Page one alone, so that the Random tab's page holds both malformed rows too.
        server = ApiStandIn.start(data().replaceAll("(?m)^([1-9]|1[0-5])\\|.*\n", "").replaceAll("(?m)^(25|20)\\|.*$", "$1|wp$1.jpg"));
        MainActivity activity = launch();
        RecentWallpapersFragment recent = tab(activity, RecentWallpapersFragment.class);
        RandomWallpapersFragment random = tab(activity, RandomWallpapersFragment.class);
        waitUntil(() -> tiles(recent.recyclerView) == 13 && tiles(random.recyclerView) == 13);
        List<String> expected = new ArrayList<>(PAGE_ONE);
        expected.removeAll(Arrays.asList("25", "20"));
        assertEquals(expected, ids(recent));
        assertEquals(expected, ids(recent.database.getRecentWallpapers("tbl_recent")));
        // Random may shuffle, so only the set is compared with the grid; its cache must match its
        // own order.
        assertEquals(new HashSet<>(expected), new HashSet<>(ids(random)));
        assertEquals(ids(random), ids(random.database.getRandomWallpapers("tbl_random")));
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPageAndAFailedPageOffersRetry() throws Exception {
        MainActivity activity = launch();
        RecentWallpapersFragment recent = recentPageOne(activity);
        // A scroll far past the end reaches the bottom and starts the next page; the progress bar
        // is checked at once, before any reply arrives.
        recent.recyclerView.scrollBy(0, 100000);
        assertEquals(View.VISIBLE, recent.progressBar.getVisibility());
        waitUntil(() -> tiles(recent.recyclerView) == 30);
        assertEquals(View.GONE, recent.progressBar.getVisibility());
        List<String> all = new ArrayList<>();
        for (int id = 30; id >= 1; id--) {
            all.add(String.valueOf(id));
        }
        assertEquals(all, ids(recent));
        // A second bottom scroll with all 30 loaded ends with the bar hidden and no new tiles.
        recent.recyclerView.scrollBy(0, 100000);
        waitUntil(() -> recent.progressBar.getVisibility() == View.GONE);
        assertEquals(30, tiles(recent.recyclerView));

        server.stop(0);
        // Scrolling up first makes the next scroll reach the bottom anew, since the grid already
        // rests there.
        recent.recyclerView.scrollBy(0, -100);
        recent.recyclerView.scrollBy(0, 100000);
        String offline = activity.getString(R.string.msg_offline);
        waitUntil(() -> findText(activity.getWindow().getDecorView(), offline) != null);
        server = ApiStandIn.start(data());
        // Retry is expected to start over: the grid empties at once and refills with page one.
        findText(activity.getWindow().getDecorView(), activity.getString(R.string.option_retry)).performClick();
        assertEquals(0, tiles(recent.recyclerView));
        waitUntil(() -> tiles(recent.recyclerView) == 15);
        assertEquals(PAGE_ONE, ids(recent));
    }

    @Test
    public void pullToRefreshOfflineStopsTheSpinnerAndShowsTheOfflineSnackbar() throws Exception {
        MainActivity activity = launch();
        RecentWallpapersFragment recent = tab(activity, RecentWallpapersFragment.class);
        waitUntil(() -> tiles(recent.recyclerView) == 15 && !recent.swipeRefresh.isRefreshing());
        offline();
        pull(recent.swipeRefresh);
        String offline = activity.getString(R.string.msg_offline);
        // The spinner must stop as well as the offline text appear.
        waitUntil(() -> findText(activity.getWindow().getDecorView(), offline) != null && !recent.swipeRefresh.isRefreshing());
        assertEquals(PAGE_ONE, ids(recent));
    }

    @Test
    public void anEmptyFirstPageShowsNoItemAndAFailedOneToastsUnlessTheScreenIsGone() throws Exception {
        server.stop(0);
        server = ApiStandIn.start("");
        RecentWallpapersFragment recent = tab(launch(), RecentWallpapersFragment.class);
        waitUntil(() -> recent.noItemLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, tiles(recent.recyclerView));

        server.stop(0);
        // Set to null so that the next launch's requests fail and @After has nothing to stop.
        server = null;
        MainActivity activity = launch();
        String error = activity.getString(R.string.msg_network_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failure is not shown as an empty result.
        assertEquals(View.GONE, tab(activity, RecentWallpapersFragment.class).noItemLayout.getVisibility());

        // The user leaves before the failures arrive.
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        // While stopped, the queue holds new requests without sending them.
        queue.stop();
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        RecentWallpapersFragment gone = tab(left.get(), RecentWallpapersFragment.class);
        RandomWallpapersFragment goneRandom = tab(left.get(), RandomWallpapersFragment.class);
        // The screen is destroyed before the queue restarts, so the failures reach fragments that
        // are gone. The wait passes only if both spinners end up off, with no exception from the
        // delivery.
        left.pause().stop().destroy();
        queue.start();
        waitUntil(() -> !gone.swipeRefresh.isRefreshing() && !goneRandom.swipeRefresh.isRefreshing());
    }

    @Test
    public void aTapOpensTheSliderAndEveryThirdTapShowsTheInterstitial() throws Exception {
        MainActivity activity = launch();
        RecentWallpapersFragment recent = recentPageOne(activity);
        tap(recent.recyclerView, 4);
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImageSlider.class.getName(), slider.getComponent().getClassName());
        assertEquals(4, slider.getIntExtra("POSITION_ID", -1));
        // The list handed to the slider is the whole grid, in grid order.
        assertEquals(PAGE_ONE, ids(SharedWallpapers.wallpapers));
        // adCounter reads 2, then 3, then 1 on the third tap and 2 again, cycling through 1 to 3.
        assertEquals(2, recent.adCounter);
        tap(recent.recyclerView, 0);
        assertEquals(3, recent.adCounter);
        tap(recent.recyclerView, 1);
        assertEquals(1, recent.adCounter);
        tap(recent.recyclerView, 1);
        assertEquals(2, recent.adCounter);
    }

    @Test
    public void theSliderOpensAtTheTappedWallpaperAndSwipesToTheNext() throws Exception {
        MainActivity main = launch();
        RecentWallpapersFragment recent = recentPageOne(main);
        tap(recent.recyclerView, 2);
        Activity activity = Robolectric.buildActivity(ActivityImageSlider.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Opens at the tapped index 2, which in PAGE_ONE is id 28, hence wp28 in the URL.
        assertEquals(2, pager.getCurrentItem());
        waitUntil(() -> shown(pager).getDrawable() != null);
        assertEquals("https://api.example/upload/wp28.jpg", field(shown(pager), "mUrl"));
        // false skips the smooth scroll, so scrollX lands on page 3 (id 27) at once.
        pager.setCurrentItem(3, false);
        waitUntil(() -> shown(pager).getDrawable() != null);
        assertEquals("https://api.example/upload/wp27.jpg", field(shown(pager), "mUrl"));
    }

    /** The page of a slider that fills the screen. */
    static NetworkImageView shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side and the pager scrolls over them, so the page whose left edge
            // equals scrollX is the one that fills the view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (NetworkImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void theSearchItemOpensSearchAndAWordFindsItsWallpapers() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), intent.getComponent().getClassName());
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
        EditText field = search.findViewById(R.id.et_search);
        field.setText("sea");
        // onEditorAction runs the field's listener, as pressing the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        waitUntil(() -> tiles(results) == 6);
        tap(results, 1);
        // Six matches, ids five apart from 29 down to 4, copied whole into the shared list.
        assertEquals(Arrays.asList("29", "24", "19", "14", "9", "4"), ids(SharedWallpapers.wallpapers));
        assertEquals(1, shadowOf(search).getNextStartedActivity().getIntExtra("POSITION_ID", -1));

        field.setText("nothing-like-it");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A word with no match shows the no-item layout and empties the grid.
        waitUntil(() -> search.findViewById(R.id.lyt_no_item).getVisibility() == View.VISIBLE);
        assertEquals(0, tiles(results));
    }
}
