/*
 * Binds HelpModel.Faq entries to queries_item rows that show a question and its answer. The mode,
 * fixed at construction, decides whether answers start hidden and toggle on tap. setData swaps the
 * context and the list without notifying the RecyclerView, so rows already shown keep their old
 * data until the adapter is notified.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.HelpModel;

import java.util.ArrayList;

/**
 * Question and answer rows. Mode 0 (FAQs) shows an answer when its question is tapped; the other
 * modes (1 release notes, 2 offer details) show every answer.
 */
public class QueriesAdapter extends RecyclerView.Adapter<QueriesAdapter.ViewHolder> {

    private Context context;
    private ArrayList<HelpModel.Faq> queriesList;
    private int mode;

    public QueriesAdapter(Context context, ArrayList<HelpModel.Faq> queriesList, int mode) {
        this.context = context;
        this.queriesList = queriesList;
        this.mode = mode;
    }

    public void setData(Context context, ArrayList<HelpModel.Faq> queriesList) {
        this.context = context;
        this.queriesList = queriesList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.queries_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HelpModel.Faq faq = queriesList.get(position);
        holder.question.setText(faq.getQuestion());
        holder.answer.setText(faq.getAnswer());
        // In mode 0, every bind hides the answer again, so an answer opened by a tap collapses
        // when its row is rebound or recycled.
        if (mode == 0) {
            holder.answer.setVisibility(View.GONE);
            // Each tap flips the answer between VISIBLE and GONE, reading its current state from
            // the view itself.
            holder.itemView.setOnClickListener(v -> holder.answer.setVisibility(holder.answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        } else {
            // Other modes force the answer VISIBLE and set no click listener, so tapping the row
            // does nothing.
            holder.answer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return queriesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView question, answer;

        ViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question_text);
            answer = itemView.findViewById(R.id.answer_text);
        }
    }
}
