package app.collect.immutable;

import java.util.Comparator;

/**
 * Case-sensitive or ignore case comparator for alphanumeric strings that compares runs of digits
 * by their place value rather than character by character. This sorts such that
 * <code>File8.zip</code> comes before <code>File10.zip</code>. Runs of other characters are
 * compared with the comparator of the chosen constant.
 */
public enum AlphanumericOrder implements Comparator<String> {
	CASE_SENSITIVE(new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}),
	INGORE_CASE(new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}
	});

	private final Comparator<String> comparator;

	AlphanumericOrder(Comparator<String> comparator) {
		this.comparator = comparator;
	}

	/**
	 * Extracts a chunk of either all letters or all digits from the starting position. If digits
	 * then any leading zeros are stripped off.
	 */
	private String extractChunk(String string, int startFrom) {
		// For a non-empty string, startFrom must be less than its length.
		int length = string.length();
		if(length == 0)
			return "";
		char firstChar = string.charAt(startFrom);
		boolean isDigit = isDigitChar(firstChar);
		// always perform startFrom + 1 so it starts at least at next character
		int endIndex = startFrom + 1;
		while(endIndex < length && isDigitChar(string.charAt(endIndex)) == isDigit)
			endIndex++;
		// removing leading zeros from the number
		if(isDigit && firstChar == '0')
			while(startFrom < endIndex - 1 && string.charAt(startFrom) == '0')
				startFrom++;
		// Stripping always keeps at least one digit: "0042" gives "42" and "000" gives "0".
		return string.substring(startFrom, endIndex);
	}

	private boolean isDigitChar(char c) {
		return Character.isDigit(c);
	}

	/**
	 * Returns the index just past the chunk that starts at the given position, before any zeros
	 * are stripped off.
	 */
	private int chunkEnd(String string, int startFrom) {
		boolean isDigit = isDigitChar(string.charAt(startFrom));
		int endIndex = startFrom + 1;
		while(endIndex < string.length() && isDigitChar(string.charAt(endIndex)) == isDigit)
			endIndex++;
		return endIndex;
	}

	private boolean startsWithDigit(String string) {
		if(string.length() > 0)
			return isDigitChar(string.charAt(0));
		return false;
	}

	/**
	 * @return a negative number, zero or a positive number as the first string orders before,
	 *         equal to or after the second
	 */
	@Override
	public int compare(String string1, String string2) {
		int length1 = string1.length();
		int length2 = string2.length();

		int charIndex1 = 0, charIndex2 = 0;
		String chunk1 = "", chunk2 = "";
		while(charIndex1 < length1 && charIndex2 < length2) {
			chunk1 = extractChunk(string1, charIndex1);
			chunk2 = extractChunk(string2, charIndex2);
			if(startsWithDigit(chunk1) && startsWithDigit(chunk2)) {
				int size = chunk1.length();
				// Once zeros are stripped, a longer digit run is the larger number. Example: "8"
				// against "10" gives -1, so File8 sorts before File10.
				int diff = size - chunk2.length();
				if(diff != 0)
					return diff;
				for(int i = 0; i < size; i++) {
					// Digit runs of equal length compare digit by digit, which matches numeric
					// order.
					diff = chunk1.charAt(i) - chunk2.charAt(i);
					if(diff != 0)
						return diff;
				}
			} else {
				// A text chunk, or a digit chunk against a text chunk, is compared with the
				// constant's comparator.
				int diff = comparator.compare(chunk1, chunk2);
				if(diff != 0)
					return diff;
			}
			charIndex1 = chunkEnd(string1, charIndex1);
			charIndex2 = chunkEnd(string2, charIndex2);
		}
		// When one string runs out while all chunks so far were equal, the shorter string sorts
		// first.
		return length1 - length2;
	}
}
