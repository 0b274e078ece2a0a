/*
 * Points at a project on disk, either as a plain file or as one entry inside a zip archive, and
 * opens it for reading or writing. toExpanded turns an archive path into an entry-backed instance
 * by looking inside the zip. openReader and openWriter then choose plain or zip streams depending
 * on whether entryName is set. Backup helpers map between a project and time-stamped copies in a
 * sibling backup folder. Instances are immutable, and the with and to methods return this when
 * nothing changes.
 */
package app.archive;

import app.collect.immutable.Comparisons;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File of a project, possibly an entry in a zip archive.
 */
public final class ProjectFile {

   private static final Logger LOG = Logger.getLogger(ProjectFile.class.getName());
   /**
    * Matches names made by backupName for a .tcd file, e.g.
    * layout_backup-YYYYMMDD-HHMMSS_v5.0.tcd: group 1 is the original base name, followed by date,
    * time and version.
    */
   private static final Pattern BACKUP_PATTERN
      = Pattern.compile("(.*)_backup-(\\d{8})-(\\d{6})_v(\\d\\.\\d+.*)\\.tcd");
   /**
    * Stands for no file: isNull is true, paths are empty, toBackupVersion(null) returns it
    * unchanged and backupFile returns null.
    */
   public static ProjectFile EMPTY = new ProjectFile(null, null, false, null);
   
   private final File file;
   private final String entryName;
   /**
    * True when the entry carries the marker comment written by openWriter, or when the archive was
    * not on disk at expansion; such entries are hidden in display names.
    */
   private final boolean plain;
   private final Version version;

   private ProjectFile(File file, String entryName, boolean plain, Version version) {
      this.file = file;
      this.entryName = entryName;
      this.plain = plain;
      this.version = version;
   }

   private void appendName(String name, StringBuilder b) {
      b.append(name);
      if (entryName != null && !plain) {
         b.append(":{");
         b.append(entryName);
         b.append("}");
      }
   }

   private void appendVersion(StringBuilder b) {
      if (version != null) {
         b.append(" (");
         version.appendTo(b, "");
         b.append(')');
      }
   }

   public static ProjectFile forFile(File file) {
      if (file == null) {
         return EMPTY;
      }
      return new ProjectFile(file, null, false, null);
   }

   /**
    * Returns the name of the backup file: the file name with a time stamp
    * and the given version inserted before its extension.
    */
   private String backupName(Version newVer) {
      DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
      LocalDateTime date = LocalDateTime.now();
      String name = file.getName();
      int offset = name.length();
      StringBuilder b = new StringBuilder();
      b.append(name);
      String prefix;
      // Multi-part extensions are kept whole and re-appended after the stamp, so track.tcd.zip
      // becomes track_backup-<stamp>_v<version>.tcd.zip; a name without a dot just gets stamp and
      // version at the end.
      if (name.endsWith(".tcd.zip")) {
         prefix = ".tcd.zip";
      } else if (name.endsWith(".extern.tcdz")) {
         prefix = ".extern.tcdz";
      } else if (name.endsWith(".tcd.extern.zip")) {
         prefix = ".tcd.extern.zip";
      } else {
         int dot = name.lastIndexOf('.');
         if (dot >= 0) {
            prefix = name.substring(dot);
         } else {
            prefix = "";
         }
      }
      if (!prefix.isEmpty()) {
         b.delete(offset - prefix.length(), offset);
      }
      b.append("_backup-");
      b.append(date.format(format));
      if (newVer != null) {
         b.append("_v");
         newVer.appendTo(b, "");
      }
      b.append(prefix);
      return b.toString();
   }

   private ProjectFile expand(String project) {
      String name = project;
      boolean plainFormat = true;
      // A missing file cannot be searched, so the stripped name becomes the entry name and the
      // instance stays plain.
      if (isOnDisk()) {
         plainFormat = false;
         try (ZipFile zip = new ZipFile(file)) {
            ZipEntry e = findEntry(zip, project);
            if (e != null) {
               name = e.getName();
               // Entries written by openWriter carry this comment and count as plain; any other
               // found entry keeps plainFormat false.
               plainFormat = "7120.tcd".equals(e.getComment());
            }
         } catch (IOException e) {
            // Also reached when findEntry finds no project entry; the stripped name is then kept
            // with plainFormat false.
            LOG.warning("Could not expand project file: " + getPath());
         }
      }
      if (LOG.isLoggable(Level.CONFIG)) {
         LOG.config("Expanding to: " + name + " in archive " + getPath());
      }
      return new ProjectFile(file, name, plainFormat, version);
   }

   public static ZipEntry findEntry(ZipFile zip, String hint) throws IOException {
      int size = zip.size();
      Enumeration<? extends ZipEntry> e = zip.entries();
      ZipEntry e0 = null;
      // A single-entry archive returns that entry without checking its name or whether it is a
      // directory.
      if (size == 1) {
         e0 = e.nextElement();
      } else {
         String last = null;
         while (e.hasMoreElements()) {
            e0 = e.nextElement();
            if (e0.isDirectory()) {
               e0 = null;
               continue;
            }
            String n = e0.getName();
            // Takes the first file entry that has the marker comment or whose name is a prefix of
            // hint, e.g. entry layout.tcd for hint layout.tcd.
            if ("7120.tcd".equals(e0.getComment())
               || hint.startsWith(n)) {
               break; // ok
            }
            e0 = null;
            // Remembers the first .tcd entry, matched ignoring case, as the fallback when nothing
            // matches; an archive with neither, including an empty one, is rejected.
            if (last == null && n.toLowerCase().endsWith(".tcd")) {
               last = n;
            }
         }
         if (e0 == null) {
            if (last == null) {
               throw new IOException("Not a valid file: " + hint);
            }
            e0 = zip.getEntry(last);
         }
      }
      return e0;
   }

   /**
    * Strips the first of the given suffixes that the file name ends with,
    * ignoring case.
    *
    * @return stripped name
    */
   private static String stripSuffix(String fileName, String... suffixes) {
      // Only the name is lower-cased, so suffixes must be given in lower case; the rest of the
      // name keeps its original case.
      String name = fileName.toLowerCase();
      for (String suffix : suffixes) {
         if (name.endsWith(suffix)) {
            fileName = fileName.substring(0, fileName.length() - suffix.length());
            break;
         }
      }
      return fileName;
   }

   /**
    * Strips an archive extension: .tcdz and .extern.tcdz become .tcd,
    * .zip and .extern.zip are removed.
    *
    * @return stripped name
    */
   private static String stripArchiveExtension(String fileName) {
      String lower = fileName.toLowerCase();
      // Examples: a.extern.tcdz and a.tcdz give a.tcd, a.tcd.extern.zip and a.tcd.zip give a.tcd,
      // and a.zip gives a.
      if (lower.endsWith(".tcdz")) {
         int offset = fileName.length();
         if (lower.endsWith(".extern.tcdz")) {
            offset = offset - ".extern.tcdz".length();
            return fileName.substring(0, offset) + ".tcd";
         }
         // drops the trailing 'z' of ".tcdz"
         offset = offset - 1;
         return fileName.substring(0, offset);
      }
      if (lower.endsWith(".zip")) {
         String suffix = ".zip";
         if (lower.endsWith(".tcd.extern.zip")) {
            suffix = ".extern.zip";
         }
         fileName = fileName.substring(0, fileName.length() - suffix.length());
      }
      return fileName;
   }

   private ProjectFile toBackupFile() {
      File dir = getParentDir();
      // Applies only to files in a folder named backup; e.g.
      // backup/layout_backup-<stamp>_v5.0.tcd.zip is stripped to ..._v5.0.tcd, matched, and mapped
      // to layout.tcdz in the folder above.
      if (dir != null && dir.getName().equals("backup")) {
         String name = file.getName();
         String stripped = stripArchiveExtension(name);
         // A name that had an archive extension maps back to a .tcdz archive, otherwise to a plain
         // .tcd file.
         String suffix = ".tcd";
         if (!stripped.equals(name)) {
            name = stripped;
            suffix = ".tcdz";
         }
         Matcher m = BACKUP_PATTERN.matcher(name);
         if (m.matches() && m.groupCount() == 4) {
            String strippedName = m.group(1);
            File parent = dir.getParentFile();
            File file1 = new File(parent, strippedName + suffix);
            return new ProjectFile(file1, entryName, plain, version);
         }
      }
      return this;
   }

   private ProjectFile toPlainArchive() {
      if (file != null) {
         String name = file.getName();
         String stripped = stripSuffix(name, ".extern.tcdz", ".tcd.extern.zip");
         if (!stripped.equals(name)) {
            // a.extern.tcdz and a.tcd.extern.zip both become a.tcdz in the same directory, keeping
            // entry and version.
            File file1 = new File(file.getParent(), stripped + ".tcdz");
            return new ProjectFile(file1, entryName, plain, version);
         }
      }
      return this;
   }

   public void describeTo(StringBuilder b) {
      String path = this.getPath();
      appendName(path, b);
      appendVersion(b);
   }

   /**
    * Returns the project file for the given version.
    *
    * External archive names become .tcdz and a file in a backup folder
    * becomes the original project file beside that folder.
    *
    * @param newVer version of the new file or NULL if no version
    */
   public ProjectFile toBackupVersion(Version newVer) {
      return toPlainArchive().toBackupFile().withVersion(newVer);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null) {
         return false;
      }
      if (getClass() != o.getClass()) {
         return false;
      }
      ProjectFile other = (ProjectFile) o;
      // Only file and entry name count; plain and version are ignored, matching hashCode.
      return (Comparisons.equalObjects(file, other.file))
         && (Comparisons.equalObjects(entryName, other.entryName));
   }

   /**
    * Returns the backup file in the "backup" folder beside this file,
    * named with a time stamp and the given version.
    *
    * @param newVer version of the new file or NULL if no version
    * @return backup file or null if there is no file
    */
   public File backupFile(Version newVer) {
      if (file == null) {
         return null;
      }
      // The backup folder is only named here, not created; e.g. dir/track.tcd with a null version
      // gives dir/backup/track_backup-<stamp>.tcd.
      File base = file.getParentFile();
      File dir = new File(base, "backup");
      String name = backupName(newVer);
      File backup = new File(dir, name);
      return backup;
   }

   @Override
   public int hashCode() {
      int hash = 1;
      hash = 31 * hash + (this.file != null ? this.file.hashCode() : 0);
      hash = 31 * hash + (this.entryName != null ? this.entryName.hashCode() : 0);
      return hash;
   }

   public ProjectReader openReader(int bufferSz) throws IOException {
      ZipFile zip = null;
      InputStream istream = null;
      if (entryName != null) {
         // The zip stays open and is handed to the reader, whose close releases it after the entry
         // stream.
         zip = new ZipFile(file);
         ZipEntry e = zip.getEntry(entryName);
         if (e == null) {
            // Closed here because no reader will take ownership of it.
            zip.close();
            throw new IOException("Cannot find entry '" + entryName + "' in file " + getPath());
         }
         istream = zip.getInputStream(e);
      }
      if (istream == null) {
         istream = new FileInputStream(file);
      }
      return new ProjectReader(new BufferedInputStream(istream, bufferSz), zip);
   }

   public ProjectWriter openWriter() throws IOException {
      // Creates or truncates the file before anything is written.
      BufferedOutputStream out1 = new BufferedOutputStream(new FileOutputStream(file));
      if (entryName == null) {
         return new ProjectWriter(out1);
      }
      ZipOutputStream zip = new ZipOutputStream(out1);
      ZipEntry entry = new ZipEntry(entryName);
      // This comment marks the entry as the project, so findEntry and expand recognize it on the
      // next read.
      entry.setComment("7120.tcd");
      zip.setComment("Auto-ZIP by iTrain");
      // The entry stays open: the caller writes the project content, and
      // ProjectWriter.writeProject closes it before adding images.
      zip.putNextEntry(entry);
      return new ProjectWriter(zip);
   }

   /**
    * Returns true if this is a physical file on local disk.
    *
    * @return true if a file exists on local disk.
    */
   public boolean isOnDisk() {
      if (file == null) {
         return false;
      }
      return file.exists() && file.isFile();
   }

   /**
    * Returns the project file within this archive.
    * The returned file has a zip entry if the file name has an archive extension.
    * The file may not exist on disk.
    *
    * @return project file on disk
    */
   public ProjectFile toExpanded() {
      if (file == null || entryName != null) {
         return this;
      }
      String name = file.getName();
      String stripped = stripArchiveExtension(name);
      if (name.equals(stripped)) {
         return this;
      }
      // The stripped name, e.g. a.tcd for a.tcdz, serves both as the search hint and as the
      // default entry name.
      return expand(stripped);
   }

   public File getFile() {
      return file;
   }

   public String getPath() {
      return file != null ? file.getPath() : "";
   }

   public String getDisplayName() {
      if (file == null) {
         return "";
      }
      String name = file.getName();
      // Plain entries show as the bare file name, others as name:{entry}; getFullPath always shows
      // the entry.
      if (entryName == null || plain) {
         return name;
      }
      return name + ":{" + entryName + "}";
   }

   public File getParentDir() {
      return file != null ? file.getParentFile() : null;
   }

   public String getFullPath() {
      String path = getPath();
      if (entryName == null) {
         return path;
      }
      return path + ":{" + entryName + "}";
   }

   public boolean isNull() {
      return file == null;
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder(64);
      describeTo(b);
      return b.toString();
   }

   public ProjectFile withVersion(Version newVer) {
      Version cur = version;
      // Two null versions, or versions for which isSameAs holds, keep this instance.
      if (cur == null ? newVer == null : cur.isSameAs(newVer)) {
         return this;
      }
      return new ProjectFile(file, entryName, plain, newVer);
   }

}
