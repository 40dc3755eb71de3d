/*
 * A full-screen canvas that feeds key presses, key releases and touches into TerMidlet's shared
 * key state. It paints by handing its Graphics to Game.g before calling TerMidlet.render. Any
 * Throwable from key handling or rendering is swallowed, so a failing frame or key is dropped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
	MainCanvas() {
		setFullScreenMode(true);
	}

	public final void keyPressed(int key) {
		try {
			TerMidlet.setKeyCode(key);
		} catch (Throwable t) {
			return;
		}
	}

	// maps touch areas to soft keys and the digit keys 1-9
	protected final void pointerPressed(int x, int y) {
		// Each hit stores the same code in both pendingKey and keyCode. The digit grid is three 80
		// px columns by three 50 px rows starting at y 57, and it is ignored when lastState is 1.
		// A touch at (100, 120) falls in the middle cell, giving 53, the code of '5'.
		if ((x > 0) && (x < 30) && (y > 296)
				&& (y < 320)) {
			TerMidlet.pendingKey = 21;
			TerMidlet.keyCode = 21;
		} else if ((x > 210) && (x < 240) && (y > 296)
				&& (y < 320)) {
			TerMidlet.pendingKey = 22;
			TerMidlet.keyCode = 22;
		} else if ((x > 0) && (x < 80) && (y > 57)
				&& (y < 107) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 49;
			TerMidlet.keyCode = 49;
		} else if ((x > 80) && (x < 160) && (y > 57)
				&& (y < 107) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 50;
			TerMidlet.keyCode = 50;
		} else if ((x > 160) && (x < 240) && (y > 57)
				&& (y < 107) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 51;
			TerMidlet.keyCode = 51;
		} else if ((x > 0) && (x < 80) && (y > 107)
				&& (y < 157) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 52;
			TerMidlet.keyCode = 52;
		} else if ((x > 80) && (x < 160) && (y > 107)
				&& (y < 157) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 53;
			TerMidlet.keyCode = 53;
		} else if ((x > 160) && (x < 240) && (y > 107)
				&& (y < 157) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 54;
			TerMidlet.keyCode = 54;
		} else if ((x > 0) && (x < 80) && (y > 157)
				&& (y < 207) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 55;
			TerMidlet.keyCode = 55;
		} else if ((x > 80) && (x < 160) && (y > 157)
				&& (y < 207) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 56;
			TerMidlet.keyCode = 56;
		} else if ((x > 160) && (x < 240) && (y > 157)
				&& (y < 207) && (TerMidlet.lastState != 1)) {
			TerMidlet.pendingKey = 57;
			TerMidlet.keyCode = 57;
		}

		// In state 8, resources is told of every touch, whether or not it hit a region.
		if (TerMidlet.lastState == 8)
			TerMidlet.resources.onPointerPressed();
	}

	protected final void pointerReleased(int x, int y) {
	}

	public final void keyReleased(int key) {
		try {
			TerMidlet.midlet.resetKeyCode(key);
		} catch (Throwable t) {
			return;
		}
	}

	protected final void hideNotify() {
		// Only the active canvas pauses the game; in state 8 it also sets showing_bigpic.
		if (TerMidlet.canvas == this) {
			if (TerMidlet.lastState == 8)
				Game.showing_bigpic = true;
			TerMidlet.paused = true;
		}
	}

	public final void paint(Graphics graphics) {
		try {
			// The graphics must be set before render, which draws through Game.g.
			Game.g = graphics;
			TerMidlet.render();
		} catch (Throwable t) {
			return;
		}
	}
}
