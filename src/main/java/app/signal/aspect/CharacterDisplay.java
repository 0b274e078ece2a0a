/*
 * Defines a lamp grid whose lamp patterns are fixed tables of row bit masks, one table per
 * EventBus key. Each table holds nine integer rows that use the low eight bits. The constructor
 * sizes the grid from a height, and defineLampPatterns registers the tables with the LampGrid base
 * class through the EnumMap it is given. The class keeps no state of its own beyond what it passes
 * to its superclass.
 */
package app.signal.aspect;

import app.layout.model2.EventBus;

import java.util.EnumMap;

/**
 * A lamp matrix that shows a number pattern for each {@link EventBus} value.
 *
 */
public final class CharacterDisplay extends LampGrid {
	
	/**
	 * Each pattern is nine ints, one per row, with set bits only in the low eight positions. The
	 * tables are shared static arrays and the map entries refer to them directly, so writing into
	 * one would alter it for every CharacterDisplay.
	 */
	private static final int[] DIGIT_1_ROWS = {
		0b00001000,
		0b00011000,
		0b00101000,
		0b00001000,
		0b00001000,
		0b00001000,
		0b00001000,
		0b00001000,
		0b00001000,
	};

	private static final int[] DIGIT_2_ROWS = {
		0b00011100,
		0b00100010,
		0b00000010,
		0b00000010,
		0b00000100,
		0b00001000,
		0b00010000,
		0b00100000,
		0b00111110,
	};

	private static final int[] DIGIT_3_ROWS = {
		0b00011100,
		0b00100010,
		0b00000010,
		0b00000010,
		0b00001100,
		0b00000010,
		0b00000010,
		0b00100010,
		0b00011100,
	};

	private static final int[] DIGIT_4_ROWS = {
		0b00000010,
		0b00000100,
		0b00001000,
		0b00010000,
		0b00100000,
		0b01000100,
		0b01111110,
		0b00000100,
		0b00000100
	};

	private static final int[] DIGIT_5_ROWS = {
		0b00000100,
		0b00001100,
		0b00010100,
		0b00100100,
		0b00111110,
		0b00000100,
		0b00000100,
		0b00000100,
		0b00000100
	};

	private static final int[] DIGIT_6_ROWS = {
		0b00111110,
		0b00100000,
		0b00100000,
		0b00111100,
		0b00000010,
		0b00000010,
		0b00000010,
		0b00100010,
		0b00011100
	};

	private static final int[] DIGIT_7_ROWS = {
		0b00000100,
		0b00001000,
		0b00010000,
		0b00100000,
		0b00111100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011100
	};

	private static final int[] DIGIT_8_ROWS = {
		0b00001100,
		0b00010000,
		0b00100000,
		0b00100000,
		0b00111100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011100
	};

	private static final int[] DIGIT_9_ROWS = {
		0b00111110,
		0b00000010,
		0b00000010,
		0b00000100,
		0b00001000,
		0b00010000,
		0b00010000,
		0b00010000,
		0b00010000,
	};

	private static final int[] DIGIT_10_ROWS = {
		0b00011100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011100,
	};

	private static final int[] DIGIT_11_ROWS = {
		0b00011100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011110,
		0b00000010,
		0b00000010,
		0b00000100,
		0b00011000,
	};

	private static final int[] DIGIT_12_ROWS = {
		0b00011100,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00011110,
		0b00000010,
		0b00000010,
		0b00000010,
		0b00011100,
	};
	
	private static final int[] DIGIT_13_ROWS = {
		0b00100110,
		0b01101001,
		0b10101001,
		0b00101001,
		0b00101001,
		0b00101001,
		0b00101001,
		0b00101001,
		0b00100110,
	};
	
	private static final int[] DIGIT_14_ROWS = {
		0b00100010,
		0b01100110,
		0b10101010,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00100010,
		0b00100010,
	};
	
	private static final int[] DIGIT_15_ROWS = {
		0b00100110,
		0b01101001,
		0b10100001,
		0b00100001,
		0b00100010,
		0b00100100,
		0b00101000,
		0b00101000,
		0b00101111,
	};
	
	private static final int[] DIGIT_16_ROWS = {
		0b00100110,
		0b01101001,
		0b10100001,
		0b00100001,
		0b00100110,
		0b00100001,
		0b00100001,
		0b00101001,
		0b00100110,
	};
	
	/**
	 * All eight low bits are set in each of the nine rows; 0b11111111 is 255.
	 */
	private static final int[] ALL_ON_ROWS = {
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
		0b11111111,
	};

	/**
	 * Creates a new matrix display with the specified position and height.
	 * The width is always 0.475 of the height.
	 */
	public CharacterDisplay(double posX, double posY, double height) {
		// The width passed up is 0.475 times the height, so a height of 20 gives a width of 9.5;
		// the final 8 is handed to LampGrid unchanged.
		super(posX, posY, height * 0.475, height, 8);
	}

	/**
	 * EnumMap.put keeps one entry per key, and a later put for the same key replaces the earlier
	 * one. Only the thirteen D keys and ALL receive a table here, so any other EventBus value has
	 * no entry.
	 */
	@Override
	protected void defineLampPatterns(EnumMap<EventBus, int[]> patterns) {
		patterns.put(EventBus.D1, DIGIT_1_ROWS);
		patterns.put(EventBus.D2, DIGIT_2_ROWS);
		patterns.put(EventBus.D3, DIGIT_3_ROWS);
		patterns.put(EventBus.D4, DIGIT_4_ROWS);
		patterns.put(EventBus.D5, DIGIT_6_ROWS);
		patterns.put(EventBus.D6, DIGIT_7_ROWS);
		patterns.put(EventBus.D7, DIGIT_9_ROWS);
		patterns.put(EventBus.D8, DIGIT_10_ROWS);
		patterns.put(EventBus.D9, DIGIT_11_ROWS);
		patterns.put(EventBus.D10, DIGIT_13_ROWS);
		patterns.put(EventBus.D11, DIGIT_14_ROWS);
		patterns.put(EventBus.D12, DIGIT_15_ROWS);
		patterns.put(EventBus.D13, DIGIT_16_ROWS);
		patterns.put(EventBus.ALL, ALL_ON_ROWS);
	}

}
