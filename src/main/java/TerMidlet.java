/*
 * Runs the application as a state machine paced by a game thread that repaints about every 100 ms.
 * A helper thread keeps repainting during loading until initGame builds the shared Game and
 * requests state 0. pendingState carries a requested state: render calls updateState once to load
 * that state's resources and open its dialog, then lastState chooses what to draw and which state
 * to request next, and applyTransition frees the resources of the state being left. Soft-key
 * labels come from a per-state bit mask in keyMap and are drawn in the strip below row 202.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 */
public class TerMidlet extends MIDlet implements Runnable {
	protected static Canvas canvas;
	protected static Display display;
	protected Thread gameThread;
	long lastFrameTime;
	/**
	 * Set by pauseApp; the main loop sleeps in 500 ms steps until the canvas is shown again.
	 */
	static boolean paused;
	public static TerMidlet midlet;
	static String leftSoftLabel;
	static String rightSoftLabel;
	/**
	 * The last mask applied, compared against in setSoftKeys.
	 */
	static int softKeyMask;
	/**
	 * Index of the playing player in midiPlayers, or -1 when none is playing.
	 */
	static int midiIndex = -1;
	static Player[] midiPlayers;
	/**
	 * Soft-key mask for each state number, applied through handleKeyAction in updateState; for
	 * example, state 8 maps to 160.
	 */
	final static int[] keyMap = {16, 3, 512, 512, 12, 2, 2, 2, 160, 16, 64, 64, 16, 0, 12, 3, 16, 16, 16, 64, 64, 512, 320, 1024, 512, 64, 12, 1024, 1024, 1024, 12, 1024, 12};
	/**
	 * The state whose screen render currently draws.
	 */
	public static int lastState;
	/**
	 * Below -1 means still loading and render draws nothing; -1 means nothing is requested; 0 or
	 * more is the next state to enter.
	 */
	public static int pendingState = -3;
	/**
	 * True from updateState until applyTransition runs; render draws a screen only while it is
	 * true.
	 */
	private static boolean stateChanged;
	public static ScrollMenu menu;
	public static HighScores infoPanel;
	public static Game resources;
	static MenuList messageBox;
	/**
	 * Cleared once per frame by render, except in state 8 while no state is pending, so a press is
	 * normally seen for a single frame.
	 */
	static int pendingKey;
	static int keyCode;
	public final static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Returns early when the mask is unchanged, so labels overwritten by hand in render stay until
	 * a different mask arrives. Each set bit picks Game.game_string[50 + bit], and a later bit on the
	 * same side wins. Example: 160 has bits 5 and 7, so the left label gets strings[55] and the
	 * right gets strings[57]. A mask of 0 clears both.
	 */
	static final void setSoftKeys(int nextMask) {
		if (nextMask == softKeyMask)
			return;

		leftSoftLabel = rightSoftLabel = null;
		// each set bit picks a label; bits in 0x2d5 and 0x52a go to different sides
		for (int bit = 0, shifted; (shifted = (1 << bit)) <= nextMask; bit++) {
			if ((nextMask & shifted) == 0)
				continue;
			if ((shifted & 0x2d5) != 0)
				rightSoftLabel = Game.game_string[50 + bit];
			else if ((shifted & 0x52a) != 0)
				leftSoftLabel = Game.game_string[50 + bit];
		}
		TerMidlet.softKeyMask = nextMask;
	}

	/**
	 * Uses a state number as an index into keyMap; 0 leaves the labels as they are, and 1 at the
	 * menu's top level uses mask 33 instead.
	 */
	static final void handleKeyAction(int action) {
		if (action < 0 || action >= keyMap.length)
			return;
		if ((action == 1) && (ScrollMenu.bufLen == 0)) {
			setSoftKeys(33);
			return;
		}
		if (action != 0)
			setSoftKeys(keyMap[action]);
	}

	public final void startApp() {
		// A resume after pauseApp keeps the existing canvas and thread.
		if (midlet != null)
			return;

		canvas = new MainCanvas();
		display = Display.getDisplay(this);

		midlet = this;
		display.setCurrent(canvas);
		stateChanged = false;
		pendingKey = -1;

		gameThread = new Thread(this);
		gameThread.start();

	}

	public final void pauseApp() {
		// The game screen then comes back with showing_bigpic set, which render reads to choose
		// the right-hand label.
		if (lastState == 8)
			Game.showing_bigpic = true;
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (midlet != null) {
			// Clearing gameThread ends both the main loop and the loading loop in run.
			gameThread = null;
			midlet = null;
			notifyDestroyed();
		}
	}

	static final void refreshScreen() {
		// serviceRepaints blocks until the paint has run, so each loop pass finishes a frame
		// before timing the next.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public final void run() {
		// The first thread starts a second one that falls into the else branch and repaints while
		// loading, then runs initGame itself.
		if (gameThread == Thread.currentThread()) {
			(new Thread(this)).start();
			try {
				initGame();
			} catch (Throwable _ex) {
				exitApp();
				return;
			}

			lastFrameTime = now();
			while (gameThread != null)
				try {
					if (paused) {
						if (!canvas.isShown()) {
							Thread.sleep(500L);
							continue;
						}
						paused = false;
					}
					// Busy-waits with yield so frames start at least 100 ms apart.
					while (now() - lastFrameTime < 100L)
						Thread.yield();

					lastFrameTime = now();
					refreshScreen();
					Thread.yield();
				} catch (Exception expts) {
				}

		} else
			while (gameThread != null && pendingState < -1) {
				refreshScreen();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
	}

	static final void exitApp() {
		midlet.destroyApp(true);
	}

	public static final long now() {
		return System.currentTimeMillis();
	}

	/**
	 * 资源初始化；完成后切换到状态 0。
	 */
	public final void initGame() {
		try {
			// A second call does nothing once resources exist.
			if (resources != null) {
				return;
			}

			resources = new Game();
			loadMidi();

			// Starts state 0 only if no state was requested yet. An exception exits the app.
			if (pendingState < 0 && pendingState != 14) {
				pendingState = 0;
				return;
			}
		} catch (Exception ex) {
			exitApp();
		}
	}

	/**
	 * Runs once per requested state; -1 means nothing is pending. Keys are cleared so the press
	 * that asked for the state is not read again by it. When a loader returns false, lastState 25
	 * shows the dialog for strings[15] instead, and closing it leads to the menu.
	 */
	static final void updateState() {
		int statusIndex = -1;
		String title = null;

		if (pendingState == -1)
			return;
		// Clears both key values and collects garbage before the new state loads its resources.
		keyCode = pendingKey = -1;
		System.gc();

		stateChanged = true;

		switch (pendingState) {
			case 0 :
				stateChanged = resources.init_splash();
				break;

			case 1 :
				if (menu == null) {
					menu = new ScrollMenu(83);
				}
				break;
			// Falls through into case 24, so state 2 also loads img_bg.
			case 2 :
				infoPanel = new HighScores(0);
			case 24 :
				Game.img_bg = Game.loadImage(110);
				break;

			case 4 :
			case 27 :
			case 26 :
			case 3 :
			case 31 :
			case 23 :
			case 32 :
				break;

			case 5 :
				statusIndex = 80;
				break;
			case 6 :
				statusIndex = 81;
				break;
			case 7 :
				statusIndex = 82;
				break;

			case 8 :
				stateChanged = true;
				break;
			case 18 :
				stateChanged = resources.applyBonus();
				break;
			case 9 :
				stateChanged = resources.prepareResultScreen();
				break;

			case 10 :
				stateChanged = resources.loadMenuAssets();
				break;

			case 11 :
				stateChanged = resources.loadIntro();
				break;
			case 12 :
				Game.cmd_timer = 40;
				break;
			case 13 :
				Game.cmd_timer = 10;
				break;
			case 14 :
				exitApp();
				break;
			case 15 :
				stateChanged = resources.initSelectMenu();
				break;

			case 16 :
				stateChanged = resources.init_level() && resources.initLevelCard();
				break;

			// The dialog text is picked by the level number.
			case 17 :
				statusIndex = Game.game_level;
				break;
			case 19 :
				stateChanged = resources.prepareRankResult();
				break;
			case 20 :
				statusIndex = 85;
				break;
			case 21 :
				statusIndex = 83;
				break;

			case 22 :
				stateChanged = resources.initTextBox();
				break;


			case 25 :
				title = Game.menuTitle;
				break;
			case 29 :
				title = Game.menuTitle;
				break;
			case 30 :
				title = Game.menuTitle;
				break;
			// An unknown state counts as a failed load and shows the strings[15] dialog.
			default :
				stateChanged = false;
		}

		// Applies the new state's soft-key mask before lastState is updated.
		handleKeyAction(pendingState);
		if (stateChanged) {
			lastState = pendingState;
			pendingState = -1;
		} else {

			lastState = 25;
			statusIndex = 15;
			pendingState = -1;
			stateChanged = true;
		}

		// A title from Game.menuTitle wins over statusIndex.
		if (title != null)
			messageBox = new MenuList(0, title);
		else if (statusIndex >= 0)
			messageBox = new MenuList(0, Game.game_string[statusIndex]);
		pendingKey = -1;
	}

	/**
	 * Frees what the state being left owns, once a next state has been requested, and then waits
	 * for updateState to enter it.
	 */
	static final void applyTransition() {

		if (!stateChanged) {
			return;
		}

		if (pendingState == -1) {
			return;
		}

		switch (lastState) {
			case 1 :
				// Leaving the menu for one of these states keeps it, so returning to state 1
				// reuses the same ScrollMenu and its cursor.
				if (pendingState != 5 && pendingState != 6 && pendingState != 7 && pendingState != 2 && pendingState != 3 && pendingState != 21 && pendingState != 27 && pendingState != 26 && pendingState != 28) {
					menu = null;
				}
				break;

			case 0 :
			case 10 :
			case 11 :
			case 22 :
				resources.releaseMenu();
				break;

			case 16 :
				resources.releaseNotice();
				break;
			case 18 :
			case 26 :
			case 9 :
				resources.releaseResult();
				break;

			case 15 :
				resources.releaseSelectMenu();
				break;

			case 24 :
			case 3 :
			case 2 :
				infoPanel = null;
				HighScores.resetSelection();
				Game.img_bg = null;
				break;

			case 8 :
				resources.resetLevel();
				break;

			case 4 :
			case 30 :
			case 29 :
				resources.releaseResult();
		}

		stateChanged = false;
	}

	/**
	 * Returns true when no dialog is open or the dialog is closed, and false while it stays on
	 * screen.
	 */
	static final boolean updateDialog() {
		if (messageBox == null)
			return true;

		messageBox.paint(Game.g);
		int keyState;
		if ((keyState = getKeyCode()) == -1)
			keyState = getPendingKey();

		if (keyState != -1) {
			int key;
			// The dialog closes only on a key whose side has a label: 0 needs leftSoftLabel and 1
			// needs rightSoftLabel.
			if ((key = messageBox.onKey(keyState)) == 0 && leftSoftLabel != null || (key == 1 && rightSoftLabel != null)) {
				messageBox = null;
				return true;
			}
		} else
			messageBox.stopScroll();

		return false;
	}

	/**
	 * 主渲染帧。
	 */
	static final void render() {
		int nextPending = -1;
		Graphics g = Game.g;
		try {

			// Nothing is drawn while pendingState is still below -1.
			if (pendingState < -1)
				return;

			g.setFont(defaultFont);
			updateState();

			if (TerMidlet.stateChanged) {
				nextPending = -1;
				switch (lastState) {
					case 0 :
						nextPending = resources.process_splash();
						break;

					case 1 :
						nextPending = resources.onMenuItem(menu, menu.paint(g));
						break;
					case 24 :
					case 3 :
					case 2 :
						// State 3 draws no panel, so it requests nothing.
						if (lastState != 3)
							switch (infoPanel.paint(g)) {
								case 1 :
									nextPending = 1;
									break;
								case 0 :
									nextPending = -1;
							}
						break;

					case 16 :
						nextPending = resources.drawLevelCard();
						break;

					case 8 :
						nextPending = resources.updateLevel();
						break;

					case 9 :
						nextPending = resources.drawScoreScreen();
						break;

					case 19 :
						switch (resources.drawResultList()) {
							case 0 :
							case -1 :
								nextPending = -1;
								break;
							case 1 :
								nextPending = 22;
								break;
						}
						break;

					case 15 :
						nextPending = resources.drawSelectMenu();
						break;

					case 17 :
						if (updateDialog()) {
							nextPending = 16;
						}
						break;
					case 18 :
						nextPending = resources.drawRankScreen();
						break;

					case 5 :
					case 6 :
					case 7 :
					case 21 :
					case 25 :
						if (updateDialog())
							nextPending = 1;
						break;

					case 10 :
						nextPending = resources.drawTitle();
						break;

					case 11 :
						nextPending = resources.drawIntro();
						break;
					case 13 :
						nextPending = resources.drawRestart();
						break;
					case 12 :
						nextPending = resources.drawCountdown();
						break;

					case 20 :
						if (updateDialog())
							nextPending = 11;
						break;

					case 22 :
						switch (resources.runTextBox()) {
							case 0 :
								nextPending = -1;
								break;
							case 1 :
								nextPending = 24;
								infoPanel = new HighScores(0);
								infoPanel.insertScore(Game.game_score, Game.current_player_name);
								break;
						}

						break;

				}

				// In state 8 this runs on every frame unless updateLevel returned 8, because -1
				// also differs from 8.
				if (nextPending != lastState && lastState == 8) {
					if (resources.getMessageFlag()) {
						setSoftKeys(12);
					} else {
						setSoftKeys(160);
						if (leftSoftLabel == "暂停")
							leftSoftLabel = "菜单";
						if (rightSoftLabel == "菜单")
							rightSoftLabel = "暂停";
					}
				}

				g.setFont(defaultFont);
				g.setClip(0, 202, 176, 20);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 202, 176, 20);
				g.setColor(0);

				// Since setSoftKeys skips an unchanged mask, these literal labels stay in place on
				// later frames.
				if (lastState == 8) {
					setSoftKeys(160);
					if (!Game.pause_enable) {
						if (leftSoftLabel == "暂停")
							leftSoftLabel = "菜单";
						if (Game.showing_bigpic)
							rightSoftLabel = "恢复";
						else
							rightSoftLabel = "暂停";
					} else if (Game.popup_enable) {
						if (Game.showing_bigpic)
							rightSoftLabel = "恢复";
						else
							rightSoftLabel = "暂停";
					} else if (!Game.pause_enable)
						rightSoftLabel = "恢复";
				}
				// The menu screen always shows this literal on the left label.
				if (lastState == 1)
					leftSoftLabel = "退出";
				if (resources.getMessageFlag()) {
					setSoftKeys(12);
				}
				// leftSoftLabel is drawn against the right edge and rightSoftLabel against the
				// left.
				if (leftSoftLabel != null)
					g.drawString(leftSoftLabel, 175, 201, Graphics.TOP | Graphics.RIGHT);
				if (rightSoftLabel != null)
					g.drawString(rightSoftLabel, 1, 201, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 202);
				pendingState = nextPending;

			}

			// In state 8 with no state pending, the key survives to the next frame; otherwise it
			// is cleared here.
			if (lastState == 8 && pendingState == -1) {
			} else
				pendingKey = -1;
			applyTransition();
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Digits, '#', '*', -6 and -7 pass through unchanged; other codes become game actions, 0 stays
	 * 0, and a raw code is kept if getGameAction throws.
	 */
	public static final int mapKey(int rawKey) {
		if (rawKey >= '0' && rawKey <= '9' || rawKey == '#' || rawKey == '*'
				|| rawKey == -7 || rawKey == -6) {
			return rawKey;
		}
		int key = 0;
		if (rawKey != 0)
			try {
				key = canvas.getGameAction(rawKey);
			} catch (Exception _ex) {
				return rawKey;
			}

		return key;
	}

	public static final void setKeyCode(int rawKey) {
		// Swaps -6 and -7 and treats -11 like -7, so ScrollMenu reads a raw -6 as activate and a
		// raw -7 or -11 as back.
		if (rawKey == -7 || -11 == rawKey)
			rawKey = -6;
		else if (rawKey == -6)
			rawKey = -7;
		keyCode = pendingKey = mapKey(rawKey);
	}

	/**
	 * Clears only keyCode; pendingKey and the argument are left untouched.
	 */
	public final void resetKeyCode(int key) {
		keyCode = -1;
	}

	public static final int getPendingKey() {
		return pendingKey;
	}

	public static final int getKeyCode() {
		return keyCode;
	}

	/**
	 * Fills only empty slots from resources 164 to 173, so slots that failed to load are tried
	 * again on the next call.
	 */
	public static final void loadMidi() {
		if (midiPlayers == null)
			midiPlayers = new Player[10];

		for (int i = 0; i < 10; i++) {
			if (midiPlayers[i] == null) {
				try {
					midiPlayers[i] = Manager.createPlayer(
							new ByteArrayInputStream(Game.readResourse(164 + i)),
							"audio/midi");
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Stops the current player unless it is targetIndex, and clears midiIndex in either case; if
	 * stop throws, midiIndex keeps its value.
	 */
	public static final void stopMidi(int targetIndex) {
		if (midiIndex < 0)
			return;

		try {
			if (targetIndex != midiIndex) {
				midiPlayers[midiIndex].stop();
				midiPlayers[midiIndex].deallocate();
			}

			Thread.yield();
			midiIndex = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
