/*
 * Runs once under Robolectric with native graphics on a fixed 360 by 640 dp xhdpi screen. It
 * starts the local HTTPS server of ApiStandIn with the file data, launches the manifest's
 * launcher, and waits until the Recent grid has tiles whose images have all been drawn. It then
 * prints the tab titles, the selected tab, the tile count and the first six ids, and saves the
 * window's pixels.
 */
package app.wallpaper.fragments;

import static app.wallpaper.fragments.WallpaperAppTest.data;
import static app.wallpaper.fragments.WallpaperAppTest.ids;
import static app.wallpaper.fragments.WallpaperAppTest.launch;
import static app.wallpaper.fragments.WallpaperAppTest.tab;
import static app.wallpaper.fragments.WallpaperAppTest.tiles;
import static app.wallpaper.fragments.WallpaperAppTest.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import api.ApiStandIn;

/**
 * Starts the app as a user would, on the API stand-in: prints what the screen shows and draws it
 * to target/screen.png. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpsServer server = ApiStandIn.start(data());
        MainActivity activity = launch();
        RecentWallpapersFragment recent = tab(activity, RecentWallpapersFragment.class);
        // Both checks are needed, because imagesShown alone is true for a grid that has no
        // children yet.
        waitUntil(() -> tiles(recent.recyclerView) > 0 && imagesShown(recent.recyclerView));

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        System.out.println("tabs: " + tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText()
                + "; selected: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // subList(0, 6) throws unless at least six wallpapers have loaded.
        System.out.println("tiles: " + tiles(recent.recyclerView) + "; first image ids: " + ids(recent).subList(0, 6));

        View screen = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after launch's setup, so the bitmap matches the
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: target/screen.png");
        server.stop(0);
    }

    static boolean imagesShown(ViewGroup grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every child is cast to ImageView, so the grid must hold only image tiles.
            if (((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
