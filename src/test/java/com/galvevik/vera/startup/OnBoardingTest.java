/*
 * Robolectric tests of the onboarding tour, each starting OnBoardingActivity with page ids in its
 * intent and checking the pager, the button layout and where the buttons lead. With two pages the
 * two-button layout shows and the next button walks to the last page, where it reads "exit" and
 * leads to MainActivity. With one page only the one-button layout shows, and its button finishes
 * the activity. Once the activity has stopped, the pages it showed no longer need display, while a
 * page left out of the tour still does.
 */
package com.galvevik.vera.startup;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.OnBoardingActivity;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.OnBoardingHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The onboarding tour. */
@RunWith(PlatformTestRunner.class)
public class OnBoardingTest {

    /**
     * The varargs become the ONBOARDING_PAGES extra; setup() runs the activity through create,
     * start and resume, so its views are laid out when this returns.
     */
    private static ActivityController<OnBoardingActivity> tour(int... pages) {
        Intent intent = new Intent(app(), OnBoardingActivity.class).putExtra(OnBoardingActivity.ONBOARDING_PAGES, pages);
        return Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
    }

    /** Several pages: next, "exit" on the last one, then home; the pages count as shown. */
    @Test
    public void tourOfSeveralPagesEndsOnTheHomeScreen() throws Exception {
        ActivityController<OnBoardingActivity> controller = tour(1, 2);
        OnBoardingActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.on_boarding_pager);
        Button next = activity.findViewById(R.id.on_boarding_next_button);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.on_boarding_two_buttons_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.on_boarding_one_buttons_layout).getVisibility());

        // The first click moves from index 0 to 1, the last of two pages, which switches the next
        // button's label to the exit text.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.onboarding_button_exit), next.getText().toString());
        next.performClick();
        assertEquals(MainActivity.class.getName(), Flow.nextScreen(activity).getComponent().getClassName());

        // The handler is checked only after pause and stop have run; page 4 was never part of this
        // tour, so it must still report true.
        controller.pause().stop();
        assertFalse(OnBoardingHandler.shouldDisplay(app(), 1));
        assertFalse(OnBoardingHandler.shouldDisplay(app(), 2));
        assertTrue(OnBoardingHandler.shouldDisplay(app(), 4));
    }

    /** One page (the chat tour): the single "got it" button returns to the screen below. */
    @Test
    public void singlePageTourReturns() {
        OnBoardingActivity activity = tour(4).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.on_boarding_one_buttons_layout).getVisibility());
        // The activity is made to look as if it is not the root of its task, so it has a screen
        // below; the click is then expected to finish it.
        shadowOf(activity).setIsTaskRoot(false);
        activity.findViewById(R.id.on_boarding_got_it_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Started without pages: the screen opens, with none. */
    @Test
    public void tourWithoutPagesOpens() {
        // Built with no intent extra at all: the pager still gets an adapter, and its count is 0.
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.on_boarding_pager)).getAdapter().getCount());
    }
}
