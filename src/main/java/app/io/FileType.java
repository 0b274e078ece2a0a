/*
 * Enumerates the file categories handled, each with a numeric wire value, the sort order for its
 * listings and the extensions it recognises. Lookup from a number goes through a map of the four
 * concrete categories.
 */
package app.io;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ValueLookup;

public enum FileType implements ValueLookup<FileType>
{
	UNKNOWN(0, SortOrder.NONE),
	LAYOUT(1, SortOrder.MODIFIED, ".tcdz", ".tcd", ".tcd.zip", ".tcd.extern.zip"),
	IMAGE(2, SortOrder.NAME, ".png", ".jpg", ".jpeg", ".gif", ".bmp"),
	SOUND(3, SortOrder.NAME, ".wav", ".au", "aif", "aifc", "snd"),
	DOC(4, SortOrder.NAME, ".pdf", ".rtf", "txt");

	/**
	 * UNKNOWN is not among the mapped constants, so its value 0 resolves to the fallback.
	 */
	private static final EnumValueMap<FileType> BY_VALUE =
		EnumValueMap.of(LAYOUT, IMAGE, SOUND, DOC);

	private final int value;
	private final SortOrder sortOrder;
	private final ImmutableList<String> extensions;

	FileType(int value, SortOrder sortOrder, String... extensions)
	{
		this.value = value;
		this.sortOrder = sortOrder;
		this.extensions = ImmutableList.copyOfArray(extensions);
	}

	@Override
	public int getValue()
	{
		return value;
	}

	@Override
	public FileType fromValue(int value)
		{ return BY_VALUE.getOr(value, this); }

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		final String name = this.name();
		int length;

		result.append(name);
		// The length just past " (" marks where the first extension starts. A comma goes only
		// before later ones, giving "DOC (.pdf, .rtf, txt)", and UNKNOWN prints "UNKNOWN ()".
		length = name.length() + 2;
		result.append(" (");
		extensions.forEach(
			(String str) ->
			{
				if (result.length() > length)
					{ result.append(", "); }

				result.append(str);
			}
		);
		result.append(")");

		return result.toString();
	}
}
