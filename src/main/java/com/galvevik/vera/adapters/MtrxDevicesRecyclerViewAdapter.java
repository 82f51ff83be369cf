/*
 * Lists the chat account's devices. Each row shows a name, the device id (marked when it is this
 * device) and the last-seen time when known. The delete control opens a confirmation dialog on the
 * hosting activity; confirming dismisses it, shows the progress popup and passes the device id to
 * MtrxDevices.delete.
 */
package com.galvevik.vera.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.mtrx.MtrxDevices;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.mtrx.Utils;

import org.matrix.androidsdk.rest.model.sync.DeviceInfo;

/**
 * Devices of the chat account. Delete asks for confirmation, then signs the device out; the
 * devices screen hides the progress popup when MtrxDeviceEvent arrives.
 */
public class MtrxDevicesRecyclerViewAdapter extends RecyclerView.Adapter<MtrxDevicesRecyclerViewAdapter.DeviceViewHolder> {

    private final MtrxDevices.DevicesList devices;
    private final Activity activity;

    public MtrxDevicesRecyclerViewAdapter(MtrxDevices.DevicesList devices, Activity activity) {
        // A null list is replaced by an empty DevicesList, so getItemCount returns 0 instead of
        // failing.
        this.devices = devices == null ? new MtrxDevices.DevicesList() : devices;
        this.activity = activity;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mxown_item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final DeviceInfo device = devices.get(position);
        // A device without a display name is shown, and named in the delete prompt, by its id.
        final String name = TextUtils.isEmpty(device.display_name) ? device.device_id : device.display_name;
        boolean isMine = MtrxDevices.isMine(device.device_id);
        holder.name.setText(name);
        // Example: for this device with id ABC, the id line reads "ABC - " followed by the
        // current-device string.
        holder.id.setText(isMine ? device.device_id + " - " + activity.getString(R.string.mxown_device_current) : device.device_id);
        // A last_seen_ts of 0 or less is treated as unknown and hides the line.
        if (device.last_seen_ts > 0) {
            holder.lastSeen.setText(activity.getString(R.string.mxown_device_last_seen, Utils.formatDateTimeEvent(device.last_seen_ts)));
            holder.lastSeen.setVisibility(View.VISIBLE);
        } else {
            holder.lastSeen.setVisibility(View.GONE);
        }
        // The dialog is built on the stored activity. Name and device are captured at bind time,
        // so the prompt names the device this row showed when it was bound.
        holder.delete.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.mxown_device_delete_confirm, name))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    PopupLoadInProgress.show(activity);
                    // The adapter's list is not changed here; the row stays until the adapter is
                    // given new data.
                    MtrxDevices.delete(device.device_id);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView id;
        final TextView lastSeen;
        final View delete;

        DeviceViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            id = itemView.findViewById(R.id.device_id);
            lastSeen = itemView.findViewById(R.id.device_last_seen);
            delete = itemView.findViewById(R.id.device_delete);
        }
    }
}
