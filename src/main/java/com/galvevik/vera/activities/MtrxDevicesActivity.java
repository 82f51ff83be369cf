/*
 * Lists the user's chat devices in a vertical RecyclerView. onResume calls MtrxDevices.fetch, and
 * the DevicesList subscriber installs each received list with a fresh adapter. onStop empties the
 * list and drops the view and adapter references, which the subscriber restores on its next
 * delivery. The MtrxDeviceEvent subscriber handles the results of device actions: success fetches
 * the list again and failure shows a warning popup.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.MtrxDevicesRecyclerViewAdapter;
import com.galvevik.vera.models.mtrx.MtrxDevices;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxDevicesActivity extends BaseActivity {

    LinearLayoutManager mLinearLayoutManager;
    RecyclerView recyclerView;
    MtrxDevices.DevicesList mtrxDevicesList;
    MtrxDevicesRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_devices);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_main_devices_menu_item);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // init recycler view
        recyclerView = findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Starts with an empty list so the view has an adapter before any data arrives.
        mtrxDevicesList = new MtrxDevices.DevicesList();
        adapter = new MtrxDevicesRecyclerViewAdapter(mtrxDevicesList, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on each resume refills the list that onStop emptied.
        MtrxDevices.fetch(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check means this clearing runs at most once until the subscriber restores
        // recyclerView. The list is cleared and the adapter notified before both references are
        // dropped.
        if (recyclerView != null) {
            mtrxDevicesList.clear();
            adapter.notifyDataSetChanged();
            recyclerView = null;
            adapter = null;
        }
    }

    /**
     * EventBus
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.DevicesList devicesList) {
        Logger.d("RCV Devices");
        Logger.d("TOTAL " + devicesList.size());

        mtrxDevicesList = devicesList;
        adapter = new MtrxDevicesRecyclerViewAdapter(mtrxDevicesList, this);
        // recyclerView is null after onStop, so it is looked up again before the new adapter is
        // attached.
        if (recyclerView == null) recyclerView = findViewById(R.id.devices_list);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.MtrxDeviceEvent event) {

        // Stop loading popup
        PopupLoadInProgress.hide();

        // The popup is hidden in both cases. Success fetches again so the list reflects the
        // completed action.
        if (!event.isFailed) {
            MtrxDevices.fetch(true);
        } else {
            // Putting the constant first also handles a null error, which falls through to the
            // generic message.
            int message = "isMine".equals(event.error) ? R.string.mtrx_device_error_current : R.string.error_dialog_500;
            ErrorManager.showPopup(App.getAppContext(), message, "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
