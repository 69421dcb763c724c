package mellatix.tango.interfaces;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import mellatix.tango.structures.LocalBase;
import mellatix.tango.test.Log;

/**
 * Starts applications and applets when the local base runs outside a browser: an application
 * is a Java program started as the native side starts one, with
 * "-tango.regParams aid:sid:at:localPort"; an applet is opened in a frame of its own.
 */
public class PureJavaInterface {
  private static final String CL = "PureJavaInterface";
  private static PureJavaInterface instance = null;

  private Vector processes = new Vector();
  private Vector frames = new Vector();

  public static synchronized PureJavaInterface getPureJavaInterface() {
    if (instance == null)
      instance = new PureJavaInterface();
    return instance;
  }

  /** Runs the Java class named by type with the registration parameters. */
  public void startApplication(String type, int aid, int sid, int at) {
    String regParams = aid + ":" + sid + ":" + at + ":" + LocalBase.getLocalBase().reg.getLocalPort();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    try {
      processes.addElement(new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
          type, "-tango.regParams", regParams).inheritIO().start());
    } catch (IOException e) {
      Log.err.println(CL + ".startApplication(" + type + "): " + e, 2);
    }
  }

  /** Opens the applet class named by address in a frame named as the window would be. */
  public void startApplet(String address, String frameName) {
    try {
      Applet applet = (Applet)Class.forName(address).newInstance();
      Frame frame = new Frame(frameName);
      frame.add(applet);
      frame.setSize(400, 300);
      applet.init();
      applet.start();
      frame.setVisible(true);
      frames.addElement(frame);
    } catch (Exception e) {
      Log.err.println(CL + ".startApplet(" + address + "): " + e, 2);
    }
  }

  /** Ends what was started. */
  public void quit() {
    for (int i = 0; i < processes.size(); i++)
      ((Process)processes.elementAt(i)).destroy();
    for (int i = 0; i < frames.size(); i++)
      ((Frame)frames.elementAt(i)).dispose();
    processes.removeAllElements();
    frames.removeAllElements();
  }
}
