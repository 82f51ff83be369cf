/*
 * Supplies onboarding pages to a ViewPager. Each page inflates onboard_page and fills the picture,
 * title and description from the resource ids of the OnBoardItem at that position. The page view
 * itself is used as the page key.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galvevik.vera.R;
import com.galvevik.vera.views.OnBoardItem;

import java.util.ArrayList;

/**
 * Pages of the onboarding tour (layout onboard_page: picture, title, description).
 */
public class OnBoardAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<OnBoardItem> items;

    public OnBoardAdapter(Context context, ArrayList<OnBoardItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view as the key, so a view matches its key only by
        // identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page is inflated without attaching so it can be added exactly once with addView
        // below; destroyItem removes it again.
        View page = LayoutInflater.from(context).inflate(R.layout.onboard_page, container, false);
        OnBoardItem item = items.get(position);
        ((ImageView) page.findViewById(R.id.onboard_page_image)).setImageResource(item.getImageRes());
        ((TextView) page.findViewById(R.id.onboard_page_title)).setText(item.getTitleRes());
        ((TextView) page.findViewById(R.id.onboard_page_description)).setText(item.getDescriptionRes());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view itself, so it can be cast and removed directly.
        container.removeView((View) object);
    }
}
