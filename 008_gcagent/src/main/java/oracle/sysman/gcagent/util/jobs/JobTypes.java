/*
 * The kinds of job the agent runs, as its job list shows them: non-streamed, synchronously or
 * asynchronously streamed, the nmo verification, the file transfers and log fetches (streamed
 * synchronously), or not known yet.
 */
package oracle.sysman.gcagent.util.jobs;

import oracle.sysman.emSDK.agent.jobs.InternalCommandType;

public enum JobTypes
{
  NST("Non-streamed job"),
  SYN("Synchronous streamed job"),
  ASY("Asynchronous streamed job"),
  NMO("Nmo verification"),
  PF("Put file"),
  GF("Get file"),
  SPF("Secure put file"),
  SGF("Secure get file"),
  FBL("Fetch beacon logs"),
  FDL("Fetch discovery logs"),
  ADR("Diagnostic repository transfer"),
  UNK("Unknown");

  private final String description;

  private JobTypes(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * The job type of an internal command: NMO for the nmo verification, UNK (decided by the
   * request) for the others.
   */
  public static JobTypes toJobTypes(InternalCommandType type)
  {
    return type == InternalCommandType.VERIFY_NMO ? NMO : UNK;
  }
}
