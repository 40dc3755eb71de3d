/*
 * Returns to the main menu before each test, then drives menus with taps. It checks
 * ScrollMenu.bufLen, which is 0 at the root and 1 inside a group or dialog, and buffer[1], which
 * shows which one is open.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the main menu, help and my score. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	@Before
	public void mainMenu() {
		TerMidlet.menu = null;
		GameHost.enter(1);
		// Two more frames let the menu settle before the first key.
		GameHost.frames(2);
	}

	@Test
	public void splashCountsDownIntoMainMenu() {
		GameHost.enter(0);
		assertEquals(0, TerMidlet.lastState);
		// The splash stays in state 0 for SPLASH_TIME - 2 frames after the entering one and
		// reaches the menu within three more.
		GameHost.frames(Game.SPLASH_TIME - 2);
		assertEquals(0, TerMidlet.lastState);
		GameHost.until(1, 3);
		assertNotNull(TerMidlet.menu);
		assertEquals("退出", TerMidlet.leftSoftLabel);
	}

	@Test
	public void moveAndSelectThenBackAtRootAsksToExit() {
		GameHost.tap(GameHost.DOWN); // 高分
		GameHost.tap(GameHost.FIRE); // into its group: 我的得分
		assertEquals(1, ScrollMenu.bufLen);
		assertEquals(2, TerMidlet.menu.buffer[1]);
		GameHost.tap(GameHost.RIGHT_SOFT); // back to the root
		assertEquals(0, ScrollMenu.bufLen);

		// Back at the root does not leave; it opens the exit yes/no (buffer[1] 5), and "no"
		// returns to the root with no state pending.
		GameHost.tap(GameHost.RIGHT_SOFT); // back at the root: Exit's yes/no
		assertEquals(1, ScrollMenu.bufLen);
		assertEquals(5, TerMidlet.menu.buffer[1]);
		GameHost.tap(GameHost.DOWN);
		GameHost.tap(GameHost.FIRE); // no
		assertEquals(0, ScrollMenu.bufLen);
		assertEquals(1, TerMidlet.lastState);
		assertEquals(-1, TerMidlet.pendingState);
	}

	@Test
	public void eachHelpTextOpensAndClosesBackToMenu() {
		GameHost.tap(GameHost.DOWN);
		GameHost.tap(GameHost.DOWN); // 帮助
		GameHost.tap(GameHost.FIRE);
		// Help's three entries open states 5, 6 and 7. Right soft closes each message box back to
		// state 1, and the help group stays open, bufLen 1.
		for (int text = 0; text < 3; text++) {
			if (text > 0)
				GameHost.tap(GameHost.DOWN);
			GameHost.tap(GameHost.FIRE);
			assertEquals(5 + text, TerMidlet.lastState);
			assertNotNull(TerMidlet.messageBox);
			GameHost.tap(GameHost.RIGHT_SOFT);
			assertNull(TerMidlet.messageBox);
			assertEquals(1, TerMidlet.lastState);
		}
		assertEquals(1, ScrollMenu.bufLen);
	}

	@Test
	public void backPendingOnTheMenusFirstFrameAsksToExit() {
		// A key pressed before the menu's first paint is still handled: paint returns -1 and the
		// exit dialog opens.
		ScrollMenu menu = new ScrollMenu(83);
		GameHost.canvas().keyPressed(GameHost.RIGHT_SOFT);
		assertEquals(-1, menu.paint(GameHost.screen.getGraphics()));
		assertEquals(1, ScrollMenu.bufLen);
		assertEquals(5, menu.buffer[1]);
	}

	@Test
	public void textOfElevenLinesScrollsAndOneOfSixtyIsKeptWhole() throws Exception {
		// Lines "0" to "59"; the first 22 characters hold "0" to "10", which is 1 + 9 × 2 + 3
		// characters and eleven lines.
		StringBuffer text = new StringBuffer("0");
		for (int i = 1; i < 60; i++)
			text.append('\n').append(i);
		// lines are 20 px apart, so ten fit in the box and an eleventh needs scrolling
		assertEquals(4, new MenuList(0, text.substring(0, 22)).getFlags() & 4);
		String[] lines = (String[]) GameHost.field(MenuList.class, new MenuList(0, text.toString()), "items");
		assertEquals(60, lines.length);
		assertEquals("59", lines[59]);
	}

	@Test
	public void myScoreShowsTheTableReadFromRecordStoreLS() throws Exception {
		// Inserting 4321 puts ABCD first. Nulling the cached name makes the check depend on the
		// score screen reading store LS itself.
		new HighScores(0).insertScore(4321, "ABCD");
		HighScores.resetSelection();
		String[] names = (String[]) GameHost.field(HighScores.class, "names");
		names[0] = null; // forget what was read; the screen must read it again

		GameHost.tap(GameHost.DOWN);
		GameHost.tap(GameHost.FIRE);
		GameHost.tap(GameHost.FIRE); // 我的得分
		assertEquals(2, TerMidlet.lastState);
		names = (String[]) GameHost.field(HighScores.class, "names");
		assertEquals("ABCD", names[0]);
		assertEquals(4321, ((int[]) GameHost.field(HighScores.class, "scores"))[0]);
		// Left soft leaves the score screen, state 2, for the main menu.
		GameHost.tap(GameHost.LEFT_SOFT);
		assertEquals(1, TerMidlet.lastState);
	}
}
