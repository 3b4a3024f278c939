/*
 * Provides the Brazilian Portuguese wording of the agent configuration messages as a
 * ListResourceBundle keyed exactly like its sibling locale tables. It also has a static accessor
 * that resolves and caches the ConfigResourceBundleMsg family for the default locale. Lookup goes
 * through ResourceBundle.getBundle, which picks this class only when the default locale is pt_BR
 * and otherwise another variant; keys not found in a variant are answered by its parent bundle.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The accessor and cache are repeated per locale class, so this class's cache field is separate
 * from the Korean class's.
 */
public class ConfigResourceBundleMsg_pt_BR extends ListResourceBundle
{
  /**
   * Null means nothing has loaded yet or the last attempt failed; only a successful getBundle
   * result is kept.
   */
  static ResourceBundle ms_rbBundle = null;
  private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

  /**
   * Entries are key-then-text pairs; a duplicate key here would silently overwrite the earlier
   * pair when the lookup map is built, and a null key or value makes ListResourceBundle throw on
   * first access. The {0}, {1} and {2} markers in GEN_INFO2, GEN_INFO5, GEN_INFO8, CONFIG_ERROR7,
   * CONFIG_ERROR9 and CONFIG_ERROR10 stay literal in this table.
   */
  static final Object[][] resources =
  { {
    "WARN",
    "AgentPlugIn:abort:posted to die:tentativa de encerrar os comandos de execução..."
  },
  {
    "GEN_INFO",
      "AgentConfiguration:a configuração do agente foi iniciada"
  },
  {
    "GEN_INFO1",
      "Validando OMS_HOST e EM_UPLOAD_PORT"
  },
  {
    "CONFIG_ERROR",
      "OMS_HOST não pode ser nulo."
  },
  {
    "CONFIG_ERROR1",
      "EM_UPLOAD_PORT não pode ser nulo."
  },
  {
    "CONFIG_ERROR2",
      "Os detalhes da conexão fornecida como OMS_HOST e EM_UPLOAD_PORT não estão ativos"
  },
  {
    "CONFIG_ERROR3",
      "A EM_UPLOAD_PORT informada é uma porta protegida. Portanto, AGENT_REGISTRATION_PASSWORD ou s_encrSecurePwd deve ser informada"
  },
  {
    "GEN_INFO2",
      "Chave do Protocolo do EM determinada: {0}"
  },
  {
    "GEN_INFO3",
      "Executando detecção de porta livre..."
  },
  {
    "CONFIG_ERROR4",
      "Porta do agente inválida. A porta do agente deve ser inferior a 65536."
  },
  {
    "GEN_INFO4",
      "Falha na verificação da porta livre do agente."
  },
  {
    "CONFIG_ERROR5",
      "A porta do agente informada no arquivo staticports.ini está ocupada e não pode continuar com a configuração. Informe uma porta livre e repita a configuração."
  },
  {
    "GEN_INFO5",
      "Instanciando o arquivo emctl.template #DEFAULT_EMSTATE# com {0}"
  },
  {
    "GEN_INFO6",
      "Executando o comando do agente de implantação emctl..."
  },
  {
    "GEN_INFO7",
      "AgentConfiguration: Executando o comando do agente de implantação emctl..."
  },
  {
    "GEN_INFO8",
      "Executando o comando: {0}"
  },
  {
    "CONFIG_ERROR6",
      "A etapa de proteção do agente será ignorada devido aos seguintes motivos:\n1. A Senha de Registro do Agente não foi passada.\n2. b_secureAgent foi passado como falso\n3. O flag -forceConfigure foi passado do agentDeploy.sh"
  },
  {
    "CONFIG_ERROR7",
      "Siga as etapas abaixo para proteger e adicionar manualmente os alvos do agente e do host:\n1. Execute o comando: {0} \n2 Inicie o agente executando o comando: {1}emctl start agent \n 3. Adicione os alvos executando o comando: {2}emctl config agent addinternaltargets"
  },
  {
    "CONFIG_ERROR8",
      "ERRO: houve falha na configuração do plug-in."
  },
  {
    "CONFIG_ERROR9",
      "ERRO: houve falha na configuração do Management Agent. A configuração do plug-in de monitoramento do oracle.sysman.oh pode ter falhado, ou esse plug-in pode não estar presente no software do Management Agent. Certifique-se de que o software do Management Agent tenha o plug-in de monitoramento do oracle.sysman.oh; caso contrário, tente realizar a operação novamente. Se o software do agente tiver o plug-in de monitoramento do oracle.sysman.oh, veja o log {0} de implantação do plug-in para verificar se houve falha na configuração do plug-in de monitoramento do oracle.sysman.oh."
  },
  {
    "CONFIG_ERROR10",
      "ERRO: houve falha na configuração do Management Agent. A configuração do plug-in de descoberta do oracle.sysman.oh pode ter falhado, ou esse plug-in pode não estar presente no software do Management Agent. Certifique-se de que o software do Management Agent tenha o plug-in de descoberta do oracle.sysman.oh; caso contrário, tente realizar a operação novamente. Se o software do agente tiver o plug-in de descoberta do oracle.sysman.oh, veja o log {0} de implantação do plug-in para verificar se houve falha na configuração do plug-in de descoberta do oracle.sysman.oh."
  },
  {
    "GEN_INFO9",
      "AgentConfiguration: Executando o comando do agente de configuração emctl..."
  },
  {
    "GEN_INFO10",
      "AgentConfiguration:configuração do agente finalizada com o status = verdadeiro"
  },
  {
    "GEN_INFO11",
      "AgentConfiguration:configuração do agente com status = falso"
  } };

  /**
   * Gets the contents attribute of the ConfigResourceBundleMsg_pt_BR object
   *
   * @return  The contents value
   */
  @Override
  protected Object[][] getContents()
  {
    // Returns the same static array on every call, with no copy.
    return resources;
  }

  /**
   * Returns the cached base bundle for the default locale, loading it on
   * first use and falling back to English.
   * @return ResourceBundle bundle, or null if none could be loaded
   */
  public static ResourceBundle getResBundle()
  {
    // Once a bundle is cached, later calls skip getBundle entirely, even if the default locale has
    // changed since.
    if (ms_rbBundle != null)
      return ms_rbBundle;
    try
    {
      // Example: with a pt_BR default locale, getBundle resolves the pt_BR class and chains any
      // less specific variant, down to the base bundle, as its parents.
      ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.getDefault());
    }
    catch (Exception e)
    {
      try
      {
        // Reached only when the default-locale load throws; English is the second attempt, and if
        // it also fails the result is left null.
        ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.ENGLISH);
      }
      catch (Exception e1)
      {
        ms_rbBundle = null;
      }
    }
    // Callers must handle null, which is returned when both loads failed.
    return ms_rbBundle;
  }
}
