/*
 * Supplies the Korean text for the agent configuration messages as a ListResourceBundle whose keys
 * match the other locale bundles of ConfigResourceBundleMsg. It also offers a static accessor that
 * resolves and caches that bundle family for the JVM default locale. The accessor does not return
 * this class directly: ResourceBundle.getBundle picks the locale variant, so it lands here only on
 * a Korean default locale, and keys missing from this table are looked up in the parent chain.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigResourceBundleMsg_ko extends ListResourceBundle
{
  /**
   * Cache shared by all callers of getResBundle in this class; it stays null until a load
   * succeeds, so a failed load is retried on the next call.
   */
  static ResourceBundle ms_rbBundle = null;
  /**
   * Family base name taken from the base class rather than this one, so getBundle applies its own
   * locale fallback across every variant.
   */
  private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

  /**
   * Keys must be unique non-null strings that match the other locale tables; markers such as {0}
   * and #DEFAULT_EMSTATE# are kept as literal text, since this bundle performs no substitution.
   */
  static final Object[][] resources =
  { {
    "WARN",
    "AgentPlugIn: 중단: 종료되도록 게시됨: 명령 실행을 종료하려고 시도하는 중..."
  },
  {
    "GEN_INFO",
      "AgentConfiguration: 에이전트 구성이 시작되었습니다."
  },
  {
    "GEN_INFO1",
      "OMS_HOST 및 EM_UPLOAD_PORT를 검증하는 중"
  },
  {

    "CONFIG_ERROR",
      "OMS_HOST는 널일 수 없습니다."
  },
  {
    "CONFIG_ERROR1",
      "EM_UPLOAD_PORT는 널일 수 없습니다."
  },
  {
    "CONFIG_ERROR2",
      "OMS_HOST 및 EM_UPLOAD_PORT로 제공된 접속 세부 정보가 활성화되지 않았습니다."
  },
  {
    "CONFIG_ERROR3",
      "전달된 EM_UPLOAD_PORT가 보안 포트이므로 AGENT_REGISTRATION_PASSWORD 또는 s_encrSecurePwd를 전달해야 합니다."
  },
  {
    "GEN_INFO2",
      "EM 프로토콜 스위치가 확인됨: {0}"
  },
  {
    "GEN_INFO3",
      "사용 가능한 포트 검색을 수행하는 중..."
  },
  {
    "CONFIG_ERROR4",
      "에이전트 포트가 부적합합니다. 에이전트 포트는 65536보다 작아야 합니다."
  },
  {
    "GEN_INFO4",
      "에이전트 사용 가능 포트 검사를 실패했습니다."
  },
  {
    "CONFIG_ERROR5",
      "staticports.ini 파일에서 전달된 에이전트 포트가 사용 중이므로 구성을 계속할 수 없습니다. 사용 가능한 포트를 전달한 후 구성을 재시도하십시오."
  },
  {
    "GEN_INFO5",
      "{0}을(를) 사용하여 emctl.template 파일 #DEFAULT_EMSTATE# 인스턴스화 중"
  },
  {
    "GEN_INFO6",
      "emctl deploy agent 명령을 실행하는 중..."
  },
  {
    "GEN_INFO7",
      "AgentConfiguration: emctl deploy agent 명령을 실행하는 중..."
  },
  {
    "GEN_INFO8",
      "명령을 실행하는 중: {0}"
  },
  {
    "CONFIG_ERROR6",
      "다음 원인으로 인해 에이전트 보안 단계를 건너뜁니다.\n1. 에이전트 등록 비밀번호가 전달되지 않았습니다.\n2. b_secureAgent가 false로 전달되었습니다.\n3. -forceConfigure 플래그가 agentDeploy.sh에서 전달되었습니다."
  },
  {
    "CONFIG_ERROR7",
      "다음 단계에 따라 수동으로 호스트 및 에이전트 대상을 보안하고 추가하십시오.\n1. {0} 명령을 실행합니다. \n2. {1}emctl start agent 명령을 실행하여 에이전트를 시작합니다. \n3. {2}emctl config agent addinternaltargets 명령을 실행하여 대상을 추가합니다."
  },
  {
    "CONFIG_ERROR8",
      "오류: 플러그인 구성을 실패했습니다."
  },
  {
    "CONFIG_ERROR9",
      "오류: Management Agent 구성을 실패했습니다. oracle.sysman.oh 모니터링 플러그인 구성을 실패했거나, 이 플러그인이 Management Agent 소프트웨어에 없는 것 같습니다. Management Agent 소프트웨어에 oracle.sysman.oh 모니터링 플러그인이 있는지 확인하고, 그렇지 않으면 작업을 재시도하십시오. 에이전트 소프트웨어에 oracle.sysman.oh 모니터링 플러그인이 있는 경우 플러그인 배치 로그 {0}에서 oracle.sysman.oh 모니터링 플러그인 구성을 실패했는지 확인하십시오."
  },
  {
    "CONFIG_ERROR10",
      "오류: Management Agent 구성을 실패했습니다. oracle.sysman.oh 검색 플러그인 구성을 실패했거나, 이 플러그인이 Management Agent 소프트웨어에 없는 것 같습니다. Management Agent 소프트웨어에 oracle.sysman.oh 검색 플러그인이 있는지 확인하고, 그렇지 않으면 작업을 재시도하십시오. 에이전트 소프트웨어에 oracle.sysman.oh 검색 플러그인이 있는 경우 플러그인 배치 로그 {0}에서 oracle.sysman.oh 검색 플러그인 구성을 실패했는지 확인하십시오."
  },
  {
    "GEN_INFO9",
      "AgentConfiguration: emctl config agent 명령을 실행하는 중..."
  },
  {
    "GEN_INFO10",
      "AgentConfiguration: 상태 = true로 에이전트 구성이 완료되었습니다."
  },
  {
    "GEN_INFO11",
      "AgentConfiguration: 상태 = false로 에이전트 구성이 완료되었습니다."
  }
  };

  /**
   * Gets the contents attribute of the ConfigResourceBundleMsg_ko object
   *
   * @return  The contents value
   */
  @Override
  protected Object[][] getContents()
  {
    // Hands back the shared static array itself, from which ListResourceBundle builds its lookup
    // map on first key access.
    return resources;
  }

  /**
   * Returns the cached base bundle for the default locale, loading it on
   * first use and falling back to English.
   * @return ResourceBundle bundle, or null if none could be loaded
   */
  public static ResourceBundle getResBundle()
  {
    if (ms_rbBundle != null)
      return ms_rbBundle;
    try
    {
      // A MissingResourceException from this call is a RuntimeException, so it reaches the catch
      // below.
      ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.getDefault());
    }
    catch (Exception e)
    {
      try
      {
        ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.ENGLISH);
      }
      catch (Exception e1)
      {
        ms_rbBundle = null;
      }
    }
    return ms_rbBundle;
  }
}
