/*
 * Drives the directory list screen against the test platform: tab browsing, refresh after realtime
 * pushes, search, the call buttons' state and what a row or the dial button starts. open logs in
 * and waits for the six-row list. list picks the fragment currently shown, either the search
 * results or the pager's current page, and lays its RecyclerView out at phone size so it builds
 * rows. names and the Dir helpers then read the visible texts. Two tests work below the screen,
 * calling Contacts.setRealtimeOnRange and the adapter's paging methods directly.
 */
package com.galvevik.vera.directory;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.DialActivity;
import com.galvevik.vera.adapters.ContactRecyclerViewAdapter;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.fragments.ContactsFragment;
import com.galvevik.vera.fragments.ContactsPagerFragment;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.rest.RestClient;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Directory list: browse (tabs), push refresh, search, details, dial pad. */
@RunWith(PlatformTestRunner.class)
public class ContactsTest {

    /**
     * Waits for exactly six names. Any test that expects the full list afterwards relies on this
     * count, which names can only reach once list has laid the rows out.
     */
    static ContactsActivity open() throws Exception {
        Dir.login("alice", "alice-pw1");
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        Flow.until("the directory", () -> names(activity).size() == 6);
        return activity;
    }

    /**
     * The pager is looked up by the tag "list"; a different fragment under that tag would make the
     * cast fail.
     */
    static ContactsPagerFragment pager(ContactsActivity activity) {
        return (ContactsPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("list");
    }

    static View list(ContactsActivity activity) {
        // A search fragment, when present, takes precedence over the pager's tab page, matching
        // the search test where the pager is GONE while results show.
        ContactsFragment shown = activity.getSearchContactsFragment() != null ? activity.getSearchContactsFragment()
                : pager(activity).getCurrentFragment();
        // Returning null, which names turns into an empty list, lets Flow.until keep polling while
        // the fragment or its view does not exist yet, instead of throwing.
        if (shown == null || shown.getView() == null) return null;
        RecyclerView list = shown.getView().findViewById(R.id.contacts_list);
        // Measuring and laying out at exactly 1080 by 1920 gives the RecyclerView a size, so it
        // creates and binds child rows; without a layout pass it would have no children for
        // Dir.texts to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static List<String> names(ContactsActivity activity) {
        View list = list(activity);
        return list == null ? Arrays.asList() : Dir.texts(list, R.id.name);
    }

    /** All contacts with presence and status, then the favourites and VIP tabs. */
    @Test
    public void browseTheDirectoryByTab() throws Exception {
        ContactsActivity activity = open();
        // Only the first four rows are checked for order; the other two of the six are checked
        // only by count.
        assertEquals(Arrays.asList("Alice Martin", "Bob Peeters", "Carol Dubois", "Dave Janssens"), names(activity).subList(0, 4));
        View carol = Dir.rowOf(list(activity), "Carol Dubois");
        assertTrue(Dir.findText(carol, "Back at 2 pm") != null);
        // Opening the list must also subscribe to ContactsL realtime notices on the platform.
        assertTrue(Flow.requests().contains("POST /restletrouter/v2/mobile/realtime/ContactsL"));

        activity.findViewById(R.id.tab_favorites).performClick();
        Flow.until("the favourites", () -> names(activity).equals(Arrays.asList("Bob Peeters", "Frank Supplier")));
        // Waiting for the favourites GET before switching tabs keeps that request from arriving
        // after the VIP tab is shown.
        Dir.awaitRequest("GET /restletrouter/v2/mobile/directory/favorites/contacts");
        activity.findViewById(R.id.tab_vip).performClick();
        Flow.until("the VIPs", () -> names(activity).equals(Arrays.asList("Carol Dubois")));
    }

    /** A ContactsL push re-reads the visible window: another user's new status shows. */
    @Test
    public void pushRefreshesTheVisibleList() throws Exception {
        ContactsActivity activity = open();
        RestClient.getInstance().executePut(activity, "/restletrouter/v2/mobile/directory/all/contacts/IUser-1004", null,
                "{\"publicInfo\":{\"customPresenceState\":\"Gone fishing\"}}", null);
        Dir.awaitRequest("PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-1004");
        // Snapshot of the request count. The request at this index is the first one made after the
        // push, which must be the list GET, showing that the push causes a reread.
        int before = Flow.requests().size();
        Flow.push("type", "L", "name", "ContactsL");
        Flow.until("the new status", () -> Dir.findText(Dir.rowOf(list(activity), "Dave Janssens"), "Gone fishing") != null);
        assertEquals("GET /restletrouter/v2/mobile/directory/all/contacts", Flow.requests().get(before));
        // The refresh replaces the rows rather than appending, so the count stays at six.
        assertEquals(6, names(activity).size());
    }

    /** Realtime moves to another page of a search whose term holds "&", as the server's link encodes it. */
    @Test
    public void realtimeFollowsASearchPageWithAmpersand() throws Exception {
        Dir.login("alice", "alice-pw1");
        String list = "GET /restletrouter/v2/mobile/directory/all/contacts";
        int before = Flow.count(list);
        // The next link keeps the search term percent-encoded (%26), as the server sends it; the
        // test passes if moving realtime to that page leads to another GET of the list.
        Contacts page = new Gson().fromJson("{\"next\":\"v2/mobile/directory/all/contacts?offset=50&length=50&search=R%26D\"}", Contacts.class);
        Contacts.setRealtimeOnRange(Flow.app(), page, 0);
        // Flow.count counts recorded list GETs; any increase over the earlier count shows the
        // range change went out.
        Flow.until("the new range", () -> Flow.count(list) > before);
    }

    /** A page loaded after the first, at the first page's length, keeps the first page before it. */
    @Test
    public void laterPageKeepsTheEarlierOne() throws Exception {
        // The scroll listener's onLoadRange does nothing, so the adapter gets content only through
        // the two calls below and no request is made.
        ContactRecyclerViewAdapter adapter = new ContactRecyclerViewAdapter(new UpdatingRangeRecyclerViewScrollListener(
                new LinearLayoutManager(Flow.app()), Contacts.LENGTH, 0, 10, 0, false) {
            @Override
            public void onLoadRange(Range range) {
            }
        });
        Contacts first = new Contacts(), second = new Contacts();
        first.items = new Contact[]{new Contact(), new Contact()};
        second.items = new Contact[]{new Contact(), new Contact()};
        adapter.setContent(first);
        // The second page is placed at offset 2, the first page's length. The expected four-item
        // list shows the adapter keeps the first two items ahead of the new ones rather than
        // replacing them.
        adapter.addContentToRange(second, first.items.length);
        assertEquals(Arrays.asList(first.items[0], first.items[1], second.items[0], second.items[1]), adapter.getmValues());
    }

    static String telephonicState(ContactsActivity activity, String name) {
        // Takes the first visible state text in the contact's row; get(0) throws if the row shows
        // none.
        return Dir.texts(Dir.rowOf(list(activity), name), R.id.call_button_telephonic_state_text).get(0);
    }

    /** The call buttons tell the contacts' telephonic states; a user in a call shows as busy. */
    @Test
    public void callButtonsTellTheTelephonicState() throws Exception {
        ContactsActivity activity = open();
        assertEquals("Available", telephonicState(activity, "Bob Peeters"));
        assertEquals("Busy", telephonicState(activity, "Carol Dubois"));
        assertEquals("Unavailable", telephonicState(activity, "Dave Janssens"));
        // Puts user 1002 into a call on the platform. The list only reflects it after the
        // ContactsL push makes it read the contacts again.
        PlatformTestRunner.server().incomingCall("alice", "1002");
        Flow.push("type", "L", "name", "ContactsL");
        Flow.until("Bob busy", () -> "Busy".equals(telephonicState(activity, "Bob Peeters")));
    }

    /** Typing searches the directory over the tabs; no match says so; clearing brings the tabs back. */
    @Test
    public void searchTheDirectory() throws Exception {
        ContactsActivity activity = open();
        EditText field = activity.findViewById(R.id.search_field);
        field.setText("car");
        Flow.until("the search result", () -> activity.getSearchContactsFragment() != null
                && names(activity).equals(Arrays.asList("Carol Dubois")));
        // While search results show, the tab pager is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        field.setText("zzz");
        // The search fragment stays in place with its no-result view shown, so
        // getSearchContactsFragment is not null here.
        Flow.until("no result", () -> activity.getSearchContactsFragment().getView().findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, names(activity).size());
        // Clearing removes the search fragment and brings back the pager; the six rows reappear
        // only after the tab's list is laid out again.
        activity.findViewById(R.id.search_clear).performClick();
        Flow.until("the tabs back", () -> activity.getSearchContactsFragment() == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        Flow.until("the whole list", () -> names(activity).size() == 6);
    }

    /** A row opens the contact's card by its URI; the dial button opens the dial pad. */
    @Test
    public void rowOpensTheCardAndDialOpensThePad() throws Exception {
        ContactsActivity activity = open();
        Dir.rowOf(list(activity), "Carol Dubois").performClick();
        Intent card = Flow.nextScreen(activity);
        assertEquals(ContactDetailsActivity.class.getName(), card.getComponent().getClassName());
        // The row hands the card the same relative URI form used by ContactDetailsTest.cardOf.
        assertEquals("v2/mobile/directory/all/contacts/IUser-1003", card.getStringExtra("CONTACT_URI"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar_subpage);
        // The toolbar menu is filled after setup, so the dial item is waited for. Its action view,
        // not the menu item, receives the click.
        Flow.until("the menu", () -> toolbar.getMenu().findItem(R.id.dial) != null);
        toolbar.getMenu().findItem(R.id.dial).getActionView().performClick();
        assertEquals(DialActivity.class.getName(), Flow.nextScreen(activity).getComponent().getClassName());
    }
}
