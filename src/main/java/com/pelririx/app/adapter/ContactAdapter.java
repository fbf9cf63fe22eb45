/*
 * RecyclerView adapter for contacts: each ContactVO becomes a swipeable row with a name, an avatar
 * from the stored chat profile and a block toggle. allContacts keeps the constructor list for
 * filter and resetFilter, while visibleContacts is what binding reads. Taps and slides on a closed
 * row give the row's ContactVO to the callback. Blocking goes through ServerApi keyed by mobile
 * number and rebinds after the server replies. profileDao is set in onCreateViewHolder, which
 * RecyclerView runs before any bind, so it is ready when rows bind.
 */
package com.pelririx.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.pelririx.app.R;
import com.pelririx.app.adapter.viewholder.BlockedContactViewHolder;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.model.ContactVO;
import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<BlockedContactViewHolder> {

    /**
     * The rows being shown; filter and resetFilter rebuild it from allContacts.
     */
    private List<ContactVO> visibleContacts = new ArrayList<>();
    /**
     * Constructor snapshot; no method shown adds to or removes from it.
     */
    private List<ContactVO> allContacts = new ArrayList<>();
    private ResponseCallback callback;
    private ViewBinderHelper viewBinder;
    private ServerApi chatService;
    private Context context;
    private ChatProfileDao profileDao;


    /**
     * Both lists get their own copy of the caller's list, while the ContactVO objects are shared,
     * so setBlocked calls on them show in both.
     */
    public ContactAdapter(List<ContactVO> contacts, ResponseCallback callback, Context context) {
        this.visibleContacts.addAll(contacts);
        this.allContacts.addAll(contacts);
        this.callback = callback;
        this.context = context;
        this.viewBinder = new ViewBinderHelper(); // our view binder
        viewBinder.setOpenOnlyOne(true); // open only one swipe at a time
        chatService = ServerApi.getInstance(context);
    }

    @Override
    public BlockedContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_contact, parent, false);
        BlockedContactViewHolder contactHolder = new BlockedContactViewHolder(v);


        // Fetched again on every holder creation; onBindViewHolder depends on it being set.
        profileDao = ChatProfileDao.getInstance(context);
        return contactHolder;
    }

    @Override
    public void onBindViewHolder(final BlockedContactViewHolder holder, final int position) {


        // The display name must be non-null and non-empty here, because the initial below calls
        // toUpperCase().charAt(0) on it.
        holder.nameText.setText(visibleContacts.get(position).getDisplayName());


        TextDrawable drawable = TextDrawable.builder()
                .buildRound(Character.toString(visibleContacts.get(position).getDisplayName()
                        .toUpperCase()
                        .charAt(0)), context.getResources().getColor(R.color.colorThumb));

        // The stored profile is found by the contact's chat id; without an image link the row
        // shows no picture, not a placeholder.
        GetProfileByChatIdDO profile = profileDao.getProfileByChatId(visibleContacts.get(position).getChatId());

        if(profile != null && profile.getProfileImageLink() != null) {

            // The link goes through AppUtils.getGlideUrl with 100 by 100, and the initial-letter
            // drawable shows while the image loads.
            Glide.with(context)
                    .load(AppUtils.getGlideUrl(profile.getProfileImageLink(), 100, 100, context))
                    .apply(RequestOptions.circleCropTransform().placeholder(drawable))
                    .into(holder.thumbImage);

        } else {
            // A recycled row must not keep the previous contact's picture (or its placeholder).
            Glide.with(context).clear(holder.thumbImage);
            holder.thumbImage.setImageDrawable(null);
        }


        // Swipe state is kept per chat id, and only one row is open at a time.
        viewBinder.bind(holder.swipeLayout, visibleContacts.get(position).getChatId());

        holder.contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on an open row only closes it; a tap on a closed row hands the contact to
                // the callback.
                if (holder.swipeLayout.isOpened()) {
                    holder.swipeLayout.close(true);
                } else {
                    callback.onSuccess(visibleContacts.get(position));
                }
            }
        });

        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {

            }

            @Override
            public void onOpened(SwipeRevealLayout view) {

            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {

                // Like a tap, the slide passes the ContactVO.
                if (slideOffset < 0.01 && view.isClosed()) {
                    callback.onSuccess(visibleContacts.get(position));
                }
            }
        });


        // Reset on every bind because holders are reused.
        updateBlockState(visibleContacts.get(position).isBlocked(), holder);


        holder.blockWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.swipeLayout.close(true);

                // Blocking is keyed by the mobile number, not the chat id. The inverse flag is
                // sent, and the contact and its row (wherever they are by then) change only when
                // the server returns a status.
                final ContactVO contact = visibleContacts.get(position);
                chatService.blockContact(!contact.isBlocked(),
                        contact.getMobileNumber(),
                        new ResponseCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean status) {
                                contact.setBlocked(status);
                                notifyDataSetChanged();

                            }

                            @Override
                            public void onError(BaseRes.Error error) {

                            }
                        });

            }
        });


    }

    @Override
    public int getItemCount() {
        return visibleContacts.size();
    }

    /**
     * Blocked rows show the icon and offer "Unblock"; others hide the icon and offer "Block".
     */
    private void updateBlockState(boolean isBlocked, BlockedContactViewHolder holder) {
        Logger.debug("ContactRVAdapter", "Setting block status " + isBlocked, Logger.LogType.NORMAL);

        if (isBlocked) {
            holder.blockIcon.setVisibility(View.VISIBLE);
            holder.blockText.setText("Unblock");
        } else {
            holder.blockIcon.setVisibility(View.GONE);
            holder.blockText.setText("Block");
        }
    }

    /**
     * Case-insensitive substring match over allContacts; a contact with a null display name makes
     * toLowerCase throw. For example "an" matches "Dan" and "ANNA"; no match leaves the list
     * empty.
     */
    public void filter(String text) {
        List<ContactVO> queriedList = new ArrayList<>();

        for (ContactVO contactVO : allContacts) {
            if (contactVO.getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                queriedList.add(contactVO);
            }
        }

        visibleContacts.clear();
        if (queriedList.size() > 0) {
            visibleContacts.addAll(queriedList);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the full constructor list again, undoing any filter.
     */
    public void resetFilter() {
        visibleContacts.clear();
        visibleContacts.addAll(allContacts);
        notifyDataSetChanged();
    }
}
