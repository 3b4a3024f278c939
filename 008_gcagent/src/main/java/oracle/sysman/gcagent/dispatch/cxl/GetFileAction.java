/*
 * What the agent's file fetches share: a fetch command writes the length of the file it streams
 * as its first line of output, then the file; readFileLength takes that line off the started
 * operation's output and answers it in the response.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.IOException;
import java.io.InputStream;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.PerformOperationException;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;

public final class GetFileAction
{
  private GetFileAction()
  {
  }

  static PerformStreamedOperationResponse readFileLength(PerformStreamedOperationAction.RunningOperation operation, String fetch)
    throws TMExchangeException
  {
    StringBuilder line = new StringBuilder();
    try
    {
      InputStream out = operation.getJobTask().getChannelStdOutStream();
      for (int b = out.read(); b >= 0 && b != '\n'; b = out.read())
        line.append((char)b);
      PerformStreamedOperationResponse response = new PerformStreamedOperationResponse();
      response.setFileLength(Long.parseLong(line.toString().trim()));
      return response;
    }
    catch (IOException | NumberFormatException x)
    {
      throw new PerformOperationException(new HardcodedMessage("{0}: no file length in \"{1}\"", fetch, line), x);
    }
  }
}
