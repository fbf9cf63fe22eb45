/*
 * Shows the home screen's list of chat threads and keeps it current while visible. Rows come from
 * ChatListManager, with unseen counts from RecentChatCountDao. They are mapped to ChatVO objects
 * and given to a ChatAdapter, which is rebuilt in onCreateView and again in every onResume.
 * Between rebuilds, Otto bus events for received messages, sent messages, delivery status and
 * profile lookups patch single rows. A search toolbar overlays the home toolbar, filters the
 * adapter as the query changes and restores the full list when closed. Tapping a row clears its
 * unseen count and opens ChatActivity.
 */
package com.pelririx.app.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.activity.ChatActivity;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.adapter.ChatAdapter;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.dao.RecentChatCountDao;
import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.model.ChatVO;
import com.pelririx.app.model.ReceiveMessage;
import com.pelririx.app.model.SentMessage;
import com.pelririx.app.model.db.ChatListDO;
import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.model.event.ui.LastMessageStatus;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.AppState;
import com.pelririx.app.profile.ChatListManager;
import com.pelririx.app.profile.ContactCache;
import com.pelririx.app.utils.DateUtils;
import com.pelririx.app.utils.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ChatListFragment extends Fragment {

    private Toolbar homeToolbar;
    private Toolbar searchToolbar;
    private Menu searchMenu;
    private MenuItem filterMenuItem;
    private RecyclerView chatRecyclerView;
    private ChatAdapter chatAdapter;
    private ChatListManager chatListManager;
    private Bus eventBus;
    private RegisteredContactDao registeredContactDao;
    private SentMessage sentMessage;
    private ReceiveMessage receivedMessage;
    /**
     * Per-chat unseen message counts; they are read when rows are built and set to zero when a
     * chat is opened.
     */
    private RecentChatCountDao unseenCountStore;
    /**
     * Host activity, assigned in onAttach and dereferenced without null checks by most methods
     * here.
     */
    private HomeActivity homeActivity;
    private ImageView searchIcon;
    private ImageView newMessageIcon;
    private TextView titleView;
    private ChatProfileDao profileDao;

    /**
     * Unfiltered list from the latest loadChats. The adapter starts from it, and closing the
     * search hands it back through replaceChats, so it must be reassigned whenever the adapter is
     * rebuilt.
     */
    private List<ChatVO> chatVOs;

    public ChatListFragment() {
        // Required empty public constructor
    }

    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        return fragment;
    }

    /**
     * The host must be a HomeActivity: the cast throws ClassCastException for any other Activity,
     * and the later lifecycle methods rely on homeActivity being set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            homeActivity = (HomeActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so homeActivity is already set. Invalidating the menu makes the
        // activity rebuild its options menu now that this fragment reports one.
        setHasOptionsMenu(true);
        homeActivity.invalidateOptionsMenu();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        homeToolbar = view.findViewById(R.id.toolbar_home);
        homeToolbar.invalidate();

        // The toolbar lives in this fragment's layout, so each fragment installs its own as the
        // activity's action bar when its view is created.
        homeActivity.setSupportActionBar(homeToolbar);

        // Must run before either click listener below can fire, since they use searchToolbar and
        // filterMenuItem, which only this call assigns.
        initSearchToolbar(view);

        newMessageIcon = homeToolbar.findViewById(R.id.newMessageIcon);
        newMessageIcon.setVisibility(View.VISIBLE);

        newMessageIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The returnToChatList flag tells ContactFragment to open as a "New Chat" picker with a close
                // icon instead of the add-contact icon.
                homeActivity.setReturnToChatList(true);
                ContactFragment contactFragment = ContactFragment.newInstance();
                homeActivity.showFragment(contactFragment);
            }
        });

        titleView = homeToolbar.findViewById(R.id.title);
        titleView.setText("Chats");

        searchIcon = homeToolbar.findViewById(R.id.searchIcon);
        searchIcon.setVisibility(View.VISIBLE);

        searchIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // createCircularReveal needs API 21, so older devices just show the toolbar
                // without animation.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                revealSearchView(searchToolbar, 1, true, true);
                } else {
                    searchToolbar.setVisibility(View.VISIBLE);
                }
                // Opens the SearchView inside the overlay. Its later collapse runs the listener
                // set in initSearchToolbar, which hides the toolbar and restores the full list.
                filterMenuItem.expandActionView();

            }
        });

        eventBus = AppController.bus;
        // Paired with the unregister in onDestroy; from here on, the @Subscribe methods below
        // receive bus events.
        eventBus.register(this);

        chatRecyclerView = view.findViewById(R.id.chat_rv);
        chatRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(homeActivity);
        // With reverseLayout, item 0 is laid out at the bottom and later items stack above it;
        // stackFromEnd sets which edge the rows anchor to when they do not fill the screen.
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        llm.setSmoothScrollbarEnabled(false);
        chatRecyclerView.setLayoutManager(llm);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(chatRecyclerView.getContext(),
                llm.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_rv));
        chatRecyclerView.addItemDecoration(dividerItemDecoration);

        //initialize the chatListManager
        chatListManager = ChatListManager.getInstance(homeActivity.getApplicationContext());
        unseenCountStore = RecentChatCountDao.getInstance(homeActivity.getApplicationContext());

        registeredContactDao = RegisteredContactDao.getInstance(getActivity().getApplicationContext());

        profileDao = ChatProfileDao.getInstance(getActivity().getApplicationContext());

        // Needs chatListManager and unseenCountStore from just above, since loadChats reads both.
        setupChatAdapter();

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds the adapter on every resume, so returning from ChatActivity shows last messages
        // and unseen counts freshly read from the stores. On first display this runs right after
        // the call in onCreateView.
        setupChatAdapter();
        // Marks the app as foreground while this screen is resumed; onStop clears it again.
        AppState.setAppForeground(true, homeActivity.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }



    /**
     * Everything inside the null check depends on the layout containing searchtoolbar; searchMenu,
     * filterMenuItem and the SearchView are only set up when it does.
     */
    public void initSearchToolbar(View view) {

        searchToolbar = view.findViewById(R.id.searchtoolbar);

        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();

            // The navigation button hides the overlay and gives chatVOs back to the adapter,
            // undoing any filter.
            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        revealSearchView(searchToolbar, 1, true, false);
                    }
                        else {
                            searchToolbar.setVisibility(View.GONE);
                    }

                    chatAdapter.replaceChats(chatVOs);
                }
            });

            filterMenuItem = searchMenu.findItem(R.id.action_filter_search);

            // Collapsing the action item gets the same hide-and-restore as the navigation button.
            // Returning true from both callbacks lets the expand and the collapse proceed.
            MenuItemCompat.setOnActionExpandListener(filterMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        revealSearchView(searchToolbar, 1, true, false);
                    else
                        searchToolbar.setVisibility(View.GONE);

                    chatAdapter.replaceChats(chatVOs);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });

            setupSearchView();

        }
    }

    /**
     * Restyles the SearchView's internal views, found by the support library's own view ids, and
     * connects its query text to the adapter's filter.
     */
    public void setupSearchView() {

        SearchView searchView = (SearchView) searchMenu.findItem(
                R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        ImageView searchCloseIcon = searchView.findViewById(R.id.search_close_btn);

        searchCloseIcon.setImageResource(R.drawable.plus);
        EditText txtSearch =  searchView.findViewById(R.id.search_src_text);

        txtSearch.setHint("Search..");
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.colorAccent));

        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
        // Reflection on TextView's private cursor field. If the field is missing, the exception is
        // only printed and the search keeps the default cursor.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0 or @null
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Each text change and each submit filter the adapter with the full current query; submit
        // also clears focus from the search view.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilter(newText);
                return true;
            }

            public void applyFilter(String query) {
                chatAdapter.filter(query);
            }
        });

    }

    /**
     * Animates the overlay in or out as a circle centred near its right edge. The centre x starts
     * at the view width, moves left by posFromRight action buttons less half a button, then by one
     * overflow button when containsOverflow is set. Example with width 1000, button 100 and
     * overflow 80: 1000 - (100 - 50) = 950, then 950 - 80 = 870. The circle runs between radius 0
     * and 870 at x 870, mid-height, so it just reaches the left edge. Needs API 21, which the
     * callers check.
     */
    public void revealSearchView(final View myView,int  posFromRight,boolean containsOverflow,final boolean isShow){

        int width=myView.getWidth();
        if(posFromRight>0)
            width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
        if(containsOverflow)
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
        int cx=width;
        int cy=myView.getHeight()/2;

        Animator anim;
        if(isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, (float)width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy,(float) width, 0);

        // The same 220 ms is used for showing and for hiding.
        anim.setDuration(220);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the hide path changes visibility at the end, leaving the view INVISIBLE,
                // whereas the pre-Lollipop branches use GONE.
                if(!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // make the view visible
        if(isShow)
            myView.setVisibility(View.VISIBLE);

        // start the animation
        anim.start();


    }

    /**
     * Reloads chatVOs and replaces the adapter, so any active search filter is dropped. The tap
     * callback zeroes the chat's unseen count in the store and in the adapter, then opens
     * ChatActivity with chat_id and display_name extras; onError does nothing.
     */
    private void setupChatAdapter() {

        chatVOs = loadChats();

        chatAdapter = new ChatAdapter(chatVOs,
                new ResponseCallback<ChatVO>() {
                    @Override
                    public void onSuccess(ChatVO chatVO) {
                        // The store is zeroed before leaving, so the rebuild in onResume reads 0
                        // for this chat.
                        unseenCountStore.updateChatCount(chatVO.getChatId(),
                                0);
                        Intent intent = new Intent(homeActivity,
                                ChatActivity.class);
                        intent.putExtra("chat_id", chatVO.getChatId());
                        intent.putExtra("display_name", chatVO.getDisplayName());
                        startActivity(intent);
                        chatAdapter.updateUnseenCount(chatVO.getChatId(), 0);
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                    }
                }, homeActivity);
        chatRecyclerView.setAdapter(chatAdapter);
    }

    /**
     * Maps each ChatListDO from ChatListManager to a ChatVO, keeping the manager's order,
     * formatting the timestamp through DateUtils and attaching the stored unseen count.
     */
    private List<ChatVO> loadChats() {
        List<ChatVO> chatVOs = new ArrayList<>();

        List<ChatListDO> chatListDOList = chatListManager.getChats();

        for (ChatListDO chatListDO : chatListDOList) {
            ChatVO chatVO = new ChatVO();
            chatVO.setChatId(chatListDO.getChatId());
            chatVO.setDisplayName(chatListDO.getDisplayName());
            chatVO.setLastChatTime(DateUtils
                    .getFormattedTimeIn12Hr(chatListDO.getTimestamp()));
            chatVO.setLastChatText(chatListDO.getLastMessage());
            chatVO.setUnSeenMessageCount(unseenCountStore
                    .getChatCount(chatListDO.getChatId()));
            chatVO.setBlocked(chatListDO.isBlocked());

            chatVO.setLastMessageStatus(chatListDO.getLastMessageStatus());

            // Skips a thread that has neither a last message nor a time, and skips any row the
            // list already contains by ChatVO.equals.
            if ((chatVO.getLastChatText() != null || chatVO.getLastChatTime() != null) && !chatVOs.contains(chatVO)) {
                chatVOs.add(chatVO);
            }
        }

        return chatVOs;
    }

    /**
     * Otto subscriber for incoming messages. The row is built and handed to the adapter on the UI
     * thread through runOnUiThread. The name is resolved in order: saved chat profile, then the
     * contact map, then the literal fallback "Honest".
     */
    @Subscribe
    public void messageReceived(final ReceiveMessage receiveMessage) {
        Logger.debug("ChatListFragment", "Received message in chat list activity : " + receiveMessage.toString(), Logger.LogType.NORMAL);
        this.receivedMessage = receiveMessage;
        homeActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ChatVO chatVO = new ChatVO();
                chatVO.setLastChatText(receiveMessage.getText());

                GetProfileByChatIdDO getProfileByChatIdDO = profileDao.getProfileByChatId(receiveMessage.getChatThreadId());

                if (getProfileByChatIdDO != null) {
                    chatVO.setDisplayName(getProfileByChatIdDO.getDisplayName());
                } else {

                    if (ContactCache.getContactMap(homeActivity, registeredContactDao).get((receiveMessage.getChatThreadId()))!= null) {
                        chatVO.setDisplayName(ContactCache.getContactMap(homeActivity, registeredContactDao).get((receiveMessage
                                .getChatThreadId())));
                    } else {
                        chatVO.setDisplayName("Honest");
                    }
                }
                chatVO.setChatId(receiveMessage.getChatThreadId());
                chatVO.setLastChatTime(DateUtils
                        .getFormattedTimeIn12Hr(receiveMessage.getTime()));
                // Uses the stored count as it is; this handler does not increment it.
                chatVO.setUnSeenMessageCount(unseenCountStore
                        .getChatCount(receiveMessage.getChatThreadId()));

                // A message with a non-null getSent() marks the row SENT; otherwise the status is
                // left null.
                if (receiveMessage.getSent() == null) {
                    chatVO.setLastMessageStatus(null);
                } else {
                    chatVO.setLastMessageStatus(ChatMessage.MessageStatus.SENT.name());
                }
                chatAdapter.updateChat(chatVO);
            }
        });
    }


    /**
     * Mirrors messageReceived for outgoing messages. The name comes from the event or else from
     * the contact map, which can yield null. Unseen count and status are not set before
     * updateChat.
     */
    @Subscribe
    public void sentMessageReceived(final SentMessage sentMessage) {
        this.sentMessage = sentMessage;
        Logger.debug("ChatListFragment", "Sent message in chat list activity : " + sentMessage.toString(), Logger.LogType.NORMAL);
        homeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatVO chatVO = new ChatVO();
                chatVO.setLastChatText(sentMessage
                        .getText());
                if (sentMessage.getDisplayName() != null){
                    chatVO.setDisplayName(sentMessage.getDisplayName());
                }else {
                    chatVO.setDisplayName(ContactCache.getContactMap(homeActivity,registeredContactDao)
                            .get(sentMessage.getChatThreadId()));
                }
                chatVO.setChatId(sentMessage.getChatThreadId());
                chatVO.setLastChatTime(DateUtils
                        .getFormattedTimeIn12Hr(sentMessage.getTime()));
                chatAdapter.updateChat(chatVO);
            }
        });
    }

    /**
     * Hands delivery-status updates straight to the adapter on the thread that delivered the
     * event, without runOnUiThread.
     */
    @Subscribe
    public void lastMessageStatus(LastMessageStatus lastMessageStatus) {
        chatAdapter.updateMessageStatus(lastMessageStatus);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onResume: the app is marked as background whenever this fragment stops.
        AppState.setAppForeground(false, homeActivity.getApplicationContext());
    }

    /**
     * Renames a row once a profile lookup arrives. A null event is ignored, and any exception from
     * the adapter is swallowed.
     */
    @Subscribe
    public void getProfileByIdEventReceived(GetProfileByChatIdDO getProfileByChatIdDO) {
        if (getProfileByChatIdDO != null) {
            try {
                chatAdapter.updateDisplayName( getProfileByChatIdDO.getChatId(),getProfileByChatIdDO.getDisplayName());
            } catch (Exception e) {
            }
        }
    }
}
