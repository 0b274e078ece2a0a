/*
 * Static file helpers for copying, moving, reading, writing and listing directories. A one-time
 * class check decides whether java.nio.file is present. When it is, each operation uses it;
 * otherwise they fall back to java.io streams, channels and File methods. Both routes return
 * listings as immutable lists of FileEntry with kind flags derived the same way.
 */
package app.io;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtils
{
	private static final Logger LOG =
		Logger.getLogger(FileUtils.class.getName());

	/**
	 * Set once by the static block before any method runs; true only if java.nio.file.Files could
	 * be loaded.
	 */
	private static boolean
		USE_NIO;

	static
	{
		USE_NIO = false;

		try
		{
			Class.forName("java.nio.file.Files");
			USE_NIO = true;
		}
		catch (ClassNotFoundException ex)
			{ LOG.config("Using basic files"); }
		catch (Exception ex)
			{ ex.printStackTrace(); }
	}

	private FileUtils()
		{ }

	/**
	 * The source must exist and must not be a directory. The java.nio route throws if the target
	 * already exists, while the fallback overwrites it.
	 */
	public static void copy(File source, File target)
		throws IOException
	{
		if (!source.exists())
			{ throw new FileNotFoundException(source.getPath()); }

		if (source.isDirectory())
			{ throw new IOException("Cannot copy directory :" + source.getPath()); }

		if (USE_NIO)
		{
			java.nio.file.Files.copy(source.toPath(), target.toPath());
		}
		else try (FileInputStream fis = new FileInputStream(source))
		{
			try (FileOutputStream fos = new FileOutputStream(target))
			{
				final FileChannel sourceChannel = fis.getChannel();
				final FileChannel destinationChannel = fos.getChannel();
				long count;
				long size = sourceChannel.size();
				long position = 0L;

				// transferTo may move fewer bytes than asked, so the loop advances by the reported
				// count until the whole file is copied.
				while (position < size)
				{
					count = sourceChannel.transferTo(position, size, destinationChannel);
					position += count;
				}
			}
		}
	}

	/**
	 * Maps a File's directory and hidden flags onto the kind set for the fallback listing; this
	 * route never detects symbolic links.
	 */
	private static BitEnumSet<FileKind> fileTypes(File file)
	{
		final BitEnumSet<FileKind> result;
		final boolean isDirectory = file.isDirectory();
		final boolean isHidden = file.isHidden();

		if (isDirectory)
		{
			if (isHidden)
				{ result = BitEnumSet.ofPair(FileKind.DIRECTORY, FileKind.HIDDEN); }
			else
				{ result = BitEnumSet.of(FileKind.DIRECTORY); }
		}
		else if (isHidden)
			{ result = BitEnumSet.of(FileKind.HIDDEN); }
		else
			{ result = BitEnumSet.noneOf(FileKind.class); }

		return result;
	}

	/**
	 * Returns an empty list when dir is not a directory, when the walk fails, or when listFiles
	 * returns null. Entries keep the order the file system reports; nothing is sorted here.
	 */
	public static ImmutableList<FileEntry> list(File dir)
	{
		long time = System.currentTimeMillis();
		ImmutableList<FileEntry> result = ImmutableList.empty();

		if (!dir.isDirectory())
			{}
		else
		{
			if (USE_NIO)
			{
				final FileVisitor<Path> visitor;
				Path path = dir.toPath();
				final List<FileEntry> contents = new ArrayList<>();

				visitor = new FileVisitor<Path>()
				{
					@Override
					public FileVisitResult postVisitDirectory(Path path, IOException ex)
					{
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
					{
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
					{
						final Path fileName;
						final String name;
						final long size;
						final Instant modified;
						final boolean directory;
						final boolean symbolic;
						final boolean hidden;
						final BitEnumSet<FileKind> attributes;

						if ((fileName = file.getFileName()) != null)
							{ name = fileName.toString(); }
						else
							{ name = file.toString(); }

						size = attrs.size();
						modified = attrs.lastModifiedTime().toInstant();
						directory = attrs.isDirectory();
						symbolic = attrs.isSymbolicLink();

						// Where DOS attributes exist they decide the hidden flag; elsewhere a
						// leading dot counts as hidden.
						if (attrs instanceof DosFileAttributes)
							{ hidden = ((DosFileAttributes) attrs).isHidden(); }
						else
							{ hidden = name.startsWith("."); }

						// Hidden takes precedence over symbolic: a hidden directory gets DIRECTORY
						// and HIDDEN only, and a hidden file gets HIDDEN only.
						if (directory)
						{
							if (hidden)
								{ attributes = BitEnumSet.ofPair(FileKind.DIRECTORY, FileKind.HIDDEN); }
							else if (!symbolic)
								{ attributes = BitEnumSet.of(FileKind.DIRECTORY); }
							else
								{ attributes = BitEnumSet.ofPair(FileKind.DIRECTORY, FileKind.SYMBOLIC_LINK); }
						}
						else if (hidden)
							{ attributes = BitEnumSet.of(FileKind.HIDDEN); }
						else if (!symbolic)
							{ attributes = BitEnumSet.noneOf(FileKind.class); }
						else
							{ attributes = BitEnumSet.of(FileKind.SYMBOLIC_LINK); }

						contents.add(FileEntry.create(name, attributes, size, modified));

						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path p, IOException ex)
					{
						// Entries whose attributes cannot be read are left out rather than ending
						// the listing.
						return FileVisitResult.CONTINUE;
					}
				};

				try
				{
					// Depth 1 visits only the direct children. At that depth subdirectories also
					// arrive through visitFile, so they are listed too.
					Files.walkFileTree(path, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, visitor);
					result = ImmutableList.copyOf(contents);
				}
				catch (IOException ex)
				{
					// The failure is logged and the empty list kept, so callers see the same
					// result as for an empty directory.
					LOG.warning(ex.getMessage());
				}
			}
			else
			{
				final File[] listed;

				if ((listed = dir.listFiles()) != null)
				{
					result = ImmutableList.mapArrayNonNull(
						listed,
						(File f) -> FileEntry.create(
							f.getName(),
							fileTypes(f),
							f.length(),
							Instant.ofEpochMilli(f.lastModified())
						)
					);
				}
			}
		}
		// Elapsed time is computed only when CONFIG logging is enabled.
		if (LOG.isLoggable(Level.CONFIG))
		{
			time = System.currentTimeMillis() - time;

			LOG.config("Contents of '" + dir.getPath() + "' in " + time + " ms");
		}

		return result;
	}

	public static void move(File source, File target)
		throws IOException
	{
		if (USE_NIO)
			{ java.nio.file.Files.move(source.toPath(), target.toPath()); }
		else if (!source.renameTo(target))
		{
			// Without java.nio, a rename that fails (for example across file systems) falls back
			// to copying then deleting the source.
			copy(source, target);
			source.delete();
		}
	}

	/**
	 * Without java.nio the file must be under Integer.MAX_VALUE - 8 bytes. A larger file or a
	 * security refusal returns null instead of throwing.
	 */
	public static byte[] readBytes(File file)
		throws IOException
	{
		if (USE_NIO)
		{
			return java.nio.file.Files.readAllBytes(file.toPath());
		}
		else
		{
			final long sizeLong;
			final int size;
			byte[] result;

			try
			{
				if ((sizeLong = file.length()) > 0x7fffffffL - 8L)
				{
					LOG.warning("File size too big");
					return null;
				}
			}
			catch (SecurityException ex)
			{
				ex.printStackTrace();
				return null;
			}

			size = (int) sizeLong;

			try (FileInputStream fis = new FileInputStream(file))
			{
				int readBytes = 0;
				int read;

				result = new byte[size];

				// read may return fewer bytes than asked, so the loop continues until the array is
				// full; a file that shrinks meanwhile ends in EOFException.
				while (readBytes < size)
				{
					read = fis.read(result, readBytes, size - readBytes);

					if (read >= 0)
						{ readBytes += read; }
					else
						{ throw new EOFException("End of file reached"); }
				}
			}

			return result;
		}
	}

	/**
	 * Both routes create or truncate the file. On the fallback a security refusal is printed, not
	 * thrown.
	 */
	public static void writeBytes(File file, byte[] data)
		throws IOException
	{
		if (USE_NIO)
			{ java.nio.file.Files.write(file.toPath(), data); }
		else try (FileOutputStream fos = new FileOutputStream(file))
			{ fos.write(data); }
		catch (SecurityException ex)
			{ ex.printStackTrace(); }
	}
}
