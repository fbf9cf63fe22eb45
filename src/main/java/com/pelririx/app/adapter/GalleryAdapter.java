/*
 * RecyclerView adapter for a photo grid: each string in photos is loaded by Glide into a cell, and
 * a tap passes that cell's string to the callback. The constructor reports the first photo at
 * once, so the list must hold at least one item; an empty list makes photos.get(0) throw
 * IndexOutOfBoundsException.
 */
package com.pelririx.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.pelririx.app.R;
import com.pelririx.app.adapter.viewholder.SpaceViewHolder;
import com.pelririx.app.network.ResponseCallback;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<SpaceViewHolder> {

    private List<String> photos;
    private ResponseCallback callback;
    private Context context;


    public GalleryAdapter(List<String> photos, ResponseCallback listener, Context context) {
        this.photos = photos;
        this.callback = listener;
        this.context = context;

        // The callback gets the first photo before any row binds or is tapped.
        callback.onSuccess(photos.get(0));
    }

    @Override
    public SpaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_gallery, parent, false);
        return new SpaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SpaceViewHolder holder, final int position) {
        // Every fourth item, at positions 3, 7, 11 and so on, hides spaceText; for example
        // position 5 gives 5 % 4 = 1, so its spacer is shown.
        if(position%4 ==3) {
            holder.spaceText.setVisibility(View.GONE);
        } else {
            holder.spaceText.setVisibility(View.VISIBLE);
        }
        Glide.with(context)
                .load(photos.get(position))
                .into(holder.postImage);


        holder.postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // setOnClickListener replaces the listener set just above, so a tap runs only this one and
        // reports photos.get(position).
        holder.postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSuccess(photos.get(position));
            }
        });


    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
