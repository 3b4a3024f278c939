/*
 * Answers a ChecksumFileRequest with the full checksum (CRC-32) of the agent's file; a file that
 * cannot be read fails the request.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.File;
import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.FileOperationException;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.cxl.ChecksumFileRequest;
import oracle.sysman.gcagent.cxl.ChecksumFileResponse;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.dispatch.ProcessAbortableRequestAction;

public class ChecksumFileAction extends ProcessAbortableRequestAction<ChecksumFileRequest>
{
  @Override
  protected TMResponse satisfyRequest() throws TMExchangeException
  {
    File file = new File(getRequest().getFileName());
    try
    {
      return new ChecksumFileResponse(FileUtils.getChecksum(file));
    }
    catch (IOException iox)
    {
      throw new FileOperationException(new HardcodedMessage("unable to read the file {0}", file), iox);
    }
  }
}
