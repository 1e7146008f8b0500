/*
 * Shows agenda entries grouped by category, one RecyclerView row per AgendaWrapper. Each outer
 * row, inflated from row_agenda_wrapper, holds a category title and a LinearLayout.
 * onBindViewHolder fills that layout with one row_agenda view per Agenda item, showing its
 * subject, homework, teacher display name and day. The inner rows are rebuilt each time a position
 * is bound. The context passed to the constructor is used only to get the inflater for those inner
 * rows.
 */
package com.telsavex.jinan.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Agenda;
import com.telsavex.jinan.models.AgendaWrapper;

import java.util.ArrayList;

public class AgendaWrapperAdapter extends RecyclerView.Adapter<AgendaWrapperAdapter.ViewHolder> {

    private ArrayList<AgendaWrapper> agendaWrappers;
    private Context context;

    public AgendaWrapperAdapter(ArrayList<AgendaWrapper> agendaWrappers, Context context) {
        this.agendaWrappers = agendaWrappers;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_agenda_wrapper, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AgendaWrapper agendaWrapper = agendaWrappers.get(position);
        holder.category.setText(agendaWrapper.getCatName());
        // ViewHolders are reused, so this clearing step is needed. Without it, a row recycled from
        // a category with 3 items and rebound to one with 2 would show all 5.
        holder.items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Agenda agenda : agendaWrapper.getAgendaList()) {
            // Passing the parent with attachToRoot false gives the row LinearLayout layout params
            // but leaves it detached, so addView below attaches it exactly once.
            View row = inflater.inflate(R.layout.row_agenda, holder.items, false);
            ((TextView) row.findViewById(R.id.subject)).setText(agenda.getSubject());
            ((TextView) row.findViewById(R.id.homework)).setText(agenda.getHomework());
            ((TextView) row.findViewById(R.id.teacher)).setText(agenda.getDisplayName());
            ((TextView) row.findViewById(R.id.day)).setText(agenda.getDayDate());
            holder.items.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return agendaWrappers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView category;
        LinearLayout items;

        public ViewHolder(View itemView) {
            super(itemView);
            category = (TextView) itemView.findViewById(R.id.category);
            items = (LinearLayout) itemView.findViewById(R.id.items);
        }
    }
}
