package com.galvevik.vera.views;

import android.content.Context;

/**
 * One onboarding page: its picture, title and description (resource ids), shown by OnBoardAdapter.
 */
public class OnBoardItem {

    private final int imageRes;
    private final int titleRes;
    private final int descriptionRes;

    public OnBoardItem(Context context, int imageRes, int titleRes, int descriptionRes) {
        this.imageRes = imageRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }
}
