/*
 * Encodes text for an HTML page: the characters & < > " ' become entities. A text with a control
 * character other than tab, new line or return cannot be shown and gives EMEncodeException.
 */
package oracle.sysman.gcagent.common;

public class HTMLencoder
{
  /** Thrown when a text cannot be encoded. */
  public static class EMEncodeException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public EMEncodeException(String message)
    {
      super(message);
    }
  }

  public static String encode(String text) throws EMEncodeException
  {
    StringBuilder b = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default:
          if (c < ' ' && c != '\t' && c != '\n' && c != '\r')
          {
            throw new EMEncodeException("Control character " + (int) c + " in text");
          }
          b.append(c);
      }
    }
    return b.toString();
  }
}
