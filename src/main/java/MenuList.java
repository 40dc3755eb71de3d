/*
 * Wraps a text into lines that fit 160 px of the default font and shows them centred with a shadow
 * over a tiled background, scrolling 16 px per step. onKey sets a scroll direction or reports
 * confirm and back, paint advances the scroll animation and draws, and stopScroll ends scrolling.
 * Flag 4 marks the list scrollable and shows a scroll bar, 0x10 takes away one visible line, and
 * 512 records a confirm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList {
	private int itemCount;
	private int scrollPos;
	private int scrollAccum;
	private int scrollSpeed;
	private int itemOffset;
	private int itemSpan;
	private int itemStep;
	private int topIndex;
	private int visibleItems;
	private int originX = 0;

	private int originY = 0;

	private int width = 176;

	private int height = 202;

	private int direction;

	int flags;
	private String source;
	private String[] items;

	public MenuList(int flags, String text) {
		this.flags = flags;
		this.flags |= 4;
		this.source = text;
		this.direction = 0;
		this.itemCount = 0;
		// Each line takes at least one character, so the text gives at most its length in lines.
		String[] lines = new String[this.source.length()];
		int i = 0;
		int j = 0;

		// split the text into lines that fit the width
		while (j < this.source.length()) {
			// Skips leading spaces but never past the last character.
			for (; (j < this.source.length() - 1)
					&& (this.source.charAt(j) == ' '); j++)
				;
			i = findLineEnd(j);
			// Steps back to include the character before the line; a leading newline picked up
			// this way is removed when items are copied.
			if (j != 0)
				j--;
			lines[(this.itemCount++)] = this.source.substring(j, i);
			// Resumes after the break character returned by findLineEnd.
			j = i + 1;
		}

		this.source = null;

		this.scrollPos = 0;
		this.scrollAccum = 0;
		this.scrollSpeed = 0;
		this.itemOffset = 0;
		this.topIndex = 0;

		// Lines are drawn 20 px apart: (202 - 6) / 20 gives 9 visible items, or 8 when flag 0x10 is set.
		this.visibleItems = ((this.height - 6) / 20);
		if ((this.flags & 0x10) == 16) {
			this.visibleItems -= 1;
		}
		// Scrolling is enabled only when the items exceed visibleItems + 1: 10 items with 9
		// visible gives 0, so flag 4 is cleared.
		if (this.itemCount - this.visibleItems - 1 <= 0) {
			this.flags &= -5;
		}

		// The scroll bar moves itemStep px per item and spans itemSpan: 40 items give 200 / 40 =
		// 5, and 5 × 9 + 0 = 45. Over 200 items the step would be 0, so it is forced to 1.
		this.itemStep = ((this.height - 2) / this.itemCount);
		this.itemSpan = (this.itemStep * this.visibleItems);
		this.itemSpan += (this.height - 2) % this.itemCount;

		if (this.itemStep <= 0) {
			this.itemStep = 1;
			this.itemSpan = 1;
		}
		this.items = new String[this.itemCount];

		for (int m = 0; m < this.itemCount; m++) {
			if (lines[m].charAt(0) == '\n') {
				lines[m] = lines[m].substring(1);
			}
			this.items[m] = lines[m];
		}

		if (ScrollMenu.background == null)
			ScrollMenu.background = Game.loadImage(106);
	}

	/**
	 * Returns the index of a newline or carriage return if one comes first. Otherwise it returns
	 * the last character that fits 160 px, moved back to the last space before it when the text
	 * continues past it.
	 */
	private int findLineEnd(int start) {
		int i = this.source.length() - 1;
		char c;

		int j = start;

		int k = 0;
		while (j <= i) {
			if (((c = this.source.charAt(j)) == '\n')
					|| (c == '\r')) {
				return j;
			}
			k += TerMidlet.defaultFont.charWidth(c);
			if (k > this.width - 16) {
				j--;
				break;
			}
			if (++j > i)
				break;
		}
		// break at the last space before the overflow, if any
		if ((j < i) && (this.source.charAt(j) != ' ')) {
			for (int m = j; m > start; m--) {
				if (this.source.charAt(m) == ' ') {
					return m;
				}
			}
			return j;
		}
		return j;
	}

	public final int getFlags() {
		return this.flags;
	}

	/**
	 * Returns 1 on confirm (flag 512 set) and 0 on back (flag cleared). DOWN and 8 scroll down and
	 * UP and 2 scroll up, but only when the list is scrollable.
	 */
	public final int onKey(int key) {
		switch (key) {
		case -7:
		case Canvas.FIRE:
			this.flags |= 512;
			return 1;
		case -6:
			this.flags &= -513;
			return 0;
		case Canvas.DOWN:
		case '8':
		case Canvas.UP:
		case '2':
			if ((this.flags & 0x4) == 4)
				this.direction = ((key == Canvas.DOWN) || (key == '8') ? -1 : 1);
			break;
		default:
			return -1;
		}
		return -1;
	}

	public final void stopScroll() {
		this.direction = 0;
	}

	public final void paint(Graphics graphics) {
		// Stops at either end before a new step begins.
		if (this.direction == -1) {
			if (this.topIndex + this.visibleItems >= this.itemCount)
				this.direction = 0;
		} else if ((this.direction == 1) && (this.topIndex <= 0)) {
			this.direction = 0;
		}
		// A step starts only after the last one ends. topIndex and the bar move at once, while
		// scrollPos moves 4 px per paint until 16 px have passed.
		if (this.scrollSpeed == 0) {
			this.scrollSpeed = (4 * this.direction);
			this.itemOffset += -this.itemStep * this.direction;
			this.topIndex -= this.direction;
		}

		this.scrollPos += this.scrollSpeed;
		this.scrollAccum += Math.abs(this.scrollSpeed);
		if (this.scrollAccum >= 16) {
			this.scrollSpeed = 0;
			this.scrollAccum = 0;
		}
		int j = this.height;

		int k = this.originX + this.width;
		int m = this.height - 1;
		int n = this.width - 1;

		graphics.setClip(this.originX, this.originY, k, this.originY
				+ this.height);
		graphics.setColor(16777215);
		graphics.fillRect(this.originX, this.originY, this.width, this.height);

		for (int tileY = 0; tileY < 202; tileY += 64) {
			for (int tileX = 0; tileX < 176; tileX += 64) {
				graphics.drawImage(ScrollMenu.background, tileX, tileY,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setColor(0, 0, 0);
		graphics.drawRect(this.originX + 1, this.originY + 1,
				n - 1, m - 1);
		graphics.setColor(16777215);
		graphics.drawRect(this.originX, this.originY, n - 1,
				m - 1);

		// scroll bar
		if ((this.flags & 0x4) == 4) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(k - 5, this.originY, 5, m);
			graphics.setColor(16777215);
			graphics.drawRect(k - 4, this.originY + 1, 2, m - 2);
			graphics.drawLine(k - 3,
					this.originY + this.itemOffset + 1, k - 3,
					this.originY + this.itemOffset + this.itemSpan);
		}

		graphics.setClip(this.originX + 1, this.originY + 2,
				k - 4, this.originY + j - 4);

		int lineY = this.originY + 3 - 2;
		// First item to draw and its y: scrollPos -36 gives itemIndex 2 and lineY 1 - 36 + 32 =
		// -3.
		int itemIndex = -(this.scrollPos / 16);
		lineY += this.scrollPos + itemIndex * 16;

		Font font = graphics.getFont();

		while ((lineY < this.height) && (itemIndex < this.items.length)) {
			// Centres the text. Each line is drawn in black first, then in colour 1 px up and to
			// the left of it, giving a shadow.
			int textX = this.originX + (this.width - font.stringWidth(this.items[itemIndex]) >> 1) + 1;

			// Lines wholly outside the visible band are skipped but still advance the position.
			if ((lineY > -16) && (lineY < 202)) {
				// the return-to-menu prompt is drawn one line lower
				if (this.items[itemIndex] == "返回主菜单吗?") {
					graphics.setColor(0);
					graphics.drawString(this.items[itemIndex], textX - 1,
							lineY + 21, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(16776960);
					graphics.drawString(this.items[itemIndex], textX - 2,
							lineY + 20, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(0);
					graphics.drawString(this.items[itemIndex], textX - 1,
							lineY + 1, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(16776960);
					graphics.drawString(this.items[itemIndex], textX - 2,
							lineY, Graphics.TOP | Graphics.LEFT);
				}
			}
			lineY += 20;
			itemIndex++;
		}
	}
}
