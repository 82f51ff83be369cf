/*
 * A horizontal bar built in code around an inflated layout. init stores the WindowManager that
 * close later uses to remove the view and applies the given LayoutParams before filling the texts
 * and photo from a Call; setCurrentCall can be called again to refresh them.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.calls.Call;

/**
 * Banner laid over other apps (PreCallFloatingShower) while a GSM call rings and the app is in the
 * background: who is calling, as the directory knows them (photo, name, number). Its close button
 * removes it.
 */
public class PreCallFloating extends LinearLayout {

    private WindowManager windowManager;
    private final ImageView photo;
    private final TextView name;
    private final TextView number;

    public PreCallFloating(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xE0263238);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below find them here.
        LayoutInflater.from(context).inflate(R.layout.precall_floating, this, true);
        photo = findViewById(R.id.precall_floating_photo);
        name = findViewById(R.id.precall_floating_name);
        number = findViewById(R.id.precall_floating_number);
        findViewById(R.id.precall_floating_close).setOnClickListener(v -> close());
    }

    public void init(WindowManager windowManager, WindowManager.LayoutParams params, Call call) {
        this.windowManager = windowManager;
        setLayoutParams(params);
        setCurrentCall(call);
    }

    public void setCurrentCall(Call call) {
        // A null call keeps whatever was shown before.
        if (call == null) {
            return;
        }
        String label = Ui.formatDisplayCallRemoteLabel(call, getContext());
        String remoteNumber = Ui.formatDisplayCallRemoteNumber(call);
        // With no label the number moves to the name line and the second line is cleared, so the
        // number is never shown twice.
        name.setText(label.isEmpty() ? remoteNumber : label);
        number.setText(label.isEmpty() ? "" : remoteNumber);
        Ui.setImageView(getContext().getApplicationContext(), photo, call.displayedPhoto);
    }

    private void close() {
        // Before init windowManager is null, and removeView on a view that is no longer attached
        // would throw, so both are checked.
        if (windowManager != null && isAttachedToWindow()) {
            windowManager.removeView(this);
        }
    }
}
