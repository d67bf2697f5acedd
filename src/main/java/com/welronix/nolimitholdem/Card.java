/*
 * Builds and tracks a 52-card deck of shared Card instances and paints a card from sprite sheets
 * set through static setters. initDeck fills fullDeck once in suit-then-rank order. shuffleDeck
 * rebuilds the live deck from it in random order, and drawCard or removeCard take cards out of
 * both the deck and cardLookup, so the lookup holds just the cards still in the deck. draw uses
 * the large face and rank art only while GameController reports large cards and that art is set;
 * otherwise it uses the regular sheet and compact rank art, and falls back to font text when no
 * compact image is set.
 */
package com.welronix.nolimitholdem;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {
    public final int rank; // ace-king, 1-13
    public final int suit; // 1-4; suits 1 and 2 are red
    /**
     * Maps each card still in the deck to itself; initDeck and shuffleDeck add entries, and they
     * are removed whenever a card leaves the deck.
     */
    private static Hashtable cardLookup = new Hashtable(54);
    private static Vector deck = new Vector(54);
    /**
     * Master list of all 52 cards, filled by initDeck and used by shuffleDeck as the source for
     * each new deck; no shown code removes from it.
     */
    private static Vector fullDeck = new Vector(54);
	private static Vector suit1Cards = new Vector(13);
	private static Vector suit2Cards = new Vector(13);
	private static Vector suit3Cards = new Vector(13);
	private static Vector suit4Cards = new Vector(13);
	private static Vector specialCards = new Vector(2);
	
	// Compact rank style
    private static Image compactImage;
    private static short compactWidth;
    private static short compactHeight;
    private static short compactX;
    private static short compactY;
	private static Font rankFont;
	
	// Large rank style
	public static Image largeImage;
	private static short largeWidth;
	private static short largeHeight;
    private static short largeX;
    private static short largeY;
	
    private static Image sheetImage;
    private static short sheetWidth;
    private static short sheetHeight;
    private static short[] sheetSrcX;
    private static short[] sheetSrcY;
    private static short[] sheetSrcWidth;
    private static short[] sheetSrcHeight;
    private static short[] sheetDstX;
    private static short[] sheetDstY;
    
	// Large card face
	private static Image faceImage;
	private static short faceWidth;
	private static short faceHeight;
    private static short[] faceSrcX;
    private static short[] faceSrcY;
    private static short[] faceSrcWidth;
    private static short[] faceSrcHeight;
    private static short[] faceOffsetX;
    private static short[] faceOffsetY;

    // Overlay image
    private static Image overlayImage; // null = no overlay
    private static short overlayWidth;
    private static short overlayHeight;
    private static short overlayX;
    private static short overlayY;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public void draw(Graphics g, int x, int y) {
    	// Convert suit, 1-4 to 0-3
    	int suitValue = suit - 1;
    	// Each per-suit array is indexed by suit - 1, so it needs four entries; the card
    	// background is cut from the top-left of the image first, then the suit mark is drawn over
    	// it at its offset.
    	if (faceImage != null && GameController.isLargeCards()) {
    		// Large card background and suit
    		UiElement.drawClipped(g, x, y, 0, 0, faceWidth, faceHeight, faceImage);
    		UiElement.drawClipped(g, x + faceOffsetX[suitValue], y + faceOffsetY[suitValue], faceSrcX[suitValue], faceSrcY[suitValue],	faceSrcWidth[suitValue], faceSrcHeight[suitValue], faceImage);
    	} else {
    		// Regular card background and suit
        	UiElement.drawClipped(g, x, y, 0, 0, sheetWidth, sheetHeight, sheetImage);
           	UiElement.drawClipped(g, x + sheetDstX[suitValue], y + sheetDstY[suitValue], sheetSrcX[suitValue], sheetSrcY[suitValue], sheetSrcWidth[suitValue], sheetSrcHeight[suitValue], sheetImage);
    	}
    	
    	// Draw the rank
        if (largeImage != null && GameController.isLargeCards()) {
        	// The rank strip has one column per rank and two rows, red suits on row 0 and the
        	// others on row 1; for example the queen of suit 3 is cut from x = 11 * largeWidth, y
        	// = largeHeight.
        	UiElement.drawClipped(g, x + largeX, y + largeY, largeWidth * (rank - 1), largeHeight * ((suit == 1 || suit == 2) ? 0 : 1), largeWidth, largeHeight, largeImage);
        } else if (compactImage != null) {
        	UiElement.drawClipped(g, x + compactX, y + compactY, compactWidth * (rank - 1), compactHeight * ((suit == 1 || suit == 2) ? 0 : 1), compactWidth, compactHeight, compactImage);
        } else {
	        // Text fallback draws red suits in red and the others in black; a two-character
	        // initial such as 10 is split, one character on each side of compactX, compactWidth
	        // pixels away.
	        g.setFont(rankFont);
	        g.setColor((suit == 1 || suit == 2) ? 0xDC0000 : 0x000000);
	        String name = rankName((byte) 3);
	        if (name.length() > 1) {
	        	 g.drawString(name.substring(0, 1), x + compactX - compactWidth, y + compactY, Graphics.HCENTER|Graphics.BASELINE);
	        	 g.drawString(name.substring(1, 2), x + compactX + compactWidth, y + compactY, Graphics.HCENTER|Graphics.BASELINE);
	        } else {
	        	g.drawString(name, x + compactX, y + compactY, Graphics.HCENTER|Graphics.BASELINE);
	        }
        }
        // The overlay grid is indexed by rank column and suit row (suit - 1), and is drawn only
        // over the regular style.
        if (overlayImage != null && !GameController.isLargeCards()) {
        	UiElement.drawClipped(g, x + overlayX, y + overlayY, (rank - 1) * overlayWidth, (suit - 1) * overlayHeight, overlayWidth, overlayHeight, overlayImage);
        }
    }

    public boolean equals(Object obj) {
        if (obj instanceof Card) {
            Card card = (Card) obj;
            return (card.suit == suit && card.rank == rank);
        } else {
            return false;
        }
    }

    /**
     * Equal cards give equal codes, as the Hashtable keying in cardLookup requires.
     */
    public int hashCode() {
        return rank ^ suit;
    }

    /**
     * Returns 1, -1 or 0 as this card ranks above, below or level with c, ignoring suits; with
     * carry the ace counts as 14, so ace against king gives 1, while without it the ace stays 1
     * and gives -1.
     */
    public int compareRank(Card c, boolean carry) {
        int myrank = rank;
        int otherrank = c.rank;
        if (carry) {
        	// ace ranks high
        	if (myrank == 1) {
            	myrank = 14;
            }
        	if (otherrank == 1) {
        		otherrank = 14;
        	}
        }
        return myrank > otherrank ? 1 : (myrank < otherrank) ? -1 : 0;
    }

    // nameType: 1 full name, 2 plural, 3 initial
    public String rankName(byte nameType) {
    	// Ace and face cards return words for types 1 to 3; any other type for them, and every
    	// other rank, falls through to the numeric form below.
    	switch (rank) {
    		case 1: // Ace
    			switch (nameType) {
    				case 1:
						return "Ace";
    				case 2:
						return "Aces";
    				case 3:
						return "A";
    			}
    			break;
			case 11: // Jack
    			switch (nameType) {
    				case 1:
						return "Jack";
    				case 2:
						return "Jacks";
    				case 3:
						return "J";
    			}
    			break;
    		case 12: // Queen
    			switch (nameType) {
    				case 1:
						return "Queen";
    				case 2:
						return "Queens";
    				case 3:
						return "Q";
    			}
    			break;
    		case 13: // King
    			switch (nameType) {
    				case 1:
						return "King";
    				case 2:
						return "Kings";
    				case 3:
						return "K";
    			}
    			break;
    	}
    	// A numeric rank's plural goes through the message formatter with the rank as its
    	// argument; everything else is the plain decimal rank, so rank 7 gives 7.
    	switch (nameType) {
			case 2:
				return GameController.formatMessage("&1s", Integer.toString(rank), null);
    	}
    	return Integer.toString(rank);
    }

	/**
	 * Call once at startup, since a second call would add another 52 cards to every list; cards go
	 * in suit 1 to 4, ranks 1 to 13 within each, and fullDeck gets the same instances in the same
	 * order.
	 */
	public static void initDeck() {
		int rank;
		Card card;
	    for (rank = 1; rank <= 13; rank++) {
	    	card = new Card(rank, 1);
	    	suit1Cards.addElement(card);
	        cardLookup.put(card, card);
	        deck.addElement(card);
	    }
	    for (rank = 1; rank <= 13; rank++) {
	    	card = new Card(rank, 2);
	    	suit2Cards.addElement(card);
	        cardLookup.put(card, card);
	        deck.addElement(card);
	    }
	    for (rank = 1; rank <= 13; rank++) {
	    	card = new Card(rank, 3);
	    	suit3Cards.addElement(card);
	        cardLookup.put(card, card);
	        deck.addElement(card);
	    }
	    for (rank = 1; rank <= 13; rank++) {
	    	card = new Card(rank, 4);
	    	suit4Cards.addElement(card);
	        cardLookup.put(card, card);
	        deck.addElement(card);
	    }
	    for (int i=0;i < deck.size(); i++) {
	    	fullDeck.addElement(deck.elementAt(i));
	    }
	}

	/**
	 * Random-insertion shuffle: each card goes to a random index from 0 to the current deck size
	 * inclusive, so it can land anywhere among the cards placed so far. Emptying the deck and
	 * lookup first brings back the cards drawn or removed earlier, and an empty fullDeck (before
	 * initDeck) leaves the deck empty.
	 */
	public static void shuffleDeck() {
		int mark;
		int i;
		deck.removeAllElements();
		cardLookup.clear();
	    for (i=0; i < fullDeck.size(); i++) {
	    	Card card = (Card) fullDeck.elementAt(i);
	        mark = Math.abs(GameController.random.nextInt()) % (deck.size() + 1);
	        deck.insertElementAt(card, mark);
	        cardLookup.put(card, card);
	    }
	}

	/**
	 * Takes the top card at index 0; returns null once the deck is empty.
	 */
	public static Card drawCard() {
		Card card = deck.isEmpty() ? null : (Card) deck.elementAt(0);
	    if (card != null) {
	        deck.removeElementAt(0);
	        cardLookup.remove(card);
	    }
	    return card;
	}

	/**
	 * Takes a given card out of the deck and lookup wherever it sits; a card not in the deck
	 * leaves both unchanged.
	 */
	public static void removeCard(Card card) {
	    deck.removeElement(card);
	    cardLookup.remove(card);
	}
	
	/**
	 * The arrays are kept by reference and indexed by suit - 1 in draw; width and height are
	 * narrowed to short.
	 */
	public static void setCardSheet(Image image, int width, int height, short[] srcX, short[] srcY, short[] srcWidth, short[] srcHeight, short[] dstX, short[] dstY) {
    	sheetImage = image;
    	sheetWidth = (short) width;
    	sheetHeight = (short) height;
    	sheetSrcX = srcX;
    	sheetSrcY = srcY;
    	sheetSrcWidth = srcWidth;
    	sheetSrcHeight = srcHeight;
    	sheetDstX = dstX;
    	sheetDstY = dstY;
	}

	/**
	 * With a null image, draw falls back to rank text in this font at compactX, compactY.
	 */
	public static void setCompactStyle(Image image, int width, int height, int x, int y, Font font) {
    	compactImage = image;
    	compactWidth = (short) width;
    	compactHeight = (short) height;
    	compactX = (short) x;
    	compactY = (short) y;
		rankFont = font;
	}
}
