/*
 * Shows a list of Abscence records as RecyclerView rows built from row_absence, with each row
 * giving the remark date, the description and the remark type. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its three TextViews, then calls onBindViewHolder
 * for each position to fill them from the matching list entry. The adapter keeps the caller's list
 * object itself, so getItemCount reflects later changes made to that list.
 */
package com.telsavex.jinan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Abscence;

import java.util.ArrayList;

public class AbscenceAdapter extends RecyclerView.Adapter<AbscenceAdapter.ViewHolder> {

    private ArrayList<Abscence> abscenceList;
    private Context context;

    public AbscenceAdapter(ArrayList<Abscence> abscenceList, Context context) {
        this.abscenceList = abscenceList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_absence, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Abscence abscence = abscenceList.get(position);
        holder.date.setText(abscence.getRemarkDate());
        holder.description.setText(abscence.getDescription());
        holder.type.setText(abscence.getRemarkType());
        // The type text is recolored only when a color string is present; TextUtils.isEmpty treats
        // both null and "" as absent. A value such as "#FF0000" is parsed into an ARGB int.
        if (!TextUtils.isEmpty(abscence.getAbsColor())) {
            holder.type.setTextColor(Color.parseColor(abscence.getAbsColor()));
        }
    }

    @Override
    public int getItemCount() {
        return abscenceList.size();
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding a recycled row only sets
     * text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date, description, type;

        public ViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            description = (TextView) itemView.findViewById(R.id.description);
            type = (TextView) itemView.findViewById(R.id.type);
        }
    }
}
