package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings of a room (extra ROOM_ID): name and topic (moderators and up), favorite, members,
 * leave and delete. After a leave or a delete it returns RESULT_OK, which closes the room screen.
 */
public class MtrxRoomSettingsActivity extends BaseActivity {

    private MtrxRoom room;
    private EditText nameText;
    private EditText topicText;
    private View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxown_activity_room_settings);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mxown_room_settings_title);

        final String roomId = getIntent().getExtras() != null
                ? getIntent().getExtras().getString(MtrxRoomMessagesActivity.ROOM_ID) : null;
        room = MtrxRooms.getRoom(roomId);
        if (room == null) {
            Logger.w("Room not found " + roomId);
            finish();
            return;
        }

        nameText = findViewById(R.id.room_settings_name);
        topicText = findViewById(R.id.room_settings_topic);
        saveButton = findViewById(R.id.room_settings_save);
        boolean canEdit = room.getMyPowerLevel() >= MtrxRoom.POWERLEVEL_MODERATOR;
        // A direct chat is named after the other member.
        findViewById(R.id.room_settings_name_layout).setVisibility(room.isDirectChat ? View.GONE : View.VISIBLE);
        nameText.setText(room.name);
        topicText.setText(room.topic);
        nameText.setEnabled(canEdit);
        topicText.setEnabled(canEdit);
        saveButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        };
        nameText.addTextChangedListener(watcher);
        topicText.addTextChangedListener(watcher);
        saveButton.setOnClickListener(v -> save());

        SwitchCompat favorite = findViewById(R.id.room_settings_favorite);
        favorite.setChecked(room.isFavorite());
        favorite.setOnCheckedChangeListener((button, checked) -> {
            room.setFavorite(checked);
            room.isFavorite = checked;
        });

        findViewById(R.id.room_settings_members).setOnClickListener(v -> {
            Intent intent = new Intent(this, MtrxRoomMembersActivity.class);
            intent.putExtra(MtrxRoomMembersActivity.ROOM_ID, room.roomId);
            startActivity(intent);
        });

        View leave = findViewById(R.id.room_settings_leave);
        leave.setVisibility(room.canILeave() ? View.VISIBLE : View.GONE);
        leave.setOnClickListener(v -> confirm(getString(R.string.mxown_room_settings_leave_confirm, room.name), () -> room.leave()));

        View delete = findViewById(R.id.room_settings_delete);
        delete.setVisibility(room.canIdelete() ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> confirm(getString(R.string.mxown_room_settings_delete_confirm, room.name), () -> room.delete()));

        updateSaveButton();
    }

    private void updateSaveButton() {
        String name = nameText.getText().toString().trim();
        boolean nameChanged = !room.isDirectChat && !name.isEmpty() && !name.equals(room.name);
        boolean topicChanged = !topicText.getText().toString().equals(room.topic);
        saveButton.setEnabled(nameChanged || topicChanged);
    }

    private void save() {
        Ui.hideSoftKeyboard(nameText);
        String name = nameText.getText().toString().trim();
        String topic = topicText.getText().toString();
        if (!room.isDirectChat && !name.isEmpty() && !name.equals(room.name)) {
            room.setName(name);
        }
        if (!topic.equals(room.topic)) {
            room.setTopic(topic);
        }
        saveButton.setEnabled(false);
    }

    /** Leave and delete close this screen and the room screen (RESULT_OK). */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    action.run();
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** The room was renamed or its topic changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom updated) {
        if (room == null || !room.roomId.equals(updated.roomId)) {
            return;
        }
        updateSaveButton();
    }
}
