/*
 * Names one job that the agent runs: the id the job was requested under and a description of
 * what it is (shown in the JobSystem metric). Two JobIDs are equal when their ids are, so a job
 * can be found again from the id it was requested under.
 */
package oracle.sysman.gcagent.target.interaction.execution;

public class JobID
{
  private final String jobID;
  private final String description;

  private JobID(String jobID, String description)
  {
    this.jobID = jobID;
    this.description = description;
  }

  /**
   * The JobID of the given id; a null description is shown as an empty one.
   */
  public static JobID generateID(String jobID, String description)
  {
    return new JobID(jobID, (description == null) ? "" : description);
  }

  public String getJobID()
  {
    return jobID;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof JobID))
      return false;
    String other = ((JobID) o).jobID;
    return (jobID == null) ? other == null : jobID.equals(other);
  }

  @Override
  public int hashCode()
  {
    return (jobID == null) ? 0 : jobID.hashCode();
  }

  @Override
  public String toString()
  {
    return jobID;
  }
}
