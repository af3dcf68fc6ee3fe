/*
 * Runs the MIDlet: the first startApp builds the game screens and loads the OK and cancel button
 * images, then shows the menu screen. Static fields hold state that other classes reach through
 * App, such as the screens, the font, the soft-key mask and the audio players. Audio has three
 * modes in musicState, stepped by cycleMusic. Mode 1 opens one MIDI player per track, and mode 2
 * opens three WAV effect players. stopMusic and releaseSfx stop and close these players and drop
 * the references.
 */
package app;

import com.game.platform.Platform;
import engine.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
	public static GameScreen game;
	public static TextLoader menu;
	public static GameScreen2 scenes;

	private static Font font;
	private static Image[] buttonImages;
	private static int keyMask;

	/**
	 * Typed as Object and cast to Player wherever a control is needed; null when no track is open.
	 */
	private static Object music = null;
	private static String musicName = null;
	/** Mode 0 = no music, 1 = bg music, 2 = sound effects */
	public static byte musicState;
	public static byte volumeLevel;

	/** Player sound effects {punch, kick, moan} */
	private static Object[] sfxPlayers;
	public static short timeLimit = 200;
	public static short scoreOffset = 0;
	public static short speed = 5;
	public static final byte[] stageIds = new byte[] { 0, 1, 2, 3, 1 };

	@Override
	public final void startApp() {
		try {
			// MIDP can call startApp again after a pause, so this guard builds the screens only
			// once.
			if (Platform.instance == null) {
				Platform.init(this);
				Platform.instance.frameMillis = 61;
				game = new GameScreen();
				menu = new TextLoader();
				menu.load();
				scenes = new GameScreen2();
				buttonImages = new Image[2];
				buttonImages[0] = Platform.loadImage("/ok.png");
				buttonImages[1] = Platform.loadImage("/cancel.png");
				Platform.instance.setScreen(menu);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected final void destroyApp(boolean unconditional) {
		// The game loop is told to stop first, and the join then waits for its thread to end
		// before the MIDlet goes away.
		Platform.instance.setRunning(false);
		try {
			if (Platform.instance.gameThread.isAlive()) {
				Platform.instance.gameThread.join();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected final void pauseApp() {
	}

	/**
	 * The font is loaded on first use and the same instance is returned afterwards.
	 */
	public static Font getFont() {
		if (font == null) {
			font = new Font("/font.fnt");
		}
		return font;
	}

	public static void setKeyMask(int mask) {
		keyMask = mask;
	}

	/**
	 * Bits 1 and 4 draw the OK image at the bottom left, and bits 2 and 8 draw the cancel image at
	 * the bottom right. Anchor 24 is RIGHT|TOP and 0 counts as TOP|LEFT. For example, a mask of 3
	 * draws both images.
	 */
	public static void drawButtons(Graphics g) {
		if ((keyMask & 1) != 0)
			g.drawImage(buttonImages[0], 1, Platform.instance.getHeight() - 7, 0);
		if ((keyMask & 2) != 0)
			g.drawImage(buttonImages[1], Platform.instance.getWidth() - 10, Platform.instance.getHeight() - 7, 24);
		if ((keyMask & 4) != 0)
			g.drawImage(buttonImages[0], 1, Platform.instance.getHeight() - 7, 0);
		if ((keyMask & 8) != 0)
			g.drawImage(buttonImages[1], Platform.instance.getWidth() - 10, Platform.instance.getHeight() - 7, 24);
	}

	public final static void playMusic(String track) {
		// Does nothing when music is off or when the same track is already open, so repeated calls
		// do not restart it. Volume levels 0, 1 and 2 give player levels 30, 65 and 100.
		if (musicState > 0 && !track.equals(musicName)) {
			stopMusic();
			musicName = track;
			music = Platform.instance.openPlayer(track, "audio/midi");
			Platform.setLoopCount(music, 1);
			System.gc();
			((VolumeControl) ((Player) music)
					.getControl("javax.microedition.media.control.VolumeControl"))
					.setLevel(30 + volumeLevel * 35);
		}
	}

	public final static void stopMusic() {
		if (music != null) {
			// Clearing the name lets a later playMusic reopen the same track.
			musicName = null;
			// Stop and close are wrapped separately, so a failure in stop still lets close run.
			try {
				Platform.stop(music);
			} catch (Exception ex) {}
			try {
				Platform.close(music);
			} catch (Exception ex) {}
			music = null;
			System.gc();
		}
	}

	/**
	 * Steps the level 0, 1, 2 and back to 0. If no music player is open, the control lookup throws
	 * and the exception is only printed.
	 */
	public final static void cycleVolume() {
		volumeLevel++;
		if (volumeLevel >= 3) {
			volumeLevel = 0;
		}
		try {
			((VolumeControl) ((Player) music)
					.getControl("javax.microedition.media.control.VolumeControl"))
					.setLevel(30 + volumeLevel * 35);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final static void cycleMusic(String track) {
		musicState++;
		if (musicState >= 3) {
			musicState = 0;
		}
		switch (musicState) {
		case 0: // off
			stopMusic();
			releaseSfx();
			break;
		case 1: // music on
			playMusic(track);
			break;
		case 2: // sound effects; the main menu keeps its music
			// Outside the main menu, mode 2 swaps the music for the three effect players.
			if (track.equals("/main")) {
				playMusic(track);
			} else {
				stopMusic();
				loadSfx();
			}
			break;
		default:
			break;
		}
	}

	public final static void loadSfx() {
		// Returns early when the effects are already loaded, so they are opened only once. Index 0
		// is the punch, 1 the kick and 2 the moan. Volume levels 0, 1 and 2 give 10, 55 and 100.
		if (sfxPlayers != null)
			return;
		sfxPlayers = new Object[3];
		sfxPlayers[0] = Platform.instance.openPlayer("/punetazo",
				"audio/x-wav");
		sfxPlayers[1] = Platform.instance
				.openPlayer("/patada", "audio/x-wav");
		sfxPlayers[2] = Platform.instance
				.openPlayer("/quejido", "audio/x-wav");
		((VolumeControl) ((Player) sfxPlayers[0])
				.getControl("javax.microedition.media.control.VolumeControl"))
				.setLevel(10 + volumeLevel * 45);
		((VolumeControl) ((Player) sfxPlayers[1])
				.getControl("javax.microedition.media.control.VolumeControl"))
				.setLevel(10 + volumeLevel * 45);
		((VolumeControl) ((Player) sfxPlayers[2])
				.getControl("javax.microedition.media.control.VolumeControl"))
				.setLevel(10 + volumeLevel * 45);
	}

	public final static void releaseSfx() {
		if (sfxPlayers == null)
			return;
		// Each player is stopped and closed in its own try, so one failure does not leave the
		// others open.
		for (int i = 0; i < 3; i++) {
			try {
				Platform.stop(sfxPlayers[i]);
			} catch (Exception ex) {
			}
			try {
				Platform.close(sfxPlayers[i]);
			} catch (Exception ex) {
			}
			sfxPlayers[i] = null;
		}
		sfxPlayers = null;
		System.gc();
	}

	/**
	 * In modes 0 and 1 this call does nothing. In mode 2 it expects the players loaded by loadSfx.
	 */
	public final static void playSfx(int i) {
		if (musicState == 2) {
			Platform.setLoopCount(sfxPlayers[i], 0);
		}
	}
}
