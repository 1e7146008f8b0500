/*
 * Lists the files attached to a forum post, showing each file's name and type in a row_forum_file
 * row. A tap on a row passes that file's download URL and name to an optional OnForumDetalsClick
 * listener. Callers register the listener through setOnForumDetalsClick. The adapter only reports
 * the tap and leaves the handling of the URL to the listener.
 */
package com.telsavex.jinan.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.ForumFiles;

import java.util.ArrayList;

public class ForumDetailsAdapter extends RecyclerView.Adapter<ForumDetailsAdapter.ViewHolder> {

    private ArrayList<ForumFiles> files;
    private Context context;
    private OnForumDetalsClick onForumDetalsClick;

    /**
     * Receives the tapped file's download URL first and its file name second.
     */
    public interface OnForumDetalsClick {
        void onForumDetailsClick(String url, String name);
    }

    public ForumDetailsAdapter(ArrayList<ForumFiles> files, Context context) {
        this.files = files;
        this.context = context;
    }

    public void setOnForumDetalsClick(OnForumDetalsClick onForumDetalsClick) {
        this.onForumDetalsClick = onForumDetalsClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_forum_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ForumFiles file = files.get(position);
        holder.name.setText(file.getFileName());
        holder.type.setText(file.getFileType());
        // Each bind installs a new listener in place of the one left from the row's previous
        // position. The listener captures the final file, so a tap reports the entry bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the tap happens, so it may be registered after
                // rows are bound. While none is set, taps do nothing.
                if (onForumDetalsClick != null) {
                    onForumDetalsClick.onForumDetailsClick(file.getDownloadURL(), file.getFileName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, type;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            type = (TextView) itemView.findViewById(R.id.type);
        }
    }
}
