/*
 * Represents a relative path as a chain of name segments, each pointing to its parent. The top
 * segment has a null parent and ROOT is itself null, so the empty path is a null reference. Paths
 * are built from File objects, parsed from strings with several separator characters, or extended
 * one segment at a time. They turn back into text, or into a File under a chosen base. Equality
 * and hashing walk the whole chain.
 */
package app.io;

import java.io.File;

public final class FilePath
{
	/**
	 * The empty path; any FilePath reference may therefore be null.
	 */
	public static final FilePath ROOT =
		null;

	private final String name;
	private final FilePath parent;

	private FilePath(FilePath parent, String name)
	{
		this.parent = parent;
		this.name = name;
	}

	/**
	 * Walks up the parents recursively and stops at a file with no parent or whose parent is named
	 * "~". That "~" is dropped, so "~/a/b" becomes the two segments a and b.
	 */
	public static FilePath fromFile(File file)
	{
		FilePath root;
		final String name = file.getName();
		final File base = file.getParentFile();

		if ((base != null) && (!base.getName().equals("~")))
			{ root = fromFile(base); }
		else
		{
			// ofName returns null for an empty name, so a top File with an empty name gives the
			// empty path.
			root = ofName(name);
			return root;
		}

		return child(root, name);
	}

	public static FilePath ofName(String name)
	{
		final FilePath result;

		if (name.isEmpty())
			{ result = ROOT; }
		else
			{ result = new FilePath(ROOT, name); }

		return result;
	}

	/**
	 * A null or empty name adds nothing and returns the parent unchanged.
	 */
	public static FilePath child(FilePath parent, String fullName)
	{
		if ((fullName == null) || fullName.isEmpty())
			{ return parent; }

		return new FilePath(parent, fullName);
	}

	/**
	 * Empty names are skipped, so resolveAll(ROOT, "", "docs") is the one-segment path docs.
	 */
	public static FilePath resolveAll(FilePath parent, String... names)
	{
		FilePath path = parent;

		for (String name : names)
		{
			if (!name.isEmpty())
				{ path = new FilePath(path, name); }
		}

		return path;
	}

	public static boolean equalsNullable(FilePath first, FilePath second)
	{
		final boolean result;

		if (first != null)
			{ result = first.sameAs(second); }
		else
			{ result = second == null; }

		return result;
	}

	public static FilePath parse(String value)
	{
		final FilePath result;

		if ((value == null) || (value.isEmpty()))
			{ result = FilePath.ROOT; }
		else
			{ result = parseInto(ROOT, value); }

		return result;
	}

	/**
	 * Splits at the first backslash, slash, pipe or tab, adds the head as a segment and recurses
	 * on the rest. child drops empty pieces, so "a//b|c" becomes a, b, c and a trailing separator
	 * adds nothing.
	 */
	public static FilePath parseInto(FilePath parent, String value)
	{
		char c;
		int split = (-1);
		final int length = value.length();
		FilePath result;

		for (int i = 0; i < length; i++)
		{
			c = value.charAt(i);

			switch (c)
			{
				case '\\':
				case '/':
				case '|':
				case '\t':
				{
					split = i;
					break;
				}
			}

			if (split >= 0)
				{ break; }
		}

		if (split < 0)
			{ result = child(parent, value); }
		else
		{
			final String head = value.substring(0, split);
			final String tail = value.substring(split + 1);

			result = parseInto(child(parent, head), tail);
		}

		return result;
	}

	/**
	 * Recurses to the top first so segments come out root to leaf, with the separator only between
	 * segments.
	 */
	public void appendTo(StringBuilder base, String separator)
	{
		if (parent != null)
		{
			parent.appendTo(base, separator);
			base.append(separator);
		}

		base.append(name);
	}

	@Override
	public boolean equals(Object other)
	{
		final boolean same;
		FilePath subject = null;

		if (this == other)
			{ same = true; }
		else if ((other == null) || (other.getClass() != FilePath.class))
			{ same = false; }
		else
		{
			subject = ((FilePath) other);
			same = sameAs(subject);
		}

		return same;
	}

	/**
	 * Names are compared from the leaf upward; both chains must reach a null parent at the same
	 * depth.
	 */
	public boolean sameAs(FilePath other)
	{
		final boolean result;
		FilePath parent;
		final FilePath otherParent;

		if ((other == null) || (!name.equals(other.name)))
			{ result = false; }
		else if ((parent = this.parent) != null)
			{ result = parent.sameAs(other.parent); }
		else
		{
			otherParent = other.parent;
			result = otherParent == null;
		}

		return result;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		final FilePath parent;
		// For a/b this is hash("b") + 31 * hash("a"), which matches sameAs comparing every
		// segment.
		int result = name.hashCode();

		if ((parent = this.parent) != null)
			{ result += (parent.hashCode() * 31); }

		return result;
	}

	public FilePath getParent()
	{
		return parent;
	}

	/**
	 * Each segment nests inside the File made for its parent, and the top segment sits under the
	 * given base.
	 */
	public File toFile(File parent)
	{
		final File result;

		if (this.parent == null)
			{ result = new File(parent, name); }
		else
			{ result = new File(this.parent.toFile(parent), name); }

		return result;
	}

	public String toPath()
	{
		return join("", "/");
	}

	/**
	 * A non-empty first is written before the path, followed by the separator; an empty one adds
	 * nothing, so toPath gives "a/b".
	 */
	public String join(String first, String separator)
	{
		final StringBuilder result = new StringBuilder();

		final boolean copy = !first.isEmpty();

		if (copy)
		{
			result.append(first);
			result.append(separator);
		}

		appendTo(result, separator);

		return result.toString();
	}

	@Override
	public String toString()
		{ return toPath(); }
}
