/*
 * Drives NameInput directly with key codes to check multi-tap cycling, the timeout that commits a
 * letter, deleting, the six-letter limit and the four-letter minimum.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Multi-tap name entry: keys 2-9 carry their letters, in Game.game_string[111 + digit]. */
public class NameInputTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	static NameInput input() {
		return new NameInput("", new String[] {"x"}, "");
	}

	@Test
	public void sameKeyWithinTheTimeoutCyclesOtherwiseAddsACharacter() throws Exception {
		NameInput name = input();
		name.onKey('2');
		name.onKey('2');
		name.onKey('2');
		assertEquals("C", name.text);
		name.onKey('3'); // later characters start half way: lower case
		assertEquals("Cd", name.text);
		// A pause of over one second ends the cycle, so the same key adds a new letter.
		Thread.sleep(1100);
		name.onKey('3');
		assertEquals("Cdd", name.text);
	}

	@Test
	public void atMostSixDeleteAndConfirmNeedsFour() {
		NameInput name = input();
		for (char c : "2323".toCharArray())
			name.onKey(c);
		// After -6 and -7 one of the four letters is gone and state stays 100, since three letters
		// are too few. Four more keys would make seven, but only six are kept, and key 8 then
		// confirms with state 1.
		name.onKey(-6);
		name.onKey(-7);
		assertEquals(3, name.text.length());
		assertEquals(100, name.state);
		for (char c : "4545".toCharArray())
			name.onKey(c);
		assertEquals(6, name.text.length());
		name.onKey(8);
		assertEquals(1, name.state);
	}
}
