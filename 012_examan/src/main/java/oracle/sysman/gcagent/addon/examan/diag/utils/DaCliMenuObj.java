/*
 * Loads a CLI menu definition, from an XML file or string, into two lists of string maps: one for
 * menu entries and one for commands. It can also turn one command's map into a Command object that
 * carries its prompts. The setup methods parse the XML through DaCliMenuUtil, keep the parsed
 * Document in xmlDocument, and fill menus and commands with XPath selections. validMenuFile and
 * xmlFileErrors record the outcome of the latest setup call. The Command(Hashtable) constructor
 * calls getCommandPrompts, which queries xmlDocument again, so a setup call must have parsed a
 * document before any Command is built from a map.
 */
package oracle.sysman.gcagent.addon.examan.diag.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 *  Module: oracle.sysman.gcagent.addon.examan.diag.utils
 *
 */

public class DaCliMenuObj
{

   private ArrayList<Hashtable<String,String>> menus        = null;
   private ArrayList<Hashtable<String,String>> commands     = null;

   /**
    * Holds the argument of the latest getCommand call, whether or not a match was found.
    */
   private String                        lastCommand  = "";
   /**
    * Set only by setupMenuFile. The error messages in setupMenuArrays and setupCommandXml read its
    * name.
    */
   private File                          currentFile;
   /**
    * Outcome of the most recent setup call. Every setup method overwrites it.
    */
   private boolean                       validMenuFile = false;
   /**
    * Only the latest message is kept. Each setXmlFileErrors replaces the previous text, and no
    * setup call clears it on success.
    */
   private String                        xmlFileErrors       = "";

   /**
    * Last parsed document. getCommandPrompts runs XPath queries against it, so Command(Hashtable)
    * depends on it being set.
    */
   private Document xmlDocument = null;

   private DaCliMenuUtil daCliMenuUtil = null;

   public DaCliMenuObj() {

       this.daCliMenuUtil  = new DaCliMenuUtil();

   }

   /**
    * Parses and loads the file at once. The boolean result is dropped, so callers read it back
    * through isValidMenuFile and getXmlFileErrors.
    */
   public DaCliMenuObj(String menu_file) {

       this.daCliMenuUtil  = new DaCliMenuUtil();

       setupMenuFile (menu_file);

   }

   public Command createCommandObj()
   {
      return new Command();
   }

   /**
    * Command is an inner class, so it is created through this object, and its map constructor
    * reads this object's xmlDocument.
    */
   public Command createCommandObj(Hashtable<String,String> map)
   {
      return new Command( map );
   }

   public Prompt  createPromptObj()
   {
      return new Prompt();
   }

   /**
    * Only an unreadable file ends here early. A readable file is parsed and then always passed to
    * setupMenuArrays, and that call's result becomes validMenuFile. A parse-error message set in
    * the catch can therefore be replaced by a later message from setupMenuArrays.
    */
   private boolean setupMenuFile(String menu_file)
   {

       File f = new File(menu_file);

       if( f.canRead() ){
           // The file is recorded before parsing so that error messages further on can name it.
           setCurrentFile( f );


           try{
               xmlDocument = daCliMenuUtil.getDomDocument(menu_file);

           }
           catch(Exception e){
               validMenuFile = false;
               setXmlFileErrors("Invalid parsing xml file: " +  menu_file);
           }  

           validMenuFile = setupMenuArrays(xmlDocument);

       }
       else{
            validMenuFile = false;
            setXmlFileErrors("Could not read xml file: " +  menu_file);
       }

       return validMenuFile ;
   }

   /**
    * Selects the menu children first and returns false when that throws or yields a null or empty
    * list; only then does it select the commands. A missing or empty command list alone leaves
    * validMenuFile true, because the check below only ever reassigns true. Only a
    * NullPointerException during the command selection clears it. For example, three menu entries
    * and no command elements return true.
    */
   public boolean setupMenuArrays(Document xmlDocument)
   {

           try
           {
               menus = daCliMenuUtil.getMenuElements(xmlDocument, "/menus/menu/*" );
               validMenuFile = true;
           }
           catch (Exception  e)
           {
               validMenuFile = false;
               setXmlFileErrors("Invalid parsing of menus in xml file: " + getCurrentFile().getName() );
           }

           // Every menu failure ends here with "Menus are empty", which overwrites the parsing
           // message set in the catch above.
           if(  !validMenuFile  || this.menus ==null ||   ( this.menus !=null &&  this.menus.size() < 1)    ){
               setXmlFileErrors("Menus are empty: " + ( getCurrentFile() == null ? "" : getCurrentFile().getName() ) );
               return false;
           }

           // get commands
           try
           {
               // Commands are selected with getElements, while menus use getMenuElements.
               commands = daCliMenuUtil.getElements(xmlDocument, "/menus/commands/command/*" );

               if(validMenuFile && commands!=null && commands.size() > 0 ){
                   validMenuFile = true;
               }
               
           }
           catch ( NullPointerException npe )
           {
               validMenuFile = false;
               setXmlFileErrors("Invalid parsing of commands in xml file: " + getCurrentFile().getName() );
           }
           

      return validMenuFile;


   }



   /**
    * Same flow as setupMenuFile, but it works from an in-memory string and never sets currentFile.
    * On a parse failure it returns false at once and leaves menus, commands and xmlDocument as
    * they were.
    */
   public boolean setupMenuXml(String menuXmlString)
   {


           try
           {

               xmlDocument = daCliMenuUtil.getDomDocumentFromStringXml(menuXmlString);
               validMenuFile = true;
           }
           catch ( Exception e )
           {
               validMenuFile = false;
               // The message reports only the string's length, not its content.
               setXmlFileErrors("Invalid parsing of commands from xml string size:  " + menuXmlString.length() );
               return validMenuFile;
           }
          

           validMenuFile = setupMenuArrays(xmlDocument);

           return validMenuFile;


   }

   /**
    * Loads only the command list from the named file and leaves menus untouched. validMenuFile
    * starts true and a parse failure sets it false, but the command selection still runs on
    * whatever xmlDocument then holds.
    */
   public boolean setupCommandXml(String menu_file)
   {


           validMenuFile = true;

           try{
               xmlDocument = daCliMenuUtil.getDomDocument(menu_file);

           }
           catch(Exception e){
               validMenuFile = false;
               setXmlFileErrors("Invalid parsing xml file: " +  menu_file);
           }

          // get commands
           try
           {
               commands = daCliMenuUtil.getElements(xmlDocument, "/menus/commands/command/*" );

               if( validMenuFile && commands!=null && commands.size() > 0 ){
                   validMenuFile = true;
               }

           }
           catch ( NullPointerException npe )
           {
               validMenuFile = false;
               setXmlFileErrors("Invalid parsing of commands in xml file: " + new File(menu_file).getName() );
           }

           return validMenuFile;


   }

   /**
    * Scans commands in order and returns the first map whose command_menu equals the argument.
    * Each non-null entry must carry a command_menu value, since equals is called on it. On a miss,
    * or when commands is null, it returns a new empty Hashtable rather than null, so callers test
    * isEmpty.
    */
   public Hashtable<String,String> getCommand(String command)
   {

       Hashtable<String,String>     ht  = null;

       // Recorded before the search, so lastCommand is set even when nothing matches.
       setLastCommand(command );

       if( commands!=null){

           for( int i=0; i<commands.size(); i++){
               ht = commands.get(i);

               if( ht!=null && ht.get("command_menu").equals( command  )  ){
                   return ht;
               }
           }
       }

       ht = new Hashtable<String,String>();
       return ht;
       

   }





   public void setCommands(ArrayList<Hashtable<String, String>> commands)
   {
      this.commands = commands;
   }

   public ArrayList<Hashtable<String, String>> getCommands()
   {
      return commands;
   }


   public void setMenus(ArrayList<Hashtable<String, String>> menus)
   {
      this.menus = menus;
   }

   public ArrayList<Hashtable<String, String>> getMenus()
   {
      return menus;
   }


   public void setLastCommand(String lastCommand)
   {
      this.lastCommand = lastCommand;
   }

   public String getLastCommand()
   {
      return lastCommand;
   }

   /**
    * @param currentFile The currentFile to set.
    */
   public void setCurrentFile(File currentFile)
   {
      this.currentFile = currentFile;
   }


   /**
    * @return Returns the currentFile.
    */
   public File getCurrentFile()
   {
      return currentFile;
   }


   /**
    * @param validMenuFile The validMenuFile to set.
    */
   public void setValidMenuFile(boolean validMenuFile)
   {
      this.validMenuFile = validMenuFile;
   }


   /**
    * @return Returns the validMenuFile.
    */
   public boolean isValidMenuFile()
   {
      return validMenuFile;
   }


   /**
    * @param xmlFileErrors The xmlFileErrors to set.
    */
   public void setXmlFileErrors(String xmlFileErrors)
   {
      this.xmlFileErrors = xmlFileErrors;
   }


   /**
    * @return Returns the xmlFileErrors.
    */
   public String getXmlFileErrors()
   {
      return xmlFileErrors;
   }


   /**
    * Builds one Prompt for each command_promptN key of the given map and stores them in insertion
    * order, keyed by the string "N". The map's size minus four is used as an exclusive upper bound
    * for N. For example, a map of 9 entries gives sCount 5, so i runs from 1 to 4. The map value
    * itself is only tested for presence; the prompt text and attributes are read from the stored
    * document.
    */
   public Map<String,Prompt> getCommandPrompts(Map<String,String> map)
   {

       NodeList nl =null;

       String name = "";
       String value = "";
       String first_element = "";
       String command_menu = "";
       String xpath = "";

       final String VALIDATION_TYPE_DEFAULT = "string";
       final String VALIDATION_MATCH_DEFAULT = "";


       Map<String,Prompt > promptMap = new LinkedHashMap<String,Prompt >();

       Prompt promptObj = createPromptObj();
       int sCount = 0;
       sCount = map.size() - 4;

       command_menu = map.get("command_menu");

       for ( int i = 1; i < sCount; i++)
      {

          String valueText = map.get("command_prompt"+i);
          // A number whose key is absent is skipped, which leaves a gap in the returned keys.
          if( valueText!= null ){

             XMLElement e = (XMLElement) xmlDocument.getDocumentElement();

             try{
                   // Selects the command_promptN elements of any command whose command_menu text
                   // equals this command's, with the name placed inside double quotes. For "disk"
                   // and i=2 the path is
                   // /menus/commands/command/command_prompt2[../command_menu/text() = "disk"].
                   xpath = "/menus/commands/command/command_prompt" + i  + "[../command_menu/text() = \""+  command_menu + "\"]";
                   nl   = e.selectNodes(xpath, e);
             }
             catch (  XSLException exp ){
             }

             // When several elements match, each one writes into the same promptObj, so the last
             // element's values win. first_element only records the first node's name.
             for (int a = 0; a < nl.getLength(); a++)
             {
                name = nl.item(a).getNodeName();
                if( a== 0 ){
                  first_element = name;
                }

                if ( nl.item(a).getChildNodes().item(0) != null
                        && nl.item(a).getChildNodes().item(0).getNodeValue() != null )
                {
                   value = nl.item(a).getChildNodes().item(0).getNodeValue();
                }
                else
                {
                   value = "";
                }


                // value format: input_variable|prompt_text[|input_default]
                String prommptParts[] = value.split("[|]");

                // The text is split on a literal '|' (a one-character class), and a second part is
                // required. "DB|Enter name|orcl" gives variable DB, text "Enter name" and default
                // "orcl". "DB|Enter name" gives an empty default, as does any text with four or
                // more parts.
                promptObj.setInput_variable( prommptParts[0] );
                promptObj.setPrompt_text( prommptParts[1] );
                if( prommptParts.length==3 ){
                    promptObj.setInput_default( prommptParts[2] );
                }
                else{
                    promptObj.setInput_default( "" );
                }

                // itterate over attributes of prompt line
                String tmpValue = "";
                NamedNodeMap  attr = nl.item(a).getAttributes();

                // Only the type, validation_match and required attributes are used. An empty type
                // falls back to "string" and an empty validation_match to "". required is true
                // only for the exact value "true". An absent attribute leaves the Prompt's initial
                // value.
                for( int n = 0; n < attr.getLength(); n++ ){
                    Node current = attr.item(n);
                    tmpValue = current.getNodeValue();

                    if( "type".equals( current.getNodeName() ) ){
                        if(tmpValue==null ||  tmpValue!=null && tmpValue.length() < 1  ){
                            promptObj.setValidation_type( VALIDATION_TYPE_DEFAULT );
                        }
                        else{
                            promptObj.setValidation_type( current.getNodeValue() );
                        }
                    }
                    else if( "validation_match".equals( current.getNodeName() ) ){
                        if(tmpValue==null || (tmpValue !=null && tmpValue.length() < 1) ){
                            promptObj.setValidation_match( VALIDATION_MATCH_DEFAULT );
                        }
                        else{
                            promptObj.setValidation_match( current.getNodeValue() );
                        }
                    }
                    else if( "required".equals( current.getNodeName() ) ){
                        if(  tmpValue.equals("true") ){
                            promptObj.setRequired( true );
                        }
                        else{
                            promptObj.setRequired( false );
                        }
                    }
                }

             }

             // The key is the prompt number as a string. A fresh Prompt is created for the next
             // number so that entries never share one object.
             promptMap.put( ""+i, promptObj );
             promptObj = createPromptObj();
          }

      }

       return promptMap;

   }

   /**
    * Flat view of one command map, plus its prompts keyed "1", "2" and so on.
    */
   public class Command
   {

      public Command(){
      }

      /**
       * A key missing from the map leaves its field null rather than "". The prompts come from
       * getCommandPrompts, which needs this object's xmlDocument to be set.
       */
      public Command( Hashtable<String,String> menuMap ) {


          this._menu        = menuMap.get("command_menu");
          this._title       = menuMap.get("command_title");      
          this._descr       = menuMap.get("command_descr");
          this._type        = menuMap.get("command_type");
          this._args        = menuMap.get("command_args");
          this._output_match = menuMap.get("command_output_match");    
          this._output_true  = menuMap.get("command_output_true"); 
          this._output_false = menuMap.get("command_output_false"); 

          Map<String, Prompt> promptsList  = getCommandPrompts(menuMap);

          promptsList  = getCommandPrompts(menuMap) ;
          this.setPromptObj(promptsList );

      }

      
      private String _menu        = "";
      private String _title       = "";
      
      private String _descr       = "";
      private String _type        = "";
      private String _output_match = "";
      private String _output_true  = "";
      private String _output_false = "";
      private Map<String,Prompt > _promptObj = null;
      private String _args        = "";
      
      public void setMenu(String _menu)
      {
         this._menu = _menu;
      }

      public String getMenu()
      {
         return _menu;
      }

      public void setTitle(String _title)
      {
         this._title = _title;
      }

      public String getTitle()
      {
         return _title;
      }

      public void setDescr(String _descr)
      {
         this._descr = _descr;
      }

      public String getDescr()
      {
         return _descr;
      }

      /**
       * Splits on \n, or on \r only when the text has no \n, and needs more than three lines. It
       * joins the lines at indexes 2 to 4, stopping at the first line that is empty once spaces
       * are removed, and trims the result. "T\n\nA\nB\n\nC" gives "A\nB". Text with no line break,
       * or with three lines or fewer, gives "".
       */
      private String  getCertainLinesFromString(String str)
      {
 
         String [] lines  = {}; 
         boolean split_worked = false;
         String returnMatchedLine = "";
         
         if(  str.indexOf("\n")>=0 )
         {
            split_worked = true;
            lines = str.split("[\n]");
         }
 
         if( !split_worked && str.indexOf("\r")>=0 )
         {
            split_worked = true;
            lines = str.split("[\r]");
         }
      
         String tmpLine = "";
         String tmpNoSpace = "";
         int stop_index = 5;
      
         // collect lines 2..4 up to the first blank one
         if( lines != null && lines.length >3 ){
           for (int i = 2 ; i < stop_index && i < lines.length; i++)
           {
                 tmpNoSpace = "";

                 tmpLine = lines[i];
                 tmpNoSpace = tmpLine.replaceAll(" ","");
                 if( tmpNoSpace.length()<1){
                    break; 
                 }
                 
                 returnMatchedLine+=  "\n" + tmpLine;

           }
         }
         
           return returnMatchedLine.trim();
    
      }

           /**
            * A description of 80 characters or fewer is returned unchanged, and a longer one is
            * replaced by the extract, which can be empty. _descr must be non-null here.
            */
           public String getShortDescr()
      {

          String shortDesc = "";
       
          if( _descr.length()>80 ){
             shortDesc = getCertainLinesFromString(  _descr );
             return shortDesc;
          }

          return _descr;
      }

      public void setType(String _type)
      {
         this._type = _type;
      }

      public String getType()
      {
         return _type;
      }

      public void setOutput_match(String _output_match)
      {
         this._output_match = _output_match;
      }

      public String getOutput_match()
      {
         return _output_match;
      }

      public void setOutput_true(String _output_true)
      {
         this._output_true = _output_true;
      }

      public String getOutput_true()
      {
         return _output_true;
      }

      public void setOutput_false(String _output_false)
      {
         this._output_false = _output_false;
      }

      public String getOutput_false()
      {
         return _output_false;
      }

      public void setPromptObj(Map<String,Prompt > _promptObj)
      {
         this._promptObj = _promptObj;
      }

      public Map<String,Prompt > getPromptObj()
      {
         return _promptObj;
      }

      public void setArgs(String _args)
      {
         this._args = _args;
      }

      public String getArgs()
      {
         return _args;
      }
      
      /**
       * Lists every prompt of the map in its stored order, each labelled with its key, so a map
       * with keys "1", "2" and "3" yields lines for prompts 1, 2 and 3. _promptObj must be set.
       */
      public String promptsToString()
      {

        StringBuilder sb = new StringBuilder();

        Prompt  p = new Prompt();
        Map<String,Prompt> promptMap =  this._promptObj;


       for ( Map.Entry<String,Prompt> entry : promptMap.entrySet() )
       {
           p = entry.getValue();
           sb.append( "\n[command_prompt" + entry.getKey() + "] " +  p.toString() + "" );
       }

       return sb.toString();

      }


      // toString
      public String toString()
      {

         StringBuilder sbInput = new StringBuilder();
         StringBuilder sb = new StringBuilder();

         // The menu and title share the first line. The description, type and args each start a
         // new line, and the prompt lines follow the args bracket directly.
         sb.append(
          new StringBuilder().append("[command_menu=").append(_menu).append("], ")
               .append("[command_title=").append(_title).append("], ")
               .append("\n[command_descr=").append(_descr).append("], ")
               .append("\n[command_type=").append(_type).append("], ")
               .append("\n[command_args=").append(_args).append("]")             
               .append("[Prompts=").append( promptsToString() ).append("]")               
               .append(sbInput).toString() );


         return sb.toString();
      }
   }

   /**
    * One input prompt of a command. All strings start as "" and required starts false, so a value
    * the XML never set reads as empty.
    */
   public class Prompt
   {

      private String _input_variable = "";
      private String _prompt_text  = "";
      private String _input_default = "";
      private String _validation_type = "";
      private String _validation_match = "";
      private boolean _required = false;

      public void setInput_variable(String _input_variable)
      {
         this._input_variable = _input_variable;
      }

      public String getInput_variable()
      {
         return _input_variable;
      }

      public void setPrompt_text(String _prompt_text)
      {
         this._prompt_text = _prompt_text;
      }

      public String getPrompt_text()
      {
         return _prompt_text;
      }

      public void setInput_default(String _input_default)
      {
         this._input_default = _input_default;
      }

      public String getInput_default()
      {
         return _input_default;
      }

      public void setValidation_type(String _validation_type)
      {
         this._validation_type = _validation_type;
      }

      public String getValidation_type()
      {
         return _validation_type;
      }

      public void setValidation_match(String _validation_match)
      {
         this._validation_match = _validation_match;
      }

      public String getValidation_match()
      {
         return _validation_match;
      }

      public void setRequired(boolean _required)
      {
         this._required = _required;
      }

      public boolean isRequired()
      {
         return _required;
      }


      // toString
		public String toString()
		{

			StringBuilder sbInput = new StringBuilder();
			StringBuilder sb = new StringBuilder();

			// Fields are written in a fixed bracketed order separated by ", ", with a leading
			// space that separates each prompt from its label in promptsToString.
			sb.append((new StringBuilder()
					.append(" [input_variable=").append(_input_variable)
					.append("], ").append("[prompt_text=")
					.append(_prompt_text).append("], ")
					.append("[input_default=").append(_input_default)
					.append("], ").append("[validation_type=")
					.append(_validation_type).append("], ")
					.append("[validation_match=")
					.append(_validation_match).append("], ")
					.append("[required=").append(_required).append("]")
					.append(sbInput)).toString());

			return sb.toString();
		}

   }

}
