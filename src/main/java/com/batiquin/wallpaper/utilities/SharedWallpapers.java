package com.batiquin.wallpaper.utilities;

import java.util.ArrayList;

import app.wallpaper.models.Wallpaper;

/**
 * The list that a grid hands to the image slider.
 */
public class SharedWallpapers {

    public static ArrayList<Wallpaper> wallpapers = new ArrayList<>();
}
