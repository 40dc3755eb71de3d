/*
 * Each test starts from a deleted "LS" store. It builds a table and reads HighScores' static names
 * and scores through reflection to check the default rows, ordering on insert and reload, and the
 * type 2 leaderboard.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score table in record store "LS". */
public class HighScoresTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	@Before
	public void emptyStore() {
		// Deleting a store that does not exist throws, which only means there is nothing to clear.
		try {
			HighScores.deleteStore("LS");
		} catch (Exception absent) {
		}
	}

	static String[] names() throws Exception {
		return (String[]) GameHost.field(HighScores.class, "names");
	}

	static int[] scores() throws Exception {
		return (int[]) GameHost.field(HighScores.class, "scores");
	}

	@Test
	public void emptyStoreGetsTheDefaultTable() throws Exception {
		// On an empty store any positive score ranks first and zero ranks nowhere.
		assertEquals(0, HighScores.rankOf(1));
		assertEquals(-1, HighScores.rankOf(0));
		new HighScores(0);
		for (int i = 0; i < 10; i++) {
			assertEquals(Game.game_string[38 + i], names()[i]);
			assertEquals(0, scores()[i]);
		}
	}

	@Test
	public void insertKeepsOrderTiesBelowRanksAndSurvivesReopen() throws Exception {
		HighScores table = new HighScores(0);
		table.insertScore(500, "AAAA");
		table.insertScore(900, "BBBB");
		table.insertScore(500, "CCCC");
		assertEquals("BBBB", names()[0]);
		assertEquals("AAAA", names()[1]);
		assertEquals("CCCC", names()[2]);
		// 600 beats 500, so it ranks at index 1 below 900; a new 500 goes below both existing
		// 500s, at index 3.
		assertEquals(1, HighScores.rankOf(600));
		assertEquals(3, HighScores.rankOf(500));

		new HighScores(0);
		assertEquals(900, scores()[0]);
		assertEquals("CCCC", names()[2]);
		assertEquals(0, scores()[3]);
	}

	@Test
	public void typeTwoIsTheLeaderboardOfNinetyNineRows() throws Exception {
		new HighScores(0);
		new HighScores(2);
		assertEquals(Game.game_string[95], GameHost.field(HighScores.class, "title"));
		assertEquals(99, GameHost.field(HighScores.class, "capacity"));
	}
}
