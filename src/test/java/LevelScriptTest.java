import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** How scroll_level_bricks and process_bricks read the waves and spawn records of a level script. */
public class LevelScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
		Game.game_level = 0;
		TerMidlet.resources.init_level();
	}

	/** Scrolls until the wave stops and its first record is read; returns what that frame gave. */
	static int scrollToWave() {
		int result;
		while ((result = TerMidlet.resources.scroll_level_bricks(-1)) == 0)
			;
		return result;
	}

	@Test
	public void wavesAndSpawnRecordsAreReadInOrder() {
		Game.level_data = new byte[] {
				20, 2, 0x13, 0x15, 0x30, 0x45, 2, // wave 1: a runner, then a grenade crate
				10, 0}; // wave 2 only scrolls
		Game.level_data_ptr = 0;
		Game.level_waves_total = 2;
		Game.level_ref_speed = Game.ptc(Game.level_data[0]);
		Game.level_ref_offset = 0;
		Game.level_ref_dir = 1;
		Game.level_complete = false;

		assertEquals(1, scrollToWave()); // shots count while a wave is on
		assertEquals(2, Game.level_br_total);
		assertEquals(1, Game.level_br_type);
		assertEquals(5, Game.br_index);
		assertEquals(1, Game.br_y);
		assertEquals(10, Game.level_br_life);
		assertEquals(5, Game.level_br_wait_timer); // 3 pairs of frames, one already gone

		for (int i = 0; i < 6; i++)
			TerMidlet.resources.scroll_level_bricks(-1);
		Unit runner = Game._level_boxes[0];
		assertEquals(5, runner.mode);
		assertEquals(1, runner.side);
		assertEquals(3, Game.level_br_type); // the crate is read ahead, with its kind byte
		assertEquals(2, Game.level_br_life);
		assertEquals(1, Game.level_br_wait_timer);
		assertEquals(7, Game.level_data_ptr);

		for (int i = 0; i < 3; i++)
			TerMidlet.resources.scroll_level_bricks(-1);
		assertEquals(0, Game._level_boxes[1].mode); // the cell is taken, so the crate waits
		runner.takeDamage(1);
		TerMidlet.resources.scroll_level_bricks(-1);
		Unit crate = Game._level_boxes[0];
		assertEquals(4, crate.side);
		assertEquals(2, crate.kind);
		crate.takeDamage(1);

		assertEquals(0, TerMidlet.resources.scroll_level_bricks(-1)); // wave 1 done: wave 2 scrolls
		assertTrue(Game.level_complete);
		assertEquals(1, Game.level_waves_total);
		assertEquals(2, scrollToWave()); // no bricks in the last wave: the level ends
	}
}
