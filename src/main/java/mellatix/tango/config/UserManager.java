/*
 * Presents a Swing window for editing a user information file kept by PasswdManager. The
 * constructor and openUserInfoFile load its status, full-name and e-mail tables into a
 * PasswordTableModel wrapped by a sortable TableSorter, and actionPerformed routes menu commands
 * to file and user operations. Every edit goes to both the table model and the PasswdManager and
 * sets changesMade, and a successful save clears it. closeUserInfoFile is the gate before opening
 * another file or exiting, asking whether to save when changesMade is set.
 */
package mellatix.tango.config;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import mellatix.tango.TAgent;
import mellatix.tango.server.PasswdManager;
import mellatix.tango.test.Log;

/** All information about users resides in one file (by default "users.tui").
  * Each entry contains user's name (login name), password, status,
  * full name and e-mail.
  */

public class UserManager implements ActionListener {

  /** PasswordManager, which takes care of interaction with the password file. */
  private PasswdManager passwordManager;
  /** JFrame (single, main window). */
  JFrame       frame;
  /** Table, which contains information about users. */
  JTable	table;
  /** Last visited directory. */
  private File lastDir;
  /** Indicates whether there are any changes in data (and need to store
      them into permanent file). */
  private boolean  changesMade;

  /** Constructor creating UserManager.
      @param startFile file (with user information), which should be opened by default. */
  public UserManager(String startFile) throws IOException {
    Log.init(10);
    // Loading the start file comes before any window is built, so an IOException here leaves the
    // constructor with no frame shown, and main reports it.
    passwordManager = new PasswdManager(startFile);
    frame = new JFrame("TANGO Interactive User Manager - "+startFile);

    JMenuBar menuBar = new JMenuBar();
    frame.setJMenuBar(menuBar);

    JMenu menu;
    Container pane = frame.getContentPane();
    menu = new JMenu("File");
    menuBar.add(menu);
    JMenuItem menuItem = new JMenuItem("Open User File...");
    // Each menu item carries an action command string that actionPerformed matches, and this
    // object listens to all of them.
    menuItem.setActionCommand("openFile");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menuItem = new JMenuItem("Save User File");
    menuItem.setActionCommand("saveFile");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menuItem = new JMenuItem("Save User File As...");
    menuItem.setActionCommand("saveFileAs");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menuItem = new JMenuItem("Exit");
    menuItem.setActionCommand("exit");
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menu = new JMenu("User");
    menuBar.add(menu);
    menuItem = new JMenuItem("New User...");
    menuItem.setActionCommand("createNewUser");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menuItem = new JMenuItem("Delete User");
    menuItem.setActionCommand("deleteUser");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    // No action command is set here, so Swing reports the item's text, "Properties...", as its
    // command, which is the string actionPerformed compares against.
    menuItem = new JMenuItem("Properties...");
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menu = new JMenu("About");
    menuBar.add(menu);
    menuItem = new JMenuItem("About...");
    menuItem.setActionCommand("about");
    menuItem.addActionListener(this);
    menu.add(menuItem);

    Object[][] data = null;
    Hashtable statuses  = null;
    Hashtable fullNames = null;
    Hashtable mails     = null; 

    // A single row of empty strings is what the table shows when the manager returns no status
    // table.
    data = new Object[1][4];
    data[0][0]="";
    data[0][1]="";
    data[0][2]="";
    data[0][3]="";
    statuses  = passwordManager.getStatusEntries();
    fullNames = passwordManager.getFullNameEntries();
    mails     = passwordManager.getEMailEntries();

    int i = 0;
    if (statuses != null) {
      // Rows are filled in step: each pass takes the next key of statuses as the login name and
      // the next element of the full-name, status and e-mail tables for columns 1 to 3, so i ends
      // equal to the row count.
      data = new Object[statuses.size()][];
      Enumeration nn  = statuses.keys();
      Enumeration pp  = fullNames.elements();
      Enumeration st  = statuses.elements();
      Enumeration mm  = mails.elements();
      for (i = 0; nn.hasMoreElements(); i++) {
        data[i]    = new Object[4];
        data[i][0] = nn.nextElement();
        data[i][1] = pp.nextElement();
        data[i][2] = st.nextElement();
        data[i][3] = mm.nextElement();
      }
    }
    // Create a model of the data.
    PasswordTableModel model = new PasswordTableModel(data);
    // Create a view of the data.
    TableSorter sorter = new TableSorter(model);
    // The JTable sees the sorter, not the PasswordTableModel, so row indices from the table are
    // view indices; code that adds or removes rows reaches the underlying model through
    // TableMap.getModel.
    table = new JTable(sorter);
    sorter.addMouseListenerToHeaderInTable(table);
    // Viewport height is 20 pixels per loaded row, capped at 600: 12 users give 240 and 40 users
    // give 600, while with no status table i stays 0 and the height is 0.
    table.setPreferredScrollableViewportSize(new Dimension(500, Math.min(20*i, 600)));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
    table.addMouseListener(new MouseAdapter() {
        public void mouseClicked(final MouseEvent e) {
          if (e.isMetaDown()) {
            table.rowAtPoint(e.getPoint());
          }
          // A double click opens the same dialog as User > Properties..., but for the row under
          // the pointer rather than the selected row.
          if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
            // The row is a view index into the sorter, which is the same model that editProperties
            // reads from; a click below the last row hits none.
            int row = table.rowAtPoint(e.getPoint());
            try {
              editProperties(row);
            } catch (IOException _e) {
              // Errors from editProperties are shown in a dialog instead of escaping the mouse
              // handler.
              JOptionPane.showMessageDialog(frame, 
                                            "Unable to modify password file. "+_e.getMessage(), 
                                            "User Properties", 
                                            JOptionPane.ERROR_MESSAGE);

            }
          }
        }
      }
      );
    // The Delete key, while the table has focus, sends the "deleteUser" command through
    // actionPerformed, so it acts on the selected row just as the menu item does.
    table.registerKeyboardAction(this, "deleteUser", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
    JScrollPane scrollPane = new JScrollPane(table);
    pane.add(scrollPane, BorderLayout.CENTER);
    // Closing the window follows the same path as File > Exit, including the prompt to save
    // unsaved changes; a cancel or a failed save keeps the window open.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e){
      try {
        if (closeUserInfoFile()) {
          System.exit(0);
        }        
      } catch (IOException _e) {
        JOptionPane.showMessageDialog(frame, 
                                      "Unable to save user information file. "+_e.getMessage(), 
                                      "Exit",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }});
    // The first file chooser opens in the working directory; if that property is missing, lastDir
    // stays null and choosers use their own default.
    String currentDir = System.getProperty("user.dir");
    if (currentDir != null) {
      lastDir = new File(currentDir);
    } else {
      lastDir = null;
    }
    // Freshly loaded data counts as saved, so closing right away asks nothing.
    changesMade = false;
    frame.pack();
    frame.setVisible(true);
  }

  /** Show ``About'' box. */
  private void aboutBox() {
    String message = "TANGO Interactive User Manager v. "+TAgent.getVersion();
    JOptionPane.showMessageDialog(frame, message, "About", JOptionPane.PLAIN_MESSAGE);
  }

  /** Implements interaction between GUI commands (menu items, buttons)
      and functionality of the subsystem. */
  public void actionPerformed(final ActionEvent e) {
    String cmd;
    cmd = e.getActionCommand();
    // compareTo(...) == 0 holds only for equal strings, so each branch fires for one command; an
    // unknown command falls through and does nothing.
    if (cmd.compareTo("openFile") == 0) { // item ``open file''
      try {
        // Unsaved changes are settled first; a cancel in the save prompt, or a failed save, stops
        // the open before the chooser appears and keeps the current file.
        if (!closeUserInfoFile()) {
          return;
        }
      } catch (IOException _e) {
        System.err.println("Unable to save user info file. "+_e.getMessage());
        JOptionPane.showMessageDialog(frame, 
                                      "Unable to save user info file. "+_e.getMessage(), 
                                      "TANGO User Manager", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      ExtensionFileFilter filter = new ExtensionFileFilter(".tui", "TANGO Users Information (*.tui)");
      chooser.addChoosableFileFilter(filter);
      chooser.setFileFilter(filter);
      if (lastDir != null) {
        chooser.setCurrentDirectory(lastDir);
      }
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        // The directory is remembered even if opening the chosen file then fails.
        lastDir = chooser.getCurrentDirectory();
        try {
          // If the PasswdManager constructor throws, the assignment in openUserInfoFile never
          // happens, and the table, title and changesMade stay as they were.
          openUserInfoFile(chooser.getSelectedFile().getPath());
        } catch (IOException _e) {
          JOptionPane.showMessageDialog(frame, 
                                        "Unable to open user information file. "+_e.getMessage(), 
                                        "Open File",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    } else if (cmd.compareTo("saveFile") == 0 ) { // item ``save file''
      try {
        // Writes to the file the manager was loaded from; changesMade is cleared only after the
        // write returns without an exception.
        passwordManager.update();
      } catch (IOException  _e) {
        JOptionPane.showMessageDialog(frame, 
                                      "Unable to save user information file. "+_e.getMessage(), 
                                      "Save File",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      changesMade = false;
    } else if (cmd.compareTo("saveFileAs") == 0) {
      File newFile = null;
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      ExtensionFileFilter filter = new ExtensionFileFilter(".tui", "TANGO Users Information (*.tui)");
      chooser.addChoosableFileFilter(filter);
      chooser.setFileFilter(filter);
      if (lastDir != null) {
        chooser.setCurrentDirectory(lastDir);
      }
      int returnVal = chooser.showSaveDialog(frame);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        newFile = chooser.getSelectedFile();
        lastDir = chooser.getCurrentDirectory();
        // Declining to overwrite, or cancelling the chooser, returns without writing and leaves
        // changesMade as it was.
        if (newFile.exists()) {
          if (JOptionPane.showConfirmDialog(frame, 
                                            "This file already exists. Do you want to overwrite?", 
                                            "TANGO User Manager", 
                                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
          }
        }
      } else {
        return;
      }
      try {
        // The new path is passed to update; the window title is not changed here.
        passwordManager.update(newFile.getPath());
      } catch (IOException  _e) {
        JOptionPane.showMessageDialog(frame, 
                                      "Unable to save user information file. "+_e.getMessage(), 
                                      "Save File As",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      changesMade = false;
    } else if (cmd.compareTo("exit") == 0) { // item ``exit''
      try {
        // System.exit runs only when closeUserInfoFile returns true, that is with no unsaved
        // changes, after a Yes whose save succeeded, or after a No.
        if (closeUserInfoFile()) {
          System.exit(0);
        }
      } catch (IOException _e) {
        System.out.println("Unable to save user information file. "+_e.getMessage());
        JOptionPane.showMessageDialog(frame, 
                                      "Unable to save user information file. "+_e.getMessage(), 
                                      "Exit",
                                      JOptionPane.ERROR_MESSAGE);
      }
    } else if (cmd.compareTo("createNewUser") == 0) {
      UserEditor ed = new UserEditor(frame, "Create New User");
      // getResult is false when the dialog was cancelled, and then nothing is added.
      if (ed.getResult()) {
        // The table's model is the TableSorter; TableMap.getModel unwraps it to the
        // PasswordTableModel that holds the rows.
        PasswordTableModel model = 
          (PasswordTableModel)((TableMap)table.getModel()).getModel();
        Object[] row = new Object[4];
        row[0] = ed.getName();
        row[1] = ed.getFullName();
        row[2] = ed.getStatus();
        row[3] = ed.getEMail();
        try {
          // The manager is updated before the table: if addEntry throws, no row is added and
          // changesMade is left unchanged, keeping the two in step.
          passwordManager.addEntry(ed.getName(), ed.getPassword(), ed.getStatus(), ed.getFullName(), ed.getEMail());
          model.addRow(row);
          changesMade = true;
        } catch (Exception _e) {
          System.out.println("Unable to modify user information. "+_e.getMessage());
          JOptionPane.showMessageDialog(frame, 
                                        "Unable to modify user information. "+_e.getMessage(), 
                                        "Create New User",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
      frame.repaint();
    } else if (cmd.equals("deleteUser")) { // delete selected user
      // getSelectedRow is a sorter view index, and -1 when nothing is selected, so nothing happens
      // without a selection.
      int row = table.getSelectedRow();
      if (row >= 0) {
        try {
          deleteUser(row);
        } catch (Exception _e) {
          JOptionPane.showMessageDialog(frame, 
                                        "Unable to modify password file. "+_e.getMessage(), 
                                        "Delete User",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    } else if (cmd.compareTo("Properties...") == 0) {
      int row = table.getSelectedRow();
      if (row >= 0) {
        try {
          editProperties(row);
        } catch (Exception _e) {
          JOptionPane.showMessageDialog(frame, 
                                        "Unable to modify password file. "+_e.getMessage(), 
                                        "User Properties",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    } else if (cmd.compareTo("about") == 0) {
      aboutBox();
    }
  }

  /** Close current user information file. If necessary (some changes were made),
      question user about storing changed data.
      @return true, if closing succeeded (user didn't cancel); false otherwise. */
  final boolean closeUserInfoFile() throws IOException {
    // With no changes there is nothing to ask, and closing succeeds.
    if (changesMade) {
      int choice = 
        JOptionPane.showConfirmDialog(frame,
                                      "Do you want to save the changes?",
                                      "TANGO User Manager",
                                      JOptionPane.YES_NO_CANCEL_OPTION);
      // Any answer other than Yes or No, such as Cancel or closing the prompt, aborts the close; a
      // Yes whose save throws also propagates, so the caller keeps the file open.
      if (choice != JOptionPane.YES_OPTION && choice != JOptionPane.NO_OPTION) {
        return false;
      } else if (choice == JOptionPane.YES_OPTION) {
        passwordManager.update();
      }
    }
    return true;
  }

  /** Delete selected user.
      @param row selected row in the table. */
  private void deleteUser(int row) throws IOException {
    // The name is read through the sorter by view index, then the underlying model is searched by
    // name, because sorting makes view and model positions differ; view row 0 may be model row 5.
    String userName = (String)table.getModel().getValueAt(row, 0);
    // The entry is removed from the manager first; if that throws, the table is left unchanged.
    passwordManager.removeEntry(userName);
    PasswordTableModel model = 
      (PasswordTableModel)((TableMap)table.getModel()).getModel();
    for (int i = 0; i < model.getRowCount(); i++) {
      // Only the first row with that login name is removed.
      if (((String)model.getValueAt(i,0)).equals(userName)) {
        model.removeRow(i);
        break;
      }
    }
    changesMade = true;
    frame.repaint();
  }

  /** Open Edit User Properties dialog, so user can change information.
      @param row selected row. */
  final void editProperties(int row) throws IOException {
    // Here the sorter itself is the model, so reads and writes use the view index passed in, the
    // same index the caller got from the table.
    TableModel model = table.getModel();
    String userName = (String)model.getValueAt(row, 0); 
    String fullName = (String)model.getValueAt(row, 1);
    String status   = (String)model.getValueAt(row, 2);
    String email    = (String)model.getValueAt(row, 3);
    UserEditor ed = new UserEditor(frame, "Edit User Properties", userName, status, fullName, email);
    if (ed.getResult()) { // user hasn't canceled dialog
      // Each field is compared with its old value and only changed ones are written to both the
      // table and the manager, so confirming without edits leaves changesMade as it was unless a
      // password was given.
      if (!fullName.equals(ed.getFullName())) {
        model.setValueAt(ed.getFullName(), row, 1);
        passwordManager.modifyFullName(userName, ed.getFullName());
        changesMade = true;
      }
      if (!status.equals(ed.getStatus())) {
        model.setValueAt(ed.getStatus(), row, 2);
        passwordManager.modifyStatus(userName, ed.getStatus());
        changesMade = true;
      }
      if (!email.equals(ed.getEMail())) {
        model.setValueAt(ed.getEMail(), row, 3);
        passwordManager.modifyEMail(userName, ed.getEMail());
        changesMade = true;
      }
      // A null password from the editor leaves the password unchanged; it has no table column, so
      // only the manager is updated.
      if (ed.getPassword() != null) {
        passwordManager.modifyPassword(userName, ed.getPassword());
        changesMade = true;
      }
    }
    frame.repaint();
  }

  /** Main method.
      @param args parameters. */
  public static void main(final String[] args) {
    System.out.println("Tango User Manager "+TAgent.getVersionDescription());
    try {
      // Set the Java L&F.
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    } catch(Exception e) {
      System.err.println("WHAT?!!!");
      System.err.println("FATAL ERROR: "+e.getMessage());
      // Without the look and feel the program ends here, before any window is created.
      return;
    }
    String startFile;
    try {
      // With no argument, args[0] throws and the default file name users.tui is used.
      startFile = args[0];
    } catch (IndexOutOfBoundsException _e) {
      startFile = "users.tui";
    }
    try { // Constructor performs initialization.
      // The constructor builds and shows the window itself, so the new object need not be kept.
      new UserManager(startFile);
    } catch (IOException _e) {
      System.err.println("Unable to create UserManager. "+_e.getMessage());
    }
  }

  /** Open (and change GUI accordingly) user information file.
      @param fileName full name of the file. */
  private void openUserInfoFile(final String fileName) throws IOException {
    // If the new PasswdManager throws, the field keeps the old manager and nothing below runs, so
    // the open leaves the current state intact.
    passwordManager = new PasswdManager(fileName);
    Object[][] data = null;
    Hashtable statuses  = null;
    Hashtable fullNames = null;
    Hashtable mails     = null;
    data = new Object[1][4];
    data[0][0]="";
    data[0][1]="";
    data[0][2]="";
    data[0][3]="";
    statuses  = passwordManager.getStatusEntries();
    fullNames = passwordManager.getFullNameEntries();
    mails     = passwordManager.getEMailEntries();
    int i = 0;
    if (statuses != null) {
      // Same in-step row building as the constructor: one row per key of statuses.
      data = new Object[statuses.size()][];
      Enumeration nn = statuses.keys();
      Enumeration pp = fullNames.elements();
      Enumeration st = statuses.elements();
      Enumeration mm = mails.elements();
      for (i = 0; nn.hasMoreElements(); i++) {
        data[i]    = new Object[4];
        data[i][0] = nn.nextElement();
        data[i][1] = pp.nextElement();
        data[i][2] = st.nextElement();
        data[i][3] = mm.nextElement();
      }
    }
    // Create a model of the data.
    PasswordTableModel model = new PasswordTableModel(data);
    // Create a view of the data.
    TableSorter sorter = new TableSorter(model);
    // The existing JTable gets the new sorter, so its mouse listener, keyboard action and scroll
    // pane are kept.
    table.setModel(sorter);
    sorter.addMouseListenerToHeaderInTable(table);
    // Height follows the same rule of 20 pixels per row, capped at 600, and pack then resizes the
    // frame to fit it.
    table.setPreferredScrollableViewportSize(new Dimension(500, Math.min(20*i, 600)));
    frame.setTitle("TANGO Interactive User Manager - "+fileName);
    // The file just loaded has no pending changes.
    changesMade = false;
    frame.pack();
    frame.repaint();
  }
}
