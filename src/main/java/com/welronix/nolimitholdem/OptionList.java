package com.welronix.nolimitholdem;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A selectable list drawn on the canvas, either from an image sheet or as labelled boxes. An
 * optional value box turns it into an amount entry where items add to, clear or confirm the
 * amount.
 */
public class OptionList extends UiElement {
	// Key press handling
	public byte moveDelay = 0; // ticks during which navigation keys are ignored after a move
	public byte repeatTicks = 0; // ticks before the select key may fire again
	private boolean fireOnSelect = false; // key -100 also selects the current item
	private byte moveRepeatDelay;
	private byte repeatDelayInit; // ticks to wait after a selection before the select key fires again
	
	// Title and back plate
	private boolean hasBackdrop = false;
	private short backdropX;
	private short backdropY;
	private short backdropPad; // extra pixels added to the width when the backdrop is fitted to the content
	private short backdropWidth;
	private short backdropHeight;
	private int backdropColor;
	public Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private boolean hasTitle = false;
	private short titleX;
	private short titleY;
	private int textColor; // used for title and subtitle
	private String titleText;
	private boolean hasSubtitle = false;
	private short subtitleX;
	private short subtitleY;
	private String subtitleText;

	// Middle of the list
	private Image itemImage; // null = draw the items as boxes with labels
	private short itemSrcY;
	private short[] itemSrcX;
	private short[] itemSrcWidths;
	private short[] itemSrcHeights;
	private short[] itemDstX;
	private short[] itemDstY;
	private short selectedSrcY;
	private short[] selectedSrcX;
	private short[] selectedSrcWidths;
	private short[] selectedSrcHeights;
	private short[] selectedOffsetX;
	private short[] selectedOffsetY;
	private short[] groupSizes;
	private short rightPad;
	private short rowHeight;
	private short columnStepX;
	private short rowStepY;
	private short labelPadX;
	private short labelPadY;
	private int normalBackColor;
	private int normalTextColor;
	private int selectedBackColor;
	private int selectedTextColor;
	private Font itemFont;
	private Font selectedFont;
	private short itemWidth;
	private int[] itemValues;
	private String[] itemLabels;
	
	// Value entry box
	private boolean hasValueBox = false;
	private short valueX;
	private short valueY;
	private short valueExtraWidth;
	private short valueBoxHeight;
	private int valueBoxColor;
	private short valueTextX;
	private short valueTextY;
	private Font valueFont;
	private short valueBoxWidth = 0;
	private short valueTextEndX = 0;
	
	// Current state
	private int minValue = 0;
	private int maxValue = 0;
	public int currentValue = 0;
	private boolean betTo = false;
	// Index of selected item
	private byte selectedIndex;
	// Position within a group, remembered when moving onto a group of a single item
	private byte digitIndex = 0;
	
	
	/**
	 * Starts hidden. setItems or startEditing makes it visible. moveDelay and repeatDelay are in
	 * ticks, that is, calls to handleKey.
	 */
	public OptionList(int layer, int x, int y, boolean fireOnSelect, int moveDelay, int repeatDelay) {
		super(0, layer, x, y, 0, 0, 0, 0, null);
		visible = false;
		this.fireOnSelect = fireOnSelect;
		this.moveRepeatDelay = (byte)moveDelay;
		repeatDelayInit = (byte)repeatDelay;
	}
	public void setBackdrop(int backdropX, int backdropY, int backdropWidth, int backdropHeight, int backdropPad, int backdropColor, int textColor) {
		hasBackdrop = true;
		this.backdropX = (short)backdropX;
		this.backdropY = (short)backdropY;
		this.backdropPad = (short)backdropPad;
		this.backdropWidth = (short)backdropWidth;
		this.backdropHeight = (short)backdropHeight;
		this.backdropColor = backdropColor;
		this.textColor = textColor;
	}
	public void setTitle(int titleX, int titleY, String s) {
		hasTitle = true;
		this.titleX = (short)titleX;
		this.titleY = (short)titleY;
		titleText = s;
	}
	public void setSubtitle(int subtitleX, int subtitleY, String s) {
		hasSubtitle = true;
		this.subtitleX = (short)subtitleX;
		this.subtitleY = (short)subtitleY;
		subtitleText = s;
	}
	public void setLabelLayout(int rightPad, int rowHeight, int columnStepX, int rowStepY, int labelPadX, int labelPadY, int normalBackColor, int normalTextColor, int selectedBackColor, int selectedTextColor, Font itemFont) {
		this.rightPad = (short)rightPad;
		this.rowHeight = (short)rowHeight;
		this.columnStepX = (short)columnStepX;
		this.rowStepY = (short)rowStepY;
		this.labelPadX = (short)labelPadX;
		this.labelPadY = (short)labelPadY;
		this.normalBackColor = normalBackColor;
		this.normalTextColor = normalTextColor;
		this.selectedBackColor = selectedBackColor;
		this.selectedTextColor = selectedTextColor;
		this.itemFont = itemFont;
		// highlight setting
		if ("false".equals("true")) {
			selectedFont = Font.getFont(itemFont.getFace(), Font.STYLE_BOLD, itemFont.getSize());
		}
	}
	public void setItemImages(Image itemImage, int[] itemValues, int itemSrcY, short[] itemSrcX, short[] itemSrcWidths, short[] itemSrcHeights, short[] itemDstX, short[] itemDstY, int selectedSrcY, short[] selectedSrcX, short[] selectedSrcWidths, short[] selectedSrcHeights, short[] selectedOffsetX, short[] selectedOffsetY, short[] groupSizes) {
		this.itemImage = itemImage;
		this.itemValues = itemValues;
		this.itemSrcY = (short)itemSrcY;
		this.itemSrcX = itemSrcX;
		this.itemSrcWidths = itemSrcWidths;
		this.itemSrcHeights = itemSrcHeights;
		this.itemDstX = itemDstX;
		this.itemDstY = itemDstY;
		this.selectedSrcY = (short)selectedSrcY;
		this.selectedSrcX = selectedSrcX;
		this.selectedSrcWidths = selectedSrcWidths;
		this.selectedSrcHeights = selectedSrcHeights;
		this.selectedOffsetX = selectedOffsetX;
		this.selectedOffsetY = selectedOffsetY;
		this.groupSizes = groupSizes;
	}
	public void setValueBox(int valueX, int valueY, int valueExtraWidth, int valueBoxHeight, int valueBoxColor, int valueTextX, int valueTextY, Font valueTextFont) {
		hasValueBox = true;
		this.valueX = (short)valueX;
		this.valueY = (short)valueY;
		this.valueExtraWidth = (short)valueExtraWidth;
		this.valueBoxHeight = (short)valueBoxHeight;
		this.valueBoxColor = valueBoxColor;
		this.valueTextX = (short)valueTextX;
		this.valueTextY = (short)valueTextY;
		this.valueFont = valueTextFont;
	}
    public void paintAt(Graphics g, byte layer, int basex, int basey, PlayerRecord context) {
    	if (this.layer != layer || !visible) return;
    	
    	g.setStrokeStyle(0);
    	if (hasBackdrop) {
    		g.setColor(backdropColor);
    		g.fillRect(backdropX, backdropY, backdropWidth, backdropHeight);
    		g.setColor(0x000000);
    		g.drawRect(backdropX, backdropY, backdropWidth, backdropHeight);
    	}
    	if (hasTitle) {
    		g.setColor(textColor);
    		g.setFont(labelFont);
    		g.drawString(titleText, titleX, titleY, Graphics.LEFT|Graphics.BASELINE);
    	}
		if (hasSubtitle) {
    		g.setColor(textColor);
    		g.setFont(labelFont);
    		g.drawString(subtitleText, subtitleX, subtitleY, Graphics.LEFT|Graphics.BASELINE);
		}
    	if (itemFont != null) {
    		g.setFont(itemFont);
    	}
    	// The item count comes from itemValues. The image arrays, or the itemLabels array, must be
    	// at least that long.
    	for (int c = 0; c < itemValues.length; c++) {
    		if (itemImage != null) {
    			if (c == selectedIndex) {
    				drawClipped(g, itemDstX[c] + selectedOffsetX[c], itemDstY[c] + selectedOffsetY[c], selectedSrcX[c], selectedSrcY, selectedSrcWidths[c], selectedSrcHeights[c], itemImage);
    			} else {
    				drawClipped(g, itemDstX[c], itemDstY[c], itemSrcX[c], itemSrcY, itemSrcWidths[c], itemSrcHeights[c], itemImage);
    			}
    		} else {
    			if (selectedFont != null) {
    				g.setFont((c == selectedIndex) ? selectedFont : itemFont);
    			}
				int itemX = basex + columnStepX * (c - itemValues.length);
				int itemY = basey + rowStepY * (c - itemValues.length);
				g.setColor((c == selectedIndex) ? selectedBackColor : normalBackColor);
				g.fillRect(itemX, itemY, itemWidth, rowHeight);
				g.setColor(0x000000);
				g.drawRect(itemX, itemY, itemWidth, rowHeight);
				g.setColor((c == selectedIndex) ? selectedTextColor : normalTextColor);
				g.drawString(itemLabels[c], itemX + labelPadX, itemY + rowHeight + labelPadY, Graphics.LEFT|Graphics.BASELINE);
    		}
    	}
		if (hasValueBox) {
    		g.setColor(valueBoxColor);
    		g.fillRect(valueX, valueY, valueBoxWidth, valueBoxHeight);
    		g.setColor(0x000000);
    		g.drawRect(valueX, valueY, valueBoxWidth, valueBoxHeight);
    		
			// The amount is right-aligned at valueTextEndX, so it grows leftward inside a box
			// sized for the maximum in the same font.
			g.setFont(valueFont);
			g.drawString(GameController.formatMoney(currentValue), valueTextEndX, valueTextY, Graphics.RIGHT|Graphics.TOP);
		}
    }

    public void setItems(int[] values, String[] labels, int defaultIndex) {
    	int c;
		int largest = 0;
		for (c = 0; c < labels.length; c++) {
			// Labels are measured in the bold font when one is set, so the selected label still
			// fits its box.
			largest = Math.max(largest, (selectedFont == null) ? itemFont.stringWidth(labels[c]) : selectedFont.stringWidth(labels[c]));
		}
		// For example, labelPadX 4, a widest label of 40 and rightPad 6 give itemWidth 50.
		itemWidth = (short)(labelPadX + largest + rightPad);
    	
		itemValues = values;
		itemLabels = labels;
		// Both tick counters are cleared so the first key press after showing the list is not
		// swallowed.
		selectedIndex = (byte)defaultIndex;
		visible = true;
		moveDelay = 0;
		repeatTicks = 0;
    }
    
    /**
     * Entry starts at 0, not at minValue. minValue is the minimum that confirming will accept,
     * and betTo is passed on to applyAmount.
     */
    public void startEditing(int minValue, int maxValue, boolean betTo) {
    	byte c;
    	this.minValue = minValue;
    	this.maxValue = maxValue;
    	this.betTo = betTo;
    	currentValue = 0;
    	String maxString = GameController.formatMoney(maxValue);
		// The formatted maximum with every digit replaced by '0', used to size the value box
		StringBuffer sizingBuf = new StringBuffer(maxString.length());
		for (c = 0; c < maxString.length(); c++) {
			char ch = maxString.charAt(c);
			// Replacing every digit with '0' sizes the box in the font's '0' width, so the
			// maximum's digit count fits whatever digits are typed. For example, "1,500" is
			// measured as "0,000".
			sizingBuf.append(Character.isDigit(ch) ? '0' : ch);
		}
		String sizingText = sizingBuf.toString();
		
		// Calculate new width of box based on string size needed to hold value
		int valueStrWidth = valueFont.stringWidth(sizingText);
        // Box width = text inset + text width + extra.
        valueBoxWidth = (short)((valueTextX - valueX) + valueStrWidth + valueExtraWidth);
        valueTextEndX = (short)(valueTextX + valueStrWidth);
        
        // Fit the backdrop to the rightmost item, then center the value box in it
		int curRightX = valueX + valueBoxWidth;
		for (int i = 0; i < itemValues.length; i++) {
			curRightX = Math.max(curRightX, (itemDstX[i] + itemSrcWidths[i])); // plain
			curRightX = Math.max(curRightX, (itemDstX[i] + selectedOffsetX[i] + selectedSrcWidths[i])); // selected
		}
		backdropWidth = (short)((curRightX - backdropX) + backdropPad);
		
		// For example, backdropX 10, backdropWidth 120 and valueBoxWidth 60 give valuePosX 40 and
		// a shift of 30. The box and text move together, so valueTextX - valueX is unchanged and
		// later calls size the box the same way.
		int valuePosX = backdropX + ((backdropWidth - valueBoxWidth) / 2);
		int valueDX = valuePosX - valueX;
		valueX = (short)valuePosX;
		valueTextX += valueDX;
		valueTextEndX += valueDX;
        
		visible = true;
		moveDelay = 0;
		repeatTicks = 0;
		// Editing always begins on item 1, and the remembered position is reset.
		selectedIndex = 1;
		digitIndex = 0;
    }
    
    public void hide() {
    	visible = false;
    	moveDelay = 0;
    	repeatTicks = 0;
    }

	public boolean handleKey(int keyCode, int digit) {
		// Numeric key appends a digit to the value
		if (keyCode == -102 && hasValueBox) {
			// Key -102 carries its digit, and the total is clamped to maxValue. For
			// example, 12 then 7 gives 127; a further 3 gives min(max, 1273).
			currentValue = Math.min(maxValue, currentValue * 10 + digit);
			return true;
		}
		
		// Select key fires the current item, then waits repeatDelayInit ticks before it may fire again
		if (repeatTicks > 0) {
			repeatTicks--;
		} else if (selectedIndex >= 0 && (keyCode == Canvas.FIRE || (fireOnSelect && keyCode == -100))) {
			applyAction(itemValues[selectedIndex]);
			repeatTicks = repeatDelayInit;
			return true;
		}

		// Ignore navigation keys while a move delay is in effect
		if (moveDelay > 0) {
			moveDelay--;
			return false;
		}

		int currentGroupIndex = 0;
		int remainingToCheck = 0;
		
		// With a value box, DOWN and UP move between groups of items
		if ((keyCode == Canvas.DOWN || keyCode == Canvas.UP) && hasValueBox) {
			repeatTicks = 0;

			// Find out what group we're in
			int digitPosition = 0;
			// Finds the selected item's group and its position in that group. For example, with
			// groupSizes {3,3,1} and selectedIndex 4, this gives group 1, position 1 and
			// remainingToCheck 3. selectedIndex must fall inside the groups' total.
			for (currentGroupIndex = 0; currentGroupIndex < groupSizes.length; currentGroupIndex++) {
				if (selectedIndex < remainingToCheck + groupSizes[currentGroupIndex]) {
					digitPosition = selectedIndex - remainingToCheck;
					break;
				}
				remainingToCheck += groupSizes[currentGroupIndex];
			}
			
			if (groupSizes[currentGroupIndex] == 1) {
				// A single-item group keeps the remembered position
				digitPosition = digitIndex;
			}
			// Moves to the same position in the next group, clamped to that group's last item.
			// From index 4 in {3,3,1}, position 1 is remembered and the selection becomes 3 + 3 +
			// min(1, 0) = 6.
			if (keyCode == Canvas.DOWN && currentGroupIndex < groupSizes.length - 1) {
				if (groupSizes[currentGroupIndex + 1] == 1 && groupSizes[currentGroupIndex] > 1) {
					// Remember the position when moving onto a single-item group
					digitIndex = (byte)digitPosition;
				}
				selectedIndex = (byte)(remainingToCheck + groupSizes[currentGroupIndex] + Math.min(digitPosition, groupSizes[currentGroupIndex + 1] - 1));
				moveDelay = moveRepeatDelay;
				return true;
			}
			// Moving back restores the remembered position. From index 6, digitPosition is 1, so
			// the selection becomes 6 - 3 + min(1, 2) = 4, returning to where it started.
			if (keyCode == Canvas.UP && currentGroupIndex > 0) {
				if (groupSizes[currentGroupIndex - 1] == 1 && groupSizes[currentGroupIndex] > 1) {
					// Remember the position when moving onto a single-item group
					digitIndex = (byte)digitPosition;
				}
				selectedIndex = (byte)(remainingToCheck - groupSizes[currentGroupIndex - 1] + Math.min(digitPosition, groupSizes[currentGroupIndex - 1] - 1));
				moveDelay = moveRepeatDelay;
				return true;
			}
			// At the first or last group there is no move, and the key is reported as unhandled.
			return false;
		} else if (keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT) {
			if (selectedIndex < itemValues.length - 1) {
				selectedIndex++;
				repeatTicks = 0;
				moveDelay = moveRepeatDelay;
				return true;
			}
		} else if (keyCode == Canvas.UP || keyCode == Canvas.LEFT) {
			if (selectedIndex > 0) {
				selectedIndex--;
				repeatTicks = 0;
				moveDelay = moveRepeatDelay;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With a value box, -1 confirms, -2 clears, and any other value is added with the total
	 * clamped to maxValue. Without a value box, the value is reported to the canvas.
	 */
	public void applyAction(int value) {
		if (hasValueBox) {
			if (value == -1) {
				// Confirming below the minimum does not close the list; it raises the amount to
				// the minimum instead.
				if (currentValue >= minValue) {
					// hide runs before the callback, so a startEditing or setItems called from
					// applyAmount leaves the list visible.
					hide();
					TexasHoldem.canvas.applyAmount(currentValue, betTo);
				} else {
				    currentValue = minValue;
				}
			} else if (value == -2) {
			   currentValue = 0;
			} else {
			   currentValue = Math.min(maxValue, currentValue + value);
			}
		} else {
			// hide runs after this callback, so the list always ends up hidden even if
			// onMenuSelect reused it.
			TexasHoldem.canvas.onMenuSelect(this, value);
			hide();
		}
	}
}
