/*
 * Holds process-wide message state for the examan utilities: one static resource bundle and one
 * static locale, shared by every caller. setupLang turns a language tag into a Locale and passes
 * it to setLocale. setLocale accepts only locales the JVM lists as available, and it loads the
 * default bundle the first time. The setResourceBundle overloads load a bundle directly instead,
 * from a directory or the class path, and every load also changes the JVM default locale.
 * getErrorMessage looks message codes up in whichever bundle was loaded last, and
 * createInternalErrorMessage builds a generic error record for unexpected exceptions.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;

/**
 * The <code>ErrorMessageHandler</code> interacts with the MessageFormat class to
 * internationalize the error messages.
 */
public class ErrorMessageHandler {
  private static Logger logger        = Logger.getLogger(ErrorMessageHandler.class.getName());

  /**
   * Stays null until a load succeeds. getErrorMessage checks for null, and setLocale loads the
   * default bundle only while it is null, so a bundle set earlier through setResourceBundle
   * survives a later setLocale.
   */
  private static ResourceBundle messagesBundle  = null;
  /**
   * Starts as the JVM default and changes only through setLocale; the setResourceBundle overloads
   * change the JVM default but not this field.
   */
  private static Locale locale            = Locale.getDefault();
  
  /** Internal Code to be used while reporting Internal Errors */
  private static String internalCode    = "INTERNAL-EXM-0000";
  /**
   * The {0} placeholder receives the exception object itself, so the text shows its toString form,
   * such as the class name followed by its message.
   */
  private static String internalProblem   = "An unexpected condition occurred due to exception {0}.";
  private static String internalSolution  = "Please send the details of this condition to Oracle Support.";
  
  public static String getInternalCode() {
    return internalCode;
  }

  public static String getInternalProblem() {
    return internalProblem;
  }

  public static String getInternalSolution() {
    return internalSolution;
  }
  
  /**
   * Formats the problem text with the exception, attaches the exception as the raw message, logs
   * the record at SEVERE and returns it so the caller can add it to a message list, as setupLang
   * does.
   */
  public static MessageTypeWrapper createInternalErrorMessage(Exception ex) {
    MessageTypeWrapper errMsg = new MessageTypeWrapper( internalCode, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN, null,
      MessageStatusValues.UNKNOWN, null, MessageFormat.format(internalProblem, new Object[] {ex}), internalSolution, null, null);

    errMsg.setRawMessageFromException(ex);
    logger.severe(errMsg.toString());
    return errMsg;
  }
  
  /** 
   * Constructor has private access modifier.
   * The class can be used in a static way. No need to pass any argument. 
   * It loads all messages from the Resource Bundle.
   * Setting the language enables loading of the correct Resource Bundle for the language selected aa argument.
   */
  private ErrorMessageHandler() {}
  
  /**
   * Read the Resource Bundle related to the class.
   */
  private static void readResourceBundle() {
    // Setting the JVM default to the requested locale first keeps getBundle's fallback search from
    // picking a bundle for the old default locale; if no bundle matches, the base bundle is used
    // instead.
    Locale.setDefault(ErrorMessageHandler.locale);
    messagesBundle = PropertyResourceBundle.getBundle(Constants.MESSAGE_RESOURCE_NAME, ErrorMessageHandler.locale);
    Locale msgBndlLocale = messagesBundle.getLocale();
    logger.info("msgBndlLocale.getLanguage()=" + msgBndlLocale.getLanguage());
    // A language mismatch is logged, but the substitute bundle is kept. A base bundle reports an
    // empty language, so a request for fr with no fr bundle logs fr against an empty language.
    if (!ErrorMessageHandler.locale.getLanguage().equals(msgBndlLocale.getLanguage()))
      logger.severe("Message Bundle for language <" + ErrorMessageHandler.locale.getLanguage() + 
                    "> was not found. Loaded for language <" + msgBndlLocale.getLanguage() + "> instead.");
  }
  
  public static URL createURL(String fileName) {
    URL url = null;
    try {
      url = new URL(fileName);
    } catch (MalformedURLException ex) {
      File f = new File(fileName);
      try {
        String path = f.getAbsolutePath();
        String fs = System.getProperty("file.separator");
        if (fs.length() == 1 && Constants.isWindows) {
          if (!fs.equals("/")) {
            path = path.replaceAll("\\\\", "/");
          }
          path = "file:///" + path;
        } else {
          path = "file://" + path;
        }
        if (f.isDirectory() && !path.endsWith("/"))
          path = path + "/";
        url = new URL(path);
      } catch (MalformedURLException e) {
        // The warning carries the first parse failure, and url stays null for the caller.
        logger.log(Level.WARNING, "Cannot create url for: " + fileName, ex);
      }
    }
    return url;
  }
  
  /**
   * This method reads a bundle from a directory that is not part of the path.
   * @param bundleDirectory Full path to the Directory that contains generic messages file.
   * @param bundleName      Prefix to the generic messages bundle name that contains the localized messages.
   * @param locale          Language and Country Locale  MUST exist or will default  to MESSAGE_RESOURCE_NAME
   */
  public static void setResourceBundle(String bundleDirectory, String bundleName, Locale locale) {
    // Every path through this method sets the JVM default locale, but the locale field is left as
    // it was.
    Locale.setDefault(locale);

    File f = new File(bundleDirectory);
    // An unreadable directory, or any failure while loading from it, falls back to the default
    // bundle on the class path.
    if (f.canRead()) {
      logger.info("setResourceBundle() Loading: " + bundleDirectory);
      URL url = createURL(bundleDirectory);
      URL[] urls = {url};

      // The loader searches only this one URL, so the bundle name is resolved against that
      // location and nothing else.
      ClassLoader loader = new URLClassLoader(urls);
      try {
        messagesBundle = PropertyResourceBundle.getBundle(bundleName, locale, loader);
      } catch (Exception e) {
        logger.info("setResourceBundle() Loading: " + bundleDirectory + " Exception: " + e.toString());
        setResourceBundle(Constants.MESSAGE_RESOURCE_NAME, locale);
      }
    } else {
      logger.info("setResourceBundle() default load resource name: " + Constants.MESSAGE_RESOURCE_NAME);
      setResourceBundle(Constants.MESSAGE_RESOURCE_NAME, locale);
    }
  }
  
  /**
   * This method reads a bundle from the class path; a failure is only logged.
   * @param bundleName      Base name of the bundle that contains the localized messages.
   * @param locale          Language and Country Locale of the bundle to load.
   */
  public static void setResourceBundle(String bundleName, Locale locale) {
    Locale.setDefault(locale);
    try {
      // On failure messagesBundle keeps its previous value, which may still be null.
      messagesBundle = PropertyResourceBundle.getBundle(bundleName, locale);
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Cannot create resource for: " + bundleName, ex);
    }
  }
  /**
   * Gets messagesBundle.
   * @return messagesBundle
   */
  public static ResourceBundle getMessagesBundle() {
    return messagesBundle;
  }
  
  /**
   * Checks whether the specified Locale is one of the Available Locales.
   *
   * @param locale    The locale that is to be tested for being an Available Locale
   * @return boolean  if true the requested locale has been found as one of the Available
   *                  Locales of the Java environment.
   * @throws IOException declared for callers, not thrown by this method
   */
  public static boolean checkLocale(Locale locale) throws IOException {
    // A linear scan. Locale.equals compares language, country and variant, so en_US matches only
    // an available en_US and not en alone.
    Locale locales[] = Locale.getAvailableLocales();
    boolean found = false;
    for (int i = 0; i < locales.length; i++) {
      if (locale.equals(locales[i])){
        logger.info(i + "] checkLocale(): Found Match Locale: language=" + locales[i].getLanguage() + ", country=" + locales[i].getCountry());
        found = true;
        break;
      }
    }
    if (!found) logger.info("checkLocale(): NO mactch found for Locale:" + locale.toString());
    return found;
  }
  /**
   * Sets the Locale to a specific language and country.
   * @param locale The preferred language and country information/pairs.
   */
  public static void setLocale(Locale locale) throws IOException {
    boolean found = checkLocale(locale);
    // An available locale is stored, and the default bundle is read only if none is loaded yet, so
    // a later change of locale does not reload the messages.
    if (found) {
      ErrorMessageHandler.locale = locale;
      if (messagesBundle == null)
        readResourceBundle();
    } else {
      // The stored locale stays unchanged when the check fails.
      String msg = "Locale was not found. [ language=" + locale.getLanguage() + ", country=" + locale.getCountry() + " ]";
      logger.severe(msg);
      throw new IOException(msg);
    }
  }
/**
 * Gets locale.
 * @return locale
 */
  public static Locale getLocale() {
    return locale;
  }

  /**
   * Sets the lang for the client/consumer version of this API package.
   */
  public static void setupLang(String lang, List<MessageType> messages) {
    try {
      // A null or empty tag defaults to en_US.
      if (StringUtils.isEmpty(lang))
        lang = "en_US";
      Locale msgLocale = null;
      String language = null;
      String country = null;
      // Either separator is accepted and parts past the second are ignored: pt-BR gives pt and BR,
      // de gives a language-only Locale, and en_US_POSIX drops POSIX.
      String[] strArr = lang.split("[_-]");
      language = strArr[0];
      if (strArr.length > 1) country = strArr[1];
      logger.info("language="+language+", country="+country);
      if (country == null)
        msgLocale = new Locale(language);
      else
        msgLocale = new Locale(language, country);

      logger.info("COUNTRY: "+msgLocale.getCountry());
      logger.info("LANG: "+msgLocale.getLanguage());
      setLocale(msgLocale);
    } catch (Exception ex) {
      // Any failure is logged and, if a list is given, reported as an internal error message. This
      // includes the IOException from setLocale and the index error when the tag is only
      // separators, such as "_".
      logger.log(Level.SEVERE, "-lang="+lang+" Failed to process Locale.", ex);
      if (messages != null)
        messages.add(ErrorMessageHandler.createInternalErrorMessage(ex));
    }
  }
  
  /**
   * Format and return the consumer error message.
   */
  public static String getErrorMessage(String code, Object[] params) {
    String msgProp = null;
    try {
      // Without a bundle the caller gets a text naming the missing resource instead of an
      // exception.
      if (messagesBundle == null) {
        msgProp = "{0} resource bundle was not loaded.";
        String msg = MessageFormat.format(msgProp, new Object[] {Constants.MESSAGE_RESOURCE_NAME});
        logger.severe("getErrorMessage() was called with code=" + code + ", but " + msg);
        return msg;
      }
      // A code absent from the bundle makes getString throw, so the catch below logs it and
      // returns the exception text.
      msgProp = messagesBundle.getString(code);
      if (msgProp != null) {
        // With params the pattern is formatted, so "Host {0} down" with {"cel01"} gives "Host
        // cel01 down". Without params the raw pattern is returned, quotes and braces included.
        if (params != null)
           return MessageFormat.format(msgProp, params);
        else
           return msgProp;
      } else {
        msgProp = "Invalid Examan message code has been used {0}. Please use the correct code.";
        String msg = MessageFormat.format(msgProp, new Object[] {code});
        logger.severe(msg);
        return msg;
      }
    } catch (Exception e) {
      logger.severe("getErrorMessage() MSG LOOKUP CODE:  " + code + " Failed to resolve: " + e.toString());
      return e.toString();
    }
  }
  
  /**
   * Method to return a formatted String, using a pattern and an array of arguments.
   * It works basically the same way as the MessageFormat.format static method.
   * 
   * @param pattern The pattern whose formatting elements are to be replaced with the supplied
   *                arguments
   * @param arguments The objects to be filled in to the pattern
   * @return A String with the pattern and arguments formatted. If there is an IllegalArgumentException
   *         thrown, it returns the text of the exception.
   */
  public static String getFormattedMessage(String pattern, Object[] arguments) {
    try {
      return MessageFormat.format(pattern, arguments);
    } catch(IllegalArgumentException ex) {
      return ex.getLocalizedMessage();
    }
    
  }
  
}
