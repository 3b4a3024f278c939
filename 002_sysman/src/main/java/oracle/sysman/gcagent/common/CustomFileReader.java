/*
 * Reads a list of files one after another as one stream of characters (the platform's encoding);
 * each file is opened when the one before it ends. A file of the list that is missing fails the
 * read with FileNotFoundException.
 */
package oracle.sysman.gcagent.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

public class CustomFileReader extends Reader
{
  public CustomFileReader(List<File> files)
  {
    m_files = files.iterator();
  }

  @Override
  public int read(char[] buffer, int offset, int length) throws IOException
  {
    while (true)
    {
      if (m_current == null)
      {
        if (!m_files.hasNext())
          return -1;
        m_current = new FileReader(m_files.next());
      }
      int count = m_current.read(buffer, offset, length);
      if (count >= 0)
        return count;
      m_current.close();
      m_current = null;
    }
  }

  @Override
  public void close() throws IOException
  {
    if (m_current != null)
      m_current.close();
  }

  private final Iterator<File> m_files;
  private Reader m_current;
}
