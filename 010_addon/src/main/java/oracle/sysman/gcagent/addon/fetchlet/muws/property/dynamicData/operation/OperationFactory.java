/*
 * Makes the operation of a dynamic data operation definition by its type.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation;

import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.DynamicDataException;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb.Operation;

public class OperationFactory
{
  /**
   * The type is matched ignoring case, so "credential" and "CREDENTIAL" both select
   * CredentialOperation, and each call returns a new instance.
   */
  public static DynamicDataOperation getOperation(Operation operation) throws DynamicDataException
  {
    if ("Credential".equalsIgnoreCase(operation.getType()))
      return new CredentialOperation();
    // Any other type fails here instead of returning null. A null type also fails, because
    // equalsIgnoreCase(null) is false, and the message then reads "Unsupported operation type:
    // null".
    throw new DynamicDataException("Unsupported operation type: " + operation.getType());
  }
}
