/*
 * Turns command-line arguments, and optionally name=value lines read from standard input, into one
 * map of option name to value for a named run. The constructor builds the help text and, for each
 * run, a table of known options with their defaults. readArguments parses args, merges stream
 * input, fills defaults, warns on unknown names and checks required ones, then postProcessArgs
 * folds SSH private keys into the password entries. Failures never throw: the help text is put
 * under -h in the returned map, so a caller tells success from failure by whether -h is present.
 */
package oracle.sysman.gcagent.addon.examan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class ArgumentUtil
{
  protected static Logger logger = Logger.getLogger(ArgumentUtil.class
        .getName());

  /**
   * Maps each -run name to its option table of option name to default value: an empty default
   * marks a required option, "-" marks an optional one with no real default, and any other value
   * is filled in when the option is absent or empty.
   */
  private Map<String, Map<String, String>> runs = null;

  /**
   * Usage text built once in the constructor and returned under -h whenever parsing fails or help
   * is requested.
   */
  private String help = null;

  /**
   * All state is set here and only read afterwards by readArguments.
   */
  public ArgumentUtil()
  {
    runs = new Hashtable<String, Map<String, String>>();

    StringBuilder sb = new StringBuilder();

    sb.append("\nDiscover Argument Summary:");
    sb.append("\n\n");
    sb.append(" -run  The Discover core options are: ");
    sb.append("\n");
    sb.append("       discover - generates examan.xml and targets.xml ");
    sb.append("\n");
    sb.append("       get_examan_data - returns last or previous run "
          + "examan.xml");
    sb.append("\n");
    sb.append("       get_static_data - provides ES specific raw file propertis "
          + "and data");
    sb.append("\n");
    sb.append("\n");
    sb.append("A) -run=discover");
    sb.append("\n");
    sb.append("----------------");
    sb.append("\n");
    sb.append(" -es  Engineered System type: exadata|supercluster");
    sb.append("\n");
    sb.append(" -s   optional  (Stream inputs via -name=value pair, "
          + "one per line)");
    sb.append("\n");
    sb.append("      -cn_user_passwd=First compute node agent user "
          + "password.");
    sb.append("\n");
    sb.append("      -sw_user_passwd=IB switch user password.");
    sb.append("\n");
    sb.append("      NOTE: If the -s Option is not used, the following "
          + "password fields");
    sb.append("\n");
    sb.append("            are also required.");
    sb.append("\n");
    sb.append("\n");
    sb.append(" -cn_host         - First compute node machine name.");
    sb.append("\n");
    sb.append(" -cn_user         - Compute node user.");
    sb.append("\n");
    sb.append(" -cn_user_passwd  - Compute node user password.");
    sb.append("\n");
    sb.append(" -cn_user_ssh_private_key - Compute node user SSH private "
          + "key.");
    sb.append("\n");
    sb.append("\n");
    sb.append(" -sw_host         - ib switch 2 or 3 that compute nodes and "
          + "cells are on.");
    sb.append("\n");
    sb.append(" -sw_user         - ib switch user.");
    sb.append("\n");
    sb.append(" -sw_user_passwd  - ib switch user password.");
    sb.append("\n");
    sb.append(" -sw_user_ssh_private_key - ib switch user SSH private "
          + "key.");
    sb.append("\n");
    sb.append("\n");
    sb.append(" -inc_all_nodes   - If true, discovery will include all "
          + "known nodes in output XML");
    sb.append("\n");
    sb.append("                    for the engineered system. If false, "
          + "will only include partial-P");
    sb.append("\n");
    sb.append("                    or Database Rack setup cells and compute "
          + "nodes. [defaults to false]");
    sb.append("\n");
    sb.append(" -inc_empty_slots - If true, static discovery will include "
          + "all the empty ");
    sb.append("\n");
    sb.append("                    slots in targets.xml for the engineered "
          + "system. [defaults to false]");
    sb.append("\n");
    sb.append(" -std_out         - examan_xml or target_xml [defaults to "
          + "target_xml]");
    sb.append("\n");
    sb.append(" -output_directory- Directory name for the output XML and "
          + "HTML report file.");
    sb.append("\n");
    sb.append("                    [The default is /tmp]");
    sb.append("\n");
    sb.append("                    An empty value will disable storing of "
          + "all output files.");
    sb.append("\n");
    sb.append(" -noreport_html   - If present, no HTML report will be created.");
    sb.append("\n");
    sb.append(" -noexaman_xml    - No Examan XML report will be created "
          + "[optional].");
    sb.append("\n");
    sb.append(" -lang            - Native Language Support [defaults to "
          + "en_US]");
    sb.append("\n");
    sb.append(" -message_level   - One of INFO, WARN or ERROR [defaults to "
          + "ERROR]");
    sb.append("\n");

    sb.append(" -remote_discovery- Supports Exadata only discovery for Cloud "
          + "from a non-compute");
    sb.append("\n");
    sb.append("                    rack node. The -cn_host value must also be "
          + "set to localhost");
    sb.append("\n");
    sb.append("                    IB switch data is used to get compute "
          + "nodes, cells, ib switches.");
    sb.append("\n");
    sb.append("                    The -onecommand_path value must also be "
          + "provided to obtain Eng. ");
    sb.append("\n");
    sb.append("                    system type, pdu, kvm, and cisco switch.");
    sb.append("\n");

    sb.append(" -emd_agent_url   - EM Agent URL [optional].");
    sb.append("\n");
    sb.append(" -static_only     - true/false [optional - defaults to false].");
    sb.append("\n");
    sb.append(" -onecommand_path - [optional - non-default path to onecommand "
          + "xml file].");
    sb.append("\n");
    sb.append("\n");
    sb.append(" B) -run=get_examan_data");
    sb.append("\n");
    sb.append(" ----------------");
    sb.append("\n");
    sb.append(" -output_directory- Directory name for the output file [defaults "
          + "to /tmp]");
    sb.append("\n");
    sb.append(" -type         - One of examan, target or html [defaults to "
          + "examan]");
    sb.append("\n");
    sb.append(" -data         - YYYYMMDDhhmmss or \"last\" to get the last "
          + "run data.");
    sb.append("\n");
    sb.append("                 [defaults to last]");
    sb.append("\n");
    sb.append("\n");
    sb.append(" C) -run=get_static_data");
    sb.append("\n");
    sb.append(" ----------------");
    sb.append("\n");
    sb.append(" -es  Engineered System type: exadata|supercluster");
    sb.append("\n");
    sb.append(" -cn_host         - First compute node machine name");
    sb.append("\n");
    sb.append(" -cn_user         - Compute node user.");
    sb.append("\n");
    sb.append(" -cn_user_passwd  - Compute node user password.");
    sb.append("\n");
    sb.append(" -cn_user_ssh_private_key - Compute node user SSH private "
          + "key.");
    sb.append("\n");
    sb.append(" -file            - Static file or data key (e.g. catalog.xml)");
    sb.append("\n");
    sb.append("                    valid options for: ");
    sb.append("\n");
    sb.append("                    exadata and superclusters file values: ");
    sb.append("\n");
    sb.append("                    \"catalog.xml\", \"em.param\", \"config.dat\" ");
    sb.append("\n");
    sb.append("                    \"imageinfo\", \"system_identifier\", "
          + "\"rack_id\" ");
    sb.append("\n");
    sb.append("             where: \"catalog.xml\" tries to first find the  ");
    sb.append("\n");
    sb.append("                    /opt/oracle.SupportTools/onecommand/catalog.xml  ");
    sb.append("\n");
    sb.append("                    and if not found tries to use "
          + "databasemachine.xml ");
    sb.append("\n");
    sb.append(" -regex           - Regular experession to search");
    sb.append("\n");
    sb.append("                    (e.g. \"RACK\\\\d+.ITEM\\\\d+.kvm.HOSTNAME.*\")");
    sb.append("\n");
    sb.append(" -output_format   - \"csv\", \"xml\" or properties[defaults "
          + "to properties]");
    sb.append("\n");
    sb.append("\n");
    sb.append(" D) -h   Help.");
    sb.append("\n");
    sb.append("\n");

    help = sb.toString();

    // Options for -run=discover: -es, -cn_host, -cn_user, -sw_host and -sw_user have empty
    // defaults and so must be given, while the password and key entries default to "-", which
    // makes them optional.
    Map<String, String> arguments = new Hashtable<String, String>();
    runs.put("discover", arguments);
    arguments.put("-run", "discover");
    arguments.put("-s", "-");
    arguments.put("-es", "");
    arguments.put("-cn_host", "");
    arguments.put("-cn_user", "");
    arguments.put("-cn_user_passwd", "-");
    arguments.put("-cn_user_ssh_private_key", "-");
    arguments.put("-sw_host", "");
    arguments.put("-sw_user", "");
    arguments.put("-sw_user_passwd", "-");
    arguments.put("-sw_user_ssh_private_key", "-");
    arguments.put("-comp_types", "all");
    arguments.put("-inc_all_nodes", "false");
    arguments.put("-inc_empty_slots", "false");
    arguments.put("-std_out", "target_xml");
    arguments.put("-output_directory", "/tmp");
    arguments.put("-noreport_html", "false");
    arguments.put("-noexaman_xml", "-");
    arguments.put("-lang", "en_US");
    arguments.put("-message_level", "ERROR");
    arguments.put("-static_only", "false");
    arguments.put("-onecommand_path", "-");
    arguments.put("-remote_discovery", "false");
    arguments.put("-emd_agent_url", "-");
    arguments.put("-log_level", "SEVERE");

    arguments = new Hashtable<String, String>();
    runs.put("get_examan_data", arguments);
    arguments.put("-run", "get_examan_data");
    arguments.put("-output_directory", "/tmp");
    arguments.put("-type", "examan");
    arguments.put("-data", "last");
    arguments.put("-log_level", "SEVERE");

    // For get_static_data, -file is required, and -regex falls back to matching everything.
    arguments = new Hashtable<String, String>();
    runs.put("get_static_data", arguments);
    arguments.put("-run", "get_static_data");
    arguments.put("-es", "");
    arguments.put("-cn_host", "");
    arguments.put("-cn_user", "");
    arguments.put("-cn_user_passwd", "-");
    arguments.put("-cn_user_ssh_private_key", "-");
    arguments.put("-file", "");
    arguments.put("-regex", ".*");
    arguments.put("-output_format", "properties");
    arguments.put("-output_directory", "/tmp");
    arguments.put("-log_level", "SEVERE");

    // The two rack-location runs are accepted as -run values even though the help text describes
    // only discover, get_examan_data and get_static_data.
    arguments = new Hashtable<String, String>();
    runs.put("last_rack_locations", arguments);
    arguments.put("-run", "last_rack_locations");
    arguments.put("-data", "last");
    arguments.put("-log_level", "SEVERE");

    arguments = new Hashtable<String, String>();
    runs.put("updated_rack_locations", arguments);
    arguments.put("-run", "updated_rack_locations");
    arguments.put("-data", "last");
    arguments.put("-s", "-");
    arguments.put("-es", "");
    arguments.put("-cn_host", "");
    arguments.put("-cn_user", "");
    // Unlike discover, the compute node password has an empty default here, so this run requires
    // it.
    arguments.put("-cn_user_passwd", "");
    arguments.put("-sw_host", "");
    arguments.put("-sw_user", "");
    arguments.put("-sw_user_passwd", "-");
    arguments.put("-comp_types", "all");
    arguments.put("-include_all_nodes", "true");
    arguments.put("-output_format", "pipe");
    arguments.put("-output_directory", "/tmp");
    arguments.put("-customer_system_name", "");
    arguments.put("-onecommand_path", "-");
    arguments.put("-log_level", "SEVERE");

  }

  /**
   * Parses args of the form -name=value, or a bare -name that gets an empty value, and checks them
   * against the chosen run's table. Sets -h to the help text when no args are given, -run is
   * missing or unknown, a name repeats, a required option is missing, or Exadata remote discovery
   * names a host other than localhost.
   */
  public Map<String, String> readArguments(String[] args)
  {
    Hashtable<String, String> argMap = new Hashtable<String, String>();
    Map<String, String> argMasterMap = null;

    // With no arguments at all, only -h is returned and nothing else is parsed.
    if (args.length == 0)
    {
      argMap.put("-h", help);
      return argMap;
    }

    for (int i = 0; i < args.length; i++)
    {
      String value = "";
      String arg = args[i];
      // Splits at the first "=" only, so "-regex=a=b" gives name -regex and value "a=b"; both
      // sides are trimmed.
      String parts[] = arg.split("=", 2);
      String name = parts[0].trim();
      if (parts.length > 1)
      {
        value = parts[1].trim();
      }

      // A repeated name stops parsing at once: later arguments are dropped and -h is set, which
      // the check below turns into an early return.
      if (argMap.get(name) != null)
      {
        logger.severe("Argument " + name + " is already present.");
        argMap.put("-h", help);
        break;
      }
      argMap.put(name, value);
    }

    String runName = argMap.get("-run");
    if (argMap.get("-h") != null || runName == null)
    {
      argMap.put("-h", help);
      return argMap;
    }

    // The lookup is case-sensitive, so -run=Discover is rejected here and the case-insensitive
    // comparisons below only see exact run names.
    if (runName != null && runs.get(runName) == null)
    {
      String msg = "<" + runName + "> is not a valid run.";
      logger.severe(msg);
      System.out.println(msg);
      argMap.put("-h", help);
      return argMap;
    }

    if (runName.equalsIgnoreCase("discover")
        || runName.equalsIgnoreCase("get_static_data"))
    {
      if (runName.equalsIgnoreCase("discover"))
      {
        argMasterMap = runs.get("discover");
      }
      else
      {
        argMasterMap = runs.get("get_static_data");
      }

      // Standard input is read only when -s was typed on the command line; the "-" default for -s
      // is applied later and never triggers this.
      if (argMap.get("-s") != null)
      {
        // collect the master entries whose names are not dash-prefixed;
        // their values name the formal argument filled from the stream
        Hashtable<String, String> streamArgMasterMap = new Hashtable<String, String>();
        Set<String> keys = argMasterMap.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext())
        {
          String key = it.next();
          String value = argMasterMap.get(key);
          if (!key.startsWith("-"))
          {
            streamArgMasterMap.put(key, value);
            continue;
          }
        }

        Map<String, String> streamMap = readStreamArguments();

        keys = streamArgMasterMap.keySet();
        it = keys.iterator();
        while (it.hasNext())
        {
          String key = it.next();
          String formalName = streamArgMasterMap.get(key);
          if (argMap.get(formalName) == null)
          {
            String argVal = streamMap.get(key);
            if (argVal != null)
            {
              argMap.put(formalName, argVal);
            }
          }
        }
        // Stream values are copied in last, so a name given both on the command line and on
        // standard input ends up with the stream value.
        argMap.putAll(streamMap);
      }
      // This runs before defaults are applied, so -remote_discovery only counts when given
      // explicitly; for example -es=exadata -remote_discovery=true -cn_host=node1 returns help,
      // and all three comparisons ignore case.
      String remoteDiscovery = argMap.get("-remote_discovery");
      String cnhost = argMap.get("-cn_host");
      if ("exadata".equalsIgnoreCase(argMap.get("-es"))
          && "true".equalsIgnoreCase(remoteDiscovery)
          && !"localhost".equalsIgnoreCase(cnhost))
      {
        argMap.put("-h", help);
        return argMap;
      }

      // Presence alone turns the flag on: -noreport_html, -noreport_html= or any other value all
      // become "true", while an absent flag later gets the table default "false".
      String noreporthtmlVal = argMap.get("-noreport_html");
      if (noreporthtmlVal != null)
      {
        argMap.put("-noreport_html", "true");
      }
    }
    else if (runName.equalsIgnoreCase("get_examan_data"))
    {
      argMasterMap = runs.get("get_examan_data");
    }
    else if (runName.equalsIgnoreCase("last_rack_locations"))
    {
      argMasterMap = runs.get("last_rack_locations");
    }
    else if (runName.equalsIgnoreCase("updated_rack_locations"))
    {
      argMasterMap = runs.get("updated_rack_locations");
    }

    // Every run that passed the lookup above has a table chosen by this point, so this block
    // always runs for valid runs.
    if (argMasterMap != null)
    {
      Set<String> keys = argMasterMap.keySet();
      Iterator<String> it = keys.iterator();
      while (it.hasNext())
      {
        String argName = it.next();
        // A missing or empty value takes the table default only when that default is non-empty;
        // this includes the "-" placeholder, so an omitted optional password arrives as "-", while
        // options with an empty default stay absent.
        String argDefault = argMasterMap.get(argName);
        String argVal = argMap.get(argName);
        if (StringUtils.isEmpty(argVal) && argDefault.length() > 0)
        {
          argMap.put(argName, argDefault);
        }
      }

      // Unknown names are only warned about and stay in the map, including any extra names merged
      // from the stream.
      keys = argMap.keySet();
      it = keys.iterator();
      while (it.hasNext())
      {
        String argName = it.next();
        if (argMasterMap.get(argName) == null)
        {
          logger.warning(argName + " is not a defined argument.");
        }
      }

      // Only options with an empty default can still be absent here, since every other default was
      // filled in above; an explicit empty value such as "-es=" is present and passes. Only the
      // first missing option is reported, and Hashtable iteration order decides which one that is.
      keys = argMasterMap.keySet();
      it = keys.iterator();
      while (it.hasNext())
      {
        String argMasterName = it.next();
        String argMasterVal = argMasterMap.get(argMasterName);

        if (!argMasterVal.equalsIgnoreCase("-")
            && argMap.get(argMasterName) == null)
        {
          String msg = "Required argument " + argMasterName + " is missing.";
          logger.severe(msg);
          System.out.println(msg);
          argMap.put("-h", help);
          break;
        }
      }
    }
    // Runs on every path that reaches here, even after a missing required option, so key folding
    // also happens on a map that carries -h.
    postProcessArgs(argMap);

    return argMap;
  }

  /**
   * Reads name=value lines from standard input until a line that StringUtils.notEmpty rejects,
   * such as a blank line, ends the loop. Read errors are logged, never thrown, and whatever was
   * collected so far is returned.
   */
  public Map<String, String> readStreamArguments()
  {
    Hashtable<String, String> argMap = new Hashtable<String, String>();
    String nameArg = null;
    String valueArg = null;
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

      String line = "";
      int lineCount = 0;
      do
      {
        lineCount++;
        nameArg = "";
        valueArg = "";
        try
        {
          line = br.readLine();
        }
        catch (IOException ex)
        {
          logger.log(Level.SEVERE, "readStreamArguments() failed.", ex);
        }

        // A line is used only when its "=" sits at index 2 or later, so the name has at least two
        // characters: "-s=x" is taken, while "a=b" and lines with no "=" are skipped without
        // ending the loop.
        if (!(StringUtils.notEmpty(line)) || !(line.indexOf("=") > 1))
        {
          if ((StringUtils.notEmpty(line)))
          {
            logger.severe("EMPTY LINE, SHOULD EXIT: " + lineCount);
          }
        }
        else
        {
          // only the argument name is logged, the value may be a secret
          logger.info("readStreamArguments() Processing: "
              + line.substring(0, line.indexOf("=")));

          String[] lineSplit = line.split("=", 2);
          nameArg = lineSplit[0].trim();
          if (lineSplit.length > 1)
          {
            valueArg = lineSplit[1].trim();

            // A value that opens an RSA or DSA private key block pulls in the lines that follow,
            // so a multi-line key can be given as one entry; the first line keeps its own newline.
            if (valueArg.contains("BEGIN RSA PRIVATE KEY")
                || valueArg.contains("BEGIN DSA PRIVATE KEY"))
            {
              valueArg = readSSHkey(br, valueArg + "\n");
            }
            // A later line with the same name overwrites the earlier value.
            argMap.put(nameArg, valueArg);
          }
          else
          {
            logger.severe("Missing value for " + nameArg);
          }
        }
      }
      while (StringUtils.notEmpty(line));
    }
    catch (Exception ex)
    {
      logger.log(Level.SEVERE, "readStreamArguments() failed.", ex);
    }
    return argMap;
  }

  /**
   * Appends each following line plus a newline to valueArg and stops after the line holding the
   * END marker, or at the first line StringUtils.notEmpty rejects. A blank line that ends the key
   * early is consumed here, so it does not end the outer read loop in readStreamArguments.
   */
  private String readSSHkey(BufferedReader br, String valueArg)
  {
    String line = "";
    do
    {
      try
      {
        line = br.readLine();
      }
      catch (IOException ex)
      {
        logger.log(Level.SEVERE, "readSSHkey() failed.", ex);
      }

      if (StringUtils.notEmpty(line))
      {
        valueArg += (line + "\n");
        if (line.contains("END RSA PRIVATE KEY")
            || line.contains("END DSA PRIVATE KEY"))
        {
          break;
        }
      }
    }
    while (StringUtils.notEmpty(line));
    return valueArg;
  }

  /**
   * When a compute node or switch SSH private key is set, its password entry is replaced,
   * overriding any password given. The length check skips the one-character "-" placeholder left
   * by defaults; for example, a key "ABC" makes the password "|ssh_key|ABC|ssh_pubkey|".
   */
  private void postProcessArgs(Map<String,String> argMap){
    String privKey = argMap.get("-cn_user_ssh_private_key");
    if(StringUtils.notEmpty(privKey)&&privKey.length() > 1 ){
      String sshkeys = "|ssh_key|" + privKey + "|ssh_pubkey|";
      argMap.put("-cn_user_passwd",sshkeys);
    }

    privKey = argMap.get("-sw_user_ssh_private_key");
    if(StringUtils.notEmpty(privKey)&&privKey.length() > 1 ){
      String sshkeys = "|ssh_key|" + privKey + "|ssh_pubkey|";
      argMap.put("-sw_user_passwd",sshkeys);
    }
  }
}
