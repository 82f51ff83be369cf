/*
 * Shows one chat room's messages in one of four modes, chosen by intent extras read in onCreate:
 * the room, search results, a reply thread, or the room scrolled to a given event. onCreate wires
 * the views and the input rules. onStart creates an MtrxRoomMessages loader and asks it to fetch
 * or search. Results arrive as EventBus events in the onMessageEvent overloads, which merge them
 * into mtrxMessageList with day header rows and push that list to the adapter. onStop destroys the
 * loader and empties the list, so each onStart loads from scratch. Audio playback follows one row
 * by its stable adapter id.
 */
package com.galvevik.vera.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.AutoCompleteAdapter;
import com.galvevik.vera.adapters.MtrxRoomMessagesRecyclerViewAdapter;
import com.galvevik.vera.core.mtrx.MtrxMediaPlayer;
import com.galvevik.vera.models.mtrx.MemberHeader;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRoomMessages;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.MtrxTokenizer;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomMessagesActivity extends BaseActivity {


    /**
     * Required extra. Without it, or for a room unknown to MtrxRooms, onCreate returns before the
     * list, swipe and input setup.
     */
    public static final String ROOM_ID = "ROOM_ID";
    public String roomId = null;

    public static final String BUNDLE_KEY_ACTION = "ACTION";
    /**
     * Mode values read from BUNDLE_KEY_ACTION. A bundle without that key yields 0 from getInt and
     * no bundle yields -1. Neither matches a mode, so no top bar, input or loading is set up.
     */
    public static final int ACTION_DISPLAY_ROOM = 100;
    public static final int ACTION_DISPLAY_SEARCH = 101;
    public static final int ACTION_DISPLAY_SUB_THREAD = 102;
    public static final int ACTION_DISPLAY_SINCE_ID = 103;

    /**
     * Can change at run time: SINCE_ID becomes ROOM once the list handler meets the target event.
     */
    public int currentDisplay = -1;
    public String roomName = "";

    MtrxRoomMessages mtrxRoomMessages = null;

    /**
     * The playing audio row. The unique id is what is kept, because positions shift whenever rows
     * or day headers are inserted. getCurrentRowPosition maps the id back to today's position
     * through the adapter.
     */
    int currentRowPosition = 0;
    long currentRowUniqueID = 0;
    MtrxMediaPlayer mMediaPlayer;
    SwipeRefreshLayout mSwipeRefreshLayout;



    RecyclerView recyclerView;
    LinearLayoutManager mLinearLayoutManager;
    MtrxRoomMessagesRecyclerViewAdapter adapter;
    List<MtrxMessage> mtrxMessageList;
    ImageView topBarAvatar;
    TextView topBarLabel;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Last seen keyboard state. It makes the scroll to the bottom happen once per opening, not on
     * every layout pass.
     */
    AtomicBoolean keyboardOpen = new AtomicBoolean();
    MultiAutoCompleteTextView messageEditText;
    /**
     * Stays null until the MembersList event arrives.
     */
    ArrayList<MemberHeader> autoCompleteMembersList;
    /**
     * Saved in onCreateOptionsMenu. The search result handler reads the SearchView query from it,
     * so that menu must exist before results come back.
     */
    Menu topBarMenu = null;
    TextView floatingMessage;
    /**
     * Built once, then re-attached in each onResume through initRecyclerViewListener.
     */
    RecyclerView.OnScrollListener recyclerScrollListener;

    // Search mode.
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    /**
     * Initial query for search mode. onCreateOptionsMenu submits it after a delay.
     */
    String searchText = null;

    // Thread mode.
    public static final String THREAD_ROOT_EVENT_ID = "THREAD_ROOTID";
    public static final String THREAD_REPLYON_EVENT_ID = "THREAD_REPLYONID";
    /**
     * Root of the thread being shown. New messages whose thread root differs are dropped while in
     * thread mode.
     */
    String threadRootEventID = null;


    // Thread scrollTo SInceID
    public static final String EVENT_ID = "EVENT_ID";
    /**
     * Target event for SINCE_ID mode. It is cleared once the list handler finds it.
     */
    private String eventId = null;
    private String replyOnEventId = null;
    /**
     * Stays null until a loaded thread page contains replyOnEventId. Sending in thread mode passes
     * it to replyTo.
     */
    private MtrxMessage messageToReplyOn = null;

    private MtrxPopupMemberActions mtrxPopupMemberActions = null;
    /**
     * Put on this activity's own intent after an image or file is sent. The next onStart consumes
     * and removes it.
     */
    public static final String START_BY_ON_ACTIVITY_RESULT = "BY_ACTIVITY_RESULT";
    /**
     * True for one list event after a send. That list event then leaves the loading popup up, and
     * the arriving media message hides it.
     */
    private boolean waitNextEventLoadImage = false;
    /**
     * Static, so these are shared by all instances. startedCount counts instances between onStart
     * and onStop. For example, with two started instances the count is 2, and after one stops it
     * is 1, so the flag stays true.
     */
    private static boolean isActivityForeground=false;
    private static int startedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_messages);
        Ui.setupToolBar(this, R.id.toolbar_subpage);


        topBarLabel = findViewById(R.id.label);
        topBarAvatar = findViewById(R.id.profilePic);

        recyclerView = findViewById(R.id.room_messages_list);
        mSwipeRefreshLayout =  findViewById(R.id.swipeRefreshLayout);


        messageEditText = findViewById(R.id.message_edit_text);
        floatingMessage = findViewById(R.id.floating_message);

        Bundle savedData = getIntent().getExtras();
        // A missing bundle gives -1. A bundle without the key gives 0 and matches no mode.
        currentDisplay = (savedData != null) ? savedData.getInt(BUNDLE_KEY_ACTION) : -1;
        roomId = (savedData != null) ? savedData.getString(ROOM_ID, null) : null;

        if (roomId == null) {
            Logger.w("Unexpected Error. Room Id is null ");
            return;
        }

        // An unknown room also stops setup. onStart later finishes the screen when the loader
        // reports the room missing.
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        if (room == null) {
            Logger.w("Unexpected Error. Room does not exists." + roomId);
            return;
        }
        // Only the current mode's extras are read. savedData is non-null here because roomId came
        // from it.
        switch (currentDisplay) {
            case ACTION_DISPLAY_SEARCH:
                searchText = savedData.getString(SEARCH_TEXT);
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                threadRootEventID = savedData.getString(THREAD_ROOT_EVENT_ID);
                replyOnEventId = savedData.getString(THREAD_REPLYON_EVENT_ID);
                break;
            case ACTION_DISPLAY_SINCE_ID:
                eventId = savedData.getString(EVENT_ID);
                break;
            default:
                break;
        }
        // The top bar, list, swipe and input are set up only after the room is known to exist.
        setupTopBar(currentDisplay, room);
        setupRecyclerView();
        setupSwipeRefresh();
        setupWritingRules(currentDisplay, room);


    }

    /**
     * Room and since-id modes show the room name and avatar. Direct chats use the circular picture
     * view and group rooms use the plain avatar view. Thread mode shows only a fixed title. Search
     * and unknown modes leave the bar as laid out.
     */
    private void setupTopBar(int currentDisplay, MtrxRoom room) {
        switch (currentDisplay) {
            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:
                roomName = room.name;

                // A non-selected label with END ellipsize truncates long names with an ellipsis
                // instead of scrolling them.
                topBarLabel.setSelected(false);
                topBarLabel.setEllipsize(TextUtils.TruncateAt.END);

                CircleImageView myChatProfilePicture = findViewById(R.id.circle_profilePic);
                if (room.isDirectChat) {
                    // Display profile picture of the other person only
                    Ui.setRoomAvatar(this, myChatProfilePicture, room);
                    myChatProfilePicture.setVisibility(View.VISIBLE);
                } else {
                    Ui.setRoomAvatar(this, topBarAvatar, room);
                    topBarAvatar.setVisibility(View.VISIBLE);
                }
                setToolBarTitle(room.name);
                break;

            case ACTION_DISPLAY_SUB_THREAD:
                setToolBarTitle(getResources().getString(R.string.mtrx_room_messages_reply_title));
                break;
            default:
                Logger.d("No setup top bar");
                break;
        }
    }


    private void setupRecyclerView() {

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mtrxMessageList = new ArrayList<>();
        // The adapter and the event handlers share this same list instance. Handlers change it,
        // then call setData and notifyDataSetChanged.
        adapter = new MtrxRoomMessagesRecyclerViewAdapter(mtrxMessageList, roomId);
        // Stable ids are what setCurrentRowPosition stores through getItemId, so audio rows can be
        // found again after inserts.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, full data set refreshes redraw without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.scrollToPosition(mtrxMessageList.size() - 1);

    }

    /**
     * The listener is created once. Clearing all scroll listeners before adding keeps repeated
     * onResume calls from stacking duplicate listeners.
     */
    private void initRecyclerViewListener() {
        if (recyclerScrollListener==null) {
            recyclerScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    showFloatingMessageListener();
                }
            };
        }
        if (recyclerView==null)
            return;
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    /**
     * Pull-to-refresh loads older pages only in the room and since-id modes. In the other modes
     * any running spinner is stopped and the gesture is disabled.
     */
    private void setupSwipeRefresh() {
        if (currentDisplay == ACTION_DISPLAY_SINCE_ID || currentDisplay == ACTION_DISPLAY_ROOM) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchPreviousMessages();
                }
            });
        } else {
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Setup all rules for writing message in the room.
     *
     * @param currentDisplay Action displayed
     * @param room           A room
     */
    private void setupWritingRules(int currentDisplay, MtrxRoom room) {
        // Setup writting rules
        if (room == null || currentDisplay != ACTION_DISPLAY_ROOM && currentDisplay != ACTION_DISPLAY_SINCE_ID && currentDisplay != ACTION_DISPLAY_SUB_THREAD) {
            // Search mode and unknown modes have no input bar.
            findViewById(R.id.line_bottom_messages).setVisibility(View.GONE);
            findViewById(R.id.im_input_layout).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.im_input_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.line_bottom_messages).setVisibility(View.VISIBLE);

        // A positive value means writing is restricted. Two reasons get an explanatory text. Any
        // other positive reason also hides the bottom line.
        int restriction = room.canIWriteWithReason();
        if (restriction > 0) {
            findViewById(R.id.mtrx_room_message_edit_text).setVisibility(View.GONE);
            if (restriction == MtrxRoom.WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT) {
                ((TextView) findViewById(R.id.textv_notallowedToWirte)).setText(R.string.mtrx_room_direct_cannotWrite);
                findViewById(R.id.textv_notallowedToWirte).setVisibility(View.VISIBLE);
            } else if (restriction == MtrxRoom.WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED) {
                ((TextView) findViewById(R.id.textv_notallowedToWirte)).setText(R.string.mtrx_room_direct_not_joined);
                findViewById(R.id.textv_notallowedToWirte).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.line_bottom_messages).setVisibility(View.GONE);
            // Returning here skips the send, attach, keyboard and text watcher setup. The
            // MembersList handler recreates the activity when writing later becomes allowed while
            // this notice is still shown.
            return;
        }
        // The floating prompt jumps to the last row and hides itself.
        floatingMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatingMessage(false);
                recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
            }
        });

        final ImageView buttonImage = findViewById(R.id.button_image);
        final ImageView buttonFile = findViewById(R.id.button_file);
        // Attach buttons are active only outside thread mode. Image and file replies cannot be
        // sent inside a thread.
        if (currentDisplay != ACTION_DISPLAY_SUB_THREAD) {
            buttonImage.setVisibility(View.VISIBLE);
            buttonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMessage(false);
                    // CropImage's picker returns through onActivityResult with
                    // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(MtrxRoomMessagesActivity.this);
                }
            });
            buttonFile.setVisibility(View.VISIBLE);
            buttonFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMessage(false);
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    // The chooser offers generic openable content plus an audio picker. Both
                    // return under PICK_AUDIO_REQUEST, including files that are not audio.
                    Intent intentAudio = new Intent(Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    intentAudio.setType("*/*");

                    Intent chooser = Intent.createChooser(intent, "Select File");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentAudio});


                    startActivityForResult(chooser, PICK_AUDIO_REQUEST);
                }
            });
        }

        final ConstraintLayout mainContainer = findViewById(R.id.main_container);
        // The keyboard is treated as open when the hidden part of the window exceeds 15% of the
        // root height. For example, with a root height of 2000 and a visible bottom of 1200, 800
        // exceeds 300, so it is open. The scroll to the last message happens only on the
        // closed-to-open transition.
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainContainer.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    if (!keyboardOpen.get()) {
                        keyboardOpen.set(true);
                        if (mtrxMessageList.size() > 0)
                            recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
                    }
                } else {
                    if (keyboardOpen.get()) {

                        keyboardOpen.set(false);
                    }
                }
            }
        };
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);


        Button mSendButton = findViewById(R.id.send_message_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored. Thread mode replies to messageToReplyOn; the other modes
                // send plain text. The list is not touched here: sent messages enter it only
                // through the NewMessage handler.
                if (v != null) {
                    String messageText = messageEditText.getText().toString();

                    if (!TextUtils.isEmpty(messageText)) {
                        FirebaseHandler.logAnalytics(getApplicationContext(), "mtrx_send_message_text");
                        // Send the text message
                        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
                            MtrxRoomMessages.replyTo(roomId, messageToReplyOn,messageText);

                        else
                            MtrxRoomMessages.sendTextMessage(roomId, messageText);

                        messageEditText.setText("");
                    }
                }
            }
        });

        // Setup the text watcher for the message edit text
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Attach buttons are hidden while any text is typed, and always in thread mode.
                buttonImage.setVisibility((s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD) ? View.GONE : View.VISIBLE);
                buttonFile.setVisibility((s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Mention suggestions start after one character. The adapter and tokenizer are set later
        // by the MembersList handler.
        messageEditText.setThreshold(1);

    }

    /**
     * The jump prompt shows when the last row is out of reach. With the first visible row at 10, 8
     * children and 30 rows, 18 < 29, so it shows. With the first visible row at 21, 29 is not <
     * 29, so it hides.
     */
    private void showFloatingMessageListener() {
        if (mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount() < mtrxMessageList.size() - 1) {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_bottom);
            showFloatingMessage(true);
        } else {
            showFloatingMessage(false);
        }
    }

    /**
     * Needs mtrxRoomMessages, which onStart creates in exactly the two modes that have a refresh
     * listener. The loaded page arrives as a MtrxRoomMessagesList event, and that handler stops
     * the spinner. With no older messages, the spinner is stopped at once.
     */
    public void fetchPreviousMessages() {
        if (mtrxRoomMessages.hasOlderMessages())
            mtrxRoomMessages.fetchMessages();
        else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Attaches the members as mention suggestions. If writing is now allowed but the "not allowed"
     * notice is still visible, recreate() rebuilds the screen so setupWritingRules enables the
     * input.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRoom.MembersList autoCompleteMembersList) {
        Logger.in("RCV MembersList");
        if (autoCompleteMembersList == null) {
            Logger.w("No members within this room. Unexpected");
            return;
        }

        this.autoCompleteMembersList = autoCompleteMembersList;
        AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.mtrx_mention_item, this.autoCompleteMembersList);
        messageEditText.setAdapter(autoCompleteAdapter);
        messageEditText.setTokenizer(new MtrxTokenizer());
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        if (room != null) {
            if (room.canIwrite()) {
                if (findViewById(R.id.textv_notallowedToWirte).getVisibility() == View.VISIBLE)
                    recreate();
            }

        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // The pre-increment makes the flag true whenever at least one instance is started.
        isActivityForeground = ++startedCount > 0;
        // The flag is removed as it is read, so only the start right after a send waits for the
        // media message.
        if (getIntent() != null && getIntent().getBooleanExtra(START_BY_ON_ACTIVITY_RESULT, false)) {
            getIntent().removeExtra(START_BY_ON_ACTIVITY_RESULT);
            waitNextEventLoadImage = true;
            Logger.d("Comes from a chooser!!! ");
        } else {
            waitNextEventLoadImage = false;
        }

        if (roomId==null){
            Logger.w("Unexpected roomId is null");
            return;
        }
        MtrxRoom room =MtrxRooms.getRoom(roomId);
        if (room!=null)
            room.getMembers(true);

        // Only since-id mode passes a target event to the loader.
        String evtId = (currentDisplay == ACTION_DISPLAY_SINCE_ID) ? eventId : null;
        switch (currentDisplay) {

            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:

                // The loader is null after every onStop, so each start builds a new one and
                // refetches. A vanished room closes the screen.
                if (mtrxRoomMessages == null) {
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, evtId);
                }
                if (!mtrxRoomMessages.roomExist()) {
                    mtrxRoomMessages = null;
                    finish();
                    return;
                }
                // The popup is hidden by the next list event, unless waitNextEventLoadImage is
                // set.
                PopupLoadInProgress.show(this);
                mtrxRoomMessages.fetchMessages();
                break;

            // Thread pages come back through the list handler, which also picks messageToReplyOn.
            // Search mode loads nothing here; its query comes from the menu.
            case ACTION_DISPLAY_SUB_THREAD:
                if (mtrxRoomMessages == null) {
                    PopupLoadInProgress.show(this);
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, evtId);
                    MtrxRoomMessages.searchThread(roomId, threadRootEventID);
                }
                break;

            default:
                Logger.d("Display not handled at start!");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scroll listener only drives the jump prompt, so it is attached only in room modes.
        if (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID)
            initRecyclerViewListener();

        // Reinit the audio player
        initMediaPlayer();


    }

    @Override
    protected void onPause() {
        // Releases what the screen holds while not in front: the popup, the audio player (nulled
        // so onResume builds a new one) and the refresh spinner.
        super.onPause();
        Logger.in();

        //Hide loading popup in case it is currently displayed
        PopupLoadInProgress.hide();

        // Destroy the media player
        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
            mMediaPlayer = null;
        }

        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.in();
        // Pre-decrement, so the flag stays true while another instance is still started.
        isActivityForeground = --startedCount > 0;
        MtrxPopupMessageAction.hide();
        PopupLoadInProgress.hide();
        if (mtrxPopupMemberActions!=null){
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions=null;
        }

        // Destroying and nulling the loader makes the next onStart build a fresh one. The list is
        // emptied so the next list event refills it from scratch.
        if (mtrxRoomMessages != null) {
            mtrxRoomMessages.destroy(getApplicationContext());
            mtrxRoomMessages = null;
        }
        if (mtrxMessageList!=null){
            mtrxMessageList.clear();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.in();

        if (mMediaPlayer!=null) {
            mMediaPlayer.destroy();
        }
        // After this, handlers that touch mtrxMessageList cannot run on this instance's data.
        mtrxMessageList=null;

        if (recyclerView!=null) {
            recyclerView.destroyDrawingCache();
            recyclerView.clearOnScrollListeners();
            recyclerView=null;
        }

    }


    /*******************
     * OPTIONS MENU
     ********************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.in("Display mode = " + currentDisplay);
        super.onCreateOptionsMenu(menu);
        topBarMenu = menu;
        // Thread mode has no menu.
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
            return true;

        // An unknown room: onCreate set nothing up and onStart closes the screen.
        if (MtrxRooms.getRoom(roomId) == null) return true;
        // Encrypted rooms never offer search.
        boolean isEncrytped = MtrxRooms.getRoom(roomId).isEncrytped;

        getMenuInflater().inflate(R.menu.menu_mtrx_room_messages, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID) {
            menu.findItem(R.id.item_open_settings).setVisible(true);
            if (isEncrytped)
                searchItem.setVisible(false);
            else {
                searchView.setIconified(true);
                // The room view never expands the search field in place. onOptionsItemSelected
                // handles the tap by reopening the screen in search mode.
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        Logger.d("Forbid expand !");
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });

                // Returns before the search-mode branch below.
                return true;
            }

        }

        // Search mode opens with the field expanded and settings hidden. Collapsing the field acts
        // as back, which returns to the room view.
        if (!isEncrytped && currentDisplay == ACTION_DISPLAY_SEARCH) {
            menu.findItem(R.id.item_open_settings).setVisible(false);
            searchView.setIconified(false); //ONLY if we are in SEARCH action mode.
            // Collapse = > onBack
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Set text color in search view
                    EditText editText = searchView.findViewById(R.id.search_src_text);
                    // Applies the toolbar text color from the theme to the search field's text.
                    editText.setTextColor(Ui.getThemeAttrColor(searchView.getContext(), R.attr.themeToolbarTextColor));

                    Logger.d("Allow expand !");
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Ui.hideSoftKeyboard(searchView);
                    onBackPressed();
                    return true;
                }
            });
            searchItem.expandActionView();
            // Set an on text listener to catch the user query
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Each non-empty submit shows the popup and starts a search. Results come back
                    // as MtrxRoomMessagesSearchList, whose handler hides the popup.
                    if (roomId != null && !TextUtils.isEmpty(query)) {
                        PopupLoadInProgress.show(MtrxRoomMessagesActivity.this);
                        MtrxRoomMessages.searchMessages(query, roomId);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
            if (searchText != null && !TextUtils.isEmpty(searchText)) {
                // Activate progress bar before
                PopupLoadInProgress.show(this);
                // The initial query is submitted after one second, with the popup already showing.
                // setQuery with submit true goes through onQueryTextSubmit, the same path as a
                // typed search.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchText, true);
                        Ui.hideSoftKeyboard(searchView);
                    }
                }, 1000);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Settings are opened for a result. RESULT_OK from them finishes this screen in
            // onActivityResult.
            case R.id.item_open_settings: {
                Bundle savedData = new Bundle();
                savedData.putString(ROOM_ID, roomId);
                Intent selfIntent = new Intent(this, MtrxRoomSettingsActivity.class);
                selfIntent.putExtras(savedData);
                startActivityForResult(selfIntent, ROOM_SETTINGS_REQUEST);
                return false;
            }
            case R.id.search: {
                // This task is replaced by a new search-mode screen with no query.
                finishAndRemoveTask();
                NavigateTo.roomMessagesActivitySearchMode(this, roomId, null);
                return false;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Overwride the onBackPressed to handle some specific cases
     */
    @Override
    public void onBackPressed() {

        // Close the soft keyboard, if any
        Ui.hideSoftKeyboard(messageEditText);
        //Search & reply case: No stack. Back means openTheMessages.
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD || currentDisplay == ACTION_DISPLAY_SEARCH) {
            // Search and thread screens are started as their own task with no stack, so back opens
            // the room view instead of popping.
            NavigateTo.roomMessagesActivity(this, roomId);

        } else {
            // In other case let the regular onBacpressed handle the message
            super.onBackPressed();
        }
    }

    /**
     * Replaces this screen with a search-mode screen prefilled with the given query.
     */
    public void searchText(String search) {
        finishAndRemoveTask();
        NavigateTo.roomMessagesActivitySearchMode(this, roomId, search);
    }


    /**********************
     * AUTO COMPLETE
     **********************/

    public ArrayList<MemberHeader> getAutoCompleteMembersList() {
        return autoCompleteMembersList;
    }

    /**********************
     * UTILES
     **********************/



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.MtrxRoomMessagesSearchList<MtrxMessage> list) {
        // Rebuilds the whole list from the results, inserting a day header before each new day.
        // lastTimeStamp starts at 0, so the first message always gets a header unless it falls on
        // the epoch day. For example, messages on Mon 09:00, Mon 17:00 and Tue 08:00 become
        // [H(Mon), m1, m2, H(Tue), m3]. Header timestamps are the message's plus 1 ms.
        Logger.d("RCV search message "+list.size());
        MtrxMessage message ;
        PopupLoadInProgress.hide();
        MenuItem mySearchMenuItem = topBarMenu.findItem(R.id.search);
        SearchView searchView = (SearchView) mySearchMenuItem.getActionView();
        String query = searchView.getQuery().toString();
        // The submitted query is handed to the adapter with the rows; room list loads reset it to
        // null.
        adapter.setQuery(query);
        mtrxMessageList.clear();
        int index = 0;
        long lastTimeStamp = 0;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            message = (MtrxMessage) iterator.next();
            if (!isSameDay(lastTimeStamp, message.timestamp)) {
                // Add day separator with Timestamp+1 to avoid date&time is same.
                mtrxMessageList.add(index, new MtrxMessage(MtrxMessage.TYPE_HEADER, message.timestamp + 1));
                index++;


            }
            lastTimeStamp = message.timestamp;
            mtrxMessageList.add(index, message);
            index++;
        }
        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.DeletedMessage data) {
        Logger.d("RCV delete message");
        if (data!=null) {
            MtrxMessage message;
            // Removes the row whose id equals the redacted event id, then returns at once.
            // Continuing the iterator after List.remove would throw
            // ConcurrentModificationException.
            Iterator iterator = mtrxMessageList.iterator();
            while (iterator.hasNext()) {
                message = (MtrxMessage) iterator.next();
                if (message.id.equals(data.redacts)){
                    try {
                        mtrxMessageList.remove(message);
                        adapter.setData(mtrxMessageList);
                        adapter.notifyDataSetChanged();
                        return;
                    }catch (Exception e){
                        Logger.w("Error : "+e.getLocalizedMessage());
                    }
                }
            }


        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.NewMessage data) {
        if (data==null){
            Logger.d("RCV new message null. discard.");
            return;
        }
        Logger.d("RCV new message "+data.msg.id);
        // Search results are a fixed snapshot, so live messages are ignored.
        if (currentDisplay == ACTION_DISPLAY_SEARCH) {
            Logger.d("Search mode.  new message discarded.");
            return;
        }
        // Check if is a reply and is a reply to the current thread
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD && (data.msg.repliedThread == null || !threadRootEventID.equals(data.msg.repliedThread.root.eventId))) {
            Logger.d("Thread mode. new message discarded - not related to this thread.");
            return;
        }

        // Check if scrollbar is at the bottom;
        boolean isAtTheBottom = false;
        // At the bottom means the visible rows reach the item count. For example, with 50 items,
        // the first visible row at 42 and 8 children, 42 + 8 = 50.
        if (mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount() == mLinearLayoutManager.getItemCount())
            isAtTheBottom = true;

        // Empty room .
        if (mtrxMessageList.size() == 0) {
            // Init room with date
            mtrxMessageList.add(new MtrxMessage(MtrxMessage.TYPE_HEADER, data.msg.timestamp+1));
            // Add message
            mtrxMessageList.add(data.msg);
        } else if (isSameDay(mtrxMessageList.get(mtrxMessageList.size() - 1).timestamp, data.msg.timestamp)) {
            // Room with older messages : same day
            mtrxMessageList.add(data.msg);

        } else {
            // Room with older messages : not same day
            mtrxMessageList.add(new MtrxMessage(MtrxMessage.TYPE_HEADER, data.msg.timestamp+1));
            mtrxMessageList.add(data.msg);

        }

        // Media messages hide the popup kept up after an image or file send.
        if (data.msg.type==MtrxMessage.TYPE_AUDIO || data.msg.type==MtrxMessage.TYPE_IMAGE || data.msg.type==MtrxMessage.TYPE_FILE) {
            PopupLoadInProgress.hide();
        }

        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
        // No scrollbarBottom
        if (!isAtTheBottom) {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_new_message);
            showFloatingMessage(true);
        } else {
            recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.MtrxRoomMessagesList<MtrxMessage> list) {
        // Handles room pages, older pages from pull-to-refresh, and thread pages. Rows of each
        // page are inserted at the front of the list, in order.
        Logger.d("RCV messages List " + list.size());
        adapter.setQuery(null);
        // Right after a send, the popup stays up until the media message itself arrives.
        if (!waitNextEventLoadImage) {
            PopupLoadInProgress.hide();
        }
        waitNextEventLoadImage = false;
        // An empty page ends refreshing. In thread mode it also hides the input.
        if (list.size() == 0) {
            //No more older messages
            Logger.d("No messages !");
            mSwipeRefreshLayout.setRefreshing(false);
            if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
                findViewById(R.id.mtrx_room_message_edit_text).setVisibility(View.GONE);
            return;
        }


        // Check if first day of the list is same as the last in mtrxMessageList
        int index = 0;
        long lastTimeStamp = 0;
        MtrxMessage message;
        int indexCurrentEventId = -1;

        // If the current first row is a header for a day that this page also covers, it is dropped
        // so the day is not split. For example, existing [H(Tue), t1] plus a page [m(Mon), m(Tue
        // 07:00)] gives [H(Mon), m, H(Tue), m(Tue07), t1].
        if (mtrxMessageList.size() > 0
                && mtrxMessageList.get(0).type == MtrxMessage.TYPE_HEADER
                && (isSameDay(mtrxMessageList.get(0).timestamp, list.get(0).timestamp)
                || isSameDay(mtrxMessageList.get(0).timestamp, list.get(list.size()-1).timestamp))){

            mtrxMessageList.remove(0);
        }


        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            message = (MtrxMessage) iterator.next();
            // lastTimeStamp starts at 0, so the page's first message gets a header, as in the
            // search handler.
            if (!isSameDay(lastTimeStamp, message.timestamp)) {
                // Add day separator with Timestamp+1 to avoid date&time is same.
                mtrxMessageList.add(index, new MtrxMessage(MtrxMessage.TYPE_HEADER, message.timestamp + 1));
                index++;
            }

            lastTimeStamp = message.timestamp;
            mtrxMessageList.add(index, message);

            // Check if Reply
            if (currentDisplay==ACTION_DISPLAY_SUB_THREAD && message.id.equals(replyOnEventId)){
                messageToReplyOn =message;
            }

            // Check if evt_id;
            if (currentDisplay==ACTION_DISPLAY_SINCE_ID && eventId.equals(message.id)){
                currentDisplay=ACTION_DISPLAY_ROOM;
                eventId=null;
                indexCurrentEventId=index;
            }
            index++;
        }

        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
        // A pull-to-refresh load keeps the user's position. Other loads scroll to the target
        // event, or to the last row when no target was found.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if (indexCurrentEventId==-1)
                indexCurrentEventId=mtrxMessageList.size()-1;
            recyclerView.scrollToPosition(indexCurrentEventId);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom data) {
        // Room changes refresh the title and the plain avatar view, only in the room modes.
        if (data != null && (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID)) {
            setToolBarTitle(data.name);
            Ui.setRoomAvatar(this, topBarAvatar, data);
        }
    }


    /**
     * Compares calendar dates in the default time zone. For example, 23:59 and 00:01 the next day
     * give false.
     */
    private boolean isSameDay(long t1, long t2) {

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(t1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(t2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

    }

    public String getRoomId() {
        return roomId;
    }

    public void setToolBarTitle(String title) {
        topBarLabel.setText(title);
    }


    /*****************************
     * MEDIA PLAYER
     **************************/


    public MtrxMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }


    /**
     * Returns the current row's position through the adapter's id lookup. Callers treat a negative
     * result as "no such row".
     */
    public int getCurrentRowPosition() {
        return adapter.getItemPosition(getCurrentRowUniqueID());
    }

    /**
     * A non-negative position stores that row's stable id. A negative position clears the id to 0.
     */
    public void setCurrentRowPosition(int position) {
        if (position >= 0) {
            currentRowPosition = position;
            setCurrentRowUniqueID( adapter.getItemId(currentRowPosition));
            return;
        }
        setCurrentRowUniqueID(0);
    }

    public long getCurrentRowUniqueID() {
        return currentRowUniqueID;
    }

    public void setCurrentRowUniqueID(long currentRowUniqueID) {
        this.currentRowUniqueID = currentRowUniqueID;
    }


    /**
     * Creates a player only when none exists, so repeated calls keep the same one.
     */
    public void initMediaPlayer() {
        if (mMediaPlayer == null)
            mMediaPlayer = new MtrxMediaPlayer();

    }

    /**
     * Progress ticks for the audio row whose id is in the event. If the row is no longer in the
     * adapter, playback stops. An off-screen row has no holder, so nothing is drawn and playback
     * goes on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ChangingEvent data) {

        if (adapter.getItemPosition(data.getId()) >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.getItemPosition(data.getId()));
            if (holder != null) {
                int duration = data.getDuration();
                String maxDuration;
                // Under one second shows "00:00". Otherwise whole seconds are formatted, for
                // example 65400 ms becomes 65 s.
                if (data.getDuration() < 1000)
                    maxDuration = "00:00";
                else
                    maxDuration = Date.getDurationOnlyNumbers(duration / 1000);

                holder.maxDuration.setText(maxDuration);

                int position = data.getPosition();


                holder.playButton.setChecked(true);
                holder.playerlBar.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);

                holder.seekBar.setMax(duration);
                holder.seekBar.setProgress(position);

                // The previous time text stays until the position reaches one second.
                String currentTime = holder.currentTime.getText().toString();
                if (position >= 1000)
                    currentTime = Date.getDurationOnlyNumbers(position / 1000);
                holder.currentTime.setText(currentTime);
                // Once the position reaches the track length, the row's toolbar is reset.
                if (holder.seekBar.getMax() > 0 && position >= holder.seekBar.getMax()) {
                    // Sound finished
                    holder.resetTimeToolBar();
                }
            }

        } else {
            stopMedia();
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.MediaData data) {

        Logger.d("RCV MediaData");
        // Initializes the current row's time bar with the track duration, or stops playback when
        // that row is gone.
        if (getCurrentRowPosition() >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition());
            if (holder != null) {
                holder.initTimeToolBar(data.getDuration());
            }
        } else {
            stopMedia();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ResetMedia data) {

        Logger.d("RCV ResetMedia");
        // Resets only when a current row still exists.
        if (getCurrentRowPosition() >= 0) {
            resetMedia();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.Download data) {
        // Only audio downloads act here. They start playing under the current row id, and only
        // while a player exists.
        if (data.filePath != null) {


            switch (data.messageType) {
                case MtrxMessage.TYPE_AUDIO:
                    // Start playing the audio message
                    if (mMediaPlayer != null)
                        mMediaPlayer.play(data.filePath, getCurrentRowUniqueID());
                    break;
            }
        }
    }

    /**
     * The row id must be stored before the download starts, because the Download handler plays
     * under whatever id is current when the file arrives.
     */
    public void playMedia(MtrxMessage message, long currentRowUniqueID) {
        setCurrentRowUniqueID(currentRowUniqueID);
        MtrxMessage.downloadAudio(message, getApplicationContext());
    }

    public void stopMedia() {
        if (mMediaPlayer != null)
            mMediaPlayer.stop();
    }

    /**
     * Resets the row's time bar if it is on screen, then clears the current row.
     */
    public void resetMedia() {

        if (getCurrentRowPosition() >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition());
            if (holder != null)
                holder.resetTimeToolBar();
            setCurrentRowPosition(-1);
        }

    }


    public void showFloatingMessage(boolean display) {
        // INVISIBLE keeps the view's layout space, so hiding the prompt does not shift the layout.
        floatingMessage.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
    }

    public void shareFile(MtrxMessage message) {
        Logger.in();
        // Shows the loading popup before handing the message to MtrxMessage.shareFile.
        PopupLoadInProgress.show(this);
        MtrxMessage.shareFile(this, message,false);
    }

    public int getMyPowerLevel() {
        if (roomId!=null){
            MtrxRoom room = MtrxRooms.getRoom(roomId);
            if (room!=null){
                return room.getMyPowerLevel();
            }
        }
        // Returns 0 when the room id or the room is unknown.
        return 0;
    }

    /**
     * Static, so it is shared by all instances. It is true while any instance is between onStart
     * and onStop.
     */
    public static boolean isActivityForeground(){
        return isActivityForeground;
    }

    /**
     * Created on first use. onStop destroys and clears it.
     */
    public MtrxPopupMemberActions getMtrxPopupMemberActions() {
        if (mtrxPopupMemberActions==null)
            mtrxPopupMemberActions=new MtrxPopupMemberActions();
        return mtrxPopupMemberActions;
    }


    /**
     * Request codes for the settings screen and the file chooser. onActivityResult tests each code
     * independently, so they must differ from CropImage's codes.
     */
    private final static int ROOM_SETTINGS_REQUEST = 3;
    private final static int PICK_AUDIO_REQUEST = 2;

    /**
     * Static, so the picked image survives until the static permission handler can start the crop.
     */
    private static Uri mCropImageUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.in();
        // Check if coming from settings => Back to Home
        if (requestCode == ROOM_SETTINGS_REQUEST && resultCode == RESULT_OK) {
            finish();
        }

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try{
                // A picked image goes straight to cropping, or first through a storage permission
                // request when CropImage says one is needed. Failures are only logged.
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // Check specifically that we have permissions to read external storage.
                if (imageUri != null) {
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        mCropImageUri = imageUri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        // no permissions required or already granted, can start crop image activity
                        startCropImageActivity(this, imageUri);
                    }
                }

            }catch (Exception e){
                Logger.w("ERROR : "+e.getMessage());
            }
        }
        // A successful crop sends the image with its crop rectangle and sets the intent flag, so
        // the next onStart waits for the media message. A crop error is shown in a popup.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = result.getUri();
                if (uri != null){
                    getIntent().putExtra(START_BY_ON_ACTIVITY_RESULT,true);
                    MtrxRoomMessages.sendImageMessage(roomId,uri,result.getCropRect());
                }
                else
                    Logger.w("Unexpected error retrieving image URL to send.");

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                ErrorManager.showPopup(this, result.getError().getMessage(), null, ErrorManager.ErrorLevel.ERROR);

            }
        }

        // A file is sent only when it has a URI and a non-empty MIME type from the content
        // resolver.
        if (requestCode == PICK_AUDIO_REQUEST && resultCode == RESULT_OK && data != null) {

            Uri selectedFileUri = data.getData();
            Logger.d("Pick file " + selectedFileUri);

            // On l'envoi normalement.
            if (selectedFileUri == null)
                return;
            String type = getContentResolver().getType(selectedFileUri);
            if (TextUtils.isEmpty(type))
                return;
            getIntent().putExtra(START_BY_ON_ACTIVITY_RESULT,true);
            MtrxRoomMessages.sendFileMessage(roomId, selectedFileUri,type);
        }

    }


    /**
     * Start crop image activity for the given image.
     */
    private static void startCropImageActivity(Context context, Uri imageUri) {
        // The context must be an Activity, because the cast fails otherwise.
        Activity activity = (Activity) context;
        CropImage.activity(imageUri).start(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards to the static handler with this activity as context.
        onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Handle result of the picked image permissions
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // Starts the crop only when the first requested permission was granted and a picked image
        // is stored.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(context, mCropImageUri);
            }
        }
    }
}
