/*
 * Shows a swipeable set of onboarding pages chosen by the int array passed in the intent extras,
 * where values 1 to 4 each select one fixed page. With exactly one page, only a single "got it"
 * button is shown. Otherwise previous and next buttons are shown along with a row of position
 * dots. A page-change listener keeps the dots, the visibility of the previous button and the label
 * of the next button in step with the pager. Finishing goes through gotIt. onStop records the
 * pages as displayed through OnBoardingHandler, whether or not the user finished.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.OnBoardAdapter;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;
import com.galvevik.vera.views.OnBoardItem;

import java.util.ArrayList;

public class OnBoardingActivity extends BaseActivity {


    public static final String ONBOARDING_PAGES = "onBoardingPages";
    private OnBoardAdapter adapter;
    private ArrayList<OnBoardItem> onBoardItems = new ArrayList<>();
    private ImageView[] dotsImageView;
    private LinearLayout dotsLayout;
    private Bundle bundle;
    /**
     * One-based position of the last selected page, starting at 1 to match the first page.
     * onPageSelected uses it to tell which way the user moved.
     */
    private int previousPos = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        bundle = getIntent().getExtras();
        if (bundle != null) {
            int[] pages = bundle.getIntArray(ONBOARDING_PAGES);
            if (pages != null) {
                // Pages are added in the order given, so [3, 1] shows page 3 first. Values outside
                // 1 to 4 are ignored, and a repeated value adds that page twice.
                for (int i : pages) {
                    if (i == 1) {
                        onBoardItems.add(new OnBoardItem(OnBoardingActivity.this, R.drawable.onboard_page1, R.string.onboarding_page1_title, R.string.onboarding_page1_description));
                    }
                    if (i == 2) {
                        onBoardItems.add(new OnBoardItem(OnBoardingActivity.this, R.drawable.onboard_page2, R.string.onboarding_page2_title, R.string.onboarding_page2_description));
                    }
                    if (i == 3) {
                        onBoardItems.add(new OnBoardItem(OnBoardingActivity.this, R.drawable.onboard_page3, R.string.onboarding_page3_title, R.string.onboarding_page3_description));
                    }
                    if (i == 4) {
                        onBoardItems.add(new OnBoardItem(OnBoardingActivity.this, R.drawable.onboard_page4, R.string.onboarding_page4_title, R.string.onboarding_page4_description));
                    }
                }
            }
        }
        // An empty or missing page array gives zero items, and isOneItem is then false, so the
        // two-button layout is used with an empty pager.
        boolean isOneItem = (onBoardItems.size() == 1);


        final Button previousButton = findViewById(R.id.on_boarding_previous_button);
        final Button nextButton = findViewById(R.id.on_boarding_next_button);
        Button gotItButton = findViewById(R.id.on_boarding_got_it_button);

        dotsLayout = findViewById(R.id.on_boarding_pager_dots_layout);

        if (isOneItem) {
            ((ConstraintLayout) findViewById(R.id.on_boarding_one_buttons_layout)).setVisibility(View.VISIBLE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.GONE);
        } else {
            ((ConstraintLayout) findViewById(R.id.on_boarding_one_buttons_layout)).setVisibility(View.GONE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.VISIBLE);
        }

        adapter = new OnBoardAdapter(OnBoardingActivity.this, onBoardItems);


        ViewPager viewPager = findViewById(R.id.on_boarding_pager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        if (isOneItem)
            gotItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotIt();
                }
            });

        if (!isOneItem) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Every dot is reset to the unselected image before the current one is
                    // highlighted, so only one dot is ever marked.
                    for (int j = 0; j < onBoardItems.size(); j++) {
                        dotsImageView[j].setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot, getTheme()));
                    }

                    dotsImageView[i].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot, getTheme()));

                    // INVISIBLE rather than GONE keeps the space of the previous button on the
                    // first page, so the next button does not move.
                    previousButton.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);

                    int pos = i + 1;
                    // The label changes only on a move between the last two pages. With 3 pages,
                    // going from position 2 to 3 sets the exit label. Going from 3 back to 2
                    // restores the next label. Other moves leave the label as it is.
                    if (pos == onBoardItems.size() && previousPos == onBoardItems.size() - 1)
                        nextButton.setText(R.string.onboarding_button_exit);
                    if (pos == onBoardItems.size() - 1 && previousPos == onBoardItems.size())
                        nextButton.setText(R.string.onboarding_button_next);
                    previousPos = pos;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });


            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pressing next on the last page finishes onboarding through gotIt instead of
                    // paging past the end.
                    final int pos = viewPager.getCurrentItem() + 1;
                    if (pos == onBoardItems.size()) {
                        gotIt();
                    } else {
                        viewPager.setCurrentItem(pos);
                    }

                }
            });

            initDots();
        }
    }

    private void gotIt() {
        // When this activity is the root of its task, there is nothing to return to, so the main
        // screen is opened. Otherwise finishing drops back to the caller.
        if (isTaskRoot()) {
            NavigateTo.mainActivity(OnBoardingActivity.this);
        } else {
            finish();
        }
    }

    private void initDots() {
        // Builds one dot for each item. The array size must match onBoardItems, because
        // onPageSelected indexes it by page position.
        dotsImageView = new ImageView[onBoardItems.size()];

        for (int i = 0; i < onBoardItems.size(); i++) {
            dotsImageView[i] = new ImageView(OnBoardingActivity.this);
            dotsImageView[i].setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot, getTheme()));

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            // Margins are in pixels, so the gap between dots varies with screen density.
            layoutParams.setMargins(6, 0, 6, 0);
            dotsLayout.addView(dotsImageView[i], layoutParams);
        }

        if (dotsImageView.length > 0)
            dotsImageView[0].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot, getTheme()));

        if (onBoardItems.size() == 1) {
            dotsLayout.setVisibility(View.GONE);
            findViewById(R.id.on_boarding_one_buttons_layout).setVisibility(View.VISIBLE);
        } else {
            dotsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.on_boarding_two_buttons_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With extras, only the listed pages are recorded, and nothing is recorded when the extras
        // lack the page array. Without extras, the no-argument overload is used.
        if (bundle != null) {
            int[] pages = bundle.getIntArray(ONBOARDING_PAGES);
            if (pages != null)
                OnBoardingHandler.setHasBeenDisplayed(this, pages);
        } else {
            OnBoardingHandler.setHasBeenDisplayed(this);
        }
    }
}
