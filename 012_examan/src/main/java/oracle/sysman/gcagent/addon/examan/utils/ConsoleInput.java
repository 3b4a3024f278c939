/*
 * Reads a password from the system console with echo turned off and returns an empty string when
 * nothing is typed; main uses it to read a user name and a password and print both back.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.Console;

public class ConsoleInput {
  public static String getPassword(String prompt) {
    String password = "";
    Console c = System.console();
    char[] pwd = c == null ? null : c.readPassword(prompt);
    // A null result (end of input) and an empty line both leave the empty default in place.
    if(pwd != null && pwd.length > 0) {
      password = new String(pwd);
    }
    
    return password; 
  }
  
  public static final void main(String... aArgs){
    Console c = System.console();
    if (null == c){
      // System.console() returns null in environments such as Eclipse, or when output is redirected.
      System.out.println("No console!");
      return;
    }
    String userName =c.readLine("Enter user name: ");
    String pw = ConsoleInput.getPassword("Please enter password: ");
    c.printf("%s", "User name is: " + userName + " and his password is: " + pw);
  }
}
