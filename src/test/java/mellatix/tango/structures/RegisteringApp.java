package mellatix.tango.structures;

import mellatix.tango.TLAgentApplication;

/** A Java application that registers with its local base and stays until it is ended. */
public class RegisteringApp {
  public static void main(String[] args) throws Exception {
    new TLAgentApplication(args);
    Thread.sleep(30000);
    System.exit(0);
  }
}
