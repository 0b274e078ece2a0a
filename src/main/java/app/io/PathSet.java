/*
 * Holds an immutable list of category-tagged relative paths and compares by their content. forBase
 * builds the standard four-folder layout under a base name, of wraps a given list, and pathOf
 * finds the folder for a category.
 */
package app.io;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

public final class PathSet implements Iterable<TypedPath>
{
	public static final PathSet EMPTY =
		new PathSet(ImmutableList.empty());

	private final ImmutableList<TypedPath> entries;

	private PathSet(ImmutableList<TypedPath> entries)
		{ this.entries = entries; }

	/**
	 * Each category gets base/<folder>; resolveAll skips an empty base, leaving just "layouts",
	 * "images" and so on.
	 */
	public static PathSet forBase(String base)
	{
		final ImmutableList<TypedPath> entries;

		entries = ImmutableList.of4(
			TypedPath.ofNames(FileType.LAYOUT, base, "layouts"),
			TypedPath.ofNames(FileType.IMAGE, base, "images"),
			TypedPath.ofNames(FileType.SOUND, base, "sounds"),
			TypedPath.ofNames(FileType.DOC, base, "docs")
		);

		return new PathSet(entries);
	}

	/**
	 * An empty list returns the shared EMPTY instance.
	 */
	public static PathSet of(ImmutableList<TypedPath> entries)
	{
		final PathSet result;

		if (entries.isEmpty())
			{ result = EMPTY; }
		else
			{ result = new PathSet(entries); }

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		final boolean result;
		final PathSet other;

		if (this == obj)
			{ result = true; }
		else if ((obj == null) || (obj.getClass() != PathSet.class))
			{ result = false; }
		else
		{
			other = ((PathSet) obj);
			// Equality rests on the entries' contents through TypedPath equality, not on list
			// identity.
			result = this.entries.contentEquals(other.entries);
		}

		return result;
	}

	@Override
	public void forEach(Consumer<? super TypedPath> action)
	{
		entries.forEach(action);
	}

	@Override
	public int hashCode()
	{
		return entries.hashCode();
	}
	
	/**
	 * Returns the path of an entry with that type, or null when none has it. An entry whose path
	 * is empty also yields null, so the two cases look alike.
	 */
	public FilePath pathOf(FileType type)
	{
		final FilePath result;
		final TypedPath value;

		if ((value = entries.findAnyMatch((TypedPath candidate) -> candidate.getType() == type)) != null)
			{ result = value.getPath(); }
		else
			{ result = null; }

		return result;
	}

	@Override
	public Iterator<TypedPath> iterator()
		{ return entries.iterator(); }

	public int size()
		{ return entries.size(); }

	@Override
	public String toString()
		{ return "Paths: " + entries; }
}
