/*
 * A plain holder of public, mutable fields, filled from one JSON object or one cache row; the
 * constructor takes them in the same order as the cache columns, and the row reader relies on that
 * order.
 */
package app.wallpaper.models;

/**
 * One wallpaper as the API lists it and the cache tables store it.
 */
public class Wallpaper {

    public String image_id, image_upload, image_url, type;
    /**
     * The counts are ints; every other field, ids included, is kept as text.
     */
    public int view_count, download_count;
    public String featured, tags, category_id, category_name;

    public Wallpaper(String image_id, String image_upload, String image_url, String type,
                     int view_count, int download_count, String featured, String tags,
                     String category_id, String category_name) {
        this.image_id = image_id;
        this.image_upload = image_upload;
        this.image_url = image_url;
        this.type = type;
        this.view_count = view_count;
        this.download_count = download_count;
        this.featured = featured;
        this.tags = tags;
        this.category_id = category_id;
        this.category_name = category_name;
    }
}
