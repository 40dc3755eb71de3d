/*
 * Checks that Game.saveData and readData carry settings through store "rn", and that
 * Game.readResourse prefers a loaded packed archive, then a record store named after the entry,
 * then the jar. loadPacked must accept a well-formed archive and refuse one that is cut short or
 * miscounted.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings in record store "rn", where readResourse looks, and the packed archive's checks. */
public class StorageTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	@Test
	public void settingsSurviveSaveAndReadAndLowUnlocksRise() {
		Game.game_slice = 1;
		Game.game_track = 2;
		Game.current_player_name = "ABCD";
		Game.game_unlocked_level = 5;
		Game.game_highest_score = 1234;
		Game.game_total_score = 99;
		Game.saveData();
		Game.game_slice = Game.game_track = Game.game_unlocked_level = Game.game_highest_score = 0;
		Game.current_player_name = null;
		TerMidlet.resources.readData();
		assertEquals(1, Game.game_slice);
		assertEquals(2, Game.game_track);
		assertEquals("ABCD", Game.current_player_name);
		assertEquals(5, Game.game_unlocked_level);
		assertEquals(1234, Game.game_highest_score);
		assertEquals(99, Game.game_total_score);

		// A saved unlock level of 1 reads back as 2, and zero lives as 2, so low values rise on
		// reading.
		Game.game_unlocked_level = 1;
		Game.saveData();
		Game.hero_lifes = 0;
		TerMidlet.resources.readData();
		assertEquals(2, Game.game_unlocked_level);
		assertEquals(2, Game.hero_lifes);
	}

	/** An archive of 26 entries that stores only entry 25. */
	static byte[] archiveWith25(byte[] data) {
		// Byte 0 holds the entry count 26 and byte 1 is set to 1. Two bytes follow for each entry,
		// and the second of entry 25's is set to the data length. The data comes last: for 3 bytes
		// that is 2 + 52 + 3 = 57 bytes.
		byte[] archive = new byte[2 + 26 * 2 + data.length];
		archive[0] = 26;
		archive[1] = 1;
		archive[2 + 25 * 2 + 1] = (byte) data.length;
		System.arraycopy(data, 0, archive, 2 + 26 * 2, data.length);
		return archive;
	}

	@Test
	public void readResourseTakesTheArchiveThenARecordStoreThenTheJar() throws Exception {
		// 1 + 7 × 13 = 92 bytes is the size of entry 25 as the jar holds it.
		assertEquals(1 + 7 * 13, Game.readResourse(25).length); // the jar's unit table

		RecordStore store = RecordStore.openRecordStore("/025.d", true);
		store.addRecord(new byte[] {7, 7}, 0, 2);
		store.closeRecordStore();
		assertArrayEquals(new byte[] {7, 7}, Game.readResourse(25));

		assertTrue(Game.loadPacked(archiveWith25(new byte[] {1, 2, 3})));
		assertArrayEquals(new byte[] {1, 2, 3}, Game.readResourse(25));
		// An archive of two zero bytes is also accepted.
		assertTrue(Game.loadPacked(new byte[] {0, 0}));
		RecordStore.deleteRecordStore("/025.d");
	}

	@Test
	public void brokenArchivesAreRefused() {
		byte[] cut = archiveWith25(new byte[] {1, 2, 3});
		// Dropping the last data byte, or setting byte 1 to 0, makes loadPacked return false.
		assertFalse(Game.loadPacked(java.util.Arrays.copyOf(cut, cut.length - 1)));
		byte[] miscounted = archiveWith25(new byte[] {1, 2, 3});
		miscounted[1] = 0;
		assertFalse(Game.loadPacked(miscounted));
	}
}
