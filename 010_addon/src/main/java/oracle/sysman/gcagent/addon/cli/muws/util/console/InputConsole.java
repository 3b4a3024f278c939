/*
 * Prompts the user on the console with messages of a MessageBundle and reads the answers: yes/no,
 * a choice from a numbered list, a number or a string, each with an optional default taken on an
 * empty answer. All consoles read one shared standard input reader, so answers piped in one after
 * another reach each prompt in turn.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;

public class InputConsole
{
  private static BufferedReader reader;

  private final MessageBundle msgBundle;

  public InputConsole(MessageBundle msgBundle) throws IOException
  {
    this.msgBundle = msgBundle;
  }

  public MessageBundle getMsgBundle()
  {
    return msgBundle;
  }

  public static void print(String text)
  {
    System.out.print(text);
    System.out.flush();
  }

  public static void println(String text)
  {
    System.out.println(text);
  }

  public void print(String msgID, String[] params)
  {
    print(msgBundle.getLocalizedMessage(msgID, params));
  }

  public void println(String msgID, String[] params)
  {
    println(msgBundle.getLocalizedMessage(msgID, params));
  }

  /** Reads one line of standard input; end of input is an error, as no answer can follow. */
  public static synchronized String readLine() throws IOException
  {
    if (reader == null)
      reader = new BufferedReader(new InputStreamReader(System.in));
    String line = reader.readLine();
    if (line == null)
      throw new IOException("End of input");
    return line.trim();
  }

  /** Asks until an answer is given; a blank answer takes the default when there is one. */
  private String ask(String msgID, String[] params, String defaultValue) throws IOException
  {
    while (true)
    {
      print(msgID, params);
      print(" ");
      String answer = readLine();
      if (answer.length() > 0)
        return answer;
      if (defaultValue != null)
        return defaultValue;
    }
  }

  public boolean getYesNoInput(String msgID, String[] params, boolean defaultValue) throws IOException
  {
    while (true)
    {
      String answer = ask(msgID, params, defaultValue ? "yes" : "no").toLowerCase();
      if (answer.equals("y") || answer.equals("yes"))
        return true;
      if (answer.equals("n") || answer.equals("no"))
        return false;
    }
  }

  /** Lists the items numbered from 1 under the list message and returns the chosen item. */
  public String getInputByIndex(String listMsgID, String[] params, String[] items, String enterMsgID)
    throws IOException
  {
    println(listMsgID, params);
    for (int i = 0; i < items.length; i++)
      println("  " + (i + 1) + ". " + items[i]);
    while (true)
    {
      try {
        int index = Integer.parseInt(ask(enterMsgID, null, null));
        if (index >= 1 && index <= items.length)
          return items[index - 1];
      } catch (NumberFormatException e) {
        // asked again
      }
    }
  }

  /** A blank answer gives the default, or 0 for an optional number without one. */
  public int getNumberInput(String msgID, String[] params, boolean optional, String defaultValue)
    throws IOException
  {
    while (true)
    {
      String answer = ask(msgID, params, defaultValue != null ? defaultValue : (optional ? "0" : null));
      try {
        return Integer.parseInt(answer);
      } catch (NumberFormatException e) {
        // asked again
      }
    }
  }

  /** A blank answer gives the default, or "" for an optional string without one. */
  public String getStringInput(String msgID, String[] params, boolean optional, String defaultValue)
    throws IOException
  {
    return ask(msgID, params, defaultValue != null ? defaultValue : (optional ? "" : null));
  }
}
