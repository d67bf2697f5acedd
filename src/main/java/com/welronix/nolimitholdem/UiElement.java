/*
 * Models one drawable piece of the poker table. Its type byte picks how paintAt draws it: card
 * images, money or name text, timed messages sized to fit, the dealer chip, per-seat sprites or a
 * sideways-scrolling row of hands. A card row keeps its state in statics shared by the whole
 * class: the items Vector of sprites, slotBase (the items index shown at slotLeft), startIndex
 * (the players index shown there) and the animation flags. scroll, scrollTo and removeHand move
 * those indices and call startScroll, which picks a speed and runs update; later update calls step
 * each item toward slotX of its index until none moves. Item i shows player i - slotBase +
 * startIndex, as placeItem assigns it.
 */
package com.welronix.nolimitholdem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement
{
	/**
	 * Holds one of the TYPE_ constants. A value of 0 matches none of them, so it is painted by the
	 * final branch as a plain image.
	 */
	public byte type = 0;
	/**
	 * Absolute for elements painted through paint; for children listed in a sprite's rows they are
	 * offsets that paintAt adds to the sprite's position.
	 */
	public short x, y;
	/**
	 * paintAt draws the element only when the layer it is given equals this value. Sprites are the
	 * exception.
	 */
	public byte layer;
	public boolean visible = true;
	
	// for image, sprite elements
	public Image image;
	/**
	 * In the plain image branch, a srcWidth of 0 draws the whole image, and a positive srcWidth
	 * draws only this region through drawClipped.
	 */
	public short srcX = 0, srcY = 0, srcWidth = 0, srcHeight = 0;

	// for player-specific image and text elements
	public PlayerRecord player;
	
	// for pot-specific text elements
	public Pot pot;

	// for toggle text elements
	public boolean altValue = false;

	// for image elements
	private boolean showsFaces;
	/**
	 * Stored as bytes, so spacings outside -128 to 127 wrap when narrowed.
	 */
	private byte spacingX, spacingY;

	// for text elements
	private Font font;
	/**
	 * A font is used for auto-sized text only when the text is strictly narrower than this value.
	 */
	private short maxWidth = 0; // for scrolling text
	public int anchor = Graphics.HCENTER | Graphics.BASELINE;
	public static Font fontLarge = null;
	public static Font fontMedium = null;
	public static Font fontSmall = null;
	/**
	 * Only the scroll text branch reads this; update empties it when its time runs out.
	 */
	public String text = "";
	private boolean textDrawn = false; // for scrolling text
	private int textDelay = 0; // for scrolling text
	/**
	 * Applied only to elements that have their own font, and skipped while the current player's
	 * highlight colour is in effect.
	 */
	public int color = 0;
	
	// for element which make other elements optional based on slot index
	// (like seated name text)
	public UiElement[][] rows;

	// for slot-specific elements like hole cards and name text
	public byte slotIndex = -1;

	// used for card rows
	public static UiElement leftArrow;
	/**
	 * paintAt on a card row paints these without a null check, so both must be set before the row
	 * is painted.
	 */
	public static UiElement rightArrow;
	/**
	 * update moves card row items only while this is true. startScroll sets it and update clears
	 * it once nothing moves.
	 */
	public static boolean animating = false;
	/**
	 * While true, scroll ignores requests. It is cleared when an animation ends and by reset.
	 */
	public static boolean scrolling = false;
	/**
	 * Index in GameController's players of the hand at the first visible slot. It is kept at 1 or
	 * more because index 0 never gets a hand.
	 */
	public static short startIndex = 0;
	/**
	 * Index in items of the item that sits at slotLeft. wrapItem adjusts it whenever removing or
	 * inserting an item shifts the indices.
	 */
	public static short slotBase = 0;
	public static short slotLeft;
	public static short slotRight;
	public static short slotSpacing;
	/**
	 * Pixels an item may move per update call. It is reset to 0 when an animation ends, so
	 * startScroll's minimums set the next speed.
	 */
	private static short scrollSpeed = 0;

	/**
	 * reset gives every non-null entry the human player.
	 */
	public static UiElement[] slots;
	
	/**
	 * Sprite elements built by createCardRow, in left-to-right order including the spare item at
	 * each end. Being static, a second card row replaces the first's Vector.
	 */
	public static Vector items;

	/**
	 * paintAt, copyAt and update compare the type byte with these values.
	 */
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_TOGGLE_TEXT = 2;
	public static final int TYPE_SCROLL_TEXT = 3;
	public static final int TYPE_FONT_TEXT = 4;
	public static final int TYPE_DEALER_CHIP = 5;
	public static final int TYPE_SPRITE = 6;
	public static final int TYPE_CARD_ROW = 7;
	
	/**
	 * Narrows every int argument to byte or short without range checks.
	 */
	public UiElement(int type, int layer, int x, int y, int srcX, int srcY, int srcWidth,
			int srcHeight, Image image)
	{
		super();
		this.type = (byte) type;
		this.layer = (byte) layer;
		this.x = (short) x;
		this.y = (short) y;
		this.srcX = (short) srcX;
		this.srcY = (short) srcY;
		this.srcWidth = (short) srcWidth;
		this.srcHeight = (short) srcHeight;
		this.image = image;

		// The three shared fonts are created once, by the first element built.
		if (fontLarge == null)
		{
			fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			fontMedium = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			fontSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
	}

	/**
	 * The spacing arguments give the offset between successive cards drawn for one player.
	 */
	public static UiElement createImageElement(int layer, int x, int y, int spacingX,
			int spacingY, boolean showsFaces, int srcX, int srcY, int srcWidth, int srcHeight,
			Image image)
	{
		UiElement e = new UiElement(TYPE_IMAGE, layer, x, y, srcX, srcY, srcWidth, srcHeight,
				image);
		e.showsFaces = showsFaces;
		e.spacingX = (byte) spacingX;
		e.spacingY = (byte) spacingY;
		return e;
	}

	/**
	 * altValue false shows the player's stack, and true shows the round bet. A pot set afterwards
	 * overrides both.
	 */
	public static UiElement createToggleText(int layer, int x, int y, boolean altValue,
			Font font)
	{
		UiElement e = new UiElement(TYPE_TOGGLE_TEXT, layer, x, y, 0, 0, 0, 0, null);
		e.altValue = altValue;
		e.font = font;
		return e;
	}

	/**
	 * Passing a null font makes paintAt choose among the three shared fonts by text width.
	 */
	public static UiElement createScrollText(int layer, int x, int y, Font font, int maxWidth)
	{
		UiElement e = new UiElement(TYPE_SCROLL_TEXT, layer, x, y, 0, 0, 0, 0, null);
		e.font = font;
		e.maxWidth = (short) maxWidth;
		return e;
	}

	public static UiElement createFontText(int layer, int x, int y, Font font)
	{
		UiElement e = new UiElement(TYPE_FONT_TEXT, layer, x, y, 0, 0, 0, 0, null);
		e.font = font;
		return e;
	}

	/**
	 * The returned element only paints the arrows. Its sprites go into the static items and are
	 * registered with the canvas, and they get positions and players only when reset runs.
	 */
	public static UiElement createCardRow(UiElement[][] rows, int numHands, int slotLeft,
			int y, int slotSpacing, GameCanvas canvas)
	{
		UiElement e = new UiElement(TYPE_CARD_ROW, 0, 0, 0, 0, 0, 0, 0, null);
		UiElement.slotLeft = (short) slotLeft;
		UiElement.slotSpacing = (short) slotSpacing;
		// Items include one spare off-screen hand at each end, so the visible slots are items 1 to
		// numHands - 2, with the last one here. For example, numHands 6, slotLeft 10 and spacing
		// 40 give slotRight 130 and visible slots at 10, 50, 90 and 130.
		UiElement.slotRight = (short) (slotLeft + (numHands - 3) * slotSpacing);

		items = new Vector(numHands);
		for (int i = 0; i < numHands; i++)
		{
			// Each sprite starts at x 0 with no player and shares the same rows table.
			UiElement f = new UiElement(TYPE_SPRITE, 0, 0, 0, 0, 0, 0, 0, null);
			f.rows = rows;
			f.y = (short) y;
			items.addElement(f);
			canvas.addSprite(f);
		}
		return e;
	}

	/**
	 * scrolledDelay is the number of update calls the text stays after being set, and a negative
	 * value keeps it up. Clearing textDrawn makes sure text with a zero delay is painted at least
	 * once before it is removed.
	 */
	public void setText(String text, int scrolledDelay)
	{
		this.text = text;
		textDelay = scrolledDelay;
		textDrawn = false;
	}

	/**
	 * Uses the element's own player; sprites pass theirs to their children through paintAt
	 * instead.
	 */
	public void paint(Graphics g, byte layer)
	{
		if (visible)
			paintAt(g, layer, x, y, player);
	}

	/**
	 * Position and player are parameters so that row children can be drawn at the sprite's offset
	 * with the sprite's player, without changing their own fields.
	 */
	public void paintAt(Graphics g, byte layer, int x, int y, PlayerRecord player)
	{
		// bit of a hack: sprite slots are drawn on every layer
		if ((this.layer != layer || !visible) && type != TYPE_SPRITE)
		{
			return;
		}

		// When true, the yellow set just below stays in place because the element's own colour is
		// then not applied.
		boolean highlight = false;
		if (player != null)
		{
			highlight = !altValue && GameController.INSTANCE.getCurrentPlayer() == player;
			if (this.font != null && highlight)
			{
				// highlight current player name
				if ("color".equals("color"))
				{
					g.setColor(0xFFFF00);
				}
				else if ("color".equals("grayscale_4_shades"))
				{
					g.setColor(200, 140, 0);
				}
				else if ("color".equals("bw"))
				{
					g.setColor(0x000000);
				}
				else
				{
					g.setColor(0xDC0000);
				}
			}
		}
		if (this.font != null)
		{
			// labels may need to reset text color
			g.setFont(this.font);
			if (!highlight)
			{
				g.setColor(this.color);
			}
		}

		// don't draw player hands if player has folded/left the game
		if (type == TYPE_IMAGE)
		{
			// Cards are drawn only for the board (type 3) or players still in the hand.
			if (player != null && (player.type == 3 || player.inHand))
			{
				// The loop header rewrites x and y, so the starting point is saved first.
				int originX = x;
				int originY = y;
				// i is incremented before x and y are recomputed, so card i sits at origin + i *
				// spacing. For example, a spacingX of 12 gives 0, 12 and 24.
				for (int i = 0; i < player.holeCards.size(); i++, x = originX + i * this.spacingX, y = originY
						+ i * this.spacingY)
				{
					if (showsFaces && player.cardsShown)
					{
						player.getCard(i).draw(g, x, y);
					}
					else if (image != null && !player.cardsShown)
					{
						drawClipped(g, x, y, srcX, srcY, srcWidth, srcHeight, image);
					}
				}
			}
		}
		else if (type == TYPE_TOGGLE_TEXT)
		{
			// The chosen amount goes through GameController.formatMoney before it is drawn.
			if (player != null || pot != null)
			{
				// A pot shows the chips in it. Otherwise altValue selects the round bet over the
				// stack. Negative amounts are not drawn.
				int amount = pot != null ? pot.getTotalChips() : altValue ? player.roundBet
						: player.stack;
				if (amount >= 0)
				{
					g.drawString(GameController.formatMoney(amount), x, y, anchor);
				}
			}
		}
		else if (type == TYPE_SCROLL_TEXT)
		{
			if (this.text != null && !this.text.equals(""))
			{
				// Only elements without their own font get automatic sizing and black text. For
				// example, with maxWidth 80, a text 90 wide in fontLarge and 70 wide in fontMedium
				// is drawn in fontMedium.
				if (this.font == null)
				{

					// use the largest font which will fit in the max width
					if (fontLarge.stringWidth(this.text) < this.maxWidth)
					{
						g.setFont(fontLarge);
					}
					else if (fontMedium.stringWidth(this.text) < this.maxWidth)
					{
						g.setFont(fontMedium);
					}
					else
					{
						g.setFont(fontSmall);
					}
					g.setColor(0x000000);
				}
				g.drawString(this.text, x, y, anchor);
				// Lets update remove text with a zero delay once it has been shown.
				this.textDrawn = true;
			}
		}
		else if (type == TYPE_FONT_TEXT)
		{
			if (player != null)
			{
				g.drawString(player.name, x, y, anchor);
			}
		}
		else if (type == TYPE_SPRITE)
		{
			// A player waiting to rejoin gets no seat graphics at all.
			if (player != null && !player.waitingToRejoin)
			{
				// The seat slot is looked up once and then cached until the row sets it again.
				if (slotIndex == -1)
				{
					// -1 means unset. placeItem, update and removeHand also assign this when an
					// item settles.
					slotIndex = GameController.INSTANCE.getSeatPosition(player);
				}
				// The seat position indexes rows directly, so it must be within rows.length.
				UiElement[] row = rows[slotIndex];
				for (int i = 0; i < row.length; i++)
				{
					UiElement e = row[i];
					if (e != null)
					{
						// Child offsets are relative to this sprite. Each child filters by layer
						// itself.
						e.paintAt(g, layer, x + e.x, y + e.y, player);
					}
				}
			}
		}
		else if (type == TYPE_CARD_ROW)
		{
			// nearestSlot returns 0 when no item with a player is at or right of slotLeft, so
			// items must not be empty.
			int closestItem = nearestSlot();
			UiElement closest = (UiElement) items.elementAt(closestItem);
			// The left arrow appears when hands exist before the nearest visible one.
			if (closest.player != null && closestItem - slotBase + startIndex > 1
					&& GameController.INSTANCE.getSeatPosition(closest.player) == 1)
			{
				leftArrow.paint(g, layer);
			}

			UiElement nearest = null;
			byte nearestInd = 0;
			// This finds the rightmost hand at or left of slotRight, to decide whether players
			// remain beyond it.
			for (byte j = 0; j < items.size(); ++j)
			{
				UiElement f = (UiElement) items.elementAt(j);
				if (f.player != null && f.x <= slotRight
						&& (nearest == null || slotRight - f.x < slotRight - nearest.x))
				{
					nearest = f;
					nearestInd = j;
				}
			}

			// The right arrow appears only when players remain past the last shown one and that
			// hand's seat position is 1.
			if (nearest != null && nearest.player != null
					&& nearestInd - slotBase + startIndex < GameController.INSTANCE.players.size() - 1
					&& GameController.INSTANCE.getSeatPosition(nearest.player) == 1)
			{
				rightArrow.paint(g, layer);
			}
		}
		else
		{
			// The dealer chip is drawn only at the dealer's own seat; the comparison is by
			// reference.
			if (type == TYPE_DEALER_CHIP && GameController.INSTANCE.getDealer() != player)
			{
				return;
			}
			if (image != null)
			{
				if (srcWidth > 0)
				{
					drawClipped(g, x, y, srcX, srcY, srcWidth, srcHeight, image);
				}
				else
				{
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Builds a copy at a new position with the same drawing settings. The three factory branches
	 * leave visible at its default of true.
	 */
	public UiElement copyAt(int x, int y)
	{
		if (type == TYPE_IMAGE)
		{
			return createImageElement(layer, x, y, spacingX, spacingY, showsFaces, srcX, srcY,
					srcWidth, srcHeight, image);
		}
		else if (type == TYPE_TOGGLE_TEXT)
		{
			return createToggleText(layer, x, y, altValue, font);
		}
		else if (type == TYPE_FONT_TEXT)
		{
			return createFontText(layer, x, y, font);
		}
		else
		{
			// Only this branch copies visible. Player, pot, text and rows are never copied.
			UiElement e = new UiElement(type, layer, x, y, srcX, srcY, srcWidth, srcHeight,
					image);
			e.visible = visible;
			return e;
		}
	}

	/**
	 * Returns true while the element still needs updates: scroll text still showing, or card row
	 * items still moving.
	 */
	public boolean update()
	{
		if (type == TYPE_SCROLL_TEXT)
		{
			// Scroll text stays up while its delay counts down. A negative delay keeps it up for
			// good. Text with a zero delay is cleared on the first update after it has been drawn.
			if (this.textDelay > 0)
			{
				this.textDelay--;
				return true;
			}
			if (this.text != null && !this.text.equals("")
					&& (!this.textDrawn || this.textDelay < 0))
			{
				return true;
			}
			// Once the delay is over and the text has been drawn, it is emptied and the method
			// returns false.
			this.text = "";
		}
		else if (type == TYPE_CARD_ROW && animating)
		{
			boolean anim = false;
			for (int i = 0; i < items.size(); i++)
			{
				UiElement e = (UiElement) items.elementAt(i);
				// Each call moves an item at most scrollSpeed pixels toward its target slot and
				// never past it.
				short x = slotX(i);
				// Empty items and rejoining players jump straight to their slot and do not count
				// as movement.
				if (e.player == null || e.player.waitingToRejoin)
				{
					e.x = x;
				}
				else if (e.x > x)
				{
					// For example, an item at 100 with a target of 70 and a speed of 18 moves to
					// 82, then stops at 70 on the next call.
					e.x = (short) Math.max(x, e.x - scrollSpeed);
					anim = true;

					// hack for components which need a slot index
					// (like player name text)
					if (e.x == x)
					{
						e.slotIndex = GameController.INSTANCE.getSeatPosition(e.player);
					}
				}
				else if (e.x < x)
				{
					e.x = (short) Math.min(x, e.x + scrollSpeed);
					anim = true;

					// hack for components which need a slot index
					// (like player name text)
					if (e.x == x)
					{
						e.slotIndex = GameController.INSTANCE.getSeatPosition(e.player);
					}
				}
			}

			UiElement firstItem = ((UiElement) items.elementAt(0));
			// Only one item wraps per step. If the first item has reached slotLeft there is no
			// spare on the left, so the last item moves to the front. If the last item has reached
			// slotRight, the first moves to the end.
			if (firstItem.x >= slotLeft)
			{
				// wrapItem moves the removed item to the front because the first item is at or
				// past slotLeft.
				wrapItem(items.size() - 1);
			}
			else if (((UiElement) items.elementAt(items.size() - 1)).x <= slotRight)
			{
				wrapItem(0);
			}
			// Animation stops on the first call in which no item moved.
			animating = anim;

			if (!anim)
			{
				// scrolling finished, clear scrolling flag and reset speed
				scrolling = false;
				scrollSpeed = 0;
			}

			return anim;
		}
		return false;
	}

	/**
	 * Rebuilds the row without animation: it clamps the indices, then places every item at its
	 * slot with its player.
	 */
	public void reset()
	{
		scrolling = false;
		animating = false;
		scrollSpeed = 0;
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i] != null)
			{
				slots[i].player = GameController.INSTANCE.humanPlayer;
			}
		}

		// Index 0 of players never gets a hand, and the two spare items are never visible.
		int numPlayers = GameController.INSTANCE.players.size() - 1;
		int maxHands = items.size() - 2;

		if (numPlayers < maxHands)
		{
			// With fewer players than visible slots, the first player sits in the first slot.
			startIndex = 1;
			slotBase = 1;
		}
		else
		{

			slotBase = 1;
			// startIndex is clamped to the range 1 to numPlayers - maxHands + 1.
			startIndex = (short) Math.min(numPlayers - maxHands + 1, Math.max(1, startIndex));
		}
		// slotX is used directly here because adjustX is false, so no item depends on a neighbour.
		for (int i = 0; i < items.size(); i++)
		{
			placeItem(i, false);
		}
	}

	/**
	 * Returns whether the first animation step moved anything. The right-hand limit matches
	 * reset's upper clamp on startIndex.
	 */
	public boolean scroll(boolean left)
	{
		boolean ret = false;
		Vector players = GameController.INSTANCE.players;
		if (!scrolling)
		{
			if (left && startIndex > 1)
			{
				startIndex--;
				// Shifting both indices keeps every item's player, but slotX targets move one slot
				// to the right, so the items animate there.
				slotBase--;
				ret = startScroll(false);
			}
			else if (!left && startIndex < (players.size() - 1) - (items.size() - 2) + 1)
			{
				startIndex++;
				slotBase++;
				ret = startScroll(false);
			}
		}
		return ret;
	}

	/**
	 * Players at index 0 or not in the list are ignored. For example, with 6 items (4 visible),
	 * startIndex 2 and the player at index 7, diff is 5, so startIndex becomes 4 and slotBase
	 * rises by 2, which puts that player in the last visible slot.
	 */
	public boolean scrollTo(PlayerRecord player)
	{
		boolean ret = false;
		short scrollIndex = (short) GameController.INSTANCE.players.indexOf(player);
		if (scrollIndex >= 1)
		{
			int diff = scrollIndex - startIndex;
			if (diff < 0)
			{
				// A player left of the view becomes the first visible hand.
				startIndex = scrollIndex;
				slotBase += diff;
				ret = startScroll(true);
			}
			else if (diff >= items.size() - 2)
			{
				startIndex = (short) (scrollIndex - (items.size() - 3));
				slotBase += (diff - (items.size() - 3));
				ret = startScroll(true);
			}
		}
		return ret;
	}

	/**
	 * Removes the player from GameController's players list itself, then recycles the player's
	 * item and adjusts the view.
	 */
	public boolean removeHand(PlayerRecord player)
	{
		boolean ret = false;

		Vector players = GameController.INSTANCE.players;
		int playerInd = players.indexOf(player);
		if (playerInd >= 1)
		{
			// The label index is taken before the player is removed, while startIndex still
			// matches the old list.
			int labelInd = slotBase + (playerInd - startIndex);
			if (playerInd < startIndex)
			{
				startIndex--;
			}
			players.removeElementAt(playerInd);

			// remove label that was used by this player and possibly start
			// scroll (player labels move to the left and new labels at the end)
			if (labelInd >= 0 && labelInd < items.size())
			{
				// wrapItem moves the freed item to whichever end lacks a spare and gives it the
				// player now mapped there.
				wrapItem(labelInd);

				// A positive diff means startIndex now lies past its largest allowed value after
				// the removal, so the view is pulled back by that much.
				int diff = startIndex - (players.size() - 1 - (items.size() - 2) + 1);
				if (diff > 0 && players.size() - 1 >= items.size() - 2)
				{
					startIndex -= diff;
					slotBase -= diff;
				}

				// if the removed player was the first or last visible player,
				// we might have to force a change in label visibility of the
				// same hand (visibility would have changed if one less player
				// or had the same number of players)
				if (playerInd == 1 || playerInd == players.size())
				{
					if (playerInd == players.size())
						playerInd--;
					int edgeInd = slotBase + (playerInd - startIndex);
					if (edgeInd >= 0 && edgeInd < items.size())
					{
						int x = slotX(edgeInd);
						UiElement item = (UiElement) items.elementAt(edgeInd);

						if (item.x == x && item.player != null)
						{
							item.slotIndex = GameController.INSTANCE.getSeatPosition(item.player);
						}
					}
				}

				// A scroll is started only when the removed label was on screen and more than one
				// player remains.
				if (labelInd >= 1 && labelInd <= items.size() - 2 && players.size() > 1)
				{
					ret = startScroll(false);
				}
			}
		}
		return ret;
	}

	/**
	 * Takes item i out and reinserts it at the front if the first remaining item is at or right of
	 * slotLeft, or else at the end. placeItem with adjustX then puts it one spacing beyond its new
	 * neighbour, so it joins the row off-screen instead of jumping.
	 */
	private void wrapItem(int i)
	{
		UiElement e = (UiElement) items.elementAt(i);
		items.removeElementAt(i);
		// Removing an item before slotBase shifts the visible block one index left.
		if (i < slotBase)
		{
			slotBase--;
		}

		UiElement last = (UiElement) items.elementAt(items.size() - 1);
		UiElement first = (UiElement) items.elementAt(0);
		if (first.x >= slotLeft)
		{
			// Inserting at the front shifts every index up, so slotBase follows.
			items.insertElementAt(e, 0);
			slotBase++;
			placeItem(0, true);
		}
		else
		{
			items.addElement(e);
			placeItem(items.size() - 1, true);
		}
	}

	private void placeItem(int i, boolean adjustX)
	{
		Vector players = GameController.INSTANCE.players;
		UiElement e = (UiElement) items.elementAt(i);
		if (adjustX)
		{
			// calculate new x (relative to change in absolute x of
			// previous/next label)
			e.x = (short) (i == 0 ? ((UiElement) items.elementAt(1)).x - slotSpacing
					: i == 1 ? slotLeft : ((UiElement) items.elementAt(i - 1)).x + slotSpacing);
		}
		else
		{
			// re-calculate x (same as re-initializing x)
			e.x = slotX(i);
		}

		// Item i shows player (i - slotBase + startIndex). Index 0 of players never gets a hand,
		// which is why player counts elsewhere use players.size() - 1.
		int playerInd = i - slotBase + startIndex;
		if (playerInd >= 1 && playerInd < players.size())
		{
			e.player = (PlayerRecord) players.elementAt(playerInd);
			e.slotIndex = GameController.INSTANCE.getSeatPosition(e.player);
		}
		else
		{
			e.player = null;
			e.slotIndex = -1;
		}
	}

	/**
	 * Worked with 6 items, slotLeft 10, spacing 40 and slotBase 1. Three other players put item 2
	 * at the centre, 70. Two other players put item 2 at the last visible slot, 130. Otherwise
	 * item 2 goes to 50.
	 */
	private short slotX(int slotIndex)
	{
		Vector players = GameController.INSTANCE.players;

		// with one or three other players, center the middle player
		if (((players.size() - 1) == 3 && slotIndex == slotBase + 1)
				|| ((players.size() - 1) == 1 && slotIndex == slotBase))
		{
			return (short) (slotLeft + (items.size() - 3) * slotSpacing / 2);
		}

		// if there are less players than visible items, align the
		// last player item with the last visible item
		else if ((players.size() - 1) < (items.size() - 2)
				&& slotIndex == slotBase + (players.size() - 2))
		{
			return (short) (slotLeft + (items.size() - 3) * slotSpacing);
		}
		return (short) (slotLeft + (slotIndex - slotBase) * slotSpacing);
	}

	/**
	 * Starts animating the player hands toward their slots.
	 */
	private boolean startScroll(boolean instantAdjust)
	{
		// A true instantAdjust, as scrollTo passes, sets scrolling so that scroll requests wait
		// until the animation ends. A false value leaves the flag as it was.
		scrolling = scrolling || instantAdjust;
		animating = true;

		// A game speed of 0 sets a fixed speed. Faster speeds only set a speed when the human can
		// no longer act.
		if (GameController.getGameSpeed() == 0)
		{
			if (!GameController.INSTANCE.humanPlayer.inHand
					&& GameController.getBooleanSetting("fastAfterHumanFold"))
			{
				scrollSpeed = 30;
			}
			else
			{
				scrollSpeed = 18;
			}
		}
		else
		{
			// otherwise scrollSpeed is raised to the minimum below
			if (!GameController.INSTANCE.humanPlayer.inHand
					&& GameController.getBooleanSetting("fastAfterHumanFold"))
			{
				scrollSpeed = 20;
			}
		}

		// The minimum speed grows with how far the nearest hand sits from slotBase: 8 for 0 or 1,
		// 12 for 2 and 16 for 3 or more.
		int nearestInd = nearestSlot();
		int dist = Math.abs(nearestInd - slotBase);
		if (dist >= 3)
		{
			scrollSpeed = (short) Math.max(scrollSpeed, 16);
		}
		else if (dist == 2)
		{
			scrollSpeed = (short) Math.max(scrollSpeed, 12);
		}
		else
		{
			scrollSpeed = (short) Math.max(scrollSpeed, 8);
		}
		// Returns whether any hand is still moving after the first step.
		return update(); // run the first animation step immediately
	}

	/**
	 * paintAt uses this for the left arrow, and startScroll uses it to choose the minimum speed.
	 */
	private byte nearestSlot()
	{
		// find nearest slot (must do for initial state and after removeHand)
		byte nearestInd = 0;
		UiElement nearest = null;
		for (byte i = 0; i < items.size(); ++i)
		{
			UiElement f = (UiElement) items.elementAt(i);
			// Returns the hand with a player closest to slotLeft without being left of it, or 0
			// when there is none. A byte index limits items to 127.
			if (f.player != null && f.x >= slotLeft
					&& (nearest == null || f.x - slotLeft < nearest.x - slotLeft))
			{
				nearestInd = i;
				nearest = f;
			}
		}
		return nearestInd;
	}

	/**
	 * Reports the simple class name and the type byte.
	 */
	public String toString()
	{
		String clsName = this.getClass().getName();
		// For example, a card row prints as UiElement:7.
		return clsName.substring(clsName.lastIndexOf('.') + 1).concat(":").concat("" + type);
	}

	/**
	 * Draws a region of an image, trimmed to the current clip.
	 */
	public static void drawClipped(Graphics g, int x, int y, int srcX, int srcY, int width,
			int height, Image img)
	{
		// The clip is saved because clipRect can only narrow it. It is restored after drawing.
		int originalClipX = g.getClipX(), originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth(), originalClipHeight = g.getClipHeight();

		// Trim the source region to the visible area.
		if (x < 0)
		{
			// For example, x -5, width 20 and srcX 0 become x 0, width 15 and srcX 5, so the
			// hidden left part is dropped.
			width += x;
			srcX -= x;
			x = 0;
		}
		if (y < 0)
		{
			height += y;
			srcY -= y;
			y = 0;
		}
		if (x + width > originalClipWidth)
		{
			width -= (x + width) - originalClipWidth;
		}
		if (y + height > originalClipHeight)
		{
			height -= (y + height) - originalClipHeight;
		}

		// A region trimmed to nothing is skipped rather than drawn.
		if (width <= 0 || height <= 0)
		{
			// Looks like the item is off the screen. Abort drawing.
			return;
		}

		g.clipRect(x, y, width, height);
		// Offsetting by the source origin puts pixel (srcX, srcY) at (x, y), and the narrowed clip
		// shows only the region.
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

		// Restore the original graphics clip.
		g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}
}
