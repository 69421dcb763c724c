/*
 * Drives UserManager through Swing on a display. It writes a temporary users file through
 * PasswdManager, fires menu commands as ActionEvents, and fills the UserEditor dialogs it finds
 * among the open windows. Then it reads the file back with a fresh PasswdManager. Commands are
 * queued with invokeLater and their dialogs appear later, so the helpers poll up to 100 times, 50
 * ms apart.
 */
package mellatix.tango.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import mellatix.tango.TAgent;
import mellatix.tango.server.PasswdManager;

/** Job 9: the user manager edits the users file that PasswdManager reads (needs a display). */
public class UserManagerTest {

  private UserManager manager;

  /**
   * invokeLater, not invokeAndWait: a command that opens a dialog may block until it closes, and
   * the test must reach that dialog to answer it.
   */
  private void command(final String cmd) {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          manager.actionPerformed(new ActionEvent(manager.frame, 0, cmd));
        }
      });
  }

  /** The visible dialog with the given title, waited for. */
  private static JDialog dialog(String title) throws Exception {
    for (int i = 0; i < 100; i++) {
      // Only showing JDialogs match, so a disposed dialog with the same title from an earlier step
      // is not returned.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
          return (JDialog)w;
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  private static Component find(Container c, Class type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return child;
      if (child instanceof Container) {
        Component found = find((Container)child, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  private int rows() throws Exception {
    final int[] n = new int[1];
    // The event queue runs in order, so this also waits for every command queued before it.
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          n[0] = manager.table.getRowCount();
        }
      });
    return n[0];
  }

  private int rowOf(String name) throws Exception {
    for (int i = 0; i < rows(); i++)
      if (name.equals(manager.table.getValueAt(i, 0)))
        return i;
    return -1;
  }

  private void waitRows(int n) throws Exception {
    for (int i = 0; i < 100 && rows() != n; i++)
      Thread.sleep(50);
    assertEquals(n, rows());
  }

  /** A users file with anna and bert, opened in the user manager. */
  private File open() throws Exception {
    File file = File.createTempFile("users", ".tui");
    PasswdManager start = new PasswdManager(file.getPath());
    start.addEntry("anna", "a1", "user", "Anna A", "anna@example.org");
    start.addEntry("bert", "b1", "user", "Bert B", "bert@example.org");
    // update() writes both entries to the file before the manager opens it.
    start.update();
    final String path = file.getPath();
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            // invokeAndWait rethrows this wrapped in InvocationTargetException, so a failed open
            // fails the test.
            manager = new UserManager(path);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      });
    assertEquals(2, rows());
    return file;
  }

  /** The confirm dialog shown when the window is closed. */
  private JOptionPane close() throws Exception {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The frame's window listeners run as if the user had closed it, which brings up the
          // confirm dialog.
          manager.frame.dispatchEvent(new WindowEvent(manager.frame, WindowEvent.WINDOW_CLOSING));
        }
      });
    return (JOptionPane)find(dialog("TANGO User Manager").getContentPane(), JOptionPane.class);
  }

  @Test
  public void editsTheUsersFile() throws Exception {
    File file = open();
    final String path = file.getPath();

    command("createNewUser");
    UserEditor create = (UserEditor)dialog("Create New User");
    create.name.setText("carl");
    create.password.setText("c1");
    create.status.setText("admin");
    create.fullName.setText("Carl C");
    create.eMail.setText("carl@example.org");
    create.ok.doClick();
    waitRows(3);

    command("createNewUser");
    UserEditor cancelled = (UserEditor)dialog("Create New User");
    cancelled.name.setText("dora");
    // A cancelled editor has no event to wait for, so a fixed 200 ms pause comes before checking
    // that the count is still 3.
    cancelled.cancel.doClick();
    Thread.sleep(200);
    assertEquals(3, rows());

    final int anna = rowOf("anna");
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            manager.editProperties(anna);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      });
    UserEditor edit = (UserEditor)dialog("Edit User Properties");
    edit.status.setText("guest");
    edit.password.setText("a2");
    edit.ok.doClick();
    // The table updates later; this waits until anna's column 2 reads guest.
    for (int i = 0; i < 100 && !"guest".equals(manager.table.getValueAt(rowOf("anna"), 2)); i++)
      Thread.sleep(50);

    manager.table.clearSelection();
    command("deleteUser");
    Thread.sleep(200);
    assertEquals(3, rows());
    manager.table.setRowSelectionInterval(rowOf("bert"), rowOf("bert"));
    command("deleteUser");
    waitRows(2);

    // Saving gives no signal when done, hence the fixed pause before reading the file.
    command("saveFile");
    Thread.sleep(300);
    PasswdManager saved = new PasswdManager(path);
    assertTrue(saved.passwordOK("carl", "c1"));
    assertTrue(saved.passwordOK("anna", "a2"));
    assertEquals("guest", saved.getStatus("anna"));
    assertEquals("Carl C", saved.getFullName("carl"));
    // bert was deleted and dora's creation was cancelled, so neither may appear in the saved file.
    assertNull(saved.getPassword("bert"));
    assertNull(saved.getPassword("dora"));

    File copy = new File(file.getParentFile(), "copy-" + file.getName());
    copy.delete();
    command("saveFileAs");
    JDialog save = dialog("Save");
    final JFileChooser chooser = (JFileChooser)find(save.getContentPane(), JFileChooser.class);
    final File target = copy;
    // Selecting and approving on the event thread acts as the user confirming the Save chooser;
    // the loop below waits for the copy to appear.
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          chooser.setSelectedFile(target);
          chooser.approveSelection();
        }
      });
    for (int i = 0; i < 100 && !copy.exists(); i++)
      Thread.sleep(50);
    assertTrue(new PasswdManager(copy.getPath()).passwordOK("carl", "c1"));

    command("about");
    JDialog about = dialog("About");
    JOptionPane pane = (JOptionPane)find(about.getContentPane(), JOptionPane.class);
    about.dispose();
    assertTrue(String.valueOf(pane.getMessage()).contains(TAgent.getVersion()));
  }

  /** Unsaved changes survive a cancelled close and a failed save; a double-click below the rows edits nothing. */
  @Test
  public void closingKeepsUnsavedChanges() throws Exception {
    File file = open();
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          // Two row heights plus 2 pixels lands just below the second and last row, so this
          // double-click, click count 2, hits no row and must open no editor.
          int below = manager.table.getRowHeight() * 2 + 2;
          manager.table.dispatchEvent(new MouseEvent(manager.table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, below, 2, false));
        }
      });
    manager.table.setRowSelectionInterval(0, 0);
    command("deleteUser");
    waitRows(1);

    // Setting the pane's value closes its dialog with that answer; Cancel must leave the frame
    // open.
    close().setValue(JOptionPane.CANCEL_OPTION);
    Thread.sleep(300);
    assertTrue(manager.frame.isVisible());

    file.delete();
    file.mkdir(); // the save now fails
    // Yes asks to save first; the save fails, a dialog titled Exit appears, and the frame stays
    // open so the unsaved deletion is kept.
    close().setValue(JOptionPane.YES_OPTION);
    dialog("Exit").dispose();
    assertTrue(manager.frame.isVisible());
    manager.frame.dispose();
    file.delete();
  }
}
