/*
 * Treats an image as a grid of tiles numbered row by row. paint draws the tile picked by setIndex
 * at the position from setOffset, clipping like GraphicsUtil.drawClipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage {
	private Image image;
	private int tileWidth;
	private int tileHeight;
	private int[] tileOrder;
	private int index;
	private int offsetX;
	private int offsetY;

	public TiledImage(byte[] data, Image image, int tileWidth,
			int tileHeight) {
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		int i = getTileCount();

		this.tileOrder = new int[i];
		for (int j = 0; j < i; j++)
			this.tileOrder[j] = j;
	}

	public final int getTileCount() {
		// Partial tiles count: a 100×40 image of 32×16 tiles has 4 × 3 = 12.
		return (this.image.getWidth() + this.tileWidth - 1)
				/ this.tileWidth
				* ((this.image.getHeight() + this.tileHeight - 1) / this.tileHeight);
	}

	public final void paint(Graphics graphics) {
		Image img = this.image;
		int i = this.tileOrder[this.index];

		int j = (img.getWidth() + this.tileWidth - 1) / this.tileWidth;
		Game.resetClip();
		// Tile 5 with 4 columns is row 1, column 1, read from (32, 16).
		int k = i / j;
		int m = i - k * j;
		int srcX = m * this.tileWidth;
		int srcY = k * this.tileHeight;

		int clipHeight = this.tileHeight;
		// Tiles crossing y 202 are cut off there.
		if (this.offsetY + this.tileHeight > 202)
			clipHeight = 202 - this.offsetY;
		if (this.offsetX < 0) {
			graphics.setClip(0, this.offsetY, this.tileWidth + this.offsetX,
					clipHeight);
		} else {
			graphics.setClip(this.offsetX, this.offsetY, this.tileWidth, clipHeight);
		}
		graphics.drawImage(img, this.offsetX - srcX, this.offsetY - srcY,
				Graphics.TOP | Graphics.LEFT);
		Game.resetClip();
	}

	/**
	 * Clamps the index into the tile range.
	 */
	public final void setIndex(int index) {
		if (index < 0)
			this.index = 0;
		else if (index >= this.tileOrder.length)
			this.index = (this.tileOrder.length - 1);
		else
			this.index = index;
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
}
