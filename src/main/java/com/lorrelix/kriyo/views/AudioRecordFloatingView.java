package com.lorrelix.kriyo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.AudioRecordListener;

/**
 * The recording bar shown over a note: the elapsed time, a Record button that turns into Stop while
 * recording, and Cancel. Each tap is handed to the AudioRecordListener.
 */
public class AudioRecordFloatingView extends LinearLayout {

    private TextView timeText;
    private Button recordBtn;
    private AudioRecordListener listener;
    private boolean recording;

    public AudioRecordFloatingView(Context context) {
        this(context, null);
    }

    public AudioRecordFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.audio_record_floating_view, this, true);
        timeText = findViewById(R.id.record_time);
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(v -> {
            if (listener == null) return;
            if (recording) {
                reset();
                listener.Stop();
            } else {
                recording = true;
                recordBtn.setText("Stop");
                listener.Start();
            }
        });
        findViewById(R.id.record_cancel).setOnClickListener(v -> {
            reset();
            if (listener != null) listener.cancel();
        });
    }

    /** Called each time the view is shown for a new recording. */
    public void setListener(AudioRecordListener listener) {
        this.listener = listener;
        reset();
    }

    public void updateText(String text) {
        timeText.setText(text);
    }

    private void reset() {
        recording = false;
        recordBtn.setText("Record");
        timeText.setText("0:00:00");
    }
}
