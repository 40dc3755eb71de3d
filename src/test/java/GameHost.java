import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts TerMidlet in MicroEmulator's headless host, then stops its frame thread so that each test
 * runs the frames itself: keys go in as the canvas receives them and render draws one frame.
 */
final class GameHost {
	/** Raw key codes as MicroEmulator's canvas gets them. */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Image screen;

	static void start() throws Exception {
		if (screen != null)
			return;
		Headless.main(new String[] {"--appclassloader", "system", "TerMidlet"});
		for (int i = 0; i < 1000 && (TerMidlet.midlet == null || TerMidlet.pendingState < -1); i++)
			Thread.sleep(10);
		Thread loop = TerMidlet.midlet.gameThread;
		TerMidlet.midlet.gameThread = null;
		loop.join(5000);
		screen = Image.createImage(176, 222);
	}

	static MainCanvas canvas() {
		return (MainCanvas) TerMidlet.canvas;
	}

	static void frame() {
		canvas().paint(screen.getGraphics());
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	static void key(int code) {
		canvas().keyPressed(code);
		frame();
		canvas().keyReleased(code);
	}

	/** A key, then frames enough for menus to settle and a requested state to be entered. */
	static void tap(int code) {
		key(code);
		frames(3);
	}

	/** Runs frames until the state is entered; fails past the given count. */
	static void until(int state, int maxFrames) {
		for (int i = 0; TerMidlet.lastState != state || TerMidlet.pendingState != -1; i++) {
			if (i == maxFrames)
				throw new AssertionError("state " + state + " not reached, at " + TerMidlet.lastState);
			frame();
		}
	}

	static void enter(int state) {
		TerMidlet.pendingState = state;
		frame();
	}

	static Object field(Class type, String name) throws Exception {
		return field(type, null, name);
	}

	/** A private field of the owner, or a static one when the owner is null. */
	static Object field(Class type, Object owner, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
