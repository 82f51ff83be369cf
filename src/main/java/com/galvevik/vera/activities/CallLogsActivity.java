/*
 * Shows the call history in a vertical list that loads pages of fifty entries through
 * CallLogs.fetch. Each page comes back as a CallLogs event, and the event's count and offset place
 * its items in the adapter. A select-all checkbox and a delete button build a set of call history
 * ids in the adapter. After confirmation, those ids are sent to CallLogs.delete. A successful
 * DeleteStatus event rebuilds the adapter and loads again from the start. mSavedRangeStart and
 * mSavedRangeEnd record the last requested window, and the scroll listener, onStart and the delete
 * refresh all share them.
 */
package com.galvevik.vera.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.models.CallLog;
import com.galvevik.vera.models.CallLogs;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogsActivity extends BaseActivity {

    /**
     * The page size. It is used for the fetch count, for the saved window and for the scroll
     * listener.
     */
    static final int LOG_RESULT_NR_OF_VALUES = 50;
    RecyclerView mRecyclerView;
    CallLogsRecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    /**
     * The last requested window, which onStart fetches again. For example, after scrolling has
     * requested start 50 and end 100, onStart fetches 50 entries at offset 50.
     */
    int mSavedRangeStart = 0;
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
    CheckBox selectAllItems;
    Button buttonDeleteCall;
    TextView selectAllItemsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_logs);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.history_callhistory_title);

        mRecyclerView = findViewById(R.id.calllogs_recyclerview);
        selectAllItems = findViewById(R.id.select_all_items);
        selectAllItemsLabel = findViewById(R.id.select_all_items_label);
        buttonDeleteCall = findViewById(R.id.button_delete_call);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter and listeners are built once here. reset runs again after each successful
        // delete.
        reset();
    }

    private void reset() {
        mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
        mSavedRangeStart = 0;

        // A range fetches only when it ends past the saved end. For example, with a saved end of
        // 50, a range of 40 to 90 sets start to 40 and end to 90, then fetches 50 entries from 40.
        // A range ending at 50 or earlier fetches nothing, so scrolling back does not fetch again.
        UpdatingRangeRecyclerViewScrollListener lazyScrollLoader = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, LOG_RESULT_NR_OF_VALUES, 0, 10, 0, false) {
            @Override
            public void onLoadRange(Range range) {
                if (mSavedRangeEnd < range.endIndex) {
                    mSavedRangeStart = range.startIndex;
                    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
                    CallLogs.fetch(CallLogsActivity.this, LOG_RESULT_NR_OF_VALUES, range.startIndex);
                }
            }
        };

        // A new adapter on each reset replaces the old one on the list, together with its items
        // and selection.
        mAdapter = new CallLogsRecyclerViewAdapter(lazyScrollLoader, new CallLog(), true);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(lazyScrollLoader);

        // Setting the listener replaces any previous one on the checkbox, so repeated resets do
        // not stack listeners here.
        selectAllItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When checked, the ids of the items the adapter currently holds are collected.
                // Entries not yet loaded are not selected. The Set collapses duplicate ids.
                if(isChecked) {
                    selectAllItemsLabel.setText(R.string.unselect_all);

                    List<CallLog> items = mAdapter.getItems();
                    Logger.d("Select all isChecked ? " + isChecked +
                                  " size call logs " + items.size());

                    Set<String> selections = new HashSet<>();

                    for(CallLog callLog : items) {
                        selections.add(callLog.callHistoryId);
                    }
                    mAdapter.setCallLogsToDeleteList(selections);
                }
                else {
                    // When unchecked, the selection is replaced with an empty set.
                    mAdapter.setCallLogsToDeleteList(new HashSet<String>());
                    selectAllItemsLabel.setText(R.string.select_all);

                }
            }
        });

        buttonDeleteCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With nothing selected, the click does nothing and no dialog opens.
                if(mAdapter.getCallLogsToDeleteList().size() > 0) {
                    confirmDeleteCall();
                }

            }
        });

        selectAllItemsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox fires the checked-change listener above, so the label
                // behaves like the box.
                selectAllItems.setChecked(!selectAllItems.isChecked());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs after onCreate and each time the screen returns. It fetches the saved window,
        // normally 50 entries from mSavedRangeStart.
        CallLogs.fetch(this, mSavedRangeEnd - mSavedRangeStart, mSavedRangeStart);
    }

    private void confirmDeleteCall() {
        // The dialog cannot be dismissed from outside. Only the OK button deletes.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        AlertDialog confirmationDialog = builder
                .setMessage(getString(R.string.history_call_delete_confirmation))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        alertDialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        deleteCAllLogs();
                        alertDialog.dismiss();
                    }
                })
                .create();

        confirmationDialog.show();
    }

    private void deleteCAllLogs() {

        // For example, with 30 items loaded: 30 selected takes the first branch, 5 selected takes
        // the second, and 0 selected takes neither.
        List<CallLog> items = mAdapter.getItems();
        Set<String> callLogsAtPosition = mAdapter.getCallLogsToDeleteList();

        // Only the sizes are compared: when every loaded item is selected, the loaded items are
        // deleted by id, so entries not yet loaded are kept.
        if(items.size() == callLogsAtPosition.size()){

            Logger.d("Will delete all calss "
                         + items.size()
                         + " /"
                         + callLogsAtPosition.size()
                         + " isAllSelected ? "
                         + selectAllItems.isChecked());

            // Reset UI
            buttonDeleteCall.setVisibility(View.INVISIBLE);

            // Hiding the button blocks another delete until a DeleteStatus event makes it visible
            // again.
            CallLogs.delete(this, callLogsAtPosition.toArray(new String[0]));
        }
        else if(callLogsAtPosition.size() > 0) {

            // Reset UI
            buttonDeleteCall.setVisibility(View.INVISIBLE);

            CallLogs.delete(this, callLogsAtPosition.toArray(new String[0]));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(final CallLogs event) {
        // A failed fetch changes nothing on screen.
        if (!event.failedFetch) {
            // An empty result closes the screen. finish does not return early, so the empty list
            // still reaches the adapter below.
            if(event.items.length == 0){
                finish();
            }
            // The event's count and offset decide where these items go in the adapter's range.
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(event.items)),
                                       event.count, event.offset
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(final CallLogs.DeleteStatus event) {

        // Reset UI
        buttonDeleteCall.setVisibility(View.VISIBLE);

        // On failure only the button comes back, and the selection is kept. On success reset sets
        // mSavedRangeStart to 0, so the fetch below asks for 50 entries from offset 0.
        if(event.success) {
            Logger.d("RCV delete status OK");
            reset();
            CallLogs.fetch(this, LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
        }
    }
}
