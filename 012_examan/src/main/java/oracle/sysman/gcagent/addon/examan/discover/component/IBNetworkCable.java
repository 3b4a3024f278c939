/*
 * One row of the rack cabling table (ESRacksIBPorts.csv): which switch connector and rack slot
 * an IB cable leaves from, and which rack slot, component height and port it reaches.
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

public class IBNetworkCable {
  private String rack_Type;
  private int from_Rack;
  private String from_Physical_Port;
  /**
   * The switch port and the destination port start at -1, so a row whose port was never set shows
   * -1 rather than null or 0. Their setters take Integer, so a null passed in replaces the -1.
   */
  private Integer from_Switch_Port = -1;
  private int to_Rack;
  private int rack_Height;
  private String equipment_Type;
  private String to_Physical_Port_Desc;
  private Integer to_Physical_Port = -1;
  private String cable_Description;
  private String rack_Number;

  /** Rack type, from slot and connector, and to slot and port identify a cable. */
  public String getKey() {
    // Joins rack type, from slot, switch connector text, to slot and destination port description,
    // with "U" before each slot number. For example, type A, from 20, connector P5A, to 3,
    // description PCI1/P1 gives "A:U20:P5A:U3:PCI1/P1". An unset string field appears as "null".
    // The switch port number, height and equipment type are not part of the key.
    return rack_Type + ":U" + from_Rack + ":" + from_Physical_Port + ":U" + to_Rack + ":" + to_Physical_Port_Desc;
  }

  public void setRack_Type(String rack_Type) {
    this.rack_Type = rack_Type;
  }

  public int getFrom_Rack() {
    return from_Rack;
  }

  public void setFrom_Rack(int from_Rack) {
    this.from_Rack = from_Rack;
  }

  public void setFrom_Physical_Port(String from_Physical_Port) {
    this.from_Physical_Port = from_Physical_Port;
  }

  public Integer getFrom_Switch_Port() {
    return from_Switch_Port;
  }

  public void setFrom_Switch_Port(Integer from_Switch_Port) {
    this.from_Switch_Port = from_Switch_Port;
  }

  public int getTo_Rack() {
    return to_Rack;
  }

  public void setTo_Rack(int to_Rack) {
    this.to_Rack = to_Rack;
  }

  public int getRack_Height() {
    return rack_Height;
  }

  public void setRack_Height(int rack_Height) {
    this.rack_Height = rack_Height;
  }

  public String getEquipment_Type() {
    return equipment_Type;
  }

  public void setEquipment_Type(String equipment_Type) {
    this.equipment_Type = equipment_Type;
  }

  public void setTo_Physical_Port_Desc(String to_Physical_Port_Desc) {
    this.to_Physical_Port_Desc = to_Physical_Port_Desc;
  }

  public Integer getTo_Physical_Port() {
    return to_Physical_Port;
  }

  public void setTo_Physical_Port(Integer to_Physical_Port) {
    this.to_Physical_Port = to_Physical_Port;
  }

  public void setCable_Description(String cable_Description) {
    this.cable_Description = cable_Description;
  }

  public void setRack_Number(String rack_Number) {
    this.rack_Number = rack_Number;
  }

  @Override
  public String toString() {
    // Shows the key plus the other fields. These private fields are read only in this class:
    // rack_Type and the two port texts only through getKey, and cable_Description and rack_Number
    // only here.
    return "IBNetworkCable: [" + getKey() + ", switchPort=" + from_Switch_Port + ", toPort=" + to_Physical_Port
            + ", height=" + rack_Height + ", type=" + equipment_Type + ", desc=" + cable_Description
            + ", rack=" + rack_Number + "]";
  }
}
