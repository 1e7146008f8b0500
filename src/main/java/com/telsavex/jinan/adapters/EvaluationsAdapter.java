/*
 * Shows a list of Evaluation records as RecyclerView rows built from row_evaluation. Each row
 * gives the subject, evaluation type, date, grade out of its maximum, class average and remark.
 * onCreateViewHolder caches the six TextViews and onBindViewHolder formats the values of the entry
 * at the bound position. Grades with no fractional part are printed without a decimal point.
 */
package com.telsavex.jinan.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Evaluation;

import java.util.ArrayList;

public class EvaluationsAdapter extends RecyclerView.Adapter<EvaluationsAdapter.ViewHolder> {

    private ArrayList<Evaluation> evaluations;
    private Context context;

    public EvaluationsAdapter(ArrayList<Evaluation> evaluations, Context context) {
        this.evaluations = evaluations;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_evaluation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Evaluation evaluation = evaluations.get(position);
        double grade = evaluation.getGrade();
        // A grade equal to its rounded value prints as a whole number: 15.0 equals Math.rint(15.0)
        // and becomes "15" through the long cast. 14.5 differs from its rint value 14.0 and stays
        // "14.5".
        String gradeText = grade == Math.rint(grade) ? String.valueOf((long) grade) : String.valueOf(grade);
        holder.subject.setText(evaluation.getSubject());
        holder.type.setText(evaluation.getEvaluationType());
        holder.date.setText(evaluation.getEvaluationDate());
        // Joins grade and maximum with a slash, e.g. a grade of 15.0 and a gradeOver of 20 show as
        // "15/20".
        holder.grade.setText(gradeText + "/" + evaluation.getGradeOver());
        // The label is fixed English text concatenated in code, not a string resource.
        holder.average.setText("Class average: " + evaluation.getClassAvg());
        holder.remark.setText(evaluation.getRemark());
    }

    @Override
    public int getItemCount() {
        return evaluations.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView subject, type, date, grade, average, remark;

        public ViewHolder(View itemView) {
            super(itemView);
            subject = (TextView) itemView.findViewById(R.id.subject);
            type = (TextView) itemView.findViewById(R.id.type);
            date = (TextView) itemView.findViewById(R.id.date);
            grade = (TextView) itemView.findViewById(R.id.grade);
            average = (TextView) itemView.findViewById(R.id.average);
            remark = (TextView) itemView.findViewById(R.id.remark);
        }
    }
}
