/*
 * Plays one MIDI resource at a time through a media Player. play records the requested track and
 * loop count, replaces any current player with a new one built from "/<track>.mid", applies the
 * stored volume and starts it, while stop releases the player. trackId and loopCount stay recorded
 * even when muted, so callers such as GameMenuScreen can read them and replay the track later.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
   public Player player = null;
   public VolumeControl volumeControl = null;
   public int trackId;
   public int loopCount;
   public boolean muted;
   private int volume;
   /**
    * The listener added to each player is the most recently constructed MidiPlayer.
    */
   private static MidiPlayer instance;
   /**
    * Indexed by track number, so only tracks 0 to 6 have a type; a larger track throws inside play
    * and ends in reset.
    */
   public static final String[] mimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};

   public MidiPlayer() {
      instance = this;
      this.volume = 100;
      this.trackId = -1;
      this.loopCount = -1;
      this.muted = false;
   }

   public final void setVolume(int level) {
      if (level > 100) {
         level = 100;
      }

      // The level is kept so a player created later starts at it; values above 100 are capped,
      // lower ones pass through unchanged.
      this.volume = level;
      if (this.volumeControl != null) {
         this.volumeControl.setLevel(level);
      }

   }

   public final boolean isPlaying() {
      return this.player != null;
   }

   public final void play(int track, int loops) {
      this.trackId = track;
      this.loopCount = loops;
      if (track == -1) {
         return;
      } else {
         // The track is recorded before this check, so a muted call still remembers what to play.
         if (this.muted) {
            return;
         }

         this.stop();

         try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + track + ".mid"), mimeTypes[track]);
            if (this.player.getState() == Player.UNREALIZED) {
               this.player.realize();
            }

            if (this.player.getState() == Player.REALIZED) {
               this.player.prefetch();
            }

            this.player.addPlayerListener(instance);
            this.player.setLoopCount(loops);
            this.volumeControl = null;
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volume);
            this.player.start();
            return;
         } catch (Exception e) {
            // Any failure clears the recorded track as well as the player.
            this.reset();
            this.player = null;
            return;
         }
      }
   }

   public final void stop() {
      try {
         if (this.player != null) {
            if (this.player.getState() == Player.STARTED) {
               this.player.stop();
            }

            if (this.player.getState() == Player.PREFETCHED) {
               this.player.deallocate();
            }

            this.player.close();
            this.player = null;
            this.volumeControl = null;
         }
      } catch (Exception e) {
         this.player = null;
         this.volumeControl = null;
      }

   }

   public final void resume() {
      // Only a track set to loop without end, loop count -1, is restarted.
      if (this.loopCount == -1) {
         this.play(this.trackId, this.loopCount);
      }

   }

   public final void reset() {
      // Clearing the track first makes a later resume do nothing.
      this.trackId = -1;
      this.loopCount = -1;
      this.stop();
   }

   public final void setMuted(boolean muted) {
      this.muted = muted;
      // Unmuting does not restart playback; the caller must call play.
      if (this.muted) {
         this.stop();
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
   }
}
