/*
 * Throttles contact searches so only one fetch runs at a time. setNextSearch stores the latest
 * query and starts it at once if nothing is in flight; otherwise the query waits, and a later one
 * overwrites it. doNextSearch starts the pending fetch through Contacts and sets waiting. A
 * waiting query starts only after stopWaiting is called and then doNextSearch or setNextSearch
 * runs. loadMoreSearchResults pages through the current filter text unless a newer search is
 * pending.
 */
package com.galvevik.vera.core;

import android.content.Context;

import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.utils.Logger;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class ContactSearchHandler {

    /**
     * Page size used for a fresh search.
     */
    private int SEARCH_RESULT_NR_OF_VALUES;
    /**
     * Held weakly; once the context is collected, fetchSearch receives null.
     */
    private WeakReference<Context> mContext;
    private SearchRequestQueue mSearchRequestQueue;
    private String mFilterText = "";

    public ContactSearchHandler(Context context, int searchResultNrOfValues){
        this.SEARCH_RESULT_NR_OF_VALUES = searchResultNrOfValues;
        mContext = new WeakReference<>(context);

        mSearchRequestQueue = new SearchRequestQueue();
    }

    public SearchRequestQueue getQueue() {
        return mSearchRequestQueue;
    }

    public void refreshReadContactPermissions(){
    }

    public void setFilterText(String filterText){

        mFilterText = filterText;
    }

    public String getFilterText(){
        return mFilterText;
    }


    public class SearchRequestQueue {
        // Used to stop and start searching


        boolean waiting = false;
        String nextSearch = null; // the pending search is stored here


        public void stopWaiting(){
            waiting = false;
        }

        public void setNextSearch(String searchString){
            setNextSearch(searchString, true);

        }

        public void setNextSearch(String searchString, boolean resetPosition){
            // queue the searchString
            this.nextSearch = searchString;
            if (!waiting){
                doNextSearch(resetPosition);
            }else {
                Logger.d("queueing search");
            }
        }

        public void doNextSearch(boolean resetPosition) {
            // start a fetch if one is waiting
            if (this.nextSearch != null) {
                if(resetPosition){
                    // reset the list position and its saved state
                    EventBus.getDefault().post(new ResetContactListPositionMessage(true));


                }
                // A fresh search always fetches from offset 0 with the configured page size.
                Contacts.fetchSearch(mContext.get(), this.nextSearch, SEARCH_RESULT_NR_OF_VALUES,0, false);

                this.nextSearch = null;
                // wait for the results before starting another search
                this.waiting = true;
            }

        }

        /**
         * For example, startRange 20 and endRange 40 fetch 20 results from offset 20 for the
         * current filter. An empty filter fetches nothing. While a new search is pending, it posts
         * a position reset that keeps the saved state.
         */
        public void loadMoreSearchResults(int startRange, int endRange){
            if(nextSearch==null){
                String filterText = mFilterText;
                if (filterText.length() > 0) {
                    Contacts.fetchSearch(mContext.get(), filterText, endRange-startRange, startRange,true);
                }
            }else{
                EventBus.getDefault().post(new ResetContactListPositionMessage(false));
            }
        }

        public void loadRangeResult(int startRange, int endRange){


        }
    }
    /**
     * Asks the contact list to reset its position. clearSavedState is true for a fresh search and
     * false when paging is preempted by a pending search.
     */
    public class ResetContactListPositionMessage {

        public boolean clearSavedState;

        ResetContactListPositionMessage(boolean clearSavedState) {
            this.clearSavedState = clearSavedState;
        }
    }
}
