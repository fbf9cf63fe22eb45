/*
 * RecyclerView adapter for the chat list: it binds each ChatVO to a swipeable row that shows the
 * unread count, name, last text and time, an avatar from the stored profile or an initial letter,
 * a block toggle and a last-message status icon. Two lists are kept: allChats, filled once in the
 * constructor and read only by filter, and visibleChats, which binding, the update methods and
 * removals read and change. Taps and slides on a closed row hand that row's ChatVO to the
 * callback. Delete and block go through ServerApi, and the adapter registers on the shared bus so
 * profile events can rename chats.
 */
package com.pelririx.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.adapter.viewholder.ChatViewHolder;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.model.ChatVO;
import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.model.event.ui.LastMessageStatus;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    /**
     * The list rows are bound from; each update method edits it in place and then notifies the
     * RecyclerView.
     */
    private List<ChatVO> visibleChats = new ArrayList<>();
    /**
     * Snapshot of the constructor list; filter searches only this, and none of the other methods
     * change it.
     */
    private List<ChatVO> allChats = new ArrayList<>();
    private ResponseCallback chatListener;
    private ViewBinderHelper viewBinder;
    private Context context;
    private ServerApi chatService;
    private Bus bus;

    private ChatProfileDao profileDao;


    /**
     * The caller's list is copied into both lists, so later adds or removes on it do not change
     * the rows; the ChatVO objects themselves are shared, so setters called on them do show.
     */
    public ChatAdapter(List<ChatVO> chats, ResponseCallback callback, Context context) {
        this.visibleChats.addAll(chats);
        this.allChats.addAll(chats);
        this.chatListener = callback;
        this.context = context;
        viewBinder = new ViewBinderHelper(); // our view binder
        viewBinder.setOpenOnlyOne(true); // open only one swipe at a time
        chatService = ServerApi.getInstance(context);
        profileDao = ChatProfileDao.getInstance(context.getApplicationContext());
        bus = AppController.bus;
        // Registering lets the @Subscribe method getProfileByIdEventReceived receive
        // GetProfileByChatIdDO objects posted on the bus.
        bus.register(this);

    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_chat, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, final int position) {

        // INVISIBLE rather than GONE keeps the badge's space, so the layout around it does not
        // shift between rows with and without unread messages.
        if (visibleChats.get(position).getUnSeenMessageCount() == 0) {
            holder.notificationCountText.setVisibility(View.INVISIBLE);
        } else {
            holder.notificationCountText.setVisibility(View.VISIBLE);
            holder.notificationCountText.setText(Integer.toString(visibleChats.get(position).getUnSeenMessageCount()));

        }

        holder.nameText.setText(visibleChats.get(position).getDisplayName());
        holder.lastChatText.setText(visibleChats.get(position).getLastChatText());
        holder.lastChatTimeText.setText(visibleChats.get(position).getLastChatTime());

        // Fallback when the display name is null or empty, so charAt(0) below always has a
        // character; for example "bob" gives a round "B" drawn in colorThumb.
        String name = "A";
        if(!TextUtils.isEmpty(visibleChats.get(position).getDisplayName())) {
            name = visibleChats.get(position).getDisplayName();
        }
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(Character.toString(name.toUpperCase()
                        .charAt(0)), context.getResources().getColor(R.color.colorThumb));

        // The profile is looked up by chat id on every bind; a stored image link is loaded,
        // otherwise the bundled anonymous image is shown.
        GetProfileByChatIdDO profile = profileDao.getProfileByChatId(visibleChats.get(position).getChatId());

        if(profile != null && profile.getProfileImageLink() != null) {

            // The link goes through AppUtils.getGlideUrl with 100 by 100, and the initial-letter
            // drawable is shown while the image loads.
            Glide.with(context)
                    .load(AppUtils.getGlideUrl(profile.getProfileImageLink(), 100, 100, context))
                    .apply(RequestOptions.circleCropTransform().placeholder(drawable))
                    .into(holder.thumbImage);

        } else {
            Glide.with(context)
                    .load(context.getResources().getDrawable(R.drawable.anonymous_img))
                    .apply(RequestOptions.circleCropTransform().placeholder(context.getResources().getDrawable(R.drawable.anonymous_img)))
                    .into(holder.thumbImage);
        }

        // Binding by chat id lets ViewBinderHelper keep each row's open or closed state across
        // recycling, and with setOpenOnlyOne it closes the other rows when one opens.
        viewBinder.bind(holder.swipeLayout, visibleChats.get(position).getChatId());

        holder.chatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on an open row only closes it; only a tap on a closed row opens the chat
                // through the callback.
                if (holder.swipeLayout.isOpened()) {
                    holder.swipeLayout.close(true);
                } else {
                    chatListener.onSuccess(visibleChats.get(position));
                }
            }
        });

        holder.deleteChatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is read now, while position still points at this chat, so the delayed
                // removal can search by id. The removeChat callbacks are empty, so the row is
                // removed locally whatever the server answers.
                final String chatId = visibleChats.get(position).getChatId();
                chatService.removeChat(chatId, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onError(BaseRes.Error error) {

                    }

                });

                holder.swipeLayout.close(true);

                // The row is removed 300 ms after the close call, not at once, at the index the
                // chat has by then.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A linear search by id; if the chat is already gone, for example after a
                        // filter or replaceChats, nothing is removed or notified.
                        for (int index = 0; index < visibleChats.size(); index++) {
                            if (visibleChats.get(index).getChatId().equals(chatId)) {
                                visibleChats.remove(index);
                                notifyItemRemoved(index);
                                // Rebinding from index onward makes the rows that moved up capture
                                // their new positions in their listeners.
                                notifyItemRangeChanged(index, getItemCount());
                                break;
                            }
                        }
                    }


                };
                handler.postDelayed(runnable, 300);


            }
        });

        // Set on every bind because holders are reused; a blocked chat shows the icon and the
        // "Unblock" label.
        updateBlockState(visibleChats.get(position).isBlocked(), holder);

        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {

            @Override
            public void onClosed(SwipeRevealLayout view) {

            }

            @Override
            public void onOpened(SwipeRevealLayout view) {

            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {

                // An offset below 0.01 while view.isClosed() holds opens the chat, the same as a tap.
                if (slideOffset < 0.01 && view.isClosed()) {
                    chatListener.onSuccess(visibleChats.get(position));
                }
            }
        });
        holder.blockChatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.swipeLayout.close(true);
                // Sends the inverse of the current flag. The flag and the row of this chat
                // (wherever it is by then) change only after the server returns the new status,
                // and an error leaves both as they were.
                final ChatVO chat = visibleChats.get(position);
                chatService.blockChatThread(!chat.isBlocked(),
                        chat.getChatId(),
                        new ResponseCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean status) {
                                chat.setBlocked(status);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onError(BaseRes.Error error) {

                            }
                        });
            }
        });

        // The status is stored as an enum name; valueOf throws IllegalArgumentException for any
        // string that is not a MessageStatus constant, such as "sent" in lower case.
        if (visibleChats.get(position).getLastMessageStatus() != null) {

            holder.statusIcon.setVisibility(View.VISIBLE);

            switch (ChatMessage.MessageStatus.valueOf(visibleChats.get(position).getLastMessageStatus())) {

                case PENDING:

                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.clock2));
                    break;

                case SENT:
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.onetick));
                    break;

                case RECEIVED:
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.twotick));
                    break;


                case SEEN:
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.read));
                    break;

                case UNSEEN:
                    // UNSEEN hides the icon, the same as a null status.
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
            }

        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return visibleChats.size();
    }

    /**
     * Merges chatVO into the visible chat with the same id, or appends it if none matches, and in
     * both cases that chat ends up last. For example, visible [A, B, C] and an update for A give
     * [B, C, A]; an update for an unknown D gives [A, B, C, D]. The cached display name is
     * replaced only when it is null, and the blocked flag of a cached chat is kept.
     */
    public void updateChat(ChatVO chatVO) {

        boolean chatFound = false;

        // The work is done on a copy and swapped into visibleChats at the end, so the rows only
        // change at the single notifyDataSetChanged.
        List<ChatVO> chatVOList = new ArrayList<>();
        chatVOList.addAll(visibleChats);

        for (ChatVO cachedChatVO : chatVOList) {
            if (chatVO.getChatId().equals(cachedChatVO.getChatId())) {

                if (cachedChatVO.getDisplayName() == null) {
                    cachedChatVO.setDisplayName(chatVO.getDisplayName());
                }

                cachedChatVO.setLastChatTime(chatVO.getLastChatTime());
                cachedChatVO.setChatId(chatVO.getChatId());
                cachedChatVO.setLastChatText(chatVO.getLastChatText());
                cachedChatVO.setUnSeenMessageCount(chatVO.getUnSeenMessageCount());
                cachedChatVO.setLastMessageStatus(chatVO.getLastMessageStatus());

                // This removes from the list being iterated; the break right after stops the
                // for-each before its iterator advances, which would otherwise throw
                // ConcurrentModificationException.
                chatVOList.remove(cachedChatVO);


                // Re-add the chat so it moves to the end of the list
                chatVOList.add(cachedChatVO);
                chatFound = true;
                break;
            }
        }

        if (!chatFound) {
            chatVOList.add(chatVO);
        }

        // Only visibleChats changes; allChats keeps the constructor snapshot, so a later filter
        // does not see this update.
        visibleChats.clear();
        visibleChats.addAll(chatVOList);
        notifyDataSetChanged();

    }


    /**
     * Updates only the first chat with this id; an unknown id changes nothing and sends no notify.
     */
    public void updateUnseenCount(String chatId, int unseenMessageCount) {

        for (ChatVO cachedChatVO : visibleChats) {
            if (chatId.equals(cachedChatVO.getChatId())) {
                cachedChatVO.setUnSeenMessageCount(unseenMessageCount);
                notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Replaces the name only when the cached one is empty or equals "Honest", ignoring case, so a
     * real name already set is kept; for example a cached "honest" is replaced and a cached "Sam"
     * is not.
     */
    public void updateDisplayName(String chatId, String displayName) {

        for (ChatVO cachedChatVO : visibleChats) {
            if (chatId.equals(cachedChatVO.getChatId()) &&
                    (TextUtils.isEmpty(cachedChatVO.getDisplayName())
                            || "Honest".equalsIgnoreCase(cachedChatVO.getDisplayName()))) {
                cachedChatVO.setDisplayName(displayName);
                notifyDataSetChanged();
                break;
            }
        }

    }

    private void updateBlockState(boolean isBlocked, ChatViewHolder holder) {
        Logger.debug("ChatRVAdapter", "Setting block status " + isBlocked, Logger.LogType.NORMAL);
        if (isBlocked) {
            holder.blockIcon.setVisibility(View.VISIBLE);


            holder.blockTextView.setText("Unblock");
        } else {
            holder.blockIcon.setVisibility(View.GONE);
            holder.blockTextView.setText("Block");

        }
    }

    /**
     * Returning the position makes each position its own view type, so RecyclerView reuses a
     * holder only for the same position and calls onCreateViewHolder at least once per position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;

    }

    /**
     * Bus handler, run on whichever thread posted, since the bus uses ThreadEnforcer.ANY. Unlike
     * updateDisplayName, it replaces the name of the first matching chat without conditions. Any
     * exception in the loop is caught and dropped.
     */
    @Subscribe
    public void getProfileByIdEventReceived(final GetProfileByChatIdDO profile) {

        try {

            for (ChatVO cachedChatVO : visibleChats) {
                if (cachedChatVO.getChatId().equals(profile.getChatId())) {
                    cachedChatVO.setDisplayName(profile.getDisplayName());
                   notifyDataSetChanged();
                   break;
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Case-insensitive substring match over allChats, so chats with a null name never match and
     * matches are rebuilt from the constructor snapshot. For example "al" matches "Alice" and
     * "Sal"; empty text matches every chat with a non-null name; no match leaves the list empty.
     */
    public void filter(String text) {
        List<ChatVO> queriedList = new ArrayList<>();

        for (ChatVO chatVO : allChats) {
            if (chatVO.getDisplayName() != null
                    && chatVO.getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                queriedList.add(chatVO);
            }
        }

        visibleChats.clear();
        if (queriedList.size() > 0) {
            visibleChats.addAll(queriedList);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only visibleChats; allChats, and so what filter searches, stays as it was.
     */
    public void replaceChats(List<ChatVO> chatVOS) {
        visibleChats.clear();
        visibleChats.addAll(chatVOS);
        notifyDataSetChanged();
    }

    /**
     * The matching chat first gets the new status, then is replaced by a new ChatVO copy that
     * carries the same fields and is appended last, so a status change moves the chat to the end.
     * Removing inside the for-each is followed straight away by break, so the iterator is not
     * advanced again. The notify runs even when no chat matches.
     */
    public void updateMessageStatus(LastMessageStatus messageStatus) {


        for (ChatVO chat : visibleChats) {
            if (chat.getChatId().equals(messageStatus.getChatId())) {
                chat.setLastMessageStatus(messageStatus.getMessageStatus().name());

                ChatVO chatVO = new ChatVO();
                chatVO.setLastMessageStatus(messageStatus.getMessageStatus().name());
                chatVO.setUnSeenMessageCount(chat.getUnSeenMessageCount());
                chatVO.setDisplayName(chat.getDisplayName());
                chatVO.setLastChatTime(chat.getLastChatTime());
                chatVO.setLastChatText(chat.getLastChatText());
                chatVO.setBlocked(chat.isBlocked());
                chatVO.setChatId(chat.getChatId());

                visibleChats.remove(chat);
                visibleChats.add(chatVO);

                break;
            }


        }

        notifyDataSetChanged();

    }

}
