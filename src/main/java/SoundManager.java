/*
 * Loads and plays short sound clips through MIDP media players held in two groups. Group 0 keeps
 * one WAV clip loaded at all times. Group 1 holds MIDI clips that loadRaceSounds and
 * loadMenuSounds swap between a race set and a menu set. play maps a sound type to a group and
 * slot, then starts it only when the shared playing flag is clear; playerUpdate clears that flag
 * when a player stops or ends. suspend closes and nulls every player, and resume rebuilds them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	private Display display;
	private GameMidlet midlet;
	
	/**
	 * Indexed as [group][slot]: group 0 has one slot, and group 1 has five slots, of which race
	 * mode fills two and menu mode fills three.
	 */
	private Player[][] players;
	/**
	 * playing blocks overlapping starts; queuedStart and queuedEnd are checked in playerUpdate to
	 * replay type 1 after a clip ends.
	 */
	private boolean playing, queuedStart, queuedEnd; 
	private boolean raceMode;
	public boolean suspended;

	public SoundManager(GameMidlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		playing = false;
		suspended = false;
		
		int nGroups = 2;
		int i;
		int maxIndex1 = 1;
		int maxIndex2 = 5;
		
		players = new Player[nGroups][];
		players[0] = new Player[maxIndex1];
		// Group-0 types begin at 8, so slot i holds type 8 + i.
		for (i = 0; i < players[0].length; i++) 
			{System.out.println("[ROBIN SAYS]: " + (8 + i)); players[0][i] = createSound(8 + i);}
		
		players[1] = new Player[maxIndex2];
		loadRaceSounds();
	}
	
	public final void loadRaceSounds() {
		
		try {
			// Frees the previous group-1 set first; failures are ignored so the new set still
			// loads.
			try {for (int c = 0; c < players[1].length; c++) {if (players[1][c] != null) {rewind(players[1][c]); players[1][c].deallocate(); players[1][c].close(); players[1][c] = null;}}} catch (Exception ex) {}
			// Race slots 0 and 1 hold types 1 and 2; the other slots stay null.
			for (int c = 0; c < 2; c++) {players[1][c] = createSound(1 + c);}
		} catch (Exception ex) {}
		
		raceMode = true;
	}
	
	
	
	public final void loadMenuSounds() {
		
		try {
			try {for (int c = 0; c < players[1].length; c++) {if (players[1][c] != null) {rewind(players[1][c]); players[1][c].deallocate(); players[1][c].close(); players[1][c] = null;}}} catch (Exception ex) {}
			// Menu slots 0 to 2 hold types 3, 4 and 5.
			for (int c = 0; c < 3; c++) {players[1][c] = createSound(3 + c);}
		} catch (Exception ex) {}
		
		raceMode = false;
	}
	
	
	public final void release() {

		int i, j;

		for (i = 0; i < players.length; i++) {
			for (j = 0; j < players[i].length; j++) {
				if (players[i][j] != null) {
					rewind(players[i][j]);
					players[i][j].deallocate();
					players[i][j].close();
					players[i][j] = null;
				}
			}
		}

		display = null;
		players = null;
		midlet = null;
		System.gc();
	}
	
	
	/**
	 * Example: in race mode, type 2 maps to group 1, slot 1; in menu mode, type 6 gives index 3,
	 * which is out of range, so it falls back to slot 1 (type 4); in race mode, type 6 gives index
	 * 5 and is rejected.
	 */
	public final synchronized void play(int type) {

		int group = groupOf(type);
		int index;
		boolean proceed = true;
		
		if (group == 0) 
		{
			index = type - 8; 
			if (index < 0 || index >= 1) {proceed = false;}
		}
		else 
		{
			if (raceMode) 
			{
				index = type - 1; 
				if (index < 0 || index >= 2) {proceed = false;}
			}
			else 
			{
				index = type - 3; 
				if (index < 0 || index >= 3) {proceed = false;}
				if (!proceed) {
					// types 6 and 7 fall back to the second menu slot
					if (type == 6) 
						{index = 1; proceed = true;}
					else if (type == 7) 
						{index = 1; proceed = true;}
					
				}
			}
		}

		// A request made while another clip plays is dropped, not queued.
		if (playing || !proceed) {return;}
		
		try {
			// Set before start so playerUpdate's STOPPED or END_OF_MEDIA clears it; if start
			// throws, the flag is reset so later calls are not blocked.
			playing = true;
			players[group][index].start();
		} catch (Exception ex) {
			playing = false;
		}
	}

	public final void suspend() {

		int i, j;
		suspended = true;
		
		for (i = 0; i < players.length; i++) {
			for (j = 0; j < players[i].length; j++) {
				if (players[i][j] != null) {
					// Each step has its own try, so one failure does not stop the remaining
					// players from closing.
					try {players[i][j].stop();} catch (Exception ex) {}
					try {players[i][j].deallocate();} catch (Exception ex) {}
					try {players[i][j].close();} catch (Exception ex) {}
					players[i][j] = null;
				}
			}
		}
		System.gc();

		playing = false;
	}
	

	public final void resume() {

		int i = 0;
		
		// Does nothing unless suspend ran; it recreates group 0, then reloads whichever set
		// raceMode selects.
		if (suspended)
		{
			suspended = false;
			
			for (i = 0; i < players[0].length; i++) 
				players[0][i] = createSound(8 + i);
			
			if (raceMode) loadRaceSounds();
			else loadMenuSounds();
		}
	}
	

	public final void stopSounds() {
		for (int i = 0; i < players.length; ++i)
		for (int j = 0; j < players[i].length; ++j)
		{
		    // Group-0 players are always rewound, but group-1 players only in menu mode, so race
		    // clips keep playing.
		    if (i == 0 && players[i][j] != null)
		    {
		        rewind(players[i][j]);
		    }
		    else if (i == 1 && !raceMode) 
		    {
		        if (players[i][j] != null) rewind(players[i][j]);
		    }
		}
	}

	
	public final void stopFirstSound() {
		if (players[1][0] != null) rewind(players[1][0]);
	}
	
	
	public final void vibrate() {
		try{display.vibrate(500);} catch (Exception e) {}
	}

	
	public final boolean isStartSound(int sound) {
		boolean trueFlag;
		switch(sound)
		{
			case 1 :
			{
				trueFlag = true;
				break;
			}
			default : trueFlag = false;
		}
		
		return trueFlag;
	}
	
	
	private void rewind(Player player) {
		if (player != null) {
			try {player.stop();} catch (Exception ex) {}
			// Resetting to time 0 makes the next start play from the beginning.
			try {player.setMediaTime(0);} catch (Exception ex) {}
		}
	}


	private Player createSound(int type) {
		int group = groupOf(type);
		String fileName = fileName(type);
		String mimeType = mimeType(group);
		String extension = extension(group);
		// Example: type 8 gives group 0, so "/fx_impact_small.wav" with audio/x-wav; type 3 gives
		// "/fx_nitro.mid" with audio/midi.
		return createPlayer("/" + fileName + "." + extension, mimeType);
	}
	

	private Player createPlayer(String fileName, String mimeType) {

		Player player = null;
		InputStream is = null;
		
		try {
			is = getClass().getResourceAsStream(fileName);
			player = Manager.createPlayer(is, mimeType);
			// Prefetching here moves loading cost out of play; any exception leaves the partly
			// set-up player, or null, as the result.
			player.prefetch();
			player.setLoopCount(1);
			player.addPlayerListener(this);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(65);
		} catch (Exception ex) {
		} finally {
			try {if (is != null) is.close();} catch (Exception ex) { }
		}
		
		return player;
	}

	private String fileName(int type) {
		switch (type) {
			case 0: return "fx_menutune";
			case 2: return "fx_countdown";
			case 3: return "fx_nitro";
			case 4: return "fx_countdown";
			case 5: return "fx_superdrift";
			case 6: return "fx_go";
			case 7: return "fx_lapcount";
			case 8: return "fx_impact_small";
		}
		return "fx_menutune";
	}

	private int groupOf(int type) {
		switch (type) {
			case 0: case 5: case 6: case 7: return 1;
			case 8: return 0;
		}
		return 1;
	}

	private String mimeType(int group) {
		switch (group) {
			case 0: return "audio/x-wav";
			case 1: return "audio/midi";
		}
		return "audio/midi";
	}

	private String extension(int group) {
		switch (group) {
			case 0: return "wav";
			case 1: return "mid";
		}
		return "mid";
	}

	public final void playerUpdate(Player player, String evt, Object data) {

		if (evt.equals(PlayerListener.STOPPED)) {
			playing = false;
			
		} else if (evt.equals(PlayerListener.END_OF_MEDIA)) {
			playing = false;
			
			// queuedStart replays type 1 only while the game runs, and it is cleared even when
			// sound is off.
			if (queuedStart && midlet.gameRunning && raceMode) {
				if (midlet.soundEnabled) {queuedStart = false; play(1);}
				else queuedStart = false;
			}
			else if (queuedEnd && midlet.soundEnabled && raceMode) {
				queuedEnd = false;
				play(1);
			}
		}
		// Every non-playing event but CLOSED frees the player's resources, so the next start() must
		// reacquire them; a closed player has none left and refuses deallocate().
		if (!playing && !evt.equals(PlayerListener.CLOSED)) player.deallocate();
	}
}
