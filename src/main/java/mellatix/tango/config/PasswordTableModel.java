package mellatix.tango.config;

import javax.swing.table.DefaultTableModel;

/** The users table: name, full name, status and e-mail. Cells change only through the
  * user editor. */
class PasswordTableModel extends DefaultTableModel {

  private static final Object[] COLUMNS = {"User Name", "Full Name", "Status", "E-Mail"};

  PasswordTableModel(Object[][] data) {
    super(data, COLUMNS);
  }

  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
