/*
 * Opens one MIDI Player for each of the first trackCount archive entries and starts them by index.
 * The last started track is kept in a static field. createPlayers has to run before play or stop,
 * and every media error is swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private Player[] players;

	public boolean enabled = true;
	public static byte currentTrack = 0; // 当前正在播放的音乐（索引）
	public static int trackCount = 7;

	public final void createPlayers() {
		if (players != null) {
			return;
		}
		try {
			players = new Player[trackCount];
			for (int i = 0; i < trackCount; i++) {
				players[i] = Manager.createPlayer(PackedResourceFile.openEntry(GameController.dataArchive, i), "audio/midi");
				players[i].realize();
				players[i].prefetch();
			}
		} catch (Exception e) {}
	}

	public final void play(byte track, int loopCount) {
		if (!enabled) {
			return;
		}

		try {
			if (players[track].getState() == Player.STARTED) {
				return;
			}
			// Only when both the new track and the current one are below 4 is the current one
			// stopped; otherwise it keeps playing.
			if (track < 4 && currentTrack < 4) {
				players[currentTrack].stop();
			}
			currentTrack = track;
			players[currentTrack].setLoopCount(loopCount);
			players[currentTrack].start();
		} catch (Exception e) {}
	}

	public final void stop() {
		try {
			players[currentTrack].stop();
		} catch (Exception e) {}
	}
}
