/*
 * Puts what the checks give into the result of a check run: each row of a check comes after the
 * check's name, and a check that failed gives one row of its name and its error.
 */
package oracle.sysman.gcagent.addon.ocheck;

import java.util.Iterator;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;

public class ResultOperations
{
	public void addCheckResult(CollectionResult result, CollectionFactory factory, String checkName,
							   CollectionResult checkResult)
	{
		for (Iterator<CollectionRow> rows = checkResult.getCollectionRow(); rows.hasNext();)
		{
			CollectionRow row = factory.newCollectionRow();
			row.addCollectionRowColumn(new CollectionStringValue(checkName));
			for (Iterator<CollectionValue> v = rows.next().getCollectionValueIterator(); v.hasNext();)
				row.addCollectionRowColumn(v.next());
			result.addCollectionRow(row);
		}
	}

	public void addCheckError(CollectionResult result, CollectionFactory factory, String checkName,
							  String error)
	{
		CollectionRow row = factory.newCollectionRow();
		row.addCollectionRowColumn(new CollectionStringValue(checkName));
		row.addCollectionRowColumn(new CollectionStringValue(error));
		result.addCollectionRow(row);
		result.addWarningMsg(checkName + ": " + error);
	}
}
