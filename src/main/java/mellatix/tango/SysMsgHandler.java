package mellatix.tango;

import mellatix.tango.messages.CAppAnswerEventMessage;

/** Hands control answers to the agent's asynchronous pass. */
final class SysMsgHandler implements Handler {
  private TAgent agent;

  SysMsgHandler(TAgent agent) {
    this.agent = agent;
  }

  public void handle(Object item) {
    agent.handleSysMsgAsync((CAppAnswerEventMessage)item);
  }
}
