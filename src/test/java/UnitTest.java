/*
 * Builds Units directly with setup(slot, mode, side, param) on the first level's loaded types. It
 * checks the positions, speeds, timers, crate effects and enemy fire that follow. Before each test
 * every cell of Game._level_boxes is emptied, and health, armor, bonus, mode and a remaining count
 * of 5 are reset, so each test's numbers start from the same values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit rules on the first level's types: slot 0 a soldier (30x40, speed 6, damage 9, fires),
 * slot 2 a heavy (speed 4), slot 3 a crate. The play area is 150 px, its floor at 100.
 */
public class UnitTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
		Game.game_level = 0;
		TerMidlet.resources.init_level();
		// The draw calls below use this off-screen graphics.
		Game.g = GameHost.screen.getGraphics();
	}

	@Before
	public void normalMode() {
		Game.game_mode = 0;
		Game.hero_health = 180;
		Game.hero_armor = 0;
		Game.game_bonus_money = 0;
		Game.level_br_total = 5;
		for (int i = 0; i < 9; i++)
			Game._level_boxes[i].mode = 0;
	}

	static Unit unit(int slot, int mode, int side, int param) {
		Unit u = new Unit();
		u.setup(slot, mode, side, param);
		return u;
	}

	@Test
	public void entryPositionAndSpeedPerSideAndRow() {
		// mode, side, x, y, velocity x, velocity y, first frame, target y
		int[][] cases = {
				{1, 0, -30, 0, 4, 0, 2, 0}, {3, 1, 176, 0, -4, 0, 0, 0}, {2, 2, 72, -40, 0, 4, 4, 0},
				{4, 0, -30, 60, 4, 0, 2, 60}, {6, 1, 176, 60, -4, 0, 0, 60}, {5, 2, 72, -40, 0, 4, 2, 60},
				{5, 4, 72, 60, 0, 0, 2, 60},
				{7, 0, -30, 110, 4, 0, 2, 110}, {9, 1, 176, 110, -4, 0, 0, 110}, {8, 3, 72, 150, 0, -4, 4, 110}};
		// Modes 1-3, 4-6 and 7-9 are the rows at y 0, 60 and 110, and (mode - 1) % 3 picks the
		// column, giving target x 14, 72 or 130. For example, mode 5 from side 2 starts at 72,-40
		// moving down 4 to row 60, while side 4 starts in place and stands still.
		for (int[] c : cases) {
			Unit u = unit(0, c[0], c[1], 10);
			String at = "mode " + c[0] + " side " + c[1];
			assertEquals(at, c[2], u.posX);
			assertEquals(at, c[3], u.posY);
			assertEquals(at, c[4], u.velX);
			assertEquals(at, c[5], u.velY);
			assertEquals(at, c[6], u.frame);
			assertEquals(at, 58 * ((c[0] - 1) % 3) + 14, u.targetX);
			assertEquals(at, c[7], u.targetY);
			assertEquals(at, 10, u.delay);
		}
	}

	@Test
	public void hardModeIsHalfAgainFasterAndWaitsHalfAsLong() {
		// Slot 2 moves 2 px and waits 4 in normal mode; mode 1 gives 3 and 2.
		Unit normal = unit(2, 1, 0, 10);
		Game.game_mode = 1;
		Unit hard = unit(2, 1, 0, 10);
		assertEquals(2, normal.velX);
		assertEquals(3, hard.velX);
		assertEquals(4, normal.wait);
		assertEquals(2, hard.wait);
	}

	@Test
	public void eachCrateKindGivesItsItemWhenShot() {
		// A points crate, kind 1, is worth 1000 and lowers the remaining count from 5 to 4, like
		// any kill.
		Unit points = unit(3, 5, 4, 1);
		assertEquals(20, points.delay);
		points.takeDamage(1);
		assertEquals(0, points.mode);
		assertEquals(1000, Game.game_bonus_money);
		assertEquals(4, Game.level_br_total);

		// Two grenade crates starting from 8 stop at 9.
		Game.hero_has_grenade = 8;
		unit(3, 5, 4, 2).takeDamage(1);
		unit(3, 5, 4, 2).takeDamage(1);
		assertEquals(9, Game.hero_has_grenade);

		// The medic crate raises 160 back to 180.
		Game.hero_health = 160;
		unit(3, 5, 4, 3).takeDamage(1);
		assertEquals(180, Game.hero_health);

		// The first skull crate takes all 10 armor and clears the cells with no bonus; a second
		// one, with no armor left, costs 30 health.
		Game.hero_armor = 10;
		Game._level_boxes[0].setup(0, 1, 0, 10);
		unit(3, 5, 4, 4).takeDamage(1);
		assertEquals(0, Game.hero_armor);
		assertEquals(180, Game.hero_health);
		assertEquals(0, Game._level_boxes[0].mode); // the skull clears the cells, for no points
		assertEquals(1000, Game.game_bonus_money);
		unit(3, 5, 4, 4).takeDamage(1);
		assertEquals(150, Game.hero_health);
	}

	@Test
	public void enemyScoresOnAHitDiesAndFiresWhenItsWaitRunsOut() {
		Unit enemy = unit(0, 5, 4, 10);
		enemy.takeDamage(1);
		assertEquals(0, enemy.mode);
		assertEquals(100, Game.game_bonus_money);
		assertEquals(4, Game.level_br_total);
		Game.game_mode = 1;
		// Hard mode pays 200 for the same kill, making 300 in all.
		unit(0, 5, 4, 10).takeDamage(1);
		assertEquals(300, Game.game_bonus_money);

		Unit shooter = unit(0, 5, 4, 10);
		shooter.draw(Game.g);
		assertEquals(180, Game.hero_health); // still waiting
		// The shooter does not fire until update has run its wait down to 0. The next draw then
		// costs 9 - 3 = 6, so 180 becomes 174.
		shooter.update();
		assertEquals(0, shooter.wait);
		shooter.draw(Game.g);
		assertEquals(174, Game.hero_health); // damage 9 less a third
	}
}
