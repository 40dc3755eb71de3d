/*
 * Each test sets the Game fields it relies on, then feeds keys and frames through GameHost and
 * checks TerMidlet.lastState and the score, health and level each screen leaves. All tests share
 * one started MIDlet and its static fields, because GameHost.start returns at once when the screen
 * already exists.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, level end, bonus screen, game over and victory, through TerMidlet's frames. */
public class GameFlowTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	/** Enters the level at game_level, as the briefing does, and runs its card into play. */
	static void play() {
		Game.hero_health = 180;
		// Enters state 16 with full health, then allows up to 40 frames for play, state 8, to
		// begin.
		GameHost.enter(16);
		GameHost.until(8, 40);
	}

	/** Clears the last wave: the next frame of play ends the level. */
	static void clearLastWave() {
		// With no scroll, no bricks and one wave left, two frames are enough for play to request
		// and enter the level end, state 9.
		Game.level_ref_dir = Game.level_ref_offset = 0;
		Game.level_bricks_count = Game.level_br_total = 0;
		Game.level_waves_total = 1;
		GameHost.frames(2);
	}

	@Test
	public void newGameChoosesDifficultyThenBriefingCardAndPlay() {
		// A leftover score of 777 shows that a new game resets the score to zero.
		Game.game_score = 777;
		GameHost.enter(1);
		GameHost.tap(GameHost.FIRE); // 新游戏
		assertEquals(15, TerMidlet.lastState);
		assertEquals(0, Game.game_score);
		assertEquals(180, Game.hero_health);
		assertEquals(2, Game.hero_has_grenade);
		// On the difficulty screen, down selects mode 1 and up returns to 0; the second down then
		// fire keeps mode 1.
		GameHost.key(GameHost.DOWN);
		assertEquals(1, Game.game_mode);
		GameHost.key(GameHost.UP);
		assertEquals(0, Game.game_mode);
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		GameHost.until(17, 12);
		assertEquals(1, Game.game_mode);
		assertNotNull(TerMidlet.messageBox); // the first level's briefing
		GameHost.tap(GameHost.FIRE);
		assertEquals(16, TerMidlet.lastState);
		GameHost.until(8, 32);
		assertNotNull(Game._level_boxes);
	}

	@Test
	public void levelEndAddsMedicAndBonusThenBriefsNextLevel() {
		Game.game_mode = 0;
		Game.game_level = 0;
		Game.game_score = 1000;
		play();
		Game.hero_health = 90;
		Game.game_bonus_money = 500;
		clearLastWave();
		assertEquals(9, TerMidlet.lastState);
		// The old 1000, plus the 5000 award the test expects with health at 90, plus the 500 bonus
		// money.
		assertEquals(1000 + 5000 + 500, Game.game_score);
		GameHost.tap(GameHost.FIRE);
		assertEquals(17, TerMidlet.lastState);
		assertEquals(1, Game.game_level);
	}

	@Test
	public void bonusScreenFollowsLevelThree() {
		Game.game_level = 2;
		Game.hero_has_grenade = 1;
		play();
		clearLastWave();
		GameHost.tap(GameHost.FIRE);
		assertEquals(18, TerMidlet.lastState);
		// One grenade becomes four on the bonus screen, state 18, after the third level
		// (game_level 2); leaving it moves on to level 3's briefing.
		assertEquals(4, Game.hero_has_grenade);
		assertEquals(2, Game.game_level);
		GameHost.tap(GameHost.FIRE);
		assertEquals(17, TerMidlet.lastState);
		assertEquals(3, Game.game_level);
	}

	@Test
	public void gameOverCountsDownRanksAndStoresTheNewName() throws Exception {
		Game.game_level = 0;
		Game.game_score = 5000;
		play();
		Game.hero_health = 0;
		// With health at zero, play ends at state 9 within 40 frames; fire then steps through
		// states 10 and 12.
		GameHost.until(9, 40);
		GameHost.tap(GameHost.FIRE);
		assertEquals(10, TerMidlet.lastState);
		GameHost.tap(GameHost.FIRE);
		assertEquals(12, TerMidlet.lastState);
		GameHost.until(19, 45); // the countdown ends by itself, and the score ranks first
		assertEquals(Game.game_string[16], Game.menuTitle);
		GameHost.tap(GameHost.FIRE);
		assertEquals(22, TerMidlet.lastState);
		// Keys 2, 3, 4 and 5, each pressed once, give "Adgj": a capital first letter, then lower
		// case.
		for (char c : "2345".toCharArray())
			GameHost.key(c);
		GameHost.tap(GameHost.FIRE);
		assertEquals(24, TerMidlet.lastState);
		assertEquals("Adgj", Game.current_player_name);
		assertEquals("Adgj", ((String[]) GameHost.field(HighScores.class, "names"))[0]);
		assertEquals(-1, HighScores.rankOf(0));
	}

	@Test
	public void victoryFollowsLevelFifteen() throws Exception {
		Game.game_level = 14;
		play();
		clearLastWave();
		GameHost.tap(GameHost.FIRE);
		assertEquals(20, TerMidlet.lastState);
		// The victory text after level fifteen, state 20, is shown in a MenuList; its lines are
		// read through reflection.
		String[] lines = (String[]) GameHost.field(MenuList.class, TerMidlet.messageBox, "items");
		assertEquals(Game.game_string[85].split("[\r\n]")[0], lines[0]); // the victory text's first line
		GameHost.tap(GameHost.FIRE);
		assertEquals(11, TerMidlet.lastState);
	}
}
