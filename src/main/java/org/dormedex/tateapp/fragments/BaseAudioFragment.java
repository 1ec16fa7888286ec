/*
 * Adds audio-track playback to detail fragments: populateAudioPlayer inflates one row per track,
 * and each row's toggle button calls toggleAudio. One MediaPlayer is kept at a time.
 * mAudioPlaying, mActivePlayButton, mNowPlaying and mAudioPausePoint record which track and button
 * it belongs to, and where a paused track stopped. Pausing releases the player but keeps the
 * position, so resuming builds a new player that seeks back once it is prepared. Play, pause and
 * completion each record an audio analytics action, and onPause stops a track that is playing.
 */
package org.dormedex.tateapp.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.utils.Text;

public abstract class BaseAudioFragment extends BaseFragment {

    private static final String ANALYTICS_PLAY = "Play";
    private static final String ANALYTICS_STOP = "Stop";
    private static final String ANALYTICS_FINISHED = "100%";

    /**
     * Track the player belongs to. It is kept after a pause, so pressing the same track resumes
     * it; resetAudioPlayer clears it.
     */
    private Audio mAudioPlaying;
    private MediaPlayer mAudioPlayer;
    private ImageButton mActivePlayButton;
    /**
     * Position in milliseconds where mAudioPlaying was paused; 0 means play from the start.
     */
    private int mAudioPausePoint = 0;
    /**
     * Set false in onCreateView before any toggle. It is true only between playAudioPlayer and a
     * pause, a reset or a failed prepare.
     */
    private Boolean mNowPlaying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNowPlaying = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void populateAudioPlayer(View view, ArrayList<Audio> audios) {
        if (audios != null && audios.size() > 0) {
            LinearLayout headphoneLayout = (LinearLayout) view.findViewById(R.id.audio_headphones);
            headphoneLayout.setVisibility(View.VISIBLE);
            ViewGroup audioList = (ViewGroup) view.findViewById(R.id.audio_list);
            // Set up a player for each track
            for (final Audio audio : audios) {
                // Inflated without attaching to the list, so the addView below adds it exactly
                // once.
                final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.include_audio_player, audioList, false);
                LinearLayout audioPlayer = (LinearLayout) itemView.findViewById(R.id.audio_player);
                audioPlayer.setVisibility(View.VISIBLE);
                TextView audioTitle = (TextView) itemView.findViewById(R.id.text_audio_title);
                audioTitle.setText(audio.getTitle());
                TextView durationTimer = (TextView) itemView.findViewById(R.id.text_audio_duration);
                durationTimer.setText(getContext().getString(R.string.audio_player_duration_prefix,
                        Text.formatDuration(audio.getLength())));
                final ImageButton audioButton = (ImageButton) itemView.findViewById(R.id.button_audio_toggle);
                audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleAudio(audioButton, audio);
                    }
                });
                audioList.addView(itemView);
            }
        }
    }

    protected void toggleAudio(ImageButton audioButton, Audio audio) {
        // There are three cases. If nothing is playing, the track starts or resumes. If the same
        // track is playing, it pauses. If another track is playing, that track stops and the new
        // one starts. Example: A paused at 30000 ms resumes at 30000 when A is pressed, but
        // pressing B resets the point to 0 because B is not mAudioPlaying.
        if (!mNowPlaying) {
            if (audio != mAudioPlaying) {
                mAudioPausePoint = 0;
            }
            playAudioPlayer(audioButton, audio);
            playAudioAnalytics();
        } else if (audio == mAudioPlaying) {
            pauseAudioPlayer();
            pauseAudioAnalytics();
        } else {
            // Resetting also sets the old button back to play and zeroes the pause point, so the
            // new track starts from its beginning.
            resetAudioPlayer(mActivePlayButton);
            playAudioPlayer(audioButton, audio);
            playAudioAnalytics();
        }
    }

    protected void playAudioPlayer(final ImageButton button, Audio audio) {
        mAudioPlaying = audio;
        mActivePlayButton = button;
        mNowPlaying = true;
        button.setImageResource(R.mipmap.ic_pause_black_36dp);
        // A new player each time; the previous one was already released by a pause or a reset.
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishedAudioAnalytics();
                // A track that ends counts as 100%, then resets, so the next press plays from the
                // start.
                resetAudioPlayer(button);
            }
        });
        try {
            mAudioPlayer.setDataSource(mAudioPlaying.getUrl());
            mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if (player != null) {
                        mAudioPlayer.start();
                        // Seeking after start moves to the saved point; with 0 the track simply
                        // plays from the start.
                        mAudioPlayer.seekTo(mAudioPausePoint); //in case it was previously paused
                    }
                }
            });
            // Preparation is asynchronous, so the button already shows pause while the stream
            // loads.
            mAudioPlayer.prepareAsync();
        } catch (IOException e) {
            // Nothing plays, so the unprepared player is let go and the button offers play again.
            Log.e(this.getClass().getName(), "Audio prepare() failed");
            mAudioPlayer.release();
            mAudioPlayer = null;
            mNowPlaying = false;
            button.setImageResource(R.mipmap.ic_play_arrow_black_36dp);
        }
    }

    protected void pauseAudioPlayer() {
        mNowPlaying = false;
        mActivePlayButton.setImageResource(R.mipmap.ic_play_arrow_black_36dp);
        // The position is read before release, because a released player can no longer report it.
        mAudioPlayer.pause();
        mAudioPausePoint = mAudioPlayer.getCurrentPosition();
        mAudioPlayer.release();
        mAudioPlayer = null;
    }

    /**
     * Stops and forgets the track entirely. It needs a live player, which exists while mNowPlaying
     * is true.
     */
    protected void resetAudioPlayer(ImageButton button) {
        button.setImageResource(R.mipmap.ic_play_arrow_black_36dp);
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        mAudioPausePoint = 0;
        mNowPlaying = false;
        mAudioPlaying = null;
        mActivePlayButton = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing track is stopped, and its position is dropped, so it restarts from 0. A
        // paused track keeps its pause point.
        if (mNowPlaying) {
            resetAudioPlayer(mActivePlayButton);
        }
    }

    void pauseAudioAnalytics() {
        recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_STOP);
    }

    void playAudioAnalytics() {
        recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_PLAY);
    }

    private void finishedAudioAnalytics() {
        recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_FINISHED);
    }
}
