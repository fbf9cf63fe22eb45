/*
 * Shows a scrolling chat conversation as a compound RelativeLayout. Construction inflates the
 * chat_view layout into this view, reads styled attributes, and attaches an inner BaseAdapter
 * whose message list is the only store of rows. Public add, remove and clear calls delegate to
 * that adapter. Outgoing text goes through sendMessage and is shown only if the registered
 * OnSentMessageListener accepts it. A scroll listener keeps a jump-to-bottom button and a floating
 * date label in step with the visible rows, and clicking the button scrolls to the last row.
 */
package com.pelririx.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.pelririx.app.R;
import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.utils.emojilibrary.model.layout.EmojiTextView;

import java.util.ArrayList;
import java.util.Date;

public class ChatView extends RelativeLayout {
    private static final int FLAT = 0;
    private static final int ELEVATED = 1;

    /**
     * Holds the view's styled attributes only while getXMLAttributes runs. It is recycled at the
     * end of that method, so every read from it has to happen inside the getters that method
     * calls.
     */
    private TypedArray attributes;
    /**
     * Read from the inputTextAppearance style, only inside the branch in
     * getAttributesForInputText, which recycles it right after use.
     */
    private TypedArray textAppearanceAttributes;

    /**
     * Floating date label; the scroll listener sets it to the day of the first visible message.
     */
    private RelativeTimeTextView timeAgo;
    private Drawable buttonDrawable;
    private Drawable sendButtonIcon;
    private int sendButtonIconTint;
    private int sendButtonBackgroundTint;
    private int backgroundColor;
    private int inputFrameBackgroundColor;
    private int inputTextColor;
    private int inputTextSize;
    private int inputHintColor;
    private int bubbleBackgroundRcv;
    private int bubbleBackgroundSend;
    private ListView chatListView;
    private ChatViewListAdapter chatViewListAdapter;
    /**
     * Jump-to-bottom button: visible while the last row is off screen, hidden once that row is in
     * view.
     */
    private ImageView autoScroll;
    /**
     * Adapter class for populating list
     */
    private class ChatViewListAdapter extends BaseAdapter {
        /**
         * These are compared with getItemViewType, which returns the message Type ordinal. They
         * line up only while SENT has ordinal 0 and RECEIVED has ordinal 1.
         */
        public final int TYPE_SENT = 0;
        public final int TYPE_RECEIVED = 1;


        LayoutInflater inflater;
        Context context;

        /**
         * The adapter's only data; each mutating method below ends with notifyDataSetChanged so
         * the list redraws.
         */
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();

        public ChatViewListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return chatMessages.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return chatMessages.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView requires view types from 0 to getViewTypeCount() minus 1. With a count of
            // 2, the Type ordinals returned here must be 0 or 1.
            return chatMessages.get(position).getType().ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // Computing the type first lets inflation pick the sent or received layout. ListView
            // only hands back a convertView of the same type, so a reused row's tagged holder
            // matches its layout.
            int viewType = getItemViewType(position);
            if (convertView == null) {
                switch (viewType) {
                    case TYPE_SENT:
                        row = inflater.inflate(
                                R.layout.chat_item_sent, parent, false);
                        break;
                    case TYPE_RECEIVED:
                        row = inflater.inflate(
                                R.layout.chat_item_rcv, parent, false);
                        break;
                    default:
                        row = null;

                }
                // The holder rides on the row as its tag, so a recycled row reuses it instead of
                // creating a new one; it is read back just below.
                ViewHolder holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
            }
            ViewHolder holder = (ViewHolder) row.getTag();
            // Only sent rows get a status icon: PENDING shows a clock, SENT one tick, RECEIVED two
            // ticks and SEEN the read mark.
            if (viewType == TYPE_SENT) {
                switch (chatMessages.get(position).getMessageStatus()) {
                    case PENDING:
                        holder.getMessageSentStatusImageView().setImageDrawable(getResources().getDrawable(R.drawable.clock));
                        break;
                    case SENT:
                        holder.getMessageSentStatusImageView().setImageDrawable(getResources().getDrawable(R.mipmap.onetick));
                        break;
                    case RECEIVED:
                        holder.getMessageSentStatusImageView().setImageDrawable(getResources().getDrawable(R.mipmap.twotick));
                        break;
                    case SEEN:
                        holder.getMessageSentStatusImageView().setImageDrawable(getResources().getDrawable(R.mipmap.read));
                        break;
                }
            }
            holder.getMessageTextView().setText(chatMessages.get(position).getMessage());
            holder.getTimestampTextView().setText(chatMessages.get(position).getFormattedTime());


            // Date header rules: the last row never shows one; otherwise the first row always
            // does; any other row shows one only when its calendar day differs from the row
            // before. For days A, A, B, B, headers appear at positions 0 and 2.
            if (position == getCount() - 1) {
                holder.getTimeLine().setVisibility(View.GONE);
            } else if (position < 1) {
                holder.getTimeLine().setVisibility(View.VISIBLE);
                holder.getTimeLine().setText(DateTimeUtils.toTodayOrDate(new Date(chatMessages.get(position).getTimestamp())));
            } else if (!DateTimeUtils.isDateEqualIgnoreTime(new Date(chatMessages.get(position).getTimestamp()), new Date(chatMessages.get(position - 1).getTimestamp()))) {
                holder.getTimeLine().setVisibility(View.VISIBLE);
                holder.getTimeLine().setText(DateTimeUtils.toTodayOrDate(new Date(chatMessages.get(position).getTimestamp())));
            } else {
                holder.getTimeLine().setVisibility(View.GONE);
            }


            return row;
        }

        /**
         * ViewHolder class to cache parent layout view of row
         */
        class ViewHolder {
            EmojiTextView messageTextView;
            ImageView messageSentStatusImageView;
            TextView timestampTextView;
            TextView timeLine;
            View row;


            private ViewHolder(View convertView) {
                row = convertView;
            }

            private TextView getMessageTextView() {
                if (messageTextView == null) {
                    messageTextView = row.findViewById(R.id.message_text_view);
                }
                return messageTextView;
            }

            public ImageView getMessageSentStatusImageView() {
                if (messageSentStatusImageView == null) {
                    messageSentStatusImageView = row.findViewById(R.id.iv_sent_message_status);
                }
                return messageSentStatusImageView;
            }

            private TextView getTimestampTextView() {
                if (timestampTextView == null) {
                    timestampTextView = row.findViewById(R.id.timestamp_text_view);
                }
                return timestampTextView;
            }

            private TextView getTimeLine() {
                if (timeLine == null) {
                    timeLine = row.findViewById(R.id.timeline);
                }
                return timeLine;
            }


        }

        /**
         * Either replaces an existing row or appends a new one. An incoming SENT message whose
         * chat code equals a stored message's code takes that row's position and keeps the stored
         * chat id and text. A message with no match is appended only if its text is non-empty.
         */
        private void addMessage(ChatMessage message) {
            boolean found = false;

            for(ChatMessage chatMessage : chatMessages) {
                if (chatMessage.getChatCode() != null && chatMessage.getChatCode().equals(message.getChatCode()) && message.getType().equals(ChatMessage.Type.SENT)) {
                    int position = chatMessages.indexOf(chatMessage);
                    message.setChatId(chatMessage.getChatId());
                    message.setType(ChatMessage.Type.SENT);
                    message.setMessage(chatMessage.getMessage());
                    // Status never drops back from SEEN: if the stored row was SEEN and a late
                    // update arrives as SENT or RECEIVED, the replacement still shows SEEN.
                    if(chatMessage.getMessageStatus().equals(ChatMessage.MessageStatus.SEEN)) {
                        message.setMessageStatus(ChatMessage.MessageStatus.SEEN);
                    }
                    chatMessages.set(position, message);
                    found = true;
                    break;
                }
            }

            // Unmatched messages with null or empty text are dropped, but the list is still
            // notified.
            if (!found && !TextUtils.isEmpty(message.getMessage())) {
                chatMessages.add(message);
            }

            notifyDataSetChanged();
        }

        /**
         * Appends the messages as given, without the chat-code matching or empty-text check that
         * addMessage applies.
         */
        private void addMessages(ArrayList<ChatMessage> chatMessages) {
            this.chatMessages.addAll(chatMessages);
            notifyDataSetChanged();
        }

        private void removeMessage(int position) {
            // Positions at or past the end are ignored and cause no redraw.
            if (chatMessages.size() > position) {
                chatMessages.remove(position);
                notifyDataSetChanged();
            }
        }

        private void clearMessages() {
            chatMessages.clear();
            notifyDataSetChanged();
        }

    }

    /**
     * Constructor called when instance created programmatically
     *
     * @param context
     */
    ChatView(Context context) {
        this(context, null);
    }

    /**
     * Constructor called when instance created via xml
     *
     * @param context
     * @param attrs
     */
    public ChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor contains main logic for UI
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Method contains initialization logic
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating with attachToRoot true puts the layout's children inside this view, which must
        // happen before initializeViews can find them. The calls after it keep their order for two
        // reasons: the adapter and click listener need the found views, and the attribute getters
        // need the context field.
        LayoutInflater.from(getContext()).inflate(R.layout.chat_view, this,
                true);
        this.context = context;
        initializeViews();
        getXMLAttributes(attrs, defStyleAttr);
        setViewAttributes();
        setListAdapter();
        setAutoScrollListener();

    }

    private Context context;

    private void initializeViews() {
        chatListView = findViewById(R.id.chat_list);
        autoScroll = findViewById(R.id.auto_scroll);
        timeAgo = findViewById(R.id.time);
    }


    /**
     * Util method to initialize field attributes
     *
     * @param attrs
     */
    private void getXMLAttributes(AttributeSet attrs, int defStyleAttr) {
        // Values resolve from the XML attributes first, then from the theme attribute passed as
        // defStyleAttr, then from the ChatViewDefault style.
        attributes = context.obtainStyledAttributes(attrs,
                R.styleable.ChatView, defStyleAttr, R.style.ChatViewDefault);
        getChatViewBackgroundColor();
        getAttributesForInputFrame();
        getAttributesForInputText();
        getAttributesForSendButton();
        // Recycled only after every getter above has read from it, since a recycled TypedArray
        // must not be used again.
        attributes.recycle();
    }

    private void setListAdapter() {
        chatViewListAdapter = new ChatViewListAdapter(context);
        chatListView.setAdapter(chatViewListAdapter);
        // Attached together with the adapter so the jump button and date label follow every
        // scroll.
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Visibility changes only on transitions. With 20 rows, first visible 15 and 5
                // visible, 15 + 5 reaches 20, so the button hides. Scrolling up to first visible
                // 10 gives 15, which is less than 20, so it shows again.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && autoScroll.getVisibility() == VISIBLE) {
                    autoScroll.setVisibility(GONE);
                } else if ((firstVisibleItem + visibleItemCount) < totalItemCount && autoScroll.getVisibility() == GONE) {
                    autoScroll.setVisibility(VISIBLE);
                }

                // When the top row is position 0, the label is left as it was. Otherwise it shows
                // the day of the message at the top of the screen.
                if(firstVisibleItem >= 1){
                    timeAgo.setVisibility(VISIBLE);
                    ChatMessage chatMessage = (ChatMessage)chatViewListAdapter.getItem(firstVisibleItem);
                    Log.d("TIMESTAMP", chatMessage.getTimestamp()  + "--" + firstVisibleItem);
                    timeAgo.setText(DateTimeUtils.toTodayOrDate( new Date(chatMessage.getTimestamp())));
                }

            }
        });
    }

    private void setViewAttributes() {
        setChatViewBackground();
        setSendButtonAttributes();
    }

    /**
     * Util method to get the chat view background color
     */
    private void getChatViewBackgroundColor() {
        backgroundColor = attributes.getColor(R.styleable.ChatView_backgroundColor, Color.WHITE);
    }

    /**
     * Util method to get input frame attributes
     */
    private void getAttributesForInputFrame() {
        inputFrameBackgroundColor = attributes.getColor(R.styleable.ChatView_inputBackgroundColor, Color.WHITE);
    }

    /**
     * Util method to set app background color
     */
    private void setChatViewBackground() {
        setBackgroundColor(backgroundColor);
    }

    /**
     * Util method to get input text attributes
     */
    private void getAttributesForInputText() {

        // Three layers, each overriding the one before: built-in defaults, then the
        // inputTextAppearance style if one is set, then attributes set directly on the view. If
        // the style gives red text and the view sets inputTextColor to blue, the result is blue.
        setInputTextDefaults();
        if (hasStyleResourceSet()) {
            setTextAppearanceAttributes();
            setInputTextSize();
            setInputTextColor();
            setInputHintColor();
            textAppearanceAttributes.recycle();
        }
        overrideTextStylesIfSetIndividually();
    }

    /**
     * Util method to get custom style attributes for input text
     */
    private void setTextAppearanceAttributes() {
        // This runs only when inputTextAppearance has a value; see hasStyleResourceSet.
        int textAppearanceId = attributes.getResourceId(R.styleable.ChatView_inputTextAppearance, 0);
        // Reads the style resource through the ChatView attribute set, so the same ChatView_
        // indexes used below work on this array.
        textAppearanceAttributes = getContext().obtainStyledAttributes(
                textAppearanceId,
                R.styleable.ChatView);
    }

    private void getAttributesForSendButton() {
        sendButtonBackgroundTint = attributes.getColor(R.styleable.ChatView_sendBtnBackgroundTint, Color.WHITE);
        sendButtonIconTint = attributes.getColor(R.styleable.ChatView_sendBtnIconTint, Color.WHITE);
        sendButtonIcon = attributes.getDrawable(R.styleable.ChatView_sendBtnIcon);
    }

    private void setSendButtonAttributes() {
    }

    private boolean hasStyleResourceSet() {
        return attributes
                .hasValue(R.styleable.ChatView_inputTextAppearance);
    }

    /**
     * Util method to set default values for input text attributes
     */
    private void setInputTextDefaults() {
        inputTextSize = getContext().getResources().getDimensionPixelSize(
                R.dimen.default_input_text_size);
        inputTextColor = ContextCompat.getColor(context,
                R.color.black);
        inputHintColor = ContextCompat.getColor(context,
                R.color.main_color_gray);
    }

    /**
     * Util method to set input text size
     */
    private void setInputTextSize() {
        // The hasValue check keeps the default from setInputTextDefaults when the style omits this
        // attribute; the two color setters below follow the same pattern.
        if (textAppearanceAttributes
                .hasValue(R.styleable.ChatView_inputTextSize)) {
            inputTextSize = textAppearanceAttributes
                    .getDimensionPixelSize(
                            R.styleable.ChatView_inputTextSize,
                            inputTextSize);
        }
    }

    /**
     * Util method to get input text color
     */
    private void setInputTextColor() {
        if (textAppearanceAttributes
                .hasValue(R.styleable.ChatView_inputTextColor)) {
            inputTextColor = textAppearanceAttributes
                    .getColor(
                            R.styleable.ChatView_inputTextColor,
                            inputTextColor);
        }
    }

    /**
     * Util method to get input hint color
     */
    private void setInputHintColor() {
        if (textAppearanceAttributes
                .hasValue(R.styleable.ChatView_inputHintColor)) {
            inputHintColor = textAppearanceAttributes
                    .getColor(
                            R.styleable.ChatView_inputHintColor,
                            inputHintColor);
        }
    }

    /**
     * Util method to get input color attribute individually
     */
    private void overrideTextStylesIfSetIndividually() {
        // Each read passes the current value as its fallback, so an attribute absent from the view
        // keeps the text appearance or default result. getDimension returns a float and the cast
        // drops any fraction, so 14.7 pixels becomes 14.
        inputTextSize = (int) attributes
                .getDimension(R.styleable.ChatView_inputTextSize, inputTextSize);
        inputTextColor = attributes.getColor(
                R.styleable.ChatView_inputTextColor, inputTextColor);
        inputHintColor = attributes.getColor(
                R.styleable.ChatView_inputHintColor, inputHintColor);
    }

    /**
     * Sends the given message with the current time if it is not empty
     */
    public void sendMessage(String message) {
        // TextUtils.isEmpty treats null and empty text alike, so neither reaches the listener.
        long stamp = System.currentTimeMillis();
        if (!TextUtils.isEmpty(message)) {
            sendMessage(message, stamp);
        }
    }

    /**
     * Scrolls to the last message when the auto scroll button is clicked
     */
    private void setAutoScrollListener() {
        autoScroll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Selecting the last adapter position scrolls that row into view.
                if (autoScroll.getVisibility() == VISIBLE) {
                    chatListView.setSelection(chatListView.getAdapter()
                            .getCount() - 1);
                }
            }
        });
    }


    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    private OnSentMessageListener onSentMessageListener;

    public void setOnSentMessageListener(OnSentMessageListener onSentMessageListener) {
        this.onSentMessageListener = onSentMessageListener;
    }

    private void sendMessage(String message, long stamp) {
        ChatMessage chatMessage = new ChatMessage(message, stamp, ChatMessage.Type.SENT);
        // The message is added to the list only when a listener is registered and returns true.
        // Without a listener, sent text is not displayed.
        if (onSentMessageListener != null && onSentMessageListener.sendMessage(chatMessage)) {
            chatViewListAdapter.addMessage(chatMessage);
        }
    }

    /**
     * Goes through the adapter's chat-code matching, so a SENT message carrying an earlier
     * message's code updates that row instead of adding a second one.
     */
    public void addMessage(ChatMessage chatMessage) {
        chatViewListAdapter.addMessage(chatMessage);
    }

    public void addMessages(ArrayList<ChatMessage> chatMessages) {
        chatViewListAdapter.addMessages(chatMessages);
    }

    public void removeMessage(int position) {
        chatViewListAdapter.removeMessage(position);
    }

    public void clearMessages() {
        chatViewListAdapter.clearMessages();
    }

    /**
     * Implementations return true to have the message shown in the list.
     */
    public interface OnSentMessageListener {
        boolean sendMessage(ChatMessage chatMessage);
    }


}
