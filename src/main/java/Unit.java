/*
 * Keeps a shared table of 13-byte type records and sprite sheets indexed by slot, and drives one
 * on-screen unit built from a slot. allocate sizes both tables, load fills a slot and release
 * drops them, so setup and draw for a slot only work after load has filled that slot. setup places
 * the unit at an entry point and aims it at the centre of one cell of a 3x3 grid chosen by mode.
 * update moves it there, counts a delay down and then sends it back out, and draw fires at the
 * player each time wait reaches zero; takeDamage removes it and applies effects or rewards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
	/**
	 * Zero marks the unit as removed; 1–3, 4–6 and 7–9 pick the top, floor and block rows, and
	 * (mode-1)%3 picks the 58-pixel column.
	 */
	public int mode;
	/**
	 * Entry direction: 0 from the left, 1 from the right, 2 from above, 3 from below, 4 already
	 * standing on its target.
	 */
	public int side;
	public int delay;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int animStart;
	public int frame;
	public int frameLength;
	public int velX;
	public int velY;
	
	public byte width;
	public byte height;
	public byte leftStart;
	public byte leftLength;
	public byte rightStart;
	public byte rightLength;
	public byte downStart;
	public byte downLength;
	public byte flagX;
	public byte flagY;
	public int life;

	public int kind;
	/**
	 * Countdown to the next shot; draw fires when it is 0, and leaving sets it to 255 so no
	 * further shots fire.
	 */
	public int wait;
	
	private static TiledImage[] frames;
	// 13 bytes of parameters per unit type
	private static byte[] data;
	
	public Unit()
	{
		mode = 0;
	}
	
	public static final void allocate(int i)
	{
		Unit.frames = new TiledImage[i];
		Unit.data = new byte[13 * i];
	}
	
	public static final void release()
	{
		Unit.data = null;
		Game.clearArray(Unit.frames);
		Unit.frames = null;
	}
	
	public static final void load(int slot, int type, byte[] records)
	{
		for(int k = 0; k < 13; k++)
		{
			Unit.data[(13 * slot) + k] = records[(13 * type) + k];
		}
		// Byte 0 is the width and also the frame width of the sprite sheet. Record type is copied
		// into slot, and its image is loaded from index 12 + type.
		byte frameWidth = Unit.data[13 * slot];
		Image image = Game.loadImage(12 + type);
		Unit.frames[slot] = new TiledImage(null, image, frameWidth, image.getHeight());
	}
	
	public static final boolean isSpecial(int id)
	{
		// Both offset bytes negative marks a special type, for which setup reads param as kind
		// instead of delay.
		id *= 13;
		byte flagX = Unit.data[id + 8];
		byte flagY = Unit.data[id + 9];
		return (flagX < 0) && (flagY < 0);
	}
	
	public final void setup(int id, int mode, int side, int param)
	{
		int offset = id * 13;
		width = Unit.data[offset];
		height = Unit.data[offset + 1];
		leftStart = Unit.data[offset + 2];
		leftLength = Unit.data[offset + 3];
		rightStart = Unit.data[offset + 4];
		rightLength = Unit.data[offset + 5];
		downStart = Unit.data[offset + 6];
		downLength = Unit.data[offset + 7];
		flagX = Unit.data[offset + 8];
		flagY = Unit.data[offset + 9];
		
		life = 1;
		index = id;
		this.side = side;
		
		if((flagX < 0) && (flagY < 0))
		{
			delay = 20;
			kind = param;
		}
		else
		{
			delay = param;
			kind = 0;
		}
		this.mode = mode;

		// Byte 10 is the speed: speed 3 gives 12 - 6 = 6 updates before the first shot, and speeds
		// of 6 or more clamp to 1.
		wait = 12 - (Unit.data[offset + 10] << 1);
		if(wait <= 0)
			wait = 1;
		switch(this.mode)
		{
			case 1:
			case 2:
			case 3:
				switch(side)
				{
					case 0:
						posX = -width;
						posY = 0;
						velX = Game.ptc(Unit.data[offset + 10]) / 3;
						velY = 0;
						frame = rightStart;
						frameLength = rightLength;
						break;
					case 1:
						posX = 176;
						posY = 0;
						velX = Game.ptc((short)(-Unit.data[offset + 10])) / 3;
						velY = 0;
						frame = leftStart;
						frameLength = leftLength;
						break;
					case 2:
						// Centres the unit in its column: mode 5 with width 30 gives 58 + 14 = 72.
						posX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
						posY = -height;
						velX = 0;
						velY = Game.sbc(Unit.data[offset + 10]) / 3;
						frame = downStart;
						frameLength = downLength;
						break;
				}
				targetX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
				targetY = 0;
				break;
			
			case 4:
			case 5:
			case 6:
				switch(side)
				{
					case 0:
						posX = -width;
						posY = Game.level_floor - height;
						velX = Game.ptc(Unit.data[offset + 10]) / 3;
						velY = 0;
						frame = rightStart;
						frameLength = rightLength;
						break;
					case 1:
						posX = 176;
						posY = Game.level_floor - height;
						velX = Game.ptc((short)(-Unit.data[offset + 10])) / 3;
						velY = 0;
						frame = leftStart;
						frameLength = leftLength;
						break;
					case 2:
						posX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
						posY = -height;
						velX = 0;
						velY = Game.sbc(Unit.data[offset + 10]) / 3;
						frame = rightStart;
						frameLength = rightLength;
						break;
					case 4:
						posX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
						posY = Game.level_floor - height;
						velX = 0;
						velY = 0;
						frame = rightStart;
						frameLength = rightLength;
						break;
				}
				targetX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
				targetY = Game.level_floor - height;
				break;
			
			case 7:
			case 8:
			case 9:
				switch(side)
				{
					case 0:
						posX = -width;
						posY = Game.level_block - height;
						velX = Game.ptc(Unit.data[offset + 10]) / 3;
						velY = 0;
						frame = rightStart;
						frameLength = rightLength;
						break;
					case 1:
						posX = 176;
						posY = Game.level_block - height;
						velX = Game.ptc((short)(-Unit.data[offset + 10])) / 3;
						velY = 0;
						frame = leftStart;
						frameLength = leftLength;
						break;
					// Only block-row units can rise from below, starting at level_block with a
					// negated speed.
					case 3:
						posX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
						posY = Game.level_block;
						velX = 0;
						velY = Game.sbc((short)(-Unit.data[offset + 10])) / 3;
						frame = downStart;
						frameLength = downLength;
						break;
				}
				targetX = 58 * ((this.mode - 1) % 3) + (58 - width) / 2;
				targetY = Game.level_block - height;
				break;
		}
		if(Game.game_mode == 1)
		{
			// Game mode 1 raises speed by half and halves the wait, still clamped to at least 1.
			velX += velX >> 1;
			velY += velY >> 1;
			wait = wait >> 1;
			if(wait <= 0)
				wait = 1;
		}
		animStart = frame;
	}
	
	public final void draw(Graphics g)
	{
		GraphicsUtil.drawTiles(g, Unit.frames[index], posX, posY + Game.screen_offset, frame);
		// Once update has counted wait down, it toggles between 0 and 1, so a shot fires every
		// other update.
		if(wait == 0)
		{
			int x = posX + flagX;
			int y = (posY + flagY) + Game.screen_offset;
			if(mode < 7)
				Game.drawCrosshair(x, y, true);
			else
				Game.drawCrosshair(x, y, false);
			int i = index * 13;
			// Damage is byte 11 less a third of it, e.g. 30 - 10 = 20.
			Game.hitPlayer(Unit.data[i + 11] - (Unit.data[i + 11] / 3));
		}
	}
	
	public int index;
	
	public final void update()
	{
		if((posX == targetX) && (posY == targetY))
		{
			// On first arrival the unit only switches to its down animation and returns; side 4
			// units never decrement delay here.
			if(side != 4)
				if(animStart != downStart)
				{
					animStart = downStart;
					frame = downStart;
					frameLength = downLength;
					return;
				}
				else
					delay--;
			if(delay <= 0)
			{
				// Floor-row units that dropped in from above vanish instead of retreating.
				if((mode > 3) && (mode < 7) && (side == 2))
				{
					mode = 0;
					Game.level_br_total--;
				}
				else
				{
					// Reversing and stepping once moves the unit off its target, so this branch
					// runs once.
					velX = -velX;
					velY = -velY;
					if(velX < 0)
					{
						animStart = leftStart;
						frame = leftStart;
						frameLength = leftLength;
					}
					if(velX > 0)
					{
						animStart = rightStart;
						frame = rightStart;
						frameLength = rightLength;
					}
					posX += velX;
					posY += velY;
					wait = 255;
				}
			}
			else if((flagX > 0) && (flagY > 0))
				if(wait > 0)
					wait--;
				else
					wait = 1;

		}
		else
		{
			// Snaps to the target when the next step would reach or pass it: from x = -20 at speed
			// 7 toward 30, the eighth step would give 36, so x becomes 30.
			if(((posX <= targetX) && (posX + velX >= targetX)) || ((posX >= targetX) && (posX + velX <= targetX))) 
				posX = targetX;
			else
				posX += velX;
			if(((posY <= targetY) && (posY + velY >= targetY)) || ((posY >= targetY) && (posY + velY <= targetY))) 
				posY = targetY;
			else
				posY += velY;
		}
		frame++;
		if(frame >= animStart + frameLength)
		{
			if(side == 4)
			{
				animStart = downStart;
				frameLength = downLength;
			}
			else if((animStart == downStart) && (downLength > 1))
			{
				// A down animation longer than one frame plays once, then collapses to its last
				// frame and holds it; this edits the instance copy, which setup reloads from the
				// table.
				downStart += downLength - 1;
				animStart = downStart;
				downLength = 1;
				frameLength = downLength;
			}
			frame = animStart;
		}
		// Leaving the screen or reaching the block line removes the unit and lowers the live
		// count.
		if((posX <= -width) || (posX >= 176) || (posY <= -height) || (posY >= Game.level_block))
		{
			mode = 0;
			Game.level_br_total--;
		}
	}
	
	public final boolean isInCell(int cell)
	{
		// Uses the centre point, with 58-pixel columns and rows a third of level_block, each
		// clamped to 0..2; centre (100, 60) with level_block 150 gives column 1, row 1, cell 4.
		int x = posX + (width >> 1);
		int y = posY + (height >> 1);
		int cellX = x / 58;
		if(cellX > 2)
			cellX = 2;
		if(cellX < 0)
			cellX = 0;
		int cellY = y / (Game.level_block / 3);
		if(cellY > 2)
			cellY = 2;
		if(cellY < 0)
			cellY = 0;
		if(cellX + (cellY * 3) == cell)
			return true;
		return false;
	}
	
	public final void takeDamage(int value)
	{
		life -= value;
		// Each hit on a unit with both offsets non-negative pays 100, or 200 outside game mode 0.
		if((flagX >= 0) && (flagY >= 0))
			if(Game.game_mode == 0)
				Game.game_bonus_money += 100;
			else
				Game.game_bonus_money += 200;
		if(life <= 0)
		{
			int oldMode = mode;
			Game.level_br_total--;
			mode = 0;
			// Non-special units spawn an effect sized by row, n being 2 for top, 3 for floor and 1
			// for block, which shrinks 72x70 to 36x35 or 48x47, centred on the unit.
			if((flagX >= 0) || (flagY >= 0))
			{
				int n = 1;
				if(oldMode < 7)
					n = 3;
				if(oldMode < 4)
					n = 2;
				int w = 72;
				int h = 70;
				if(n > 1)
				{
					w -= 72 / n;
					h -= 70 / n;
				}
				Game.spawnEffect(n, posX + (width - w >> 1), posY + (height - h >> 1));
				return;
			}
			// Special units grant by kind: 1 pays money, 2 adds a grenade capped at 9, 3 heals
			// capped at 180.
			if(kind == 1)
				Game.game_bonus_money += 1000;
			else if(kind == 2)
			{
				Game.hero_has_grenade++;
				if(Game.hero_has_grenade > 9)
					Game.hero_has_grenade = 9;
			}
			else if(kind == 3)
			{
				Game.hero_health += 36;
				if(Game.hero_health > 180)
					Game.hero_health = 180;
			}
			else if(kind == 4)
			{
				// Kind 4 hurts the player, taking 25 armor floored at 0 or else 30 health, clears
				// all bricks and shows no popup.
				if(Game.hero_armor > 0)
				{
					Game.hero_armor -= 25;
					if(Game.hero_armor < 0)
						Game.hero_armor = 0;
				}
				else
					Game.hero_health -= 30;
				Game.destroyAllBricks(false);
				return;
			}
			Game.setPopup(kind, posX + (width >> 1), posY + (height >> 1));
		}
	}
}
