/*
 * Drives the exit confirmation from the main menu: accepting it enters state 13, a farewell
 * screen, and state 14 later clears TerMidlet.midlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHost.start();
	}

	@Test
	public void yesShowsTheFarewellScreenThenEndsTheMidlet() {
		GameHost.enter(1);
		GameHost.tap(GameHost.RIGHT_SOFT); // Exit's yes/no
		GameHost.tap(GameHost.FIRE); // yes
		assertEquals(13, TerMidlet.lastState);
		assertNotNull(TerMidlet.midlet);
		GameHost.frames(6);
		assertNotNull(TerMidlet.midlet); // the farewell stays its ten frames
		// Six frames plus four reach the tenth, so the MIDlet is gone only now.
		GameHost.frames(4);
		assertEquals(14, TerMidlet.lastState);
		assertNull(TerMidlet.midlet);
	}
}
