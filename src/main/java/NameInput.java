/*
 * Collects a name of up to six characters with multi-tap digit keys, shown below a label and
 * prompt lines. drawPrompt centres the non-empty lines vertically, then drawField draws the text,
 * its underline and a blinking cursor. onKey deletes the last character on -6 and passes '1' to
 * '9' to handleDigit. On confirm it sets state from 100 to 1, but only once the text has more than
 * three characters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class NameInput {
	int lineHeight = 19;
	public String[] lines;
	String label;
	int frame;
	int y;
	String text = "";
	protected int state;

	private static long timeoutMs = 1000L;

	private long prevTime;
	private long keyTime;

	private int lastKey = -123;
	private int charIndex = -1;

	NameInput(String label, String[] lines, String text) {
		this.state = 100;
		this.label = label;
		this.lines = lines;
		this.text = text;
		this.lineHeight = (TerMidlet.listFont.getHeight() + 1);
		this.keyTime = System.currentTimeMillis();
	}

	protected final void drawPrompt(Graphics graphics) {
		if (this.frame < 10000) {
			this.frame += 1;
		} else {
			this.frame = 0;
		}
		Game.drawMessage(this.label, null);
		graphics.setColor(15462392);
		int i = this.lines.length;

		// Trailing empty lines are left out of the centring; at least one line must be non-empty
		// or the index drops below 0.
		while (this.lines[(i - 1)].length() == 0) {
			i--;
		}
		// Three lines of 15 px give y = 101 - 15 × 4 / 2 = 71.
		this.y = (101 - this.lineHeight * (i + 1) / 2);

		for (int j = 0; j < this.lines.length; j++) {
			if (this.lines[j].length() != 0) {
				graphics.drawString(this.lines[j], 88, this.y, Graphics.HCENTER | Graphics.TOP);
				this.y += this.lineHeight;
			}
		}

		drawField(graphics);
	}

	final void drawField(Graphics graphics) {
		int i = TerMidlet.boldFont.getHeight() + 1;
		int m;
		// Centring offset, halved only when the text is narrower than 168 px.
		if ((m = 168 - TerMidlet.boldFont.stringWidth(this.text)) > 0) {
			m = m / 2;
		}
		graphics.setFont(TerMidlet.boldFont);
		graphics.setClip(4, this.y, 171, 50);
		graphics.drawString(this.text, 4 + m, this.y + 1,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawLine(2 + m, this.y + i, 176 - m,
				this.y + i);
		Game.resetClip();
		// blinking cursor
		if (this.frame % 4 > 1) {
			graphics.fillRect(
					4 + m + TerMidlet.boldFont.stringWidth(this.text), this.y - 1, 3,
					i);
		}
	}

	// Multi-tap input: pressing the same key again within the timeout
	// replaces the last character with the next one of that key.
	final boolean handleDigit(int key) {
		// Turns key codes '1'..'9' into digits 1-9, which select the key's characters in
		// Game.game_string[111 + digit].
		key -= '0';
		this.prevTime = this.keyTime;
		this.keyTime = System.currentTimeMillis();

		// A different key, or a pause of over one second, adds a new character, up to six.
		if ((this.lastKey != key)
				|| (this.keyTime - this.prevTime > timeoutMs)) {
			if (this.text.length() >= 6) {
				return false;
			}

			// The first character starts at index 0 of the key's string and later ones at its
			// middle: a length of 7 gives (7 + 1) / 2 = 4.
			this.charIndex = (this.text.length() > 0 ? (Game.game_string[(111 + key)]
					.length() + 1) / 2 : 0);

			this.text = new StringBuffer(String.valueOf(this.text)).append(
					Game.game_string[(111 + key)].charAt(this.charIndex))
					.toString();
		} else {
			// Repeated presses cycle through the key's characters and wrap back to the start.
			this.charIndex = ((this.charIndex + 1) % Game.game_string[(111 + key)]
					.length());
			this.text = replaceLast(this.text, Game.game_string[(111 + key)]
					.charAt(this.charIndex));
		}

		this.lastKey = key;

		return true;
	}

	private String replaceLast(String value, char c) {
		String str = value;
		if (value.length() <= 1) {
			str = new StringBuffer().append(c).toString();
		} else {
			str = new StringBuffer(String.valueOf(str.substring(0,
					str.length() - 1))).append(c).toString();
		}
		return str;
	}

	private String removeLast(String value) {
		String str = value;

		if (value.length() == 0) {
			return str;
		}
		if (str.length() == 1) {
			str = "";
		} else {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	protected final void onKey(int key) {
		System.out.println(key);
		if ((key == -7) || (key == Canvas.FIRE)) {
			if (this.text.length() > 3) {
				this.state = 1;
			}
		} else
			switch (key) {
			case -6:
				if (this.text.length() > 0)
					this.text = removeLast(this.text);
				break;
			case '1':
			default:
				if ((key < '1') || (key > '9'))
					return;
				handleDigit(key);
			}
	}
}
