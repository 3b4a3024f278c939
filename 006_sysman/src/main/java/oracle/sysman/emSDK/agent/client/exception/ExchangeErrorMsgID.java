/*
 * The error codes of requests exchanged with the agent; each code's number is the key of its
 * text in ExchangeErrorMsg. OK (0) means no error.
 */
package oracle.sysman.emSDK.agent.client.exception;

public class ExchangeErrorMsgID
{
  public static enum Code
  {
    OK(0),
    JOB_RECEIVER_NOT_NOTIFIED(72);

    private final int errorCode;

    private Code(int errorCode)
    {
      this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
      return errorCode;
    }
  }
}
