/*
 * Holds a menu tree in two parallel arrays unpacked from a static table. It draws the group that
 * holds the selected item as a centred, scrolling list over a drifting tiled background. Each
 * paint call first rebuilds the visible list from selected through layout, then handles one
 * pending key through handleAction. It returns the item index when FIRE or -7 activates a leaf, or
 * -1 otherwise. Moving the cursor changes selected within the same group, while activate and the
 * -6 key go through selectItem, which stores the ancestor path in buffer and bufLen and updates
 * the soft keys through TerMidlet.handleKeyAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu tree. Flags per item: 0x80 ends a group, 64 marks a leaf that activate returns as a
 * command, and 4 hides the item. links[i] is the first item of i's child group. findParent only
 * finds a parent with a lower index than its child.
 */
public final class ScrollMenu {

	/**
	 * Drawn centred at the top of the screen; its height decides where the list starts.
	 */
	public static Image headerImage;
	/**
	 * After selectItem this holds 0 and then the selected item's ancestors, root side first, so
	 * buffer[bufLen] is the direct parent; five bytes leave room for four ancestors plus the 0.
	 */
	public byte[] buffer;
	/**
	 * Static so TerMidlet.handleKeyAction can read it; 0 means the selected item sits in the
	 * top-level group.
	 */
	static int bufLen;
	public static Image background;

	/**
	 * Pixel shift of half a row, set by moveCursor and used up by the next paint; it is positive
	 * when moving up and negative when moving down.
	 */
	private int scrollOffset;
	private int visibleRows;
	private byte[] items;
	private int cursorIndex;
	private int dataLength;
	private int selected;
	private byte[] flags;
	private byte[] links;
	/**
	 * Start of the background tiling, kept at or below zero; it is used for both x and y, so the
	 * tiles drift diagonally.
	 */
	private int bgOffset;
	private int itemCount;
	/**
	 * Top of the highlight bar measured from the list top; -1 makes the next paint jump straight
	 * to targetPos instead of sliding.
	 */
	private int animPos;
	private int targetPos;
	// menu tree: item count, then one flag byte per item, then one link byte per item
	private static byte[] initData = {23, -124, 64, 0x00, 0x00, 0x00, -128, 64, 64, -64, 64, -64, 64, 64, -64, 0x00, 4, 0x00, 4, -64, 64, -64, 64, -64, 1, 0x00, 6, 14, 11, 9, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 19, 19, 21, 21, 0x00, 0x00, 0x00, 0x00, 0x00};

	public ScrollMenu(int imageId) {
		headerImage = Game.loadImage(84);

		int offset = 0;
		// The count byte is read unsigned, and the flags and then the links follow it, each count
		// bytes long.
		dataLength = initData[offset] & 0xFF;
		offset++;
		flags = new byte[dataLength];
		System.arraycopy(initData, offset, flags, 0, dataLength);
		offset += dataLength;

		links = new byte[dataLength];
		System.arraycopy(initData, offset, links, 0, dataLength);

		buffer = new byte[5];

		// Hiding happens before initCursor so the first selection skips hidden items. Game.game_slice
		// decides which one of items 14 and 15 is shown.
		setHidden(14, Game.game_slice != 0);
		setHidden(15, Game.game_slice == 0);
		setHidden(16, true);
		setHidden(17, true);
		initCursor();

		background = Game.loadImage(106);
		// Starts two tile widths out; paint adds 2 each frame and pulls it back by one width once
		// it reaches zero.
		bgOffset = -(background.getWidth() * 2);

		animPos = -1;
		setHidden(7, true);
		setHidden(8, true);
		setHidden(19, true);
		setHidden(20, true);
		setHidden(3, true);
	}

	public final int paint(Graphics g) {

		g.setClip(0, 0, 176, 202);
		final int listTop = headerImage.getHeight() + 2;
		final int listHeight = 202 - listTop;
		// Rebuilds items, cursorIndex, visibleRows and targetPos from selected on every frame, so
		// changes made through setHidden or selectItem appear at the next paint.
		layout(listHeight);
		int key;
		// A key already waiting is handled before anything is drawn, so that frame returns without
		// painting the list.
		if ((key = TerMidlet.getPendingKey()) != -1) {
			return handleAction(key);
		}

		int firstIndex = 0;
		for (int y = bgOffset; y < 202; y += background.getHeight())
			for (int x = bgOffset; x < 176; x += background.getWidth()) {
				g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
			}

		bgOffset += 2;
		if (bgOffset >= 0)
			bgOffset -= background.getWidth();

		g.setColor(0);
		g.fillRect(0, 0, 176, headerImage.getHeight());
		g.drawImage(headerImage, 176 - headerImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);

		// The clip leaves only whole rows plus one pixel of the bar's border, so the extra row
		// drawn during a half-step is cut off.
		g.setClip(0, listTop - 1, 176, listTop + 1 + visibleRows * TerMidlet.listFont.getHeight());
		int yPos = listTop;
		int count = visibleRows;
		if (itemCount <= visibleRows) {
			firstIndex = 0;
			// Short lists are centred vertically. For example, a listHeight of 180 with 5 rows of
			// 20 px moves yPos down by (180 - 100) >> 1 = 40.
			yPos += (listHeight - itemCount * TerMidlet.listFont.getHeight()) >> 1;
			count = itemCount;
		} else {
			// Keeps the cursor in the middle row where possible. For example, with 7 rows, 12
			// items and the cursor at 10, 10 - 3 = 7 is clamped to 12 - 7 = 5.
			firstIndex = cursorIndex - visibleRows / 2;
			if (firstIndex < 0)
				firstIndex = 0;
			else if (firstIndex > itemCount - visibleRows)
				firstIndex = itemCount - visibleRows;

			// cursorIndex has already moved, so one extra row is drawn at the old edge. Shifted by
			// half a row, the list shows one frame halfway between the old and the new window.
			if (scrollOffset < 0) {
				firstIndex--;
				count++;
			} else if (scrollOffset > 0) {
				yPos -= TerMidlet.listFont.getHeight();
				count++;
			}
		}

		yPos += scrollOffset;
		if (scrollOffset != 0) {
			scrollOffset = 0;
		}

		// After -1 the bar snaps to targetPos; otherwise it slides by half a font height per frame
		// and is clamped so it never overshoots.
		if (animPos == -1)
			animPos = targetPos;

		if (animPos != targetPos) {
			if (animPos > targetPos) {
				animPos -= TerMidlet.listFont.getHeight() / 2;
				if (animPos < targetPos) {
					animPos = targetPos;
				}
			} else {
				animPos += TerMidlet.listFont.getHeight() / 2;
				if (animPos > targetPos) {
					animPos = targetPos;
				}
			}
		}

		g.setColor(0);
		g.fillRect(0, listTop + animPos - 1, 176, TerMidlet.listFont.getHeight() + 2);
		g.setFont(TerMidlet.listFont);

		while (count > 0) {
			// Item i uses string 88 + i; for example, item 5 gives game_string[93].
			String itemLabel = Game.game_string[89 + items[firstIndex] - 1];
			// A label turns red only when its row top lines up exactly with the bar, so nothing is
			// red while the bar is sliding.
			if (yPos == listTop + animPos)
				g.setColor(0xFF0000);
			else
				g.setColor(0xFFFFFF);
			g.drawString(itemLabel, 88, yPos, Graphics.HCENTER | Graphics.TOP);
			yPos += TerMidlet.listFont.getHeight();
			count--;
			firstIndex++;
		}

		g.setFont(TerMidlet.defaultFont);
		g.setClip(0, 0, 176, 202);
		int newKey;
		// Picks up a key that arrived while this frame was being drawn.
		if ((newKey = TerMidlet.getPendingKey()) != -1)
			return handleAction(newKey);
		return -1;
	}

	/**
	 * UP and DOWN, or the keys 2 and 8, move the cursor; FIRE activates; # stops the music.
	 */
	private int handleAction(int key) {
		switch (key) {
			case Canvas.UP :
			case Canvas.DOWN :
			case '2' :
			case '8' :
				moveCursor(key);
				break;
			case -7 :
			case Canvas.FIRE :
				return activate();
			case -6 :
				// -6 goes back: from the top-level group it selects the last visible item and
				// activates it, discarding the result; deeper in the tree it selects the parent
				// stored at buffer[bufLen].
				animPos = -1;
				if (bufLen == 0) {
					int f = items[itemCount - 1];
					selectItem(f);
					activate();
				} else {
					selectItem(buffer[bufLen]);
				}
				break;
			case '#' :
				TerMidlet.stopMidi(-1);
				break;
			default :
		}

		return -1;
	}

	private void selectItem(int f) {
		int mapped = f;
		int count = 0;
		// Walks up through findParent until it reaches item 0, which counts as the root and is not
		// stored.
		while ((mapped = findParent(mapped)) != 0)
			buffer[count++] = (byte) mapped;
		buffer[count] = 0;

		// The swap covers indices 0 to count, so the terminating 0 moves to the front. For
		// example, [p, g, 0] with count 2 becomes [0, g, p], and buffer[2] is the direct parent p.
		int half = count % 2 == 0 ? count >> 1 : 1 + count >> 1;
		for (int idx = 0; idx < half; idx++) {
			int tmp = buffer[idx];
			buffer[idx] = buffer[count - idx];
			buffer[count - idx] = (byte) tmp;
		}

		bufLen = count;
		selected = f;
		// Refreshes the soft keys: action 1 gives mask 33 at the top level and keyMap[1] deeper
		// down.
		TerMidlet.handleKeyAction(1);
	}

	private void initCursor() {
		// Picks the first visible child of item 0; the walk does not stop at the group's end flag.
		int idx = links[0];
		while (isHidden(idx))
			idx++;
		selectItem(idx);
	}

	/**
	 * Scans only items below val and walks each one's child group up to its end flag. It returns 0
	 * both when item 0 is the parent and when no parent is found, which ends the walk in
	 * selectItem.
	 */
	private int findParent(int val) {
		for (int i = 0; i < val; i++) {
			int idx = links[i];
			if (idx <= 0)
				continue;
			for (;;) {
				if (idx == val)
					return i;
				if (isEnd(idx))
					break;
				idx++;
			}
		}
		return 0;
	}

	/**
	 * Returns the next index in the same group, wrapping at the end. For example, in a group 5 to
	 * 7 that follows a group ending at 4, findNext(7) walks back to 4 and returns 5.
	 */
	private int findNext(int idx) {
		int i = idx;
		if (isEnd(i)) {
			do {
				i--;
			} while (!isEnd(i));
		}
		i++;
		return i;
	}

	/**
	 * Selects the parent of the current item, which takes the menu one level up.
	 */
	public final void reselect() {
		selectItem(buffer[bufLen]);
	}

	private void moveCursor(int key) {
		int half = visibleRows / 2;
		// Keys are ignored while a half-step scroll or a bar slide is still running.
		if (scrollOffset == 0 && animPos == targetPos) {
			switch (key) {
				case Canvas.UP :
				case '2' :
					if (cursorIndex > 0) {
						// In the middle band the list scrolls and the bar stays put; near either
						// end the bar moves a row instead.
						if (cursorIndex > half && cursorIndex <= itemCount - half - 1) {
							scrollOffset = TerMidlet.listFont.getHeight() / 2;
						} else {
							targetPos -= TerMidlet.listFont.getHeight();
						}
						cursorIndex--;
					}
					break;
				case Canvas.DOWN :
				case '8' :
					if (cursorIndex < itemCount - 1) {
						if (cursorIndex >= half && cursorIndex < itemCount - half - 1) {
							scrollOffset = -TerMidlet.listFont.getHeight() / 2;
						} else {
							targetPos += TerMidlet.listFont.getHeight();
						}
						cursorIndex++;
					}
					break;
				default :
					break;
			}

			// Only selected changes, because siblings share a parent, so buffer and bufLen stay
			// valid.
			selected = items[cursorIndex];
		}
	}

	private boolean isHidden(int idx) {
		if ((flags[idx] & 4) != 0)
			return true;
		return false;
	}

	/**
	 * ANDing with -5 clears only bit 4 and keeps the group-end and leaf bits.
	 */
	public final void setHidden(int idx, boolean hidden) {
		if (hidden)
			flags[idx] = (byte) (flags[idx] | 4);
		else
			flags[idx] = (byte) (flags[idx] & -5);
	}

	private boolean isEnd(int idx) {
		if ((flags[idx] & -128) != 0)
			return true;
		return false;
	}

	private int activate() {
		// Makes the bar jump rather than slide to the new position.
		animPos = -1;
		if ((flags[selected] & 64) == 0) {
			int start = links[selected];
			int idx = start;
			// Cycles through the child group with findNext, starting at its first item. If every
			// child is hidden, the selection stays as it was.
			do {
				if (!isHidden(idx)) {
					selectItem(idx);
					break;
				}
				idx = findNext(idx);
			} while (idx != start);
			return -1;
		}

		return selected;
	}

	private void layout(int availableHeight) {
		int tmp = findParent(selected);
		int start = links[tmp];
		int idx = start;
		itemCount = 0;
		do {
			if (!isHidden(idx))
				itemCount++;
			if (isEnd(idx))
				break;
			idx++;
		} while (true);
		tmp = 0;
		items = new byte[itemCount];
		// Second pass over the same group; cursorIndex is set only if selected is visible,
		// otherwise it keeps its old value.
		do {
			if (!isHidden(start)) {
				items[tmp] = (byte) start;
				if (start == selected)
					cursorIndex = tmp;
				tmp++;
			}
			if (isEnd(start))
				break;
			start++;
		} while (true);

		visibleRows = availableHeight / TerMidlet.listFont.getHeight();
		tmp = cursorIndex;
		if (itemCount <= visibleRows) {
			// When all items fit, the bar offset repeats the centring that paint applies to the
			// rows.
			targetPos = cursorIndex * TerMidlet.listFont.getHeight() + (((availableHeight - itemCount * TerMidlet.listFont.getHeight()) >> 1));
			return;
		}
		int half = visibleRows / 2;
		// Top rows keep their own index, middle rows sit at half, and the last rows count back
		// from the bottom. For example, with 7 rows, 12 items and the cursor at 10, the row is 7 -
		// (12 - 10) = 5, which matches paint's window starting at 5.
		if (tmp > half) {
			if (tmp >= itemCount - 1 - half) {
				tmp = visibleRows - (itemCount - cursorIndex);
			} else {
				tmp = half;
			}
		}
		targetPos = tmp * TerMidlet.listFont.getHeight();
	}
}
