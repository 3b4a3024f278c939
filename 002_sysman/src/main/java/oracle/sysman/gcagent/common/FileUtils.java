/*
 * The agent's file helpers: building paths from parts, reading a file whole or by lines, writing
 * a file through a ContentUpdater (safely, by way of a temporary file and a rename), copying,
 * deleting a tree, checksums, listing by pattern, and closing streams without complaint.
 */
package oracle.sysman.gcagent.common;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class FileUtils extends oracle.sysman.common.FileUtils
{
  /** Writes the new contents of a file to the writer that setContents or safeSetContents opens. */
  public static interface ContentUpdater
  {
    void write(Writer writer) throws Exception;
  }

  /** Joins the parts with the platform's file separator; null or empty parts are skipped. */
  public static String connect(String... parts)
  {
    StringBuilder sb = new StringBuilder();
    for (String part : parts)
    {
      if (part == null || part.isEmpty())
        continue;
      if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar
          && part.charAt(0) != File.separatorChar)
        sb.append(File.separatorChar);
      sb.append(part);
    }
    return sb.toString();
  }

  /** Closes the stream, ignoring null and any failure to close. */
  public static void silentClose(Closeable closeable)
  {
    if (closeable == null)
      return;
    try
    {
      closeable.close();
    }
    catch (IOException e)
    {
      // nothing to do: the caller has no use for the failure
    }
  }

  public static void safeClose(Closeable closeable)
  {
    silentClose(closeable);
  }

  /** Forces the file's data to disk, then closes it; both without complaint. */
  public static void silentCloseAndSync(FileOutputStream stream)
  {
    if (stream == null)
      return;
    try
    {
      stream.flush();
      stream.getFD().sync();
    }
    catch (IOException e)
    {
      // closing still follows
    }
    silentClose(stream);
  }

  /** The file's bytes, or null when there is no such file. */
  public static byte[] getFileBytes(File file)
      throws IOException
  {
    if (!file.exists())
      return null;
    return Files.readAllBytes(file.toPath());
  }

  public static String getFileAsString(File file)
      throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
  }

  /** The file's lines without their line ends. */
  public static String[] getFileByLines(File file)
      throws IOException
  {
    List<String> lines = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new StringReader(getFileAsString(file)));
    String line;
    while ((line = reader.readLine()) != null)
      lines.add(line);
    return lines.toArray(new String[lines.size()]);
  }

  /** Writes the text to the file, appending when append is true. */
  public static void setContents(File file, String contents, boolean append)
      throws IOException
  {
    Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), Charset.defaultCharset());
    try
    {
      writer.write(contents);
    }
    finally
    {
      writer.close();
    }
  }

  /** Replaces the file's contents with what the updater writes. */
  public static void setContents(File file, ContentUpdater updater)
      throws IOException
  {
    FileOutputStream out = new FileOutputStream(file);
    write(out, updater);
  }

  /** Writes what the updater writes to the file, appending when append is true. */
  public static void setContents(File file, ContentUpdater updater, boolean append)
      throws IOException
  {
    write(new FileOutputStream(file, append), updater);
  }

  /**
   * Like setContents, but the updater writes a temporary file beside the target, which then
   * replaces it; a failure leaves the old contents untouched.
   */
  public static void safeSetContents(File file, ContentUpdater updater)
      throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    File temp = File.createTempFile(file.getName(), ".tmp", parent);
    try
    {
      write(new FileOutputStream(temp), updater);
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    }
    finally
    {
      temp.delete();
    }
  }

  private static void write(FileOutputStream out, ContentUpdater updater)
      throws IOException
  {
    Writer writer = new OutputStreamWriter(out, Charset.defaultCharset());
    try
    {
      updater.write(writer);
      writer.flush();
      out.getFD().sync();
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("unable to write contents: " + e.getMessage(), e);
    }
    finally
    {
      silentClose(writer);
    }
  }

  /**
   * Opens the file for writing. With failIfExists the file must not exist yet (it is created
   * exclusively, so two callers cannot both get it); else it is appended to or truncated.
   */
  public static OutputStream createOutputStream(File file, boolean append, boolean failIfExists)
      throws IOException
  {
    if (failIfExists)
      return Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    return new FileOutputStream(file, append);
  }

  public static void copy(File from, File to)
      throws IOException
  {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES);
  }

  /** The CRC-32 of the file's bytes. */
  public static long getChecksum(File file)
      throws IOException
  {
    InputStream in = new FileInputStream(file);
    try
    {
      return getChecksum(in);
    }
    finally
    {
      silentClose(in);
    }
  }

  /** The CRC-32 of what is left in the stream, which is read to its end but not closed. */
  public static long getChecksum(InputStream in)
      throws IOException
  {
    CRC32 crc = new CRC32();
    byte[] buffer = new byte[8192];
    int len;
    while ((len = in.read(buffer)) > 0)
      crc.update(buffer, 0, len);
    return crc.getValue();
  }

  /**
   * The files of the directory whose names match the regular expression, in comparator order; a
   * directory that cannot be listed gives an empty list.
   */
  public static List<File> sort(String directory, String nameRegex, Comparator<? super File> comparator)
  {
    File[] files = new File(directory).listFiles();
    if (files == null)
      return new ArrayList<File>();
    Pattern pattern = Pattern.compile(nameRegex);
    List<File> result = new ArrayList<File>();
    for (File file : files)
    {
      if (pattern.matcher(file.getName()).matches())
        result.add(file);
    }
    Collections.sort(result, comparator);
    return result;
  }
}
