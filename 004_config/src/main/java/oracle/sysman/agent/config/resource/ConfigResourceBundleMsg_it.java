/*
 * Gives the Italian text for the agent configuration messages, stored as key/text rows and served
 * by ListResourceBundle through getContents. getResBundle offers a cached static lookup of the
 * ConfigResourceBundleMsg family. It tries the default locale first and English if that throws,
 * and ms_rbBundle holds the outcome for later calls.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ResourceBundle.getBundle selects this class for Italian locales through the _it suffix. A lookup
 * of a key missing here falls through to the parent bundle.
 */
public class ConfigResourceBundleMsg_it extends ListResourceBundle
{
  // ~ Static fields/initializers -----------------------------------------------------------------

	static ResourceBundle ms_rbBundle = null;
	/**
	 * Shared base name for both lookups in getResBundle. Calling this class's getResBundle under a
	 * German default locale returns the German bundle, not this one.
	 */
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

  /**
   * The keys mirror the base bundle, so one key fetches the same message in any locale. Texts that
   * carry placeholders, such as GEN_INFO5 and CONFIG_ERROR9, write apostrophes doubled for
   * MessageFormat. GEN_INFO5 with "X" becomes "Creazione dell'istanza del file emctl.template
   * #DEFAULT_EMSTATE# con X".
   */
  static final Object[][] resources =
  {
    { "WARN", "AgentPlugIn:abort:posted to die:tentativo di terminazione dei comandi di esecuzione..." },
    { "GEN_INFO", "AgentConfiguration:la configurazione dell'agente \u00e8 stata avviata" },
    { "GEN_INFO1", "Convalida di OMS_HOST e EM_UPLOAD_PORT" },
    { "CONFIG_ERROR", "OMS_HOST non pu\u00f2 essere nullo." },
    { "CONFIG_ERROR1", "EM_UPLOAD_PORT non pu\u00f2 essere nullo." },
    { "CONFIG_ERROR2", "Dettagli connessione forniti come OMS_HOST e EM_UPLOAD_PORT non attivo" },
    { "CONFIG_ERROR3", "Il valore EM_UPLOAD_PORT passato corrisponde a una porta protetta. Passare AGENT_REGISTRATION_PASSWORD o s_encrSecurePwd." },
    { "GEN_INFO2", "Parametro protocollo EM determinato: {0}" },
    { "GEN_INFO3", "Esecuzione del rilevamento della porta libera in corso..." },
    { "CONFIG_ERROR4", "Porta dell'agente non valida. La porta dell'agente deve essere inferiore a 65536." },
    { "GEN_INFO4", "Controllo della porta libera dell'agente non riuscito." },
    { "CONFIG_ERROR5", "La porta dell'agente passata nel file staticports.ini \u00e8 occupata e non \u00e8 possibile proseguire con la configurazione. Passare una porta libera e riprovare a eseguire la configurazione." },
    { "GEN_INFO5", "Creazione dell''istanza del file emctl.template #DEFAULT_EMSTATE# con {0}" },
    { "GEN_INFO6", "Esecuzione del comando dell'agente di distribuzione emctl..." },
    { "GEN_INFO7", "AgentConfiguration: esecuzione del comando dell'agente di distribuzione emctl..." },
    { "GEN_INFO8", "Esecuzione del comando: {0}" },
    { "CONFIG_ERROR6", "La protezione del passo agente verr\u00e0 saltata per i motivi riportati di seguito.\n1. La password di registrazione agente non \u00e8 stata passata.\n2. b_secureAgent \u00e8 stato passato come false.\n3. Il flag -forceConfigure \u00e8 stato passato da agentDeploy.sh." },
    { "CONFIG_ERROR7", "Seguire i passi riportati di seguito per proteggere e aggiungere manualmente le destinazioni host e agente:\n1. Eseguire il comando: {0} \n2. Avviare l''agente eseguendo il comando: {1}emctl start agent \n 3. Aggiungere le destinazioni eseguendo il comando: {2}emctl config agent addinternaltargets" },
    { "CONFIG_ERROR8", "ERRORE: configurazione del plugin non riuscita." },
    { "CONFIG_ERROR9", "ERRORE: configurazione del Management Agent non riuscita. \u00c8 possibile che la configurazione per il plugin di monitoraggio oracle.sysman.oh non sia riuscita oppure che tale plugin non sia presente nel software del Management Agent. Assicurarsi che il software del Management Agent contenga il plugin di monitoraggio oracle.sysman.oh e in caso contrario tentare di nuovo l''operazione. Se il software dell''agente contiene il plugin di monitoraggio oracle.sysman.oh, visualizzare il log di distribuzione del plugin {0} per controllare se la configurazione del plugin di monitoraggio oracle.sysman.oh non \u00e8 riuscita." },
    { "CONFIG_ERROR10", "ERRORE: configurazione del Management Agent non riuscita. \u00c8 possibile che la configurazione per il plugin di ricerca automatica oracle.sysman.oh non sia riuscita oppure che tale plugin non sia presente nel software del Management Agent. Assicurarsi che il software del Management Agent contenga il plugin di ricerca automatica oracle.sysman.oh e in caso contrario tentare di nuovo l''operazione. Se il software dell''agente contiene il plugin di ricerca automatica oracle.sysman.oh, visualizzare il log di distribuzione del plugin {0} per controllare se la configurazione del plugin di ricerca automatica oracle.sysman.oh non \u00e8 riuscita." },
    { "GEN_INFO9", "AgentConfiguration: esecuzione del comando dell'agente di configurazione emctl..." },
    { "GEN_INFO10", "AgentConfiguration:configurazione agente completata con stato = true" },
    { "GEN_INFO11", "AgentConfiguration:configurazione agente completata con stato = false" }
  };

  //~ Methods ------------------------------------------------------------------------------------

  protected Object[][] getContents()
  {
    // ListResourceBundle builds its lookup from this array. Every key and value must be non-null,
    // or the first lookup throws NullPointerException.
    return resources;
  }

  public static ResourceBundle getResBundle() {
	// A stored bundle ends the method at once. A stored null does not, so failed lookups are
	// retried.
	if (ms_rbBundle != null)
	  return ms_rbBundle;
	try {
	  // Throws only when no class of the family can be loaded, since getBundle itself falls back
	  // from an unknown locale to the base bundle.
	  ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale
		  .getDefault());
	} catch (Exception e) {
	  try {
		ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS,
			Locale.ENGLISH);
	  } catch (Exception e2) {
		// After both attempts fail, the cache stays null.
		ms_rbBundle = null;
	  }
	}
	// Returns this class's own cache, which is separate from the cache in each sibling language
	// class.
	return ms_rbBundle;
  }
}
