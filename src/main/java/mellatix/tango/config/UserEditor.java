package mellatix.tango.config;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Modal dialog for a user's entry: a new one (name and password given), or an existing one,
  * whose password stays as it is unless a new one is typed. */
class UserEditor extends JDialog implements ActionListener {

  JTextField name = new JTextField(20);
  JPasswordField password = new JPasswordField(20);
  JTextField status = new JTextField(20);
  JTextField fullName = new JTextField(20);
  JTextField eMail = new JTextField(20);
  JButton ok = new JButton("OK");
  JButton cancel = new JButton("Cancel");

  private boolean newUser;
  private boolean result = false;

  /** Editor for a new user. */
  UserEditor(Frame owner, String title) {
    super(owner, title, true);
    newUser = true;
    build();
  }

  /** Editor for an existing user; the name cannot change. */
  UserEditor(Frame owner, String title, String userName, String status, String fullName, String eMail) {
    super(owner, title, true);
    newUser = false;
    name.setText(userName);
    name.setEditable(false);
    this.status.setText(status);
    this.fullName.setText(fullName);
    this.eMail.setText(eMail);
    build();
  }

  private void build() {
    JPanel fields = new JPanel(new GridLayout(5, 2));
    fields.add(new JLabel("User name:"));
    fields.add(name);
    fields.add(new JLabel("Password:"));
    fields.add(password);
    fields.add(new JLabel("Status:"));
    fields.add(status);
    fields.add(new JLabel("Full name:"));
    fields.add(fullName);
    fields.add(new JLabel("E-mail:"));
    fields.add(eMail);
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    ok.addActionListener(this);
    cancel.addActionListener(this);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    result = (e.getSource() == ok);
    dispose();
  }

  /** True when the dialog was closed with OK. */
  boolean getResult() {return result;}

  public String getName() {return name.getText();}

  /** The new password; null when an existing user's password was left unchanged. */
  String getPassword() {
    String p = new String(password.getPassword());
    return (!newUser && p.length() == 0) ? null : p;
  }

  String getStatus() {return status.getText();}
  String getFullName() {return fullName.getText();}
  String getEMail() {return eMail.getText();}
}
