/*
 * Fills a RecyclerView grid with one NetworkImageView per Wallpaper, loading each image_url
 * through the app-wide ImageLoader of MyApplication, and passes taps on a tile to the listener set
 * with setOnItemClickListener. The adapter keeps a reference to the caller's list, not a copy, so
 * getItemCount and onBindViewHolder always read its current contents.
 */
package app.wallpaper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.activities.MyApplication;

import java.util.ArrayList;

import app.wallpaper.models.Wallpaper;

/**
 * A tile per wallpaper of the given list, showing its image. The list is the caller's own: it adds
 * to it and calls notifyDataSetChanged.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Wallpaper> wallpapers;
    /**
     * Null until setOnItemClickListener is called; taps made before then do nothing.
     */
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, Wallpaper obj, int position);
    }

    public WallpaperAdapter(Context context, ArrayList<Wallpaper> wallpapers) {
        this.context = context;
        this.wallpapers = wallpapers;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the inflated root
        // becomes the tile.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Wallpaper wallpaper = wallpapers.get(position);
        holder.image.setImageUrl(wallpaper.image_url, MyApplication.getInstance().getImageLoader());
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is read at tap time rather than captured at bind, so it follows
                    // moves made since binding; RecyclerView returns NO_POSITION (-1) for a holder
                    // that is being removed.
                    itemClickListener.onItemClick(view, wallpaper, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout's root view must be a NetworkImageView, or this cast throws.
            image = (NetworkImageView) itemView;
        }
    }
}
