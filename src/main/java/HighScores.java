/*
 * Keeps a score table in static arrays and stores it as record 1 of the "LS" record store: every
 * score as an int, then every name as UTF. rankOf reads that record directly to find where a new
 * score would place. insertScore shifts entries down and saves. The constructor sizes the arrays
 * for its mode, fits the rows into 143 px and, in mode 0, loads the stored table. save always
 * closes the shared store, so every caller opens it first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScores {
	/**
	 * Opened right before save or load and set to null after each close; save writes through it
	 * and needs it open.
	 */
	private static RecordStore store;
	private static String title;
	private static int[] scores;
	private static String[] names;
	private Image icon;
	private static int capacity;
	private static int visibleRows;
	private int scrollTop;
	private static int selected = -1;

	private int rowHeight;

	private static DataInputStream reader;

	private static int mode;

	static int iconWidth;

	static int iconHeight;

	static int panelHeight;

	public static final void resetSelection() {
		selected = -1;
	}

	public static final RecordStore openStore(String name,
			boolean create) throws Exception {
		return RecordStore.openRecordStore(name, create);
	}

	public static final void deleteStore(String name) throws Exception {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * Returns the index of the first stored score below the given one, -1 when none of the first
	 * ten is lower, and 0 if the store fails. An empty store is first filled with a mode-0 default
	 * table of ten entries.
	 */
	public static final int rankOf(int score) {
		byte[] record;
		int value;
		int rank;
		try {
			store = openStore("LS", true);

			if (store.getNumRecords() == 0) {
				scores = new int[10];
				names = new String[10];
				mode = 0;
				fillDefaults();
				save();
				// save closed the store, so it is reopened to read the new record.
				store = openStore("LS", false);
			}

			record = store.getRecord(1);

			store.closeRecordStore();
			store = null;
			value = 0;
			rank = 0;
		} catch (Exception e) {
			return 0;
		}

		// the record starts with the scores as big-endian ints
		while (rank < 10) {
			for (int n = 0; n < 4; n++) {
				// Four bytes shift into value, so the previous score is fully pushed out; bytes 00
				// 00 01 F4 give 500.
				value = value << 8 | 0xFF & record[(rank * 4 + n)];
			}
			if (score > value)
				return rank;
			rank++;
		}

		return -1;
	}

	private static void setReader(byte[] data) {
		reader = new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Inserts before the first lower score, dropping the last entry. A score that beats none
	 * leaves selected at scores.length, so no row is highlighted.
	 */
	public final void insertScore(int score, String name) {
		int i = 0;

		for (i = 0; i < scores.length; i++) {
			if (score > scores[i]) {
				for (int j = scores.length - 1; j > i; j--) {
					scores[j] = scores[(j - 1)];
					names[j] = names[(j - 1)];
				}
				scores[i] = score;
				names[i] = name;
				break;
			}
		}
		selected = i;
		this.scrollTop = 0;
		// Scrolls until the selected row is visible: selected 9 with 7 visible rows gives
		// scrollTop 3.
		while (selected - this.scrollTop >= visibleRows)
			this.scrollTop += 1;
		try {
			store = openStore("LS", true);
			save();
		} catch (Exception e) {
		}
	}

	private static void save() throws Exception {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(
				byteStream);
		try {
			for (int i = 0; i < scores.length; i++) {
				dataStream.writeInt(scores[i]);
			}
			for (int j = 0; j < scores.length; j++) {
				dataStream.writeUTF(names[j]);
			}
		} catch (IOException e) {
		}

		byte[] data = byteStream.toByteArray();
		try {
			// Record 1 is added when the store is empty and overwritten afterwards; the store is
			// closed even when writing fails.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
			store = null;
		}
	}

	/**
	 * Reads as many entries as the arrays hold. With no record it writes defaults instead, and
	 * save closes the store.
	 */
	private void load() throws Exception {
		store = openStore("LS", true);

		if (store.getNumRecords() > 0) {
			byte[] data = store.getRecord(1);
			if (data != null) {
				setReader(data);
				for (int i = 0; i < scores.length; i++)
					scores[i] = reader.readInt();
				for (int j = 0; j < scores.length; j++) {
					names[j] = reader.readUTF();
				}

				store.closeRecordStore();
				store = null;
				return;
			}
		}

		fillDefaults();
		save();
	}

	private static void fillDefaults() {
		// Mode 0 takes names from Game.game_string[38..47] and leaves scores as they are. Other modes
		// use a placeholder name and score 0.
		for (int i = names.length - 1; i >= 0; i--)
			if (mode == 0) {
				names[i] = Game.game_string[(38 + i)];
			} else {
				names[i] = Game.game_string[48];
				scores[i] = 0;
			}
	}

	public HighScores(int type) {
		mode = type;

		this.icon = Game.loadImage(111);

		iconWidth = this.icon.getWidth();
		panelHeight = this.icon.getHeight();
		// paint shows the icon's upper half at the top when rows are hidden above, and its lower
		// half at the bottom when rows are hidden below. iconHeight is half the height rounded up,
		// so 15 gives 8.
		iconHeight = ((panelHeight + 1) / 2);

		this.scrollTop = 0;

		// Any other type keeps capacity from the previous instance, since it is static; a capacity
		// of 0 skips layout and loading.
		if (type == 0) {
			capacity = 10;
			title = Game.game_string[49];
		} else if ((type == 1) || (type == 2)) {
			capacity = 99;

			if (type == 1)
				title = Game.game_string[27];
			else
				title = Game.game_string[95];
		}
		scores = new int[capacity];
		names = new String[capacity];
		this.rowHeight = (TerMidlet.defaultFont.getHeight() + 2);
		visibleRows = capacity;

		if (capacity == 0) {
			return;
		}
		// 143 px are shared among the rows, less one list-font line and 2 px when the player's
		// score line is drawn.
		int j = 143;
		if (((type == 1) || (type == 2)) && (Game.game_score > 0)) {
			j -= TerMidlet.listFont.getHeight() + 2;
		}
		// Short tables stretch rows to fill: 10 rows of 14 px fit in 143, so rows become 143 / 10
		// = 14. Rows of 14 px for 99 entries do not fit, so 143 / 14 = 10 rows are visible.
		if (this.rowHeight * capacity < j) {
			this.rowHeight = (j / capacity);
		} else {
			visibleRows = j / this.rowHeight;
		}

		// Only mode 0 loads from the store; other modes start with zero scores and null names,
		// which paint replaces with game_string[48].
		if (type == 0)
			try {
				load();
			} catch (Exception e) {
			}
	}

	/**
	 * Returns 1 when the player confirms and 0 otherwise. While a message box is open it only
	 * updates the dialog, clearing both key slots when updateDialog returns true.
	 */
	public final int paint(Graphics graphics) {
		if (TerMidlet.messageBox != null) {
			if (TerMidlet.updateDialog()) {
				TerMidlet.pendingKey = -1;
				TerMidlet.keyCode = -1;
			}

			return 0;
		}
		int i = 0;
		int j = 0;

		Game.drawMessage(title, title);
		j = 29;

		int m = TerMidlet.defaultFont.stringWidth("000000") + 4;

		graphics.setColor(6053620);
		graphics.drawLine(0, j, 176, j);
		graphics.drawLine(0, j + this.rowHeight * visibleRows, 176, j
				+ this.rowHeight * visibleRows);
		graphics.drawLine(0, j, 0, j + this.rowHeight * visibleRows);
		graphics.drawLine(175, j, 175, j + this.rowHeight * visibleRows);
		graphics.drawLine(176 - m, j, 176 - m, j + this.rowHeight
				* visibleRows);
		graphics.setFont(TerMidlet.defaultFont);

		for (i = this.scrollTop; (i < capacity)
				&& (i < this.scrollTop + visibleRows); i++) {
			if ((selected < 0) || (selected == i))
				graphics.setColor(15462392);
			else {
				graphics.setColor(10526964);
			}
			graphics.drawString(new StringBuffer().append(scores[i])
					.toString(), 174, j + 2, Graphics.TOP | Graphics.RIGHT);

			// The name is clipped to the left column so it cannot run into the score; the full
			// clip is restored after.
			graphics.setClip(2, j + 2, 174 - m, 20);

			graphics.drawString(new StringBuffer(String
					.valueOf(new StringBuffer().append(i + 1).append(".")))
					.append(names[i] != null ? names[i] : Game.game_string[48])
					.toString(), 2, j + 2, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(0, 0, 176, 202);

			j += this.rowHeight;
			graphics.setColor(6053620);
			graphics.drawLine(0, j, 176, j);
		}

		// scroll arrows
		if (i < capacity) {
			graphics.setClip(3, 202 - iconHeight - 3, iconWidth,
					iconHeight);
			graphics.drawImage(this.icon, 3, 199 - panelHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(176 - iconWidth - 3, 202 - iconHeight - 3,
					iconWidth, iconHeight);
			graphics.drawImage(this.icon, 176 - iconWidth - 3, 199
					- panelHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (this.scrollTop > 0) {
			graphics.setClip(3, 3, iconWidth, iconHeight);
			graphics.drawImage(this.icon, 3, 3, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(176 - iconWidth - 3, 3, iconWidth, iconHeight);
			graphics.drawImage(this.icon, 176 - iconWidth - 3, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (((mode == 1) || (mode == 2)) && (Game.game_score > 0)) {
			graphics.setClip(0, 0, 176, 202);
			graphics.setFont(TerMidlet.listFont);
			graphics.setColor(15462392);
			String str;
			graphics.drawString(
					str = new StringBuffer(":").append(Game.game_score).toString(), 174,
					172, Graphics.BOTTOM | Graphics.RIGHT);

			// Clips the player name so it stops before the score text drawn at the right.
			graphics.setClip(2, 0, 173 - TerMidlet.listFont.stringWidth(str),
					202);

			graphics.drawString(Game.current_player_name, 2, 172, Graphics.BOTTOM | Graphics.LEFT);
		}

		// The held key code comes first; a key already released still counts through the pending key.
		int n = TerMidlet.getKeyCode();

		if (n == -1) {
			n = TerMidlet.getPendingKey();
		}

		// Scrolling moves one row at a time and keeps scrollTop between 0 and capacity minus
		// visibleRows.
		if ((n == -7) || (n == Canvas.FIRE))
			return 1;
		if ((n == Canvas.UP) || (n == '2')) {
			if (this.scrollTop > 0)
				this.scrollTop -= 1;
		} else if (((n == Canvas.DOWN) || (n == '8'))
				&& (this.scrollTop + visibleRows < capacity))
			this.scrollTop += 1;
		return 0;
	}
}
