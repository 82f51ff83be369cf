/*
 * Hosts the chat list screen, whose list comes from the layout. The activity sets up a toolbar
 * with no back arrow and the istra_chats_title title. It logs a "chat_history_view" analytics
 * event each time the screen starts.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.TextMessagesFragment;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class IstraChatsActivity extends BaseActivity {

    private TextMessagesFragment chatsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_istra_chats);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setupToolBarBackArrowVisible(this, false);

        Ui.setToolbarTitle(this, R.string.istra_chats_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged in onStart rather than onCreate, so every return to the screen is counted.
        FirebaseHandler.logAnalytics(this, "chat_history_view");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
