/*
 * Plays the audio clip of a tour stop from its URL, toggling between play and pause when the
 * fragment's view is tapped. Each play builds a new MediaPlayer that prepares asynchronously,
 * starts, seeks to the saved pausePoint and runs a one-second timer that rewrites the remaining
 * time; a pause saves the position and releases the player. resetAudio stops everything and sets
 * the position back to zero, and it runs when a new clip is set, when a clip ends and when the
 * fragment pauses during playback. Play, pause and completion are each recorded as an audio
 * analytics action.
 */
package org.dormedex.tateapp.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.utils.Text;

public class TourAudioFragment extends TourBaseFragment {

  /**
   * Clip shown and played; null means nothing is loaded and a tap does nothing.
   */
  Audio currentAudio;

  /**
   * Exists only while a clip is playing; pause and reset release it and set it to null.
   */
  MediaPlayer player;

  /**
   * Decides what a tap does: true pauses, false starts playing.
   */
  boolean nowPlaying;

  /**
   * Milliseconds to resume from; pauseAudio saves it, resetAudio zeroes it.
   */
  int pausePoint;

  RelativeLayout tour_audio_component;

  TextView title;

  ImageView button;

  TextView duration;

  private static final String ANALYTICS_PLAY = "Play";
  private static final String ANALYTICS_STOP = "Stop";
  private static final String ANALYTICS_FINISHED = "100%";

  /**
   * Tracks which slide animation ran last so each of slideOut and slideIn runs only when the
   * component is in the opposite state.
   */
  public boolean onScreen = true;

  static public TourAudioFragment newInstance() {
    return new TourAudioFragment();
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflator.inflate(R.layout.fragment_tour_audio, container, false);
    tour_audio_component = (RelativeLayout) view.findViewById(R.id.tour_audio_component);
    title = (TextView) view.findViewById(R.id.tour_audio_title);
    button = (ImageView) view.findViewById(R.id.tour_audio_button);
    duration = (TextView) view.findViewById(R.id.tour_audio_duration);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleAudio();
      }
    });
    return view;
  }

  public void updateAudio(@Nullable Audio audio) {
    // Any playback of the previous clip is stopped and its position cleared before the new clip is
    // shown.
    resetAudio();
    currentAudio = audio;
    if (currentAudio != null) {
      title.setText(currentAudio.getTitle());
      duration.setText(Text.formatDuration(currentAudio.getLength()));
    } else {
      title.setText("");
      duration.setText("");
    }
  }


  private void playAudio() {
    nowPlaying = true;
    button.setImageResource(R.drawable.ic_pause_white_24dp);
    player = new MediaPlayer();
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        finishedAudioAnalytics();
        resetAudio();
      }
    });

    try {
      player.setDataSource(currentAudio.getUrl());
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer player) {
          if (player != null) {
            player.start();
            // The position saved by the last pause is applied right after start; after a reset it
            // is 0, so the clip starts at the beginning.
            player.seekTo(pausePoint);
            final Timer t = new Timer();
            // Ticks immediately and then every 1000 ms while this player is playing; once the
            // player is gone or paused, the next tick cancels the timer.
            t.scheduleAtFixedRate(new TimerTask() {
              @Override
              public void run() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (TourAudioFragment.this.player != null && TourAudioFragment.this.player.isPlaying()) {
                      duration.post(new Runnable() {
                        @Override
                        public void run() {
                          // Playback may have stopped since this was posted.
                          if (TourAudioFragment.this.player == null) return;
                          // Remaining time in whole seconds: with a duration of 185000 ms at
                          // position 65000 ms this gives 120000 / 1000 = 120.
                          int millisLeft = (TourAudioFragment.this.player.getDuration()
                              - TourAudioFragment.this.player.getCurrentPosition()) / 1000;
                          duration.setText(Text.formatDuration(millisLeft));
                        }
                      });
                    } else {
                      t.cancel();
                      t.purge();
                    }
                  }
                });
              }
            }, 0, 1000);
          }
        }
      });
      player.prepareAsync(); // prepare async to not block main thread
    } catch (IOException e) {
      Log.e(this.getClass().getName(), "Audio prepare() failed");
      // Nothing plays, so the unprepared player is let go and the button offers play again.
      player.release();
      player = null;
      nowPlaying = false;
      button.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }
  }

  private void pauseAudio() {
    nowPlaying = false;
    button.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    // The position is read before release because it cannot be read once the player is released; a
    // later play creates a new player and seeks to it.
    player.pause();
    pausePoint = player.getCurrentPosition();
    player.release();
    player = null;

  }

  public void resetAudio() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }

    button.setImageResource(R.drawable.ic_play_arrow_white_24dp);

    // reset audio duration when paused
    if (currentAudio != null) {
      // Puts back the clip's full length in place of the countdown.
      this.duration.setText(Text.formatDuration(currentAudio.getLength()));
    }
    pausePoint = 0;
    nowPlaying = false;
  }

  private void toggleAudio() {
    if (nowPlaying) {
      pauseAudio();
      pauseAudioAnalytics();
    } else {
      // With no clip loaded a tap while not playing is ignored and nothing is recorded.
      if (currentAudio != null) {
        playAudio();
        playAudioAnalytics();
      }
    }
  }

  public void slideOut() {
    if (onScreen) {
      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scroll_audio_out);
      tour_audio_component.startAnimation(animation);
      onScreen = false;
    }
  }

  public void slideIn() {
    if (!onScreen) {
      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scroll_audio_in);
      tour_audio_component.startAnimation(animation);
      onScreen = true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen while playing stops playback and forgets the position, so a return starts
    // the clip from the beginning.
    if (nowPlaying) {
      resetAudio();
    }
  }

  private void pauseAudioAnalytics() {
    recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_STOP);
  }

  private void playAudioAnalytics() {
    recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_PLAY);
  }

  private void finishedAudioAnalytics() {
    recordAnalyticsAction(Constants.Category.AUDIO, ANALYTICS_FINISHED);
  }

}
