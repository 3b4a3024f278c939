/*
 * Converts between the examan model and the targets model.
 */
package oracle.sysman.gcagent.addon.examan;

import oracle.sysman.gcagent.addon.examan.model.MessageType;

/**
 * Holds static helpers only and keeps no state, so it needs no instance.
 */
public class Convenience {

  /** Copies an examan message into the message form that the targets document carries. */
  public static oracle.sysman.gcagent.addon.examan.model.targets.MessageType convertExamanMessageToTargetMessage(
          MessageType msg) {
    oracle.sysman.gcagent.addon.examan.model.targets.MessageType t = new oracle.sysman.gcagent.addon.examan.model.targets.MessageType();
    // The sequence is turned into decimal text. If getSeq returns an object and it is null,
    // String.valueOf gives the text "null", unlike the guarded fields below, which stay null.
    t.setSeq(String.valueOf(msg.getSeq()));
    // Enum fields are copied as their XML value() text. Each is guarded, so an absent one stays
    // null instead of throwing.
    t.setLevel(msg.getLevel() == null ? null : msg.getLevel().value());
    t.setCode(msg.getCode());
    t.setSysType(msg.getSysType() == null ? null : msg.getSysType().value());
    t.setComp(msg.getComp() == null ? null : msg.getComp().value());
    t.setStatus(msg.getStatus() == null ? null : msg.getStatus().value());
    t.setField(msg.getField());
    t.setProblem(msg.getProblem());
    t.setSolution(msg.getSolution());
    t.setUrl(msg.getUrl());
    t.setRawMessage(msg.getRawMessage());
    // toZonedDateTime().toString() gives ISO-8601 text that includes the zone offset. A missing
    // timestamp stays null.
    t.setTimeStamp(msg.getTimeStamp() == null ? null : msg.getTimeStamp().toZonedDateTime().toString());
    return t;
  }
}
