/*
 * Shows a list of Story posts as RecyclerView rows built from row_story. Each row gives the
 * author's display name, the story text, the subject and the date, plus an image loaded with
 * Picasso when the story has an image URL. A tap anywhere on a row sends the row's current adapter
 * position to an optional OnNameClicked listener. The listener then resolves the Story from its
 * own copy of the data.
 */
package com.telsavex.jinan.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Story;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {

    private ArrayList<Story> storyList;
    private Context context;
    private OnNameClicked onNameClicked;

    /**
     * Delivers only an index into the adapter's list, not the Story object.
     */
    public interface OnNameClicked {
        void onNameClick(int position);
    }

    public StoryAdapter(ArrayList<Story> storyList, Context context) {
        this.storyList = storyList;
        this.context = context;
    }

    public void setOnNameClicked(OnNameClicked onNameClicked) {
        this.onNameClicked = onNameClicked;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Story story = storyList.get(position);
        holder.name.setText(story.getDisplayName());
        holder.text.setText(story.getStoryText());
        holder.subject.setText(story.getSubject());
        holder.date.setText(story.getStoryDate());
        // The image is shown again with VISIBLE before loading, because a recycled row may still
        // be GONE from an earlier story without an image. Picasso loads asynchronously and shows
        // the placeholder drawable until the picture arrives.
        if (!TextUtils.isEmpty(story.getImageURL())) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(story.getImageURL()).placeholder(R.drawable.placeholder).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNameClicked != null) {
                    // The position is read when the tap happens instead of being captured at bind
                    // time, so it follows items that moved after binding. RecyclerView returns
                    // NO_POSITION (-1) while the row is not bound to an adapter position.
                    onNameClicked.onNameClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return storyList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, text, subject, date;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            text = (TextView) itemView.findViewById(R.id.text);
            subject = (TextView) itemView.findViewById(R.id.subject);
            date = (TextView) itemView.findViewById(R.id.date);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
