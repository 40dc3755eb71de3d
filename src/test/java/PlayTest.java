/*
 * Each test starts on the first level in normal mode with two grenades and no armor, entered
 * through GameFlowTest.play. Tests then press keys '1' to '9' to shoot the nine cells, '*' to
 * throw a grenade, and the soft keys for the pause list and the pause picture.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on the first level: shots, grenade, enemy fire, the pause list and the pause picture. */
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	@Before
	public void firstLevel() {
		Game.game_mode = 0;
		Game.game_level = 0;
		Game.hero_armor = 0;
		Game.hero_has_grenade = 2;
		GameFlowTest.play();
	}

	/** Runs frames until an enemy stands still in a cell, and returns it. */
	static Unit standingEnemy() {
		// Allows up to 400 frames. An enemy counts once it is active, is not special and stands
		// exactly at its target.
		for (int f = 0; f < 400; f++) {
			for (int i = 0; i < 9; i++) {
				Unit u = Game._level_boxes[i];
				if (u.mode != 0 && !Unit.isSpecial(u.index) && u.posX == u.targetX && u.posY == u.targetY)
					return u;
			}
			GameHost.frame();
		}
		throw new AssertionError("no enemy came");
	}

	/**
	 * -1 when the unit is in none of the nine cells.
	 */
	static int cellOf(Unit u) {
		for (int c = 0; c < 9; c++)
			if (u.isInCell(c))
				return c;
		return -1;
	}

	@Test
	public void shotKillsTheEnemyInItsCellAndAMissCostsTen() {
		Unit enemy = standingEnemy();
		int bonus = Game.game_bonus_money;
		int left = Game.level_br_total;
		// Key '1' plus the cell index shoots that cell: a kill adds 100 bonus and lowers the
		// remaining count by one.
		GameHost.key('1' + cellOf(enemy));
		assertEquals(0, enemy.mode);
		assertEquals(bonus + 100, Game.game_bonus_money);
		assertEquals(left - 1, Game.level_br_total);

		// One pass over the units steps past each cell that an active unit is found in, in order.
		// Shooting the cell reached is expected to miss, taking 10 off the 100 just won.
		int empty = 0;
		for (Unit u : Game._level_boxes)
			if (u.mode != 0 && u.isInCell(empty))
				empty++;
		GameHost.key('1' + empty);
		assertEquals(bonus + 90, Game.game_bonus_money);
	}

	@Test
	public void grenadeClearsTheCellsAndFlashesRed() {
		standingEnemy();
		int active = 0;
		for (Unit u : Game._level_boxes)
			if (u.mode != 0)
				active++;
		int bonus = Game.game_bonus_money;
		GameHost.key('*');
		assertEquals(1, Game.hero_has_grenade);
		for (Unit u : Game._level_boxes)
			assertEquals(0, u.mode);
		// Each active unit cleared by the grenade is worth 300, and the pixel at 88,100 is
		// expected to be pure red right after.
		assertEquals(bonus + 300 * active, Game.game_bonus_money);
		assertEquals(0xFF0000, GameHost.pixel(88, 100));
	}

	@Test
	public void enemyFireTakesArmorFirstThenHealth() {
		// Three armor points are used up before any health is lost; each loop allows 400 frames
		// for enemy fire to land.
		Game.hero_armor = 3;
		for (int f = 0; f < 400 && Game.hero_armor == 3; f++)
			GameHost.frame();
		assertEquals(0, Game.hero_armor);
		assertEquals(180, Game.hero_health);
		for (int f = 0; f < 400 && Game.hero_health == 180; f++)
			GameHost.frame();
		assertTrue(Game.hero_health < 180);
		assertEquals(0, Game.hero_armor);
	}

	@Test
	public void pauseListNoResumesAndYesEndsTheLevelAsLost() {
		// Right soft opens the pause list. An unchanged scroll offset over three frames shows that
		// play is held. Right soft again resumes play, state 8, while left soft ends the level as
		// lost: state 9 with health 0.
		GameHost.tap(GameHost.RIGHT_SOFT);
		assertTrue(TerMidlet.resources.getMessageFlag());
		assertEquals("是", TerMidlet.rightSoftLabel);
		assertEquals("否", TerMidlet.leftSoftLabel);
		int offset = Game.level_ref_offset;
		GameHost.frames(3);
		assertEquals(offset, Game.level_ref_offset); // play waits
		GameHost.tap(GameHost.RIGHT_SOFT); // no
		assertFalse(Game.popup_show);
		assertEquals(8, TerMidlet.lastState);

		GameHost.tap(GameHost.RIGHT_SOFT);
		GameHost.tap(GameHost.LEFT_SOFT); // yes
		assertEquals(9, TerMidlet.lastState);
		assertEquals(0, Game.hero_health);
	}

	@Test
	public void pausePictureHoldsPlayUntilATouchClosesIt() {
		// Left soft shows the pause picture, which holds play until the pointer press below closes
		// it on the next frame.
		GameHost.tap(GameHost.LEFT_SOFT);
		assertTrue(Game.showing_bigpic);
		assertEquals("恢复", TerMidlet.rightSoftLabel);
		int offset = Game.level_ref_offset;
		GameHost.frames(3);
		assertEquals(offset, Game.level_ref_offset);
		GameHost.canvas().pointerPressed(100, 20);
		GameHost.frame();
		assertFalse(Game.showing_bigpic);
		assertEquals("暂停", TerMidlet.rightSoftLabel);

		// The picture comes back after hideNotify; paused is set false before the frame that shows
		// its resume label.
		GameHost.canvas().hideNotify(); // the phone hides the game: the picture goes up
		TerMidlet.paused = false;
		GameHost.frame();
		assertEquals("恢复", TerMidlet.rightSoftLabel);
	}
}
