package com.lannevan.indianrailapp;

/**
 * One tile of the home grid: its title, subtitle, url and image resource.
 */
public class ModelHomeGrid {
    private String title, subTitle, url;
    /**
     * A resource id; the home test only checks that each tile's image view ends up with a
     * drawable.
     */
    private int image;

    /**
     * No setters exist, so a tile's values are fixed once built.
     */
    ModelHomeGrid(String title, String subTitle, String url, int image) {
        this.title = title;
        this.subTitle = subTitle;
        this.url = url;
        this.image = image;
    }

    String getTitle() {
        return title;
    }

    String getSubTitle() {
        return subTitle;
    }

    String getUrl() {
        return url;
    }

    int getImage() {
        return image;
    }
}
