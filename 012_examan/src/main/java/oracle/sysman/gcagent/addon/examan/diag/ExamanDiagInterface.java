/*
 * A diagnostics run on an engineered system: takes its inputs, then runs its checks in batch or
 * interactively, writing its report in the chosen format.
 */
package oracle.sysman.gcagent.addon.examan.diag;

import java.util.HashMap;
import java.util.List;

public interface ExamanDiagInterface {
  boolean setInputs(HashMap<String, String> inputs);

  List<String> getInputErrors();

  void setOutputFormat(String outputFormat);

  StringBuilder runBatch();

  StringBuilder runInteractive(String checkType);
}
