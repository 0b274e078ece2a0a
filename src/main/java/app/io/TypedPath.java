/*
 * Pairs a file category with a relative path, which may be null for the empty path, and compares
 * both. PathSet holds these as its entries.
 */
package app.io;

public final class TypedPath
{
	private final FileType type;
	private final FilePath path;

	private TypedPath(FileType type, FilePath path)
	{
		this.type = type;
		this.path = path;
	}

	public static TypedPath of(FileType type, FilePath path)
		{ return new TypedPath(type, path); }

	/**
	 * Empty names are dropped, so ofNames(IMAGE, "", "") has a null path.
	 */
	public static TypedPath ofNames(FileType type, String... nests)
	{
		final FilePath base = FilePath.resolveAll(FilePath.ROOT, nests);

		return TypedPath.of(type, base);
	}

	public boolean isSameAs(TypedPath path)
	{
		final FileType type;

		// Paths are compared through equalsNullable, so two null paths of one type match.
		return ((type = this.type) == path.type) && FilePath.equalsNullable(this.path, path.path);
	}

	public FilePath getPath()
	{
		return path;
	}

	public FileType getType()
		{ return type; }

	@Override
	public boolean equals(Object obj)
	{
		final boolean result;

		if (this == obj)
			{ result = true; }
		else if ((obj == null) || TypedPath.class != obj.getClass())
			{ return false; }
		else
			{ result = isSameAs((TypedPath) obj); }

		return result;
	}

	@Override
	public int hashCode()
	{
		// Only the type is hashed, which agrees with equals because equal entries share a type.
		return type.hashCode();
	}

	@Override
	public String toString()
	{
		// A null path prints as "null", e.g. "LAYOUT=null".
		return type.name() + "=" + path;
	}
}
