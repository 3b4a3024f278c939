/*
 * Supplies German text for the agent configuration messages as a ListResourceBundle whose keys are
 * short identifiers such as GEN_INFO8 or CONFIG_ERROR5. The resources table reaches the
 * ResourceBundle machinery through getContents, which the machinery reads when it builds its key
 * lookup. getResBundle is a separate static entry point. It resolves the bundle family for the
 * default locale, falls back to English, and caches the outcome in ms_rbBundle.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigResourceBundleMsg_de extends ListResourceBundle
{
  // ~ Static fields/initializers -----------------------------------------------------------------

	static ResourceBundle ms_rbBundle = null;
	/**
	 * Fully qualified name of the base bundle. getResBundle resolves the family from it, so the
	 * bundle returned depends on the default locale, not on which language class is called.
	 */
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

  /**
   * Each row is a key and its German text. The keys must match the base bundle's keys, otherwise a
   * key exists for German only. Positional placeholders take their arguments in order: GEN_INFO8
   * with "emctl start agent" gives "Der Befehl wird ausgeführt: emctl start agent".
   */
  static final Object[][] resources =
  {
    { "WARN",
      "AgentPlugIn:abbrechen:zur Unterbrechung gemeldet:es wird versucht, laufende Befehle zu beenden..."
    },
    { "GEN_INFO", "AgentConfiguration:Die Konfiguration des Agenten wurde begonnen" },
    { "GEN_INFO1", "OMS_HOST und EM_UPLOAD_PORT werden validiert" },
    { "CONFIG_ERROR", "OMS_HOST kann nicht null sein." },
    { "CONFIG_ERROR1", "EM_UPLOAD_PORT kann nicht null sein." },
    { "CONFIG_ERROR2", "Die Verbindungsdetails, die als OMS_HOST und EM_UPLOAD_PORT angegeben wurden, sind nicht aktiv" },
    { "CONFIG_ERROR3", "Der \u00fcbermittelte EM_UPLOAD_PORT ist ein sicherer Port. Daher sollte AGENT_REGISTRATION_PASSWORD oder s_encrSecurePwd \u00fcbermittelt werden" },
    { "GEN_INFO2", "Wechsel des EM-Protokolls festgestellt: {0}" },
    { "GEN_INFO3", "Erkennung eines freien Ports wird ausgef\u00fchrt..." },
    { "CONFIG_ERROR4", "Ung\u00fcltiger Agentenport. Der Agentenport muss kleiner als 65536 sein." },
    { "GEN_INFO4", "Pr\u00fcfung auf freien Agent-Port war nicht erfolgreich." },
    { "CONFIG_ERROR5", "Der vom Benutzer \u00fcbermittelte Agentenport in der Datei staticports.ini ist belegt und kann die Konfiguration nicht fortsetzen. \u00dcbermitteln Sie einen freien Port, und versuchen Sie die Konfiguration erneut." },
    { "GEN_INFO5", "Datei emctl.template #DEFAULT_EMSTATE# wird mit {0} instanziiert" },
    { "GEN_INFO6", "Der Befehl emctl deploy agent wird ausgef\u00fchrt..." },
    { "GEN_INFO7", "AgentConfiguration: Der Befehl emctl deploy agent wird ausgef\u00fchrt..." },
    { "GEN_INFO8", "Der Befehl wird ausgef\u00fchrt: {0}" },
    { "CONFIG_ERROR6", "Die Sicherung des Agent-Schrittes wird aus den folgenden Gr\u00fcnden \u00fcbersprungen:\n1. Agent-Registrierungskennwort wurde nicht \u00fcbergeben.\n2. b_secureAgent wurde als \"false\" \u00fcbergeben.\n3. Das Kennzeichen -forceConfigure wurde von agentDeploy.sh \u00fcbergeben" },
    { "CONFIG_ERROR7", "Befolgen Sie die nachfolgenden Schritte, um den Host und die Agentenziele manuell zu sichern:\n1. F\u00fchren Sie folgenden Befehl aus: {0} \n2. Starten Sie den Agenten, indem Sie folgenden Befehl ausf\u00fchren: {1}emctl start agent \n 3. F\u00fcgen Sie die Ziele hinzu, indem Sie folgenden Befehl ausf\u00fchren: {2}emctl config agent addinternaltargets" },
    { "CONFIG_ERROR8", "FEHLER: Plug-in-Konfiguration war nicht erfolgreich." },
    {
		"CONFIG_ERROR9",
		"FEHLER: Die Konfiguration von Management Agent war nicht erfolgreich. M\u00f6glicherweise war die Konfiguration des oracle.sysman.oh-\u00dcberwachungs-Plug-ins nicht erfolgreich, oder dieses Plug-in ist in der Management Agent-Software nicht vorhanden. Stellen Sie sicher, dass das oracle.sysman.oh-\u00dcberwachungs-Plug-in in der Management Agent-Software vorhanden ist, und wiederholen sie den Vorgang, falls es nicht vorhanden ist. Falls das oracle.sysman.oh-\u00dcberwachungs-Plug-in in der Management Agent-Software vorhanden ist, \u00fcberpr\u00fcfen Sie im Plug-in-Deployment Log {0}, ob die Konfiguration des das oracle.sysman.oh-\u00dcberwachungs-Plug-ins erfolgreich war."
		},
    {
		"CONFIG_ERROR10",
		"FEHLER: Die Konfiguration von Management Agent war nicht erfolgreich. M\u00f6glicherweise war die Konfiguration des oracle.sysman.oh-Discovery-Plug-ins nicht erfolgreich, oder dieses Plug-in ist in der Management Agent-Software nicht vorhanden. Stellen Sie sicher, dass das oracle.sysman.oh-Discovery-Plug-in in der Management Agent-Software vorhanden ist, und wiederholen sie den Vorgang, falls es nicht vorhanden ist. Falls das oracle.sysman.oh-Discovery-Plug-in in der Management Agent-Software vorhanden ist, \u00fcberpr\u00fcfen Sie im Plug-in-Deployment Log {0}, ob die Konfiguration des das oracle.sysman.oh-Discovery-Plug-ins erfolgreich war."
		},
    { "GEN_INFO9", "AgentConfiguration: Der Befehl emctl config agent wird ausgef\u00fchrt..." },
    { "GEN_INFO10", "AgentConfiguration:Die Konfiguration des Agenten wurde mit dem Status = True abgeschlossen" },
    { "GEN_INFO11", "AgentConfiguration:Die Konfiguration des Agenten wurde mit dem Status = False abgeschlossen" }
  };

  //~ Methods ------------------------------------------------------------------------------------

  protected Object[][] getContents()
  {
    // Hands back the shared array, not a copy. ListResourceBundle copies the rows into its lookup
    // map once; a repeated key keeps the later value, and a null key or value throws
    // NullPointerException.
    return resources;
  }

  public static ResourceBundle getResBundle() {
	// Only a non-null cache ends the method here, so after a failed lookup every call tries again.
	if (ms_rbBundle != null)
	  return ms_rbBundle;
	try {
	  // getBundle itself falls back from this locale to the base bundle, so it throws only when no
	  // class of the family can be loaded.
	  ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale
		  .getDefault());
	} catch (Exception e) {
	  try {
		ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS,
			Locale.ENGLISH);
	  } catch (Exception e2) {
		// Both lookups failed. Null is cached and returned, and callers must check for it before
		// calling getString.
		ms_rbBundle = null;
	  }
	}
	// ms_rbBundle is declared in each class, so each language class keeps its own cache.
	return ms_rbBundle;
  }
}
