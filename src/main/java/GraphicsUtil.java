/*
 * Draws one rectangle of a larger image by clipping to the target area and shifting the image so
 * the source corner lands on (x, y). drawTiles does the same through a TiledImage's index and
 * offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	public static final void drawClipped(Graphics graphics,
			Image image, int x, int y, int anchor,
			int srcX, int srcY, int width, int height) {
		int i;
		if ((i = image.getHeight() - srcY) > height)
			i = height;
		if (y + i > 202) {
			i = 202 - y;
		}
		if (x < 0) {
			graphics.setClip(0, y, width + x, i);
		} else {
			graphics.setClip(x, y, width, i);
		}
		graphics.drawImage(image, x - srcX, y
				- srcY, anchor);
	}

	public static final void drawTiles(Graphics graphics,
			TiledImage tiledImage, int x, int y,
			int index) {
		tiledImage.setIndex(index);
		tiledImage.setOffset(x, y);
		tiledImage.paint(graphics);
	}
}
