package mellatix.tango;

import mellatix.tango.messages.CAppAnswerEventMessage;
import mellatix.tango.messages.CAppRequestEventMessage;

/** A state query of a TAgent: query() sends the request and waits for the answer,
  * which the agent passes to response(); quit() releases the waiting threads.
  */
final class SyncQuery {
  private TAgent agent;
  private byte type;
  private boolean answered;
  private boolean quit = false;

  SyncQuery(TAgent agent, byte type) {
    this.agent = agent;
    this.type = type;
  }

  void query() {
    synchronized (this) {
      answered = false;
    }
    // not under the lock: an agent may answer on this thread
    agent.send(new CAppRequestEventMessage(new byte[] {type}));
    synchronized (this) {
      while (!answered && !quit) {
        try {
          wait();
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  synchronized void response(CAppAnswerEventMessage answer) {
    answered = true;
    notifyAll();
  }

  synchronized void quit() {
    quit = true;
    notifyAll();
  }
}
