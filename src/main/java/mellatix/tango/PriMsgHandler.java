package mellatix.tango;

import mellatix.tango.messages.AppEventMessage;

/** Hands application data to the agent's channel listeners. */
final class PriMsgHandler implements Handler {
  private TAgent agent;

  PriMsgHandler(TAgent agent) {
    this.agent = agent;
  }

  public void handle(Object item) {
    agent.handlePriMsg((AppEventMessage)item);
  }
}
