/*
 * Shows one chat thread, chosen by the "chat_id" intent extra, and keeps it current through the
 * shared Otto event bus. A background task replays stored messages into the ChatView. After that,
 * bus events add incoming text, acknowledgements and seen receipts, each carrying a message's chat
 * code and newer status. Outgoing text is shown at once as PENDING and posted to the bus as a
 * SentMessage. Typing and online events share the toolbar's status line, and network and socket
 * events swap the toolbar for a loader. onResume marks this chat as current and asks to track the
 * recipient; onStop undoes both; onDestroy unregisters from the bus.
 */
package com.pelririx.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.dao.AcknowledgeChatDao;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.dao.RecentChatCountDao;
import com.pelririx.app.fragment.ProfileFragment;
import com.pelririx.app.dao.UpdateSeenEventDao;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.model.ReceiveMessage;
import com.pelririx.app.model.SentMessage;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.model.event.NetworkConnectDTO;
import com.pelririx.app.model.event.SocketStatusDTO;
import com.pelririx.app.model.event.incoming.ForwardMessageAcknowledgementEventDTO;
import com.pelririx.app.model.event.incoming.ForwardMessageSeenEventDTO;
import com.pelririx.app.model.event.incoming.ForwardRecipientOnlineEventDTO;
import com.pelririx.app.model.event.incoming.ForwardUserTypingEventDTO;
import com.pelririx.app.model.event.outgoing.MessageSeenEventDTO;
import com.pelririx.app.model.event.outgoing.TrackRecipientOnlineEventDTO;
import com.pelririx.app.model.event.outgoing.UserOnlineEventDTO;
import com.pelririx.app.model.event.outgoing.UserTypingEventDTO;
import com.pelririx.app.model.event.ui.LastMessageStatus;
import com.pelririx.app.prefs.AppState;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ChatListManager;
import com.pelririx.app.service.SocketService;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.ChatView;
import com.pelririx.app.utils.DateUtils;
import com.pelririx.app.utils.Logger;
import com.pelririx.app.utils.ProgressDialogFactory;
import com.pelririx.app.utils.emojilibrary.controller.WhatsAppPanel;
import com.pelririx.app.utils.emojilibrary.model.layout.EmojiCompatActivity;
import com.pelririx.app.utils.emojilibrary.model.layout.WhatsAppPanelEventListener;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Random;

public class ChatActivity extends EmojiCompatActivity implements WhatsAppPanelEventListener {
    private ChatView chatView;
    private Bus eventBus;
    private String chatId;
    private String displayName = null;
    /**
     * Non-null while the other member is typing in this chat. It takes priority over onlineText in
     * the status line, and when both are null the status line is hidden.
     */
    private String typingText = null;
    /**
     * "Online", a last-seen text, or null when the recipient's state is unknown.
     */
    private String onlineText = null;

    private TextView contactNameView;

    private ImageView thumbView;
    private RelativeTimeTextView statusView;
    private RelativeLayout toolbarTextWrapper;
    private RelativeLayout toolbarClick,toolbarLayout,loaderLayout;
    /**
     * Most recent message built in messageReceived; it is overwritten by each incoming message for
     * this chat.
     */
    private ChatMessage currentMessage;
    private ProgressDialog progressDialog;
    private RecentChatCountDao recentChatCountDao;
    private AcknowledgeChatDao messageDao;
    private UpdateSeenEventDao seenMessageDao;
    private LoadMessagesTask loadMessagesTask;
    private ChatProfileDao profileDao;
    private ChatListManager chatListManager;
    private Handler handler;
    /**
     * Set from the "from_scanner" extra; changes the header name lookup and what back does.
     */
    private boolean fromScanner;
    private WhatsAppPanel whatsAppPanel;
    private Toolbar toolbar;
    private ImageView loaderIcon;
    private TextView loaderText;
    /**
     * Guards showLoader and hideLoader so each only acts on a real change of state.
     */
    private boolean loaderShowing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        toolbar = findViewById(R.id.toolbar);
        toolbarLayout = toolbar.findViewById(R.id.toolbarLayout);
        loaderLayout = toolbar.findViewById(R.id.loader_chat);
        loaderIcon = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);
        contactNameView = toolbar.findViewById(R.id.contactName);
        thumbView = toolbar.findViewById(R.id.thumb);

        statusView = toolbar.findViewById(R.id.status);
        toolbarTextWrapper = findViewById(R.id.toolbar_text_wrapper);
        toolbarClick = findViewById(R.id.toolbarClick);
        // The loader starts hidden, so the first showLoader call takes effect.
        loaderShowing=false;
        Glide.with(this).asGif().load(R.mipmap.loader).into(loaderIcon);
        contactNameView.setText("Contact Name");
        statusView.setVisibility(View.GONE);
        ImageView back = toolbar.findViewById(R.id.back);
        back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        eventBus = AppController.bus;
        // Registered here and unregistered only in onDestroy, so bus events keep arriving while
        // the activity is stopped but not yet destroyed.
        eventBus.register(this);

        chatView = findViewById(R.id.chat_view);
        chatId = getIntent().getStringExtra("chat_id");
        progressDialog = ProgressDialogFactory.getProgressDialog(ChatActivity.this);
        Answers.getInstance().logCustom(new CustomEvent("Chat_Activity"));

        displayName = getIntent().getStringExtra("display_name");

        // fromScanner stays false unless the extra is present.
        if(getIntent().getExtras().containsKey("from_scanner"))
            fromScanner = getIntent().getBooleanExtra("from_scanner",false);

        messageDao = AcknowledgeChatDao.getInstance(getApplicationContext());
        profileDao = ChatProfileDao.getInstance(getApplicationContext());
        chatListManager = ChatListManager.getInstance(getApplicationContext());

        GetProfileByChatIdDO profileResultDTO;
        // Profile read synchronously from local storage. With an image link, a 100x100
        // circle-cropped image is loaded; otherwise the anonymous image is shown.
        // getProfileByIdEventReceived can replace it later.
        profileResultDTO = profileDao.getProfileByChatId(chatId);
        if(profileResultDTO!=null && profileResultDTO.getProfileImageLink() != null){
            Glide.with(this).load(AppUtils.getGlideUrl(profileResultDTO.getProfileImageLink(), 100, 100, getApplicationContext())).apply(RequestOptions.circleCropTransform().placeholder(getResources().getDrawable(R.drawable.image))).into(thumbView);

        } else {
            Glide.with(this).load((getResources().getDrawable(R.drawable.anonymous_img))).apply(RequestOptions.circleCropTransform()).into(thumbView);
        }
        recentChatCountDao = RecentChatCountDao.getInstance(getApplicationContext());
        // Opening the chat resets its unread count to zero.
        recentChatCountDao.updateChatCount(chatId, 0);

        if(!fromScanner) {
            contactNameView.setText(displayName);
        } else {
            if(chatListManager.getChat(chatId)!= null)
                contactNameView.setText(chatListManager.getChat(chatId).getDisplayName());
            else
                contactNameView.setText(displayName);
        }
        seenMessageDao = UpdateSeenEventDao.getInstance(getApplicationContext());

        chatView.setOnSentMessageListener(new ChatView.OnSentMessageListener() {

            @Override
            public boolean sendMessage(final ChatMessage chatMessage) {

                // Blank or whitespace-only input is dropped without being shown or sent.
                if (!chatMessage.getMessage().trim().isEmpty()) {

                    // Chat id, current millis and a random long are joined as text, so chat "c7"
                    // at 1234 ms with random -55 gives "c71234-55". Acknowledge and seen events
                    // later refer to the message by this code.
                    String chatCode = chatId + System.currentTimeMillis() + new Random().nextLong();

                    AppUtils.playSendSound(ChatActivity.this);
                    chatMessage.setMessageStatus(ChatMessage.MessageStatus.PENDING);
                    chatMessage.setChatCode(chatCode);
                    chatMessage.setChatId(chatId);
                    chatMessage.setMessage(chatMessage.getMessage().trim());
                    // Shown as PENDING before anything is sent; the bus post below hands the
                    // SentMessage to whichever subscriber delivers it.
                    addMessageToChat(chatMessage);

                    SentMessage sentMessage = new SentMessage();
                    sentMessage.setText(chatMessage.getMessage().trim());
                    sentMessage.setChatThreadId(chatId);
                    sentMessage.setCode(chatCode);
                    sentMessage.setDisplayName(displayName);
                    sentMessage.setTime(String.valueOf(System.currentTimeMillis()));
                    sentMessage.setSent(new Boolean(false));

                    Logger.debug("ChatActivity", "Sent Message :" + sentMessage.toString(), Logger.LogType.NORMAL);
                    eventBus.post(sentMessage);
                    chatListManager.updateMessageStatus(ChatMessage.MessageStatus.PENDING.name(), chatId);
                }
                    // Returns false whether or not the message was accepted; how ChatView uses the
                    // value is up to ChatView.
                    return false;

            }
        });


        // Stored messages load in the background while the rest of setup finishes and the socket
        // service is started.
        startLoadingMessages();
        setupToolbarClick();
        whatsAppPanel = new WhatsAppPanel(this, this, R.color.chat_sent_button);
        Intent socketServiceIntent = new Intent(this, SocketService.class);
        startService(socketServiceIntent);
    }
    @Override
    public void onSendClicked() {
        // Goes through ChatView, which calls the OnSentMessageListener above, and then clears the
        // panel's text.
        chatView.sendMessage(whatsAppPanel.getText());
        whatsAppPanel.setText("");
    }

    @Override
    public void onTyping() {
        // The panel reports the start and end of typing, and both are forwarded to the bus as
        // typing events for this chat.
        sendTypingStatus(true);
    }

    @Override
    public void onStopTyping() {

        sendTypingStatus(false);
    }


    @Subscribe
    public void messageReceived(ReceiveMessage receiveMessage) {

        Log.d("ChatActivity", "Received message : " + receiveMessage.toString());
        // Empty text and messages for other threads are not shown, but the status-line check at
        // the end still runs.
        if (!TextUtils.isEmpty(receiveMessage.getText())) {
            if (receiveMessage.getChatThreadId().equals(chatId)) {
                currentMessage = new ChatMessage(receiveMessage.getText(), System.currentTimeMillis(), ChatMessage.Type.RECEIVED);
                currentMessage.setChatId(receiveMessage.getChatThreadId());
                currentMessage.setChatCode(receiveMessage.getCode());

                // A null sent flag marks a message from the other member: a sound plays and it is
                // stored as UNSEEN. A non-null flag shows it as one of this user's own messages
                // with status SENT.
                if(receiveMessage.getSent() == null) {

                    AppUtils.playReceiveSound(this);
                    currentMessage.setType(ChatMessage.Type.RECEIVED);
                    currentMessage.setMessageStatus(ChatMessage.MessageStatus.UNSEEN);
                    chatListManager.updateMessageStatus(ChatMessage.MessageStatus.UNSEEN.name(), chatId);
                }else{
                    currentMessage.setType(ChatMessage.Type.SENT);
                    currentMessage.setMessageStatus(ChatMessage.MessageStatus.SENT);
                    chatListManager.updateMessageStatus(ChatMessage.MessageStatus.SENT.name(), chatId);
                }

                // Copied to a final local because currentMessage can be replaced by the next event
                // before the runnable runs.
                final ChatMessage shownMessage = currentMessage;
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                       // addMessageToChat posts a seen event for UNSEEN received messages, so
                       // showing the message here also reports it as seen.
                       addMessageToChat(shownMessage);
                    }
                });
            }
        }
        // Hides a visible status line when neither typing nor online text is set.
        if(statusView.getVisibility() == View.VISIBLE){
            if(typingText == null && onlineText == null) {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void  networkConnectionStatus(final NetworkConnectDTO networkConnectDTO){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hideLoader runs first because showLoader does nothing while a loader is up; this
                // forces the network text to replace any other loader text.
                if (!networkConnectDTO.isNetworkConnected()) {
                    hideLoader();
                    showLoader("Waiting for network...");
                } else {
                    hideLoader();
                    // After reconnecting, tracking of the recipient is requested again after 2000
                    // ms; the loop body runs once.
                    handler = new Handler();
                    int delay = 2000; //milliseconds
                   for( int i=0;i<1;i++) {
                       handler.postDelayed(new Runnable() {
                           public void run() {
                               trackRecipientOnline(true);
                           }
                       }, delay);
                   }
                }
            }
        });
    }
    @Subscribe
    public void socketConnectionStatus(final SocketStatusDTO socketStatusDTO){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // A closed socket shows "Connecting..." unless a loader is already up; an open one
            // hides the loader.
            if (!socketStatusDTO.isSocketConnected()) {
                        showLoader("Connecting...");
                }
                else {
                    hideLoader();
                }
                }
        });
    }
    /**
     * Swaps the toolbar content for the loader. While a loader is showing, further calls change
     * nothing, so the first text stays until hideLoader.
     */
    private void showLoader(String content){
        if(!loaderShowing){
            loaderText.setText(content);
            loaderLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.GONE);
            loaderShowing=true;
        }
    }
    /**
     * Restores the toolbar content, and only when a loader is actually showing.
     */
    private void hideLoader(){
        if(loaderShowing){
            toolbarLayout.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
            loaderShowing=false;
        }
    }

    @Subscribe
    public void acknowledgeEventReceived(final ForwardMessageAcknowledgementEventDTO forwardMessageAcknowledgementEventDTO) {
        Log.d("ChatActivity", "Received acknowledge event dto : " + forwardMessageAcknowledgementEventDTO.toString());
        ChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message built here has empty text and carries only the acknowledged code and
                // status RECEIVED, so ChatView gets the new status for that code.
                ChatMessage chatMessage = new ChatMessage("", System.currentTimeMillis(), ChatMessage.Type.SENT);
                chatMessage.setChatCode(forwardMessageAcknowledgementEventDTO.getMessageCode());
                chatMessage.setMessageStatus(ChatMessage.MessageStatus.RECEIVED);
                // Storage is updated by message code, but the chat list row and the posted
                // LastMessageStatus use this activity's chatId rather than a value from the event.
                messageDao.updateMessageStatus(forwardMessageAcknowledgementEventDTO.getMessageCode(),ChatMessage.MessageStatus.RECEIVED.name());
                chatListManager.updateMessageStatus(ChatMessage.MessageStatus.RECEIVED.name(), chatId);

                addMessageToChat(chatMessage);
                LastMessageStatus lastMessageStatus = new LastMessageStatus();
                lastMessageStatus.setChatId(chatId);
                lastMessageStatus.setMessageStatus(ChatMessage.MessageStatus.RECEIVED);
                eventBus.post(lastMessageStatus);
           }
        });
    }

    @Subscribe
    public void getProfileByIdEventReceived(final GetProfileByChatIdDO profileResultDTO) {
        try {
            // Only results for this chat change the thumbnail; the placeholder is a letter
            // drawable built from the display name. Any exception leaves the thumbnail as it is.
            if (profileResultDTO.getChatId().equals(chatId)) {

                if(profileResultDTO!=null && profileResultDTO.getProfileImageLink() != null){
                    Glide.with(this).load(AppUtils.getGlideUrl(profileResultDTO.getProfileImageLink(), 100, 100, getApplicationContext())).apply(RequestOptions.circleCropTransform().placeholder(createLetterDrawable(profileResultDTO.getDisplayName()))).into(thumbView);

                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Round drawable of the first letter in upper case: "maria" gives "M", and a null or empty
     * name gives "A".
     */
    private Drawable createLetterDrawable(String displayName){
        String first;
        if(TextUtils.isEmpty(displayName)){
            first="A";
        }else{
            first=displayName;
        }
        return TextDrawable.builder().buildRound(Character.toString(first.toUpperCase().charAt(0)), getResources().getColor(R.color.colorThumb));
    }

    @Subscribe
    public void recipientStatus(final ForwardRecipientOnlineEventDTO forwardRecipientOnlineEventDTO){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status line is made visible first and hidden again at the end if there is no
                // online text.
                statusView.setVisibility(View.VISIBLE);
                // Events for other chats leave onlineText unchanged. Online shows "Online".
                // Offline with a last online time sets the relative-time view's reference time and
                // prefix. Offline without a time clears onlineText.
                if (forwardRecipientOnlineEventDTO.getChatThreadCode().equals(chatId)) {

                    if (forwardRecipientOnlineEventDTO.isOnline()) {
                        onlineText = "Online";
                        statusView.setText(onlineText);
                    } else if (!forwardRecipientOnlineEventDTO.isOnline() && forwardRecipientOnlineEventDTO.getLastOnlineTime() != null) {
                        // This string is not set on the view here; typingStatus shows it as the
                        // fallback when typing stops.
                        onlineText = "last seen ..." + DateUtils.getFormattedTime(forwardRecipientOnlineEventDTO.getLastOnlineTime());
                        statusView.setReferenceTime(forwardRecipientOnlineEventDTO.getLastOnlineTime());
                        statusView.setPrefix("last seen ");
                    }  else {
                        onlineText = null;
                    }
                }
                if(onlineText == null)
                    statusView.setVisibility(View.GONE);
            }
        });
    }

    @Subscribe
    public void typingStatus(final ForwardUserTypingEventDTO forwardUserTypingEventDTO){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(View.VISIBLE);
                // Events for other chats leave typingText unchanged.
                if (forwardUserTypingEventDTO.getChatThreadCode().equals(chatId) && forwardUserTypingEventDTO.isTyping()) {

                    typingText = "typing....";
                } else  if (forwardUserTypingEventDTO.getChatThreadCode().equals(chatId)) {
                    typingText = null;
                }

                // Typing text wins over online text. For example, when typing stops while
                // onlineText is "Online", the line goes back to "Online". With neither set, the
                // line is hidden.
                if(typingText != null)
                    statusView.setText(typingText);
                else if(onlineText != null)
                    statusView.setText(onlineText);
                else
                    statusView.setVisibility(View.GONE);
            }
        });
    }

    @Subscribe
    public void updateSeenEventReceived(final ForwardMessageSeenEventDTO forwardMessageSeenEventDTO) {
        Log.d("ChatActivity", "Received acknowledge event dto : " + forwardMessageSeenEventDTO.toString());
        ChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same path as an acknowledgement but with status SEEN; in addition, the stored
                // seen event for that code is deleted.
                ChatMessage chatMessage = new ChatMessage("", System.currentTimeMillis(), ChatMessage.Type.SENT);
                chatMessage.setChatCode(forwardMessageSeenEventDTO.getMessageCode());
                messageDao.updateMessageStatus(forwardMessageSeenEventDTO.getMessageCode(), ChatMessage.MessageStatus.SEEN.name());
                seenMessageDao.deleteSeenEvent(forwardMessageSeenEventDTO.getMessageCode());
                chatMessage.setMessageStatus(ChatMessage.MessageStatus.SEEN);
                chatListManager.updateMessageStatus(ChatMessage.MessageStatus.SEEN.name(), chatId);
                addMessageToChat(chatMessage);
                LastMessageStatus lastMessageStatus = new LastMessageStatus();
                lastMessageStatus.setChatId(chatId);
                lastMessageStatus.setMessageStatus(ChatMessage.MessageStatus.SEEN);
                eventBus.post(lastMessageStatus);
            }
        });
    }

    private void startLoadingMessages() {

        loadMessagesTask = new LoadMessagesTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread-pool executor lets the load run alongside other AsyncTasks instead of
            // queueing behind them.
            loadMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadMessagesTask.execute();
        }
    }
    private class LoadMessagesTask extends AsyncTask<Void, ChatMessage, Void> {

        /**
         * Reads every stored message, keeps only those of this chat, and publishes each one on its
         * own so messages appear as they are read.
         */
        protected Void doInBackground(Void... params) {

            Logger.debug("ChatActivity", "Chat id in chat activity " + chatId, Logger.LogType.NORMAL);

            List<AcknowledgeChatDO> allMessages = messageDao.getAllAcknowledgeChats();
            for (AcknowledgeChatDO message : allMessages) {

                if (message.getChatId().equals(chatId)) {
                    ChatMessage.Type messageType = ChatMessage.Type.SENT;
                    ChatMessage.MessageStatus messageStatus = ChatMessage.MessageStatus.PENDING;
                    Logger.debug("ChatActivity", "Display name of chat thread in chat activity " + message.getDisplayName(), Logger.LogType.NORMAL);
                    // A null sent flag means the message came from the other member. In both
                    // branches the status comes from the stored name, and valueOf throws
                    // IllegalArgumentException for a name that is not a MessageStatus.
                    if (message.getSent() == null) {
                        messageType = ChatMessage.Type.RECEIVED;
                        messageStatus = ChatMessage.MessageStatus.valueOf(message.getMessageCodeStatus());
                    } else {
                        messageType = ChatMessage.Type.SENT;
                        messageStatus = ChatMessage.MessageStatus.valueOf(message.getMessageCodeStatus());
                    }
                    // The stored time is text; a value that is not a number throws
                    // NumberFormatException.
                    long time = Long.parseLong(message.getTime());
                    ChatMessage currentMessage = new ChatMessage(
                            message.getText(), time,
                            messageType);
                    currentMessage.setMessageStatus(messageStatus);
                    currentMessage.setChatCode(message.getCode());
                    publishProgress(currentMessage);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread with one message per publishProgress call.
         */
        protected void onProgressUpdate(ChatMessage... messages) {
            super.onProgressUpdate(messages);
            addMessageToChat(messages[0]);
        }
    }

    /**
     * Every message shown in this activity passes through here. Received UNSEEN messages,
     * including ones replayed from storage, trigger a MessageSeenEventDTO post, so opening the
     * chat reports stored unseen messages as seen.
     */
    private void addMessageToChat(ChatMessage message) {
        chatView.addMessage(message);

        MessageSeenEventDTO messageSeenEventDTO = new MessageSeenEventDTO();
        messageSeenEventDTO.setMessageCode(message.getChatCode());
        if (message.getType().equals(ChatMessage.Type.RECEIVED) && message.getMessageStatus().equals(ChatMessage.MessageStatus.UNSEEN)) {
            eventBus.post(messageSeenEventDTO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this chat as the one currently open, so code reading AppState can tell which
        // chat is open.
        AppState.setCurrentChatId(chatId, getApplicationContext());
        trackRecipientOnline(true);
        AppController.setCurrentActivity(Activities.CHAT);
        sendOnlineStatus(true);

        // The loader reflects network state at the moment the activity resumes.
        if(!AppUtils.isNetworkAvailable(getApplicationContext(),true)){
            showLoader("Waiting for network...");
        }
        else{
            hideLoader();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An empty id records that no chat is open.
        AppState.setCurrentChatId("", getApplicationContext());
        trackRecipientOnline(false);

        // Offline status is sent only if no other activity has made itself current in the
        // meantime.
        if (AppController.getCurrentActivity().equals(Activities.CHAT)) {
            sendOnlineStatus(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus and cancels a still-running load with interruption.
        eventBus.unregister(this);
        if(loadMessagesTask !=null)
            loadMessagesTask.cancel(true);
    }

    /**
     * A keepTrack of true asks for online updates for this chat; false stops them.
     */
    private void trackRecipientOnline(boolean status) {
        TrackRecipientOnlineEventDTO trackRecipientOnlineEventDTO = new TrackRecipientOnlineEventDTO();
        trackRecipientOnlineEventDTO.setChatThreadCode(chatId);
        trackRecipientOnlineEventDTO.setKeepTrack(status);
        trackRecipientOnlineEventDTO.setType("TRACK_RECIPIENT_ONLINE_EVENT");
        eventBus.post(trackRecipientOnlineEventDTO);
    }
    private void sendTypingStatus(boolean status) {
        UserTypingEventDTO userTypingEventDTO = new UserTypingEventDTO();
        userTypingEventDTO.setChatThreadCode(chatId);
        userTypingEventDTO.setTyping(status);
        userTypingEventDTO.setType("USER_TYPING_EVENT");
        eventBus.post(userTypingEventDTO);
    }

    /**
     * Nothing is posted unless a session is logged in.
     */
    private void sendOnlineStatus(boolean status) {

        if(SessionPrefs.isLoggedIn(getApplicationContext())) {
            UserOnlineEventDTO userOnlineEventDTO = new UserOnlineEventDTO();
            userOnlineEventDTO.setOnline(status);
            userOnlineEventDTO.setType("USER_ONLINE_EVENT");
            eventBus.post(userOnlineEventDTO);
        }
    }

    private void setupToolbarClick(){


        // The profile fragment is added over the whole content and put on the back stack, so back
        // removes it before leaving the chat.
        toolbarClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other member's profile and posts, over this chat, until back is pressed.
                Bundle args = new Bundle();
                args.putString("ENTITY", "CHAT_THREAD");
                args.putString("VALUE", chatId);
                args.putString("CHAT_THREAD_ID", chatId);
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                profileFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, profileFragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When opened from the scanner, back goes to HomeActivity and finishes this activity
        // instead of returning to the scanner; a profile shown over the chat is closed first.
        if(fromScanner && getSupportFragmentManager().getBackStackEntryCount() == 0){
            Intent i = new Intent(ChatActivity.this,HomeActivity.class);
            startActivity(i);
            finish();

        }
        else
            super.onBackPressed();
    }

}
