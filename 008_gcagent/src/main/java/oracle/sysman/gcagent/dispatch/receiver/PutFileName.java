/*
 * The name of a file that is put to the agent in blocks; the key of the incomplete put-file table,
 * which keeps the names in their text order.
 */
package oracle.sysman.gcagent.dispatch.receiver;

import java.io.Serializable;

public class PutFileName implements Comparable<PutFileName>, Serializable
{
   private static final long serialVersionUID = 1L;

   private final String m_fileName;

   public PutFileName(String fileName)
   {
      if (fileName == null) {
         throw new IllegalArgumentException("fileName == null");
      }
      m_fileName = fileName;
   }

   @Override
   public int compareTo(PutFileName o)
   {
      return m_fileName.compareTo(o.m_fileName);
   }

   @Override
   public boolean equals(Object o)
   {
      return (o instanceof PutFileName) && m_fileName.equals(((PutFileName) o).m_fileName);
   }

   @Override
   public int hashCode()
   {
      return m_fileName.hashCode();
   }

   @Override
   public String toString()
   {
      return m_fileName;
   }
}
