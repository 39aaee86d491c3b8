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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.ApiStandIn;
import app.wallpaper.models.Wallpaper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperAppTest {

    static final List<String> PAGE_ONE = Arrays.asList("30", "29", "28", "27", "26", "25", "24", "23", "22", "21", "20", "19", "18", "17", "16");
    HttpsServer server;

    @Before
    public void startApi() throws Exception {
        server = ApiStandIn.start(data());
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        MyApplication.getInstance().getRequestQueue().stop();
    }

    static String data() throws Exception {
        return Files.readString(Path.of("stubs/wallpapers.txt"));
    }

    /** Starts the manifest's launcher activity. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static int tiles(RecyclerView recyclerView) {
        return recyclerView.getAdapter().getItemCount();
    }

    /** The image ids of the list that a fragment's grid shows. */
    @SuppressWarnings("unchecked")
    static List<String> ids(Fragment fragment) throws Exception {
        Field field = fragment.getClass().getDeclaredField("wallpapers");
        field.setAccessible(true);
        return ids((List<Wallpaper>) field.get(fragment));
    }

    static List<String> ids(List<Wallpaper> wallpapers) {
        List<String> ids = new ArrayList<>();
        for (Wallpaper wallpaper : wallpapers) {
            ids.add(wallpaper.image_id);
        }
        return ids;
    }

    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A finger pulls the grid down from its top. */
    static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1200; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    static TextView findText(View view, String text) {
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
        assertEquals(1, shadowOf(activity).getOptionsMenu().size());

        RecentWallpapersFragment recent = tab(activity, RecentWallpapersFragment.class);
        waitUntil(() -> tiles(recent.recyclerView) == 15);
        assertEquals(PAGE_ONE, ids(recent));
        assertEquals(PAGE_ONE, ids(recent.database.getRecentWallpapers("tbl_recent")));
        NetworkImageView tile = (NetworkImageView) recent.recyclerView.getChildAt(0);
        waitUntil(() -> tile.getDrawable() != null);
    }

    @Test
    public void recentOfflineAtStartShowsCachedPage() throws Exception {
        RecentWallpapersFragment online = tab(launch(), RecentWallpapersFragment.class);
        waitUntil(() -> tiles(online.recyclerView) == 15);
        offline();
        RecentWallpapersFragment recent = tab(launch(), RecentWallpapersFragment.class);
        assertEquals(PAGE_ONE, ids(recent));
        assertEquals(15, tiles(recent.recyclerView));
    }
}
