/*
 * Holds the Spanish wording of the agent configuration messages, one key/text pair per row, and
 * exposes them to java.util.ResourceBundle through getContents. A lookup of a key missing here
 * continues in the parent bundle of the ConfigResourceBundleMsg family. getResBundle is a static
 * helper that loads that family for the default locale, retries with English on failure, and keeps
 * the result in ms_rbBundle for later calls.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by appending the _es suffix to the base name, so the
 * class name must keep that form.
 */
public class ConfigResourceBundleMsg_es extends ListResourceBundle
{
  // ~ Static fields/initializers -----------------------------------------------------------------

	static ResourceBundle ms_rbBundle = null;
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

  /**
   * Texts with line breaks use \n, so CONFIG_ERROR6 prints as a heading followed by three numbered
   * lines. In CONFIG_ERROR7, {1} and {2} sit directly before "emctl", so those arguments need
   * their own trailing separator: "/opt/agent/bin/" yields "/opt/agent/bin/emctl start agent".
   */
  static final Object[][] resources =
  {
    { "WARN", "AgentPlugIn:abort:posted en die:attempting para terminar los comandos en ejecuci\u00f3n..." },
    { "GEN_INFO", "Se ha iniciado la configuraci\u00f3n de AgentConfiguration:agent" },
    { "GEN_INFO1", "Validando OMS_HOST y EM_UPLOAD_PORT" },
    { "CONFIG_ERROR", "OMS_HOST no puede ser nulo." },
    { "CONFIG_ERROR1", "EM_UPLOAD_PORT no puede ser nulo." },
    { "CONFIG_ERROR2", "Los detalles de conexi\u00f3n proporcionados como OMS_HOST y EM_UPLOAD_PORT no est\u00e1n activos" },
    { "CONFIG_ERROR3", "El valor EM_UPLOAD_PORT transferido es un puerto seguro. Por lo tanto, es necesario transferir AGENT_REGISTRATION_PASSWORD o s_encrSecurePwd" },
    { "GEN_INFO2", "Se ha determinado el conmutador switch del protocolo EM: {0}" },
    { "GEN_INFO3", "Realizando detecci\u00f3n de puertos libres..." },
    { "CONFIG_ERROR4", "Puerto de agente no v\u00e1lido. El puerto de agente debe ser inferior a 65536." },
    { "GEN_INFO4", "Fallo al comprobar los puertos libres del agente." },
    { "CONFIG_ERROR5", "El puerto de agente transferido en el archivo staticports.ini est\u00e1 ocupado y no puede continuar con la configuraci\u00f3n. Transfiera un puerto libre y vuelva a intentar realizar la configuraci\u00f3n." },
    { "GEN_INFO5", "Instanciando el archivo emctl.template #DEFAULT_EMSTATE# con {0}" },
    { "GEN_INFO6", "Ejecutando el comando de agente de despliegue emctl..." },
    { "GEN_INFO7", "AgentConfiguration: Ejecutando el comando de agente de despliegue emctl..." },
    { "GEN_INFO8", "Ejecutando el comando: {0}" },
    { "CONFIG_ERROR6", "La protecci\u00f3n de pasos del agente se saltar\u00e1 por los siguientes motivos:\n1. No se ha proporcionado la contrase\u00f1a de registro de agente.\n2. b_secureAgent se ha proporcionado como false.\n3. El indicador -forceConfigure se ha proporcionado desde agentDeploy.sh" },
    { "CONFIG_ERROR7", "Siga los pasos que aparecen a continuaci\u00f3n para proteger de forma manual y agregar el host y los destinos de agente:\n1. Ejecute el comando: {0} \n2. Inicie el agente ejecutando el comando: {1}emctl start agent \n 3. Agregue los agentes ejecutando el comando: {2}emctl config agent addinternaltargets" },
    { "CONFIG_ERROR8", "Error: fallo al configurar el plugin." },
    { "CONFIG_ERROR9", "Error: fallo en la configuraci\u00f3n del agente de gesti\u00f3n. Puede que la configuraci\u00f3n del plugin de control oracle.sysman.oh haya fallado o que este plugin no aparezca en el software de agente de gesti\u00f3n. Aseg\u00farese de que el software de agente de gesti\u00f3n tiene el plugin de control oracle.sysman.oh; en caso contrario, vuelva a intentar la operaci\u00f3n. Si el software de agente tiene el plugin de control oracle.sysman.oh, consulte el log de despliegue del plugin {0} para comprobar si ha fallado la configuraci\u00f3n del plugin de control oracle.sysman.oh." },
    { "CONFIG_ERROR10", "Error: fallo en la configuraci\u00f3n del agente de gesti\u00f3n. Puede que la configuraci\u00f3n del plugin de detecci\u00f3n oracle.sysman.oh haya fallado o que este plugin no est\u00e9 en el software de agente de gesti\u00f3n. Compruebe que el software de agente de gesti\u00f3n tiene el plugin de detecci\u00f3n oracle.sysman.oh; en caso contrario, vuelva a intentar la operaci\u00f3n. Si el software de agente tiene el plugin de detecci\u00f3n oracle.sysman.oh, consulte el log de despliegue del plugin {0} para comprobar si la configuraci\u00f3n del plugin de detecci\u00f3n oracle.sysman.oh ha fallado." },
    { "GEN_INFO9", "AgentConfiguration: Ejecutando el comando de agente de configuraci\u00f3n emctl..." },
    { "GEN_INFO10", "La configuraci\u00f3n de AgentConfiguration:agent ha finalizado con el estado = true" },
    { "GEN_INFO11", "La configuraci\u00f3n de AgentConfiguration:agent ha finalizado con el estado = false" }
  };

  //~ Methods ------------------------------------------------------------------------------------

  protected Object[][] getContents()
  {
    // ListResourceBundle reads this array when it first builds its lookup map. Every key and value
    // in it must be non-null.
    return resources;
  }

  /**
   * Returns the cached bundle when there is one. Otherwise it asks for the family in the default
   * locale, then in English, and stores whatever it got, including null.
   */
  public static ResourceBundle getResBundle() {
	if (ms_rbBundle != null)
	  return ms_rbBundle;
	try {
	  // With default locale es_ES this resolves to this class, chained to the base bundle. With a
	  // locale that has no translation, getBundle falls back to the base bundle instead of
	  // throwing.
	  ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale
		  .getDefault());
	} catch (Exception e) {
	  try {
		// Reached only when the first lookup threw, which happens when the base bundle itself
		// cannot be loaded.
		ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS,
			Locale.ENGLISH);
	  } catch (Exception e2) {
		ms_rbBundle = null;
	  }
	}
	// May be null. Because the check above skips only a non-null cache, the next call repeats both
	// lookups.
	return ms_rbBundle;
  }
}
