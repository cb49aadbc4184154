/*
 * Prepares a MediaPlayer synchronously in the constructor, so the dialog exists only for a source
 * that opens, and construction blocks while it loads. The button toggles between start and pause
 * by asking the player for its state. When playback ends, the label goes back to Play. Dismissing
 * releases the player, so a dismissed dialog cannot play again.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

import java.io.IOException;

/**
 * Plays one audio file with its name and a Play/Pause button; closing the dialog stops it. The
 * constructor throws when the file cannot be played.
 */
public class AudioPlayDialog extends Dialog {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public AudioPlayDialog(Activity activity, Uri audioUri, String name) {
        super(activity);
        try {
            mediaPlayer.setDataSource(activity, audioUri);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // The player is freed before the exception leaves, because the dismiss listener that
            // would release it is not yet set.
            mediaPlayer.release();
            throw new IllegalStateException("Cannot play " + audioUri, e);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_play_dialog);
        ((TextView) findViewById(R.id.audio_name)).setText(name);
        final Button playPause = findViewById(R.id.play_pause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state comes from the player, not the label, so a tap always does the
                // opposite of what is happening.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPause.setText("Play");
                } else {
                    mediaPlayer.start();
                    playPause.setText("Pause");
                }
            }
        });
        // Only the label is reset; the player stays prepared, so the next tap on Play starts it
        // again.
        mediaPlayer.setOnCompletionListener(mp -> playPause.setText("Play"));
        // Release runs on every dismissal, whether from the button, Back or a tap outside.
        setOnDismissListener(dialog -> mediaPlayer.release());
    }
}
