/*
 * Checks the server both as a separate JVM, for its exit codes and licence log, and in-process,
 * for login, duplicate login, logout and password checks against a users file. run launches the
 * main class from target/classes in a given working directory and waits up to 30 s for it to end.
 * It therefore suits only starts that stop on their own.
 */
package mellatix.tango.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import mellatix.tango.messages.LogaccMessage;
import mellatix.tango.messages.LoginMessage;
import mellatix.tango.messages.LogoutMessage;
import mellatix.tango.messages.SupdMessage;
import mellatix.tango.threads.ComThread;
import mellatix.tango.threads.DbThread;
import mellatix.tango.threads.ThreadIn;
import mellatix.tango.threads.ThreadOut;
import mellatix.tango.threads.Timeout;
import mellatix.tango.structures.UserRegistry;

public class TangoServerTest {

  /**
   * Runs TangoServer's main in a new JVM limited to the java.se modules, with stderr merged into
   * stdout so callers read a single stream. The assertion fails if the process is still running
   * after 30 seconds.
   */
  private static Process run(File dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "--limit-modules", "java.se", "-cp", new File("target/classes").getAbsolutePath(),
        "mellatix.tango.server.TangoServer"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return p;
  }

  /** Job 1: argument checks, then the licence check stops a server that has no licence. */
  @Test
  public void startChecksArgumentsAndLicence() throws Exception {
    File dir = Files.createTempDirectory("tango").toFile();
    // A port that is not a number ends with exit code 2 and a usage text.
    Process bad = run(dir, "notaport", "server.log");
    assertEquals(2, bad.exitValue());
    byte[] out = new byte[4096];
    // A single read of up to 4096 bytes is taken as the whole output.
    int len = bad.getInputStream().read(out);
    assertTrue(new String(out, 0, len).contains("Usage"));

    // A valid port with no licence ends with code 3, and the status goes to the log file named by
    // the second argument, inside dir.
    Process noLicence = run(dir, "0", "server.log");
    assertEquals(3, noLicence.exitValue());
    String log = new String(Files.readAllBytes(new File(dir, "server.log").toPath()));
    assertTrue(log, log.contains("STATUS=FAILED_NO_LICENSE"));
  }

  /** Jobs 1 and 2: behind the check, clients log in and out; others hear of it. */
  @Test
  public void logInAndOut() throws Exception {
    int port = Client.startServer();
    Client a = new Client(port);
    // A login with an empty password gets a positive uid, and the user receives update 26 about
    // itself.
    a.send(new LoginMessage("alice", ""));
    LogaccMessage acc = (LogaccMessage)a.expect(12);
    assertTrue(acc.getUID() > 0);
    a.expectSupd(26, acc.getUID());

    Client again = new Client(port);
    // A second login under the same name is refused with priv USER_PRESENT.
    again.send(new LoginMessage("alice", ""));
    assertEquals("USER_PRESENT", ((LogaccMessage)again.expect(12)).getPriv());

    Client b = new Client(port);
    b.send(new LoginMessage("bob", ""));
    int bob = ((LogaccMessage)b.expect(12)).getUID();
    // A hears of bob through update 26, whose param starts with bob's name and a '#'.
    SupdMessage in = a.expectSupd(26, bob);
    assertTrue(in.getParam().startsWith("bob#"));

    b.send(new LogoutMessage(bob));
    // After bob's LOGOUT, A receives update 27 for bob.
    a.expectSupd(27, bob);
    try {
      // expect(-1) serves only to read until the connection ends; a normal return fails the test.
      b.expect(-1);
      fail("the connection stays after LOGOUT");
    } catch (EOFException end) {
      // the server ended the connection
    }
  }

  /** Job 2 in password mode: the users file decides, as PasswdManager reads it. */
  @Test
  public void passwordsFromTheUsersFile() throws Exception {
    Client.startServer();
    File users = File.createTempFile("users", ".tui");
    StringBuilder sha = new StringBuilder(); // an older file's unsalted entry still logs in
    // The unsalted hash is SHA-1 of the password, written as signed decimal bytes joined by dots;
    // for example, bytes -12 and 7 give "-12.7".
    for (byte b : MessageDigest.getInstance("SHA").digest("old".getBytes()))
      sha.append(sha.length() > 0 ? "." : "").append(b);
    // Five colon-separated fields, in the order addEntry takes them: name, hash, privilege, full
    // name and mail.
    Files.write(users.toPath(), ("erin:" + sha + ":user:Erin E:erin@example.org\n").getBytes());
    PasswdManager pm = new PasswdManager(users.getPath());
    pm.addEntry("carol", "secret", "admin", "Carol C", "carol@example.org");
    pm.addEntry("dave", "secret", "user", "Dave D", "dave@example.org");
    assertFalse(pm.getPassword("carol").equals(pm.getPassword("dave"))); // salted
    // update runs before the DbThread is given the file, so carol and dave are in it when logins
    // are checked.
    pm.update();

    ServerSocket listener = new ServerSocket(0);
    ComThread com = new ComThread();
    com.start();
    // DbThread(true, path) checks logins against the users file; the long Timeout period keeps any
    // user from being dropped for silence here.
    DbThread db = new DbThread(true, users.getPath());
    Timeout timeout = new Timeout(300000, com);
    Client c = new Client(listener.getLocalPort());
    Socket s = listener.accept();
    new ThreadIn(com, db, new ThreadOut(s), s, timeout, new UserRegistry());

    c.send(new LoginMessage("carol", "wrong"));
    // A wrong password yields INVALID_PASSWORD, and the same connection can try again.
    assertEquals("INVALID_PASSWORD", ((LogaccMessage)c.expect(12)).getPriv());
    c.send(new LoginMessage("carol", "secret"));
    LogaccMessage ok = (LogaccMessage)c.expect(12);
    assertTrue(ok.getUID() > 0);
    // A good login's priv is the privilege field stored for that user.
    assertEquals("admin", ok.getPriv());
    Client e = new Client(listener.getLocalPort());
    s = listener.accept();
    new ThreadIn(com, db, new ThreadOut(s), s, timeout, new UserRegistry());
    // Erin logs in on a second connection against the unsalted entry written first.
    e.send(new LoginMessage("erin", "old"));
    assertTrue(((LogaccMessage)e.expect(12)).getUID() > 0);
    listener.close();
  }
}
