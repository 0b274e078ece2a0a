/*
 * Holds one directory listing entry (name, kind flags, size and modification time) and orders
 * entries with directories first, then by name ignoring case. The factory returns shared instances
 * for the empty name and "..". These carry directory flags and the epoch time whatever the caller
 * passed.
 */
package app.io;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.Comparisons;

import java.time.Instant;

public final class FileEntry implements Comparable<FileEntry>
{
	/**
	 * The epoch marks an unknown modification time; isModifiedUnknown tests for this exact
	 * instance by identity.
	 */
	private static final Instant EPOCH =
		Instant.EPOCH;

	public static final FileEntry
		EMPTY = new FileEntry("", BitEnumSet.of(FileKind.DIRECTORY), 0L, EPOCH),
		PARENT = new FileEntry("..", BitEnumSet.of(FileKind.DIRECTORY), 0L, EPOCH);

	private final long size;
	private final String name;
	private final BitEnumSet<FileKind> attributes;
	private final Instant modified;

	private FileEntry(String name, BitEnumSet<FileKind> attributes, long size, Instant modified)
	{
		this.name = name;
		this.attributes = attributes;
		this.size = size;
		this.modified = modified;
	}

	/**
	 * An empty name or ".." returns the shared constant and discards the given attributes, size
	 * and time.
	 */
	public static FileEntry create(String name, BitEnumSet<FileKind> attributes, long size, Instant modified)
	{
		if (name.isEmpty())
			{ return FileEntry.EMPTY; }

		if (name.equals(PARENT.name))
			{ return PARENT; }

		return new FileEntry(name, attributes, size, modified);
	}

	public Instant getModified()
	{
		return modified;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}

	public boolean isDirectory()
		{ return attributes.containsBit(FileKind.DIRECTORY); }

	public boolean isModifiedUnknown()
		{ return modified == EPOCH; }

	@Override
	public boolean equals(Object other)
	{
		final boolean same;
		FileEntry subject = null;

		if (this == other)
			{ same = true; }
		else if ((other == null) || (other.getClass() != FileEntry.class))
			{ same = false; }
		else
		{
			subject = ((FileEntry) other);
			same = equalsContent(subject);
		}

		return same;
	}

	@Override
	public int hashCode()
	{
		// Only the name is hashed; equal entries have equal names, so this agrees with equals.
		return name.hashCode();
	}

	@Override
	public int compareTo(FileEntry other)
	{
		// Directories sort before files whatever their names, and names within each group compare
		// ignoring case. Entries that differ under equals can therefore still compare as 0.
		if (isDirectory())
		{
			if (!other.isDirectory())
				{ return (-1); }
		}
		else
		{
			if (other.isDirectory())
				{ return (+1); }
		}

		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public String toString()
	{
		return "File name=" + name + ", size=" + size;
	}

	/**
	 * All four fields must match; the time goes through a null-tolerant helper.
	 */
	public boolean equalsContent(FileEntry other)
	{
		return name.equals(other.name) &&
			(size == other.size) &&
			Comparisons.equalObjects(modified, other.modified) &&
			attributes.equals(other.attributes);
	}

	public BitEnumSet<FileKind> getAttributes()
		{ return attributes; }
}
