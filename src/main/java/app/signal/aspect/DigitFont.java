/*
 * Supplies a lamp grid whose patterns are tables of row masks, one table for each EventBus value
 * D1 to D13 plus one for ALL. defineLampPatterns fills the EnumMap handed to it with these tables.
 * The constructor fixes the grid centre and derives the cell width from the cell height.
 */
package app.signal.aspect;

import app.layout.model2.EventBus;

import java.util.EnumMap;

/** Digit font; each pattern holds one lamp bit mask per row. */
public final class DigitFont extends LampGrid {
	/**
	 * Cell width is 0.45 of cellHeight, so the 0.945 used by HpSignalBox gives cells 0.42525 wide.
	 * The final 5 matches the five binary digits written in each row mask.
	 */
	public DigitFont(double centerX, double centerY, double cellHeight) {
		super(centerX, centerY, cellHeight * 0.45, cellHeight, 5);
	}

	@Override
	protected void defineLampPatterns(EnumMap<EventBus, int[]> patterns) {
		patterns.put(EventBus.D1, digit1Rows);
		patterns.put(EventBus.D2, digit2Rows);
		patterns.put(EventBus.D3, digit3Rows);
		patterns.put(EventBus.D4, digit4Rows);
		patterns.put(EventBus.D5, digit5Rows);
		patterns.put(EventBus.D6, digit6Rows);
		patterns.put(EventBus.D7, digit7Rows);
		patterns.put(EventBus.D8, digit8Rows);
		patterns.put(EventBus.D9, digit9Rows);
		patterns.put(EventBus.D10, digit10Rows);
		patterns.put(EventBus.D11, digit11Rows);
		patterns.put(EventBus.D12, digit12Rows);
		patterns.put(EventBus.D13, digit13Rows);
		patterns.put(EventBus.ALL, allRows);
	}

	/**
	 * Each table holds seven rows, and each mask is written with five binary digits. The arrays
	 * are static and shared by all instances.
	 */
	private static final int[] digit1Rows = { 0b00100, 0b01100, 0b00100, 0b00100, 0b00100, 0b00100, 0b01110 };
	private static final int[] digit2Rows = { 0b01110, 0b10001, 0b00001, 0b00010, 0b00100, 0b01000, 0b11111 };
	private static final int[] digit3Rows = { 0b01110, 0b10001, 0b00001, 0b00110, 0b00001, 0b10001, 0b01110 };
	private static final int[] digit4Rows = { 0b00011, 0b00101, 0b01001, 0b10001, 0b11111, 0b00001, 0b00001 };
	private static final int[] digit5Rows = { 0b11111, 0b10000, 0b11110, 0b00001, 0b00001, 0b10001, 0b01110 };
	private static final int[] digit6Rows = { 0b01100, 0b10000, 0b10000, 0b11110, 0b10001, 0b10001, 0b01110 };
	private static final int[] digit7Rows = { 0b11111, 0b10001, 0b00001, 0b00010, 0b00100, 0b00100, 0b00100 };
	private static final int[] digit8Rows = { 0b01110, 0b10001, 0b10001, 0b01110, 0b10001, 0b10001, 0b01110 };
	private static final int[] digit9Rows = { 0b01110, 0b10001, 0b10001, 0b01111, 0b00001, 0b00010, 0b01100 };
	private static final int[] digit10Rows = { 0b10010, 0b10101, 0b10101, 0b10101, 0b10101, 0b10101, 0b10010 };
	private static final int[] digit11Rows = { 0b10001, 0b10001, 0b10001, 0b10001, 0b10001, 0b10001, 0b10001 };
	private static final int[] digit12Rows = { 0b10010, 0b10101, 0b10001, 0b10010, 0b10100, 0b10100, 0b10111 };
	private static final int[] digit13Rows = { 0b10110, 0b10001, 0b10001, 0b10010, 0b10001, 0b10001, 0b10110 };
	/**
	 * Unlike the five-digit masks above, every row here is 0xff, which sets the low eight bits.
	 */
	private static final int[] allRows = { 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff };
}
