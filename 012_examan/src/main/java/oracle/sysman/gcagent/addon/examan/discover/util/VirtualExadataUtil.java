/*
 * Tells from the compute node's lscpu output whether it runs as a virtual machine.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

public class VirtualExadataUtil {
  private final String lscpuOut;

  public VirtualExadataUtil(String lscpuOut) {
    this.lscpuOut = (lscpuOut == null) ? "" : lscpuOut;
  }

  /** True when lscpu names a hypervisor vendor. */
  public boolean isVirtual() {
    return lscpuOut.contains("Hypervisor vendor:");
  }
}
