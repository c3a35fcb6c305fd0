/*
 * Plays one MediaPlayer at a time, held in static state, for looping music and one-shot effects. A
 * song is chosen by adding its index to a base resource id. Starting a new sound releases the
 * previous player. The stored volume level is reapplied to each new player.
 */
package velnerel.core;

import android.content.Context;
import android.media.MediaPlayer;

public final class SoundPlayer {
	static MediaPlayer player;
	public static int currentSong;
	static int volume;
	
	public static void play(int song)
	{
		stop();
		try{
		// songs are consecutive raw resources starting at 0x7F040000
		player = MediaPlayer.create (GameCanvas.appContext, 0x7F040000 + song);
		// If creation fails, nothing plays and currentSong keeps its old value.
		if (player == null)
			return;
		}
		catch(Exception ex){
			return;
		}
		
		currentSong=song;
		setVolume(volume);
		player.setLooping(true);
		player.start();
	}

	public static void resume() {

		if (player != null) {
			player.start();
		}
	}

	/**
	 * Clamps the level to 0 through 5 and maps it linearly onto MediaPlayer's 0.0 to 1.0 scale, so
	 * 3 becomes 0.6. The level is stored even when no player exists.
	 */
	public static void setVolume(int vol) {		
		
		volume=vol;
		
		if (volume < 0)
			volume = 0;
		else if (volume > 5)
			volume = 5;
		
		GameCanvas.appContext.getSystemService(Context.AUDIO_SERVICE);
		
		float volume2 = 1.0f * volume / 5.0f;

		if (player != null) {
			player.setVolume(volume2, volume2);			
		}
	}
	
	public static int getVolume()
	{
		return volume;
	}

	public static void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public static void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Returns early when the same sound is still playing, so it is not restarted. Otherwise it
	 * replaces any current sound with a non-looping player. Failures are swallowed.
	 */
	public static void playEffect(int song) {
		try {
			if (player != null && player.isPlaying() && song == currentSong)
				return;										
			stop();
			
			try{
				player = MediaPlayer.create (GameCanvas.appContext, 0x7F040000 + song);
				currentSong=song;
				player.setLooping(false);				
				
				
				setVolume(volume);
				player.start();
			}
			catch(Exception ex){
			}		
		}catch(Exception ex){
			
		}
	}
}
