package com.galvevik.vera.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.mtrx.MtrxSettings;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Chat settings (Settings > messages): hide the membership messages of the rooms, export the
 * room keys to a password protected file in Downloads, import such a file.
 */
public class MtrxGlobalsSettingsActivity extends BaseActivity {

    private static final int REQUEST_IMPORT_KEYS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxown_activity_globals_settings);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mxown_settings_title);

        SwitchCompat hideSystem = findViewById(R.id.settings_hide_system_messages);
        hideSystem.setChecked(MtrxSettings.isSystemMessagesHidden(this));
        hideSystem.setOnCheckedChangeListener((button, checked) -> MtrxSettings.setSystemMessagesHidden(this, checked));

        findViewById(R.id.settings_export_keys).setOnClickListener(v -> exportKeys());
        findViewById(R.id.settings_import_keys).setOnClickListener(v -> {
            if (!checkReady()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.mxown_settings_import_keys)), REQUEST_IMPORT_KEYS);
        });
    }

    private boolean checkReady() {
        if (!MtrxControl.isReady()) {
            ErrorManager.showPopup(this, R.string.mxown_settings_not_ready, "", ErrorManager.ErrorLevel.INFO);
            return false;
        }
        return true;
    }

    private void exportKeys() {
        if (!checkReady()) {
            return;
        }
        // The file is written to the public Downloads folder.
        if (!Permission.checkStoragePermission(this)) {
            Permission.requestStoragePermissions(this);
            return;
        }
        askPassword(password -> {
            PopupLoadInProgress.show(this);
            if (!MtrxControl.exportRoomKeys(password, getString(R.string.mxown_settings_keys_file_name))) {
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(this, R.string.mxown_settings_export_error, "", ErrorManager.ErrorLevel.ERROR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT_KEYS || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final byte[] keys = readFile(data.getData());
        if (keys == null || keys.length == 0) {
            ErrorManager.showPopup(this, R.string.mxown_settings_import_error, "", ErrorManager.ErrorLevel.ERROR);
            return;
        }
        askPassword(password -> {
            PopupLoadInProgress.show(this);
            if (!MtrxControl.importRoomKeys(keys, password)) {
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(this, R.string.mxown_settings_import_error, "", ErrorManager.ErrorLevel.ERROR);
            }
        });
    }

    private byte[] readFile(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.w("Cannot read the keys file " + e.getMessage());
            return null;
        }
    }

    private interface PasswordListener {
        void onPassword(String password);
    }

    /** Asks the password of the key file; an empty one is not accepted. */
    private void askPassword(final PasswordListener listener) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_mtrx_keys_password, null, false);
        final EditText input = view.findViewById(R.id.keys_password);
        new AlertDialog.Builder(this)
                .setTitle(R.string.mxown_settings_keys_password)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String password = input.getText().toString();
                    dialog.dismiss();
                    if (!TextUtils.isEmpty(password)) {
                        listener.onPassword(password);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysExportSuccess event) {
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(this, getString(R.string.mxown_settings_export_done, event.getFileName()), "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysExportError event) {
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(this, R.string.mxown_settings_export_error, "", ErrorManager.ErrorLevel.ERROR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysImportSuccess event) {
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(this, R.string.mxown_settings_import_done, "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysImportError event) {
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(this, R.string.mxown_settings_import_error, "", ErrorManager.ErrorLevel.ERROR);
    }
}
