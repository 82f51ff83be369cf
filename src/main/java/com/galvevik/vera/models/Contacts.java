/*
 * Loads pages of directory contacts from REST endpoints and delivers every result asynchronously
 * as EventBus events rather than return values. The list fetches first make sure the "ContactsL"
 * realtime listener is registered, then call getData, which adds a listenerName query only when
 * that listener is usable. Each parsed page is stamped with its request type, URL and queries,
 * then posted; a successful page is also followed by an EventRealtimeActive, which getRefresh can
 * later reuse to repeat the same request. Paging follows the server's next link, and
 * setRealtimeOnRange re-sends a page's query with a new offset. Search, phone-number lookup and
 * contact import post their own event types.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Contacts {

    /**
     * Page size sent as "length" by getData, and added to a prev link's offset in
     * setRealtimeOnRange.
     */
    public static final int LENGTH = 50;

    /**
     * Request kinds copied onto every posted Contacts and EventRealtimeActive; getRefresh compares
     * them to decide which stored URL to repeat.
     */
    public static final int TYPE_REQUEST_ALL = 0;
    public static final int TYPE_REQUEST_FAVORITES = 1;
    public static final int TYPE_REQUEST_VIP = 2;
    public static final int TYPE_SEARCH_ONALL = 3;

    private final static String URL_FAVORITE = ConstsRest.V2_BASE_DIRECTORY + "favorites/contacts";
    private final static String URL_ALL = ConstsRest.V2_BASE_DIRECTORY + "all/contacts";
    private final static String URL_VIP = ConstsRest.V2_BASE_DIRECTORY + "vip/contacts";

    /**
     * items, count, next and prev are filled by Gson from the response body by field name; the
     * fields below them are set in code after parsing.
     */
    public Contact[] items;
    public int count;
    public String next = null;
    public String prev = null;
    public String current = null;
    public boolean isRefresh = false;
    public Map<String, String> queries = null;

    /**
     * Set when parsing or the network call fails; such an object has null items and is still
     * posted, so subscribers must check this flag first.
     */
    public boolean failedFetch = false;
    public int typeRequest = -1;
    /**
     * False only for pages requested through getNext.
     */
    public boolean isInitialRequest = true;

    /**
     * Offset-based search that posts a SearchResult instead of a Contacts. Both the parse-failure
     * path and the network-error path still post a result with failedFetch set, and in those cases
     * offset stays at 0.
     */
    private static void getSearchData(final Context context, final String search, final int length, final int offset, final boolean isLoadMoreResultsSearch, final boolean addListenerName) {

        Map<String, String> queries = new HashMap<>();
        queries.put("length", Integer.toString(length));
        queries.put("offset", Integer.toString(offset));
        queries.put("search", search);

        // Added only when the caller knows the "ContactsL" listener is ready or was just
        // registered.
        if (addListenerName)
            queries.put("listenerName", "ContactsL");

        RestClient.getInstance().executeGet(context, URL_ALL, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                SearchResult searchResult = new SearchResult();
                try {
                    searchResult.contacts = new Gson().fromJson(body, Contacts.class);
                    searchResult.offset = offset;
                } catch (JsonSyntaxException e) {
                    searchResult.contacts = new Contacts();
                    searchResult.contacts.failedFetch = true;
                }
                searchResult.isLoadMoreResultsSearch = isLoadMoreResultsSearch;
                EventBus.getDefault().post(searchResult);
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                SearchResult searchResult = new SearchResult();
                searchResult.contacts = new Contacts();
                searchResult.contacts.failedFetch = true;
                searchResult.isLoadMoreResultsSearch = isLoadMoreResultsSearch;
                EventBus.getDefault().post(searchResult);
            }
        });
    }

    /**
     * When isNextRequest is true, url is a server next link that already carries its query, so no
     * parameters are added and both length and listenerName are left out.
     */
    private static void getData(final Context context, final String url, boolean addListenerName, final int typeRequest, final boolean isNextRequest, final String search) {

        Map<String, String> queries = new HashMap<>();
        if (!isNextRequest) {
            if (addListenerName)
                queries.put("listenerName", "ContactsL");

            if (!TextUtils.isEmpty(search))
                queries.put("search", search);
            queries.put("length", Integer.toString(LENGTH));
        }
        // An empty map is stored as null, so pages reached through getNext keep queries == null,
        // while executeGet still receives the empty map.
        final Map<String, String> finalQueries = queries.size() > 0 ? queries : null;

        RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                Contacts contacts;
                try {
                    contacts = new Gson().fromJson(body, Contacts.class);
                    contacts.typeRequest = typeRequest;
                    contacts.current = url;
                    contacts.queries = finalQueries;
                    contacts.isInitialRequest = !isNextRequest;
                } catch (JsonSyntaxException e) {
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = typeRequest;
                    contacts.isInitialRequest = !isNextRequest;
                    Logger.w("Unexpected error parsing contacts. " + e.getStackTrace());
                }

                EventBus.getDefault().post(contacts);
                // Posted only after a successful response, so a later getRefresh can repeat
                // exactly this URL and query set; neither error path posts it.
                EventBus.getDefault().post(new EventRealtimeActive(url, finalQueries, typeRequest));
            }

            @Override
            public void onError(Exception e) {
                // On network failure current and queries stay null, so this object cannot serve as
                // the source for getRefresh.
                Logger.i("Error get Contacts. " + e);
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                contacts.typeRequest = typeRequest;
                contacts.isInitialRequest = !isNextRequest;
                EventBus.getDefault().post(contacts);
            }

        });
    }

    /**
     * The data request always waits for the listener outcome. After a successful registration, or
     * when the listener is already ready, listenerName is sent; after a failed registration the
     * request goes out without it.
     */
    private static void fetch(final Context context, final String url, final int typeRequest, final String toSearch) {

        RealtimeListeners rl = ((App) context.getApplicationContext()).getRealtimeListeners();

        if (!rl.isListenerReady("ContactsL")) {
            rl.addListener("ContactsL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getData(context, url, true, typeRequest, false, toSearch);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("RealTime on contact is not effective: " + reason);
                    getData(context, url, false, typeRequest, false, toSearch);
                }
            });
        } else {
            getData(context, url, true, typeRequest, false, toSearch);
        }
    }

    public static void fetchFavorites(final Context context) {
        fetch(context, URL_FAVORITE, TYPE_REQUEST_FAVORITES, null);
    }

    public static void fetchVip(final Context context) {
        fetch(context, URL_VIP, TYPE_REQUEST_VIP, null);
    }

    public static void fetchAll(final Context context) {
        fetch(context, URL_ALL, TYPE_REQUEST_ALL, null);
    }

    /**
     * Records the URL, queries and request type of the last successful list request, for
     * getRefresh and for callers of setRealtimeOnRange.
     */
    public static class EventRealtimeActive {
        final String url;
        final Map<String, String> queries;
        final int typeRequest;

        public EventRealtimeActive(String url, Map<String, String> queries, int typeRequest) {
            this.url = url;
            this.queries = queries;
            this.typeRequest = typeRequest;
        }
    }

    /**
     * Null-safe: a null page counts as having no next page.
     */
    public static boolean hasNext(Contacts contacts) {
        return contacts != null && contacts.next != null;
    }

    /**
     * Without a next link it posts a failed Contacts whose typeRequest is still -1 and
     * isInitialRequest is still true, so subscribers are always answered.
     */
    public static void getNext(final Context context, Contacts contacts) {
        if (!hasNext(contacts)) {
            Contacts contactsTmp = new Contacts();
            Logger.w("WT?  next cannot be executed on null !");
            contactsTmp.failedFetch = true;
            EventBus.getDefault().post(contactsTmp);
            return;
        }
        // The next link is relative, so the router prefix is prepended before the GET.
        String nextUrl = "/restletrouter/" + contacts.next;
        getData(context, nextUrl, false, contacts.typeRequest, true, null);
    }

    /**
     * Repeats a list request and marks the result isRefresh. currentContacts must be non-null,
     * since every branch reads it.
     */
    public static void getRefresh(final Context context, final Contacts currentContacts, EventRealtimeActive realtimeActive) {

        String url;
        Map<String, String> queries;
        final int typeRequest;

        // The realtime event is used only when its type matches. Example: the current page is
        // TYPE_REQUEST_VIP and the event is TYPE_REQUEST_ALL, so currentContacts.current and
        // currentContacts.queries are reused instead.
        if (realtimeActive == null || realtimeActive.typeRequest != currentContacts.typeRequest) {
            url = currentContacts.current;
            queries = currentContacts.queries;
            typeRequest = currentContacts.typeRequest;
        } else {
            url = realtimeActive.url;
            queries = realtimeActive.queries;
            typeRequest = realtimeActive.typeRequest;
        }
        final String finalUrl = url;
        final Map<String, String> finalQueries = queries;

        RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                Contacts contacts;
                try {
                    contacts = new Gson().fromJson(body, Contacts.class);
                    contacts.typeRequest = typeRequest;
                    contacts.current = finalUrl;
                    contacts.queries = finalQueries;
                    contacts.isRefresh = true;
                } catch (JsonSyntaxException e) {
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = typeRequest;
                    contacts.isRefresh = true;

                    Logger.w("Unexpected error parsing contacts. " + e.getStackTrace());
                }
                EventBus.getDefault().post(contacts);
                EventBus.getDefault().post(new EventRealtimeActive(finalUrl, finalQueries, typeRequest));
            }

            @Override
            public void onError(Exception e) {
                Logger.i("Error get Contacts. " + e);
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                // In both branches this equals the typeRequest chosen above, because the else
                // branch runs only when the two types match.
                contacts.typeRequest = currentContacts.typeRequest;
                contacts.isRefresh = true;
                EventBus.getDefault().post(contacts);
            }
        });

    }

    /**
     * This variant goes through fetch and getData, so results arrive as Contacts tagged
     * TYPE_SEARCH_ONALL with page size LENGTH, not as SearchResult.
     */
    public static void fetchSearch(final Context context, final String search) {
        fetch(context, URL_ALL, TYPE_SEARCH_ONALL, search);

    }

    /**
     * Rebuilds the query of lastRequest's next link, or else its prev link, with a new offset and
     * sends it again. Success is logged as realtime installed and posts an EventRealtimeActive for
     * the new range.
     */
    public static void setRealtimeOnRange(final Context context, final Contacts lastRequest, final int offset) {
        final Map<String, String> queries = new HashMap<>();

        if (lastRequest == null) {
            Logger.i("Contact is null. discard");
            return;
        }

        // With neither link present, nothing is sent.
        String uriString = lastRequest.next != null ? lastRequest.next : lastRequest.prev;
        if (uriString == null) {
            Logger.d("Realtime already installed");
            return;
        }

        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (Exception e) {
            Logger.w("URI invalid " + e.getMessage());
        }

        if (uri == null) {
            Logger.d("uri is malformed ? realtime cannot be installed. Unexpected");
            return;
        }

        // getRawQuery returns the still-encoded query, so it is split before each name and value
        // is decoded. Each name=value pair is copied so the same parameters can be sent back with
        // a new offset.
        String query = uri.getRawQuery();
        Logger.d("query" + query);

        String[] listQueryParam;
        if (TextUtils.isEmpty(query))
            listQueryParam = new String[0];
        else
            listQueryParam = query.split("&");

        for (String param : listQueryParam) {
            // A limit of 2 keeps any '=' that appears inside a value as part of that value.
            String[] paramItems = param.split("=", 2);
            queries.put(Uri.decode(paramItems[0]), Uri.decode(paramItems[1]));
        }

        // get offset
        int from = 0, to = 0;
        // A next link's offset is used as is, while a prev link's offset is moved forward by one
        // page. Example: prev offset=0 with length=50 gives from=50 and to=100.
        if (queries.get("offset") != null)
            if (lastRequest.next == null)
                from = Integer.parseInt(queries.get("offset")) + LENGTH;
            else
                from = Integer.parseInt(queries.get("offset"));

        if (queries.get("length") != null) to = from + Integer.parseInt(queries.get("length"));

        // The literal 50 equals LENGTH. Example: from=50 and to=100. With offset=30, the condition
        // 30<50 is true and a request is sent with offset=30. With offset=70, neither test holds,
        // so nothing is sent. Without a length parameter, to stays 0 and a request is always sent.
        if (offset < from || from + 50 > to) {
            queries.put("offset", offset + "");
            // The path of the parsed link is reused under the router prefix, and the rebuilt
            // queries replace its original query.
            final String url = "/restletrouter/" + uri.getPath();

            RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
                @Override
                public void onSuccess(Reader data) {
                    Logger.d("Realtime installed");
                    // The posted event carries the rebuilt queries, including the new offset, and
                    // lastRequest's type.
                    EventBus.getDefault().post(new Contacts.EventRealtimeActive(url, queries, lastRequest.typeRequest));
                }

                @Override
                public void onError(Exception e) {
                    Logger.w("Realtime not installed");
                }
            });
        } else {
            Logger.d("Realtime already installed");
        }
    }

    /**
     * Uses the same listener gate as fetch, but the caller chooses length and offset, and results
     * come back as SearchResult.
     */
    public static void fetchSearch(final Context context, final String search, final int length, final int offset, final boolean isLoadMoreResultsSearch) {
        RealtimeListeners realtimeListeners = ((App) context.getApplicationContext()).getRealtimeListeners();

        if (!realtimeListeners.isListenerReady("ContactsL")) {
            realtimeListeners.addListener("ContactsL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getSearchData(context, search, length, offset, isLoadMoreResultsSearch, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    // The search still runs without listenerName when listener registration fails.
                    getSearchData(context, search, length, offset, isLoadMoreResultsSearch, false);
                    Logger.w("RealTime on contact is not effective: " + reason);
                }
            });
        } else {
            getSearchData(context, search, length, offset, isLoadMoreResultsSearch, true);
        }

    }

    /**
     * Event posted by getSearchData. offset echoes the requested offset only after a successful
     * parse.
     */
    public static class SearchResult {
        public Contacts contacts;
        public boolean isLoadMoreResultsSearch;
        public String nextUri;
        public int offset;
    }

    /**
     * Event posted by fetchSearchNumber; phoneNumber echoes the searched string so subscribers can
     * match the event to their query.
     */
    public static class EventContactByNumberFound {
        public final String phoneNumber;
        public final Contact contactFound;

        public EventContactByNumberFound(String phoneNumber, Contact contact) {
            this.phoneNumber = phoneNumber;
            this.contactFound = contact;
        }
    }

    /**
     * Searches all contacts for the number and posts only the first item returned. Nothing is
     * posted when there is no match, a parse error or a network error, so callers get no event in
     * those cases.
     */
    public static void fetchSearchNumber(final Context context, final String phoneNumber) {
        Map<String, String> queries = new HashMap<>();
        // Only the first of at most two items is used.
        queries.put("length", "2");
        queries.put("offset", "0");
        queries.put("search", phoneNumber);

        RestClient.getInstance().executeGet(context, URL_ALL, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                try {
                    Contacts contactsResult = new Gson().fromJson(body, Contacts.class);
                    if (contactsResult.items != null && contactsResult.items.length > 0) {
                        EventContactByNumberFound eventContactByNumberFound = new EventContactByNumberFound(phoneNumber, contactsResult.items[0]);
                        EventBus.getDefault().post(eventContactByNumberFound);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.w("JSON exception" + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
            }

        });
    }


    /**
     * The listener is removed only when it is already ready; otherwise the call does nothing.
     */
    public static void stopRealtime(Context context) {

        RealtimeListeners rl = ((App) context.getApplicationContext()).getRealtimeListeners();

        if (rl.isListenerReady("ContactsL")) {
            rl.removeListener("ContactsL", null);
        }

    }

    /**
     * Sets externalProvider on the caller's privateInfo object, wraps it as {"privateInfo": ...}
     * and POSTs it to the all-contacts endpoint. The created Contact is posted once, either right
     * away or after the avatar upload finishes, whether that upload succeeds or fails. If the POST
     * fails, nothing is posted.
     */
    public static void importLocalContact(Contact.PrivateInfo privateInfo, String originalUrlPhoto) {

        privateInfo.externalProvider = "Android-Vera";
        Gson gson = new Gson();

        String json = "{\"privateInfo\" :" + gson.toJson(privateInfo) + "}";

        RestClient.getInstance().executePost(App.getAppContext(), URL_ALL, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {

                Contact contact = gson.fromJson(body, Contact.class);
                if (originalUrlPhoto != null) {
                    // originalUrlPhoto is parsed as an Android Uri and uploaded as the new
                    // contact's avatar.
                    AvatarUtils.uploadContactAvatar(App.getAppContext(), contact, Uri.parse(originalUrlPhoto), new RestCallback() {
                        @Override
                        public void onSuccess(Reader body) {
                            if (body != null) {
                                try {
                                    // A malformed body or a missing urlPhoto is caught below, and
                                    // the contact is still posted without a photo.
                                    JsonObject result = new JsonParser().parse(body).getAsJsonObject();
                                    String url = result.get("urlPhoto").getAsString();

                                    if (!TextUtils.isEmpty(url)) {
                                        // This replaces publicInfo with a new object whose only
                                        // field set here is urlPhoto.
                                        contact.publicInfo = new Contact.PublicInfo();
                                        contact.publicInfo.urlPhoto = url;
                                    }
                                } catch (Exception e) {
                                    Logger.w("Error loading import contact picture");
                                }
                            }
                            EventBus.getDefault().post(contact);
                        }

                        @Override
                        public void onError(Exception e) {
                            super.onError(e);
                            // Upload failure still posts the contact, so the import always reports
                            // its result.
                            EventBus.getDefault().post(contact);
                        }
                    });

                } else {
                    EventBus.getDefault().post(contact);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
                super.onError(e);
            }

        });

    }

}
