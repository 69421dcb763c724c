/*
 * Answers a control request by copying the request's first byte as its answer type. Every other
 * value is read live from a TLAgentFake's package fields, so each getter reflects the agent's
 * state at the time of the call.
 */
package mellatix.tango.fake;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import mellatix.tango.messages.AppEventMessage;
import mellatix.tango.messages.CAppAnswerEventMessage;

class CAppAnswerEventMessageFake extends CAppAnswerEventMessage {
  private static final String CL = "CAppAnswerEventMessageFake";
  private byte type;
  private TLAgentFake agent;

  CAppAnswerEventMessageFake(AppEventMessage m, TLAgentFake a) {
    // The superclass gets a one-byte array of zero, while getAnswerType returns the request byte
    // kept in type.
    super(new byte[1]);
    type = m.getData()[0];
    agent = a;
  }

  public byte getAnswerType(){
    return type;
  }
  public boolean isMaster() {
    // Unboxes the agent's Boolean, which throws NullPointerException while the agent does not yet
    // know its role.
    return agent.isMaster.booleanValue();
  }
  public String getMastername() {
    return agent.masterName;
  }
  public String getUsername() {
    return agent.userName;
  }
  public Vector getParticipants() {
    return agent.participantNames;
  }
  public Hashtable getPartipuids() {
    return agent.partipuids;
  }
  public Hashtable getRoles() {
    return agent.roles;
  }
  public Vector getLocalApps() {
    return new Vector();
  }
  public Rectangle getGeometry() {
    return new Rectangle(-1, -1, 600, 400);
  }

  public String toString() {
    return CL + "[]";
  }
}
