/*
 * Feeds the home screen's tiles, drawing each ModelHomeGrid's title, subtitle, url text and image
 * on an item_home_gridview cell. A tap is routed to one of MainActivity's load methods by matching
 * words in the tile's text. The adapter therefore works only when it is created with a
 * MainActivity as its context.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
    private Context mContext;
    private List<ModelHomeGrid> modellist;

    /**
     * The list is kept by reference, not copied, so later changes to it show after a notify call.
     */
    RecyclerViewAdapter(Context mContext, List<ModelHomeGrid> modellist) {
        this.mContext = mContext;
        this.modellist = modellist;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_gridview, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final ModelHomeGrid model = modellist.get(position);
        if (model != null) {
            holder.mTitleTv.setText(model.getTitle());
            holder.mSubTitleTv.setText(model.getSubTitle());
            holder.mUrl.setText(model.getUrl());
            // getImage must return a drawable resource id, since setImageResource takes one.
            holder.mImageView.setImageResource(model.getImage());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model != null) {
                    // The cast throws ClassCastException if the adapter was built with any other
                    // Context.
                    MainActivity ma = (MainActivity) mContext;
                    // The checks run in order and the first match wins, so a title holding both
                    // "Running" and "Live" opens running status. Only the "Between" test looks at
                    // the subtitle, and a tile that matches none of the words does nothing.
                    if (model.getTitle().contains("PNR")) {
                        ma.loadPNRStatus(v);
                    } else if (model.getTitle().contains("Running")) {
                        ma.loadRuningStatus(v);
                    } else if (model.getSubTitle().contains("Between")) {
                        ma.loadTrainBetweenStaion(v);
                    } else if (model.getTitle().contains("Live")) {
                        ma.loadStationLive(v);
                    } else if (model.getTitle().contains("Train by")) {
                        ma.loadTrainNumber(v);
                    } else if (model.getTitle().contains("Route")) {
                        ma.loadRoute(v);
                    } else if (model.getTitle().contains("Platform")) {
                        ma.loadPlatform(v);
                    } else if (model.getTitle().contains("Cancelled")) {
                        ma.loadCancelledTrain(v);
                    } else if (model.getTitle().contains("Diverted")) {
                        ma.loadDivertedTrain(v);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return modellist.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv, mSubTitleTv, mUrl;
        ImageView mImageView;

        MyViewHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.title);
            mSubTitleTv = itemView.findViewById(R.id.subTitle);
            mUrl = itemView.findViewById(R.id.url);
            mImageView = itemView.findViewById(R.id.imageView);
        }
    }
}
