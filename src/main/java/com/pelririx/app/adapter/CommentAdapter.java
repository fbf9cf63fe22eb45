/*
 * RecyclerView adapter for a comment list: each CommentRes.Comment becomes a swipeable row with a
 * generic avatar, the comment text, a time and a shown name. The adapter holds the caller's list
 * itself, not a copy, so the caller's changes show after a notify. Display names are read once
 * from DisplayNameDao in the constructor. A delete tap does not remove the row; it closes the
 * swipe and passes the comment's code and position to the callback, and the rest is left to
 * whoever handles that callback.
 */
package com.pelririx.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.pelririx.app.R;
import com.pelririx.app.adapter.viewholder.CommentViewHolder;
import com.pelririx.app.dao.DisplayNameDao;
import com.pelririx.app.model.db.DisplayNameDO;
import com.pelririx.app.model.response.CommentRes;
import com.pelririx.app.network.ResponseCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * The same list object the caller passed in.
     */
    private List<CommentRes.Comment> comments;
    private ResponseCallback callback;
    private ViewBinderHelper viewBinder;
    private Context context;
    /**
     * Read once at construction; names stored later do not appear until a new adapter is built.
     */
    List<DisplayNameDO> displayNames;


    public CommentAdapter(List<CommentRes.Comment> comments, ResponseCallback callback, Context context) {
        this.comments = comments;
        this.callback = callback;
        this.context = context;
        this.viewBinder = new ViewBinderHelper(); // our view binder
        viewBinder.setOpenOnlyOne(true); // open only one swipe at a time

        DisplayNameDao displayNameDao = DisplayNameDao.getInstance(context);
        displayNames = displayNameDao.getNonDirtyDisplayNames();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_comment, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {

        // Every row shows the same anonymous image, whoever wrote the comment.
        Glide.with(context)
                .load(context.getResources().getDrawable(R.drawable.anonymous_img))
                .apply(RequestOptions.circleCropTransform())
                .into(holder.thumbImage);

        holder.commentText.setText(comments.get(position).getComment());

        holder.timeText.setReferenceTime(comments.get(position).getTime());

        // Own comments show "You" and the delete button. Others get a random stored name, drawn
        // again on every bind, so a row's name can change when it is rebound. "Anonymous" is used
        // when no names are stored. Rows are recycled, so the delete button is hidden first.
        holder.deleteButtonContainer.setVisibility(View.GONE);
        if (comments.get(position).isBySelf()) {
            holder.deleteButtonContainer.setVisibility(View.VISIBLE);
            holder.userNameText.setText("You");
        } else if(displayNames.size() > 0){
            holder.userNameText.setText(displayNames.get(new Random().nextInt(displayNames.size())).getName());
        } else {
            holder.userNameText.setText("Anonymous");
        }

        // Swipe state is kept per comment code, so codes need to be unique for each row to keep
        // its own open or closed state.
        viewBinder.bind(holder.swipeLayout, comments.get(position).getCode());

        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {

            @Override
            public void onClosed(SwipeRevealLayout view) {

            }

            @Override
            public void onOpened(SwipeRevealLayout view) {

            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {

                if (slideOffset < 0.01 && view.isClosed()) {

                }
            }
        });

        holder.deleteButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.swipeLayout.close(true);

                // The map carries the position captured when this row was bound.
                callback.onSuccess(buildDeleteParams(comments.get(position).getCode(), position));


            }
        });

        holder.thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the avatar and on the name both call openComment with the comment code.
                openComment(context, comments.get(position).getCode());
            }
        });

        holder.userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComment(context, comments.get(position).getCode());
            }
        });

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }




    /**
     * Public and not final, so a subclass can give avatar and name taps their behaviour; the body
     * here is empty.
     */
    public void openComment(Context context, String code){
    }

    /**
     * Builds the payload sent on delete; for example code "c7" at position 2 gives the map
     * {postCode=c7, position=2}.
     */
    private Map<String, Object> buildDeleteParams(String code, int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("postCode", code);
        map.put("position", position);

        return map;
    }
}
