/*
 * Provides the French texts of the agent configuration messages as a ListResourceBundle, with
 * getContents handing the resources table to the ResourceBundle lookup. The static getResBundle
 * loads the ConfigResourceBundleMsg family for the default locale, retrying with English. It keeps
 * the result in the ms_rbBundle field so later calls skip the search.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigResourceBundleMsg_fr extends ListResourceBundle
{
  // ~ Static fields/initializers -----------------------------------------------------------------

	static ResourceBundle ms_rbBundle = null;
	/**
	 * Base name used by both getBundle calls. It names the base class, not this one, so the French
	 * class is returned only when the default locale is French.
	 */
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

	  /**
	   * Apostrophes follow java.text.MessageFormat quoting. Texts with placeholders, such as
	   * CONFIG_ERROR7 or CONFIG_ERROR9, double them, so "l''agent" formats as "l'agent". Texts
	   * without placeholders, such as GEN_INFO, keep a single apostrophe. Keep that split when
	   * editing, because a lone quote in a formatted text turns the placeholders after it into
	   * literal text.
	   */
	  static final Object[][] resources =
	  {
	    { "WARN", "AgentPlugIn:abort:posted to die : tentative d'interruption des commandes en cours d'ex\u00e9cution..." },
	    { "GEN_INFO", "AgentConfiguration : la configuration de l'agent a d\u00e9marr\u00e9" },
	    { "GEN_INFO1", "Validation de OMS_HOST et EM_UPLOAD_PORT" },
	    { "CONFIG_ERROR", "OMS_HOST ne peut pas \u00eatre NULL." },
	    { "CONFIG_ERROR1", "EM_UPLOAD_PORT ne peut pas \u00eatre NULL." },
	    { "CONFIG_ERROR2", "D\u00e9tails de connexion fournis car OMS_HOST et EM_UPLOAD_PORT ne sont pas actifs" },
	    { "CONFIG_ERROR3", "Le port EM_UPLOAD_PORT transmis est s\u00e9curis\u00e9. AGENT_REGISTRATION_PASSWORD ou s_encrSecurePwd doit donc \u00eatre transmis" },
	    { "GEN_INFO2", "Commutateur de protocole EM d\u00e9termin\u00e9 : {0}" },
	    { "GEN_INFO3", "D\u00e9tection des ports libres en cours..." },
	    { "CONFIG_ERROR4", "Port d'agent non valide. Il doit \u00eatre inf\u00e9rieur \u00e0 65536." },
	    { "GEN_INFO4", "Echec de la v\u00e9rification visant \u00e0 d\u00e9terminer que le port de l'agent est libre." },
	    { "CONFIG_ERROR5", "Le port d'agent transmis dans le fichier staticports.ini est occup\u00e9 et ne peut pas poursuivre la configuration. Transmettez un port libre et relancez la configuration." },
	    { "GEN_INFO5", "Instanciation du fichier emctl.template #DEFAULT_EMSTATE# avec {0}" },
	    { "GEN_INFO6", "Ex\u00e9cution de la commande emctl deploy agent..." },
	    { "GEN_INFO7", "AgentConfiguration : ex\u00e9cution de la commande emctl deploy agent..." },
	    { "GEN_INFO8", "Ex\u00e9cution de la commande : {0}" },
	    { "CONFIG_ERROR6", "L'\u00e9tape de s\u00e9curisation de l'agent sera ignor\u00e9e pour les raisons suivantes : \n1. Le mot de passe d'inscription de l'agent n'a pas \u00e9t\u00e9 transmis.\n2. b_secureAgent a \u00e9t\u00e9 transmis avec la valeur False\n3. L'indicateur -forceConfigure a \u00e9t\u00e9 transmis \u00e0 partir du fichier agentDeploy.sh" },
	    { "CONFIG_ERROR7", "Suivez les \u00e9tapes ci-dessous pour s\u00e9curiser et ajouter manuellement les cibles d''h\u00f4te et d''agent :\n1. Ex\u00e9cutez la commande : {0} \n2. D\u00e9marrez l''agent en ex\u00e9cutant la commande : {1}emctl start agent \n 3. Ajoutez les cibles en ex\u00e9cutant la commande : {2}emctl config agent addinternaltargets" },
	    { "CONFIG_ERROR8", "Erreur : \u00e9chec de la configuration de module d'extension." },
	    { "CONFIG_ERROR9", "Erreur : \u00e9chec de la configuration d''agent de gestion. La configuration du module d''extension de surveillance oracle.sysman.oh a peut-\u00eatre \u00e9chou\u00e9 ou ce module d''extension n''est peut-\u00eatre pas pr\u00e9sent dans le logiciel d''agent de gestion. V\u00e9rifiez que le logiciel d''agent de gestion dispose du module d''extension de surveillance oracle.sysman.oh. Dans le cas contraire, retentez l''op\u00e9ration. Si le logiciel d''agent dispose du module d''extension de surveillance oracle.sysman.oh, consultez le journal de d\u00e9ploiement de module d''extension {0} pour v\u00e9rifier si la configuration du module d''extension de surveillance oracle.sysman.oh a \u00e9chou\u00e9." },
	    { "CONFIG_ERROR10", "Erreur : \u00e9chec de la configuration d''agent de gestion. La configuration du module d''extension de rep\u00e9rage oracle.sysman.oh a peut-\u00eatre \u00e9chou\u00e9 ou ce module d''extension n''est peut-\u00eatre pas pr\u00e9sent dans le logiciel d''agent de gestion. V\u00e9rifiez que le logiciel d''agent de gestion dispose du module d''extension de rep\u00e9rage oracle.sysman.oh. Dans le cas contraire, retentez l''op\u00e9ration. Si le logiciel d''agent dispose du module d''extension de rep\u00e9rage oracle.sysman.oh, consultez le journal de d\u00e9ploiement de module d''extension {0} pour v\u00e9rifier si la configuration du module d''extension de rep\u00e9rage oracle.sysman.oh a \u00e9chou\u00e9." },
	    { "GEN_INFO9", "AgentConfiguration : ex\u00e9cution de la commande emctl config agent..." },
	    { "GEN_INFO10", "AgentConfiguration : configuration de l'agent termin\u00e9e avec le statut = True" },
	    { "GEN_INFO11", "AgentConfiguration : configuration de l'agent termin\u00e9e avec le statut = False" }
	  };


  //~ Methods ------------------------------------------------------------------------------------

  protected Object[][] getContents()
  {
    // The same array object is returned every time. ListResourceBundle puts its rows into a map,
    // so a key listed twice keeps its last text.
    return resources;
  }

  /**
   * Returns the family bundle for the default locale, or for English if that lookup throws, or
   * null if both throw. A non-null result is cached; a null result is looked up again on the next
   * call.
   */
  public static ResourceBundle getResBundle() {
	if (ms_rbBundle != null)
	  return ms_rbBundle;
	try {
	  // Locale.getDefault() is read only until a lookup succeeds. A later change of the default
	  // locale does not affect the cached bundle.
	  ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale
		  .getDefault());
	} catch (Exception e) {
	  try {
		// Fallback path. English is tried only after an exception, not when the default locale
		// merely lacks a French or other translation.
		ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS,
			Locale.ENGLISH);
	  } catch (Exception e2) {
		ms_rbBundle = null;
	  }
	}
	// Callers receive null when both attempts throw and should test for it before reading keys.
	return ms_rbBundle;
  }
}
