package app.io;

import app.collect.immutable.Comparisons;

import java.util.Comparator;

/**
 * Comparators for file listings that put directories first, ordered by name ignoring case. Plain
 * files then follow the rule each constant supplies: unchanged for NONE, or by name, size or
 * modification time.
 */
public enum SortOrder implements Comparator<FileEntry>
{
	NONE,
	NAME
	{
		@Override
		protected int compareItems(FileEntry first, FileEntry second)
		{
			return first.getName().compareToIgnoreCase(second.getName());
		}
	},
	SIZE
	{
		@Override
		protected int compareItems(FileEntry first, FileEntry second)
		{
			// Arguments are swapped, so larger files come first.
			return Comparisons.compareLong(second.getSize(), first.getSize());
		}
	},
	MODIFIED
	{
		@Override
		protected int compareItems(FileEntry first, FileEntry second)
		{
			final int result;

			// Entries with an unknown time sort before dated ones, and dated ones run newest first
			// because the comparison is reversed.
			if (first.isModifiedUnknown())
				{ result = (second.isModifiedUnknown()) ? 0 : (-1); }
			else if (second.isModifiedUnknown())
				{ result = +1; }
			else
				{ result = second.getModified().compareTo(first.getModified()); }

			return result;
		}
	};

	@Override
	public final int compare(FileEntry first, FileEntry second)
	{
		final int result;

		// Directories ignore the constant's rule and sort by name, so SIZE still lists folders
		// alphabetically.
		if (first.isDirectory())
		{
			if (!second.isDirectory())
				{ result = (-1); }
			else
				{ result = first.getName().compareToIgnoreCase(second.getName()); }
		}
		else if (second.isDirectory())
			{ result = +1; }
		else
			{ result = compareItems(first, second); }

		return result;
	}

	/**
	 * Default used by NONE: every pair of files compares equal, so a stable sort keeps their
	 * order.
	 */
	protected int compareItems(FileEntry first, FileEntry second)
	{
		return 0;
	}
}
