/*
 * Binds a caller-owned list of PreviousNoteModel threads to previous_notes_item rows. Each bind
 * shows the thread type, its programs joined by commas, and the text and time of the thread's last
 * note. A tap passes the whole model as a Parcelable to NoteDetailsFragment through
 * MainActivity.replaceFragment, so the context must be a MainActivity.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.NoteDetailsFragment;
import com.lorrelix.kriyo.models.PreviousNoteModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The child's note threads: type, programs, the newest message and its time. The notes of each
 * thread arrive sorted oldest first. A tap opens the thread in NoteDetailsFragment, which reads it
 * from the argument "selNote".
 */
public class PreviousNotesAdapter extends RecyclerView.Adapter<PreviousNotesAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<PreviousNoteModel> notesList;

    public PreviousNotesAdapter(Activity context, ArrayList<PreviousNoteModel> notesList) {
        this.context = context;
        this.notesList = notesList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.previous_notes_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PreviousNoteModel model = notesList.get(position);
        holder.noteType.setText(model.getType());
        // For programs ["Toddler", "Nursery"], the row shows "Toddler, Nursery".
        holder.programs.setText(TextUtils.join(", ", model.getPrograms()));
        List<PreviousNoteModel.Note> notes = model.getNote();
        if (notes != null && notes.size() > 0) {
            // The last element is taken because the notes are ordered oldest first, which makes it
            // the newest message.
            PreviousNoteModel.Note last = notes.get(notes.size() - 1);
            holder.lastMessage.setText(last.getNoteText());
            // The acknowledged time must be decimal epoch milliseconds; it shows as day, short
            // month and year, then a 12-hour time with AM/PM.
            holder.time.setText(new SimpleDateFormat("dd MMM yyyy, hh:mm aaa", Locale.US)
                    .format(new Date(Long.parseLong(last.getAcknowledgedTime()))));
        } else {
            // A thread with no notes clears both fields, so a recycled row does not keep another
            // thread's message and time.
            holder.lastMessage.setText("");
            holder.time.setText("");
        }
        // The listener is set on each bind, so the row opens the model it currently shows.
        holder.itemView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("selNote", model);
            NoteDetailsFragment noteDetailsFragment = new NoteDetailsFragment();
            noteDetailsFragment.setArguments(bundle);
            ((MainActivity) context).replaceFragment(noteDetailsFragment);
        });
    }

    @Override
    public int getItemCount() {
        return notesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView noteType, programs, lastMessage, time;

        public ViewHolder(View itemView) {
            super(itemView);
            noteType = itemView.findViewById(R.id.pre_note_type);
            programs = itemView.findViewById(R.id.pre_note_programs);
            lastMessage = itemView.findViewById(R.id.pre_note_text);
            time = itemView.findViewById(R.id.pre_note_time);
        }
    }
}
