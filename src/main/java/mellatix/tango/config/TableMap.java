/*
 * Forwards every table model call to the wrapped model and registers itself as that model's
 * listener, so each change the wrapped model fires is fired again to this model's own listeners.
 * Subclasses override single methods, such as row mapping, and keep the rest.
 */
package mellatix.tango.config;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** A table model that stands over another one and passes everything on to it. */
class TableMap extends AbstractTableModel implements TableModelListener {

  protected TableModel model;

  TableMap(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
  }

  public TableModel getModel() {return model;}

  public int getRowCount() {return model.getRowCount();}
  public int getColumnCount() {return model.getColumnCount();}
  public String getColumnName(int column) {return model.getColumnName(column);}
  public Class getColumnClass(int column) {return model.getColumnClass(column);}
  public boolean isCellEditable(int row, int column) {return model.isCellEditable(row, column);}
  public Object getValueAt(int row, int column) {return model.getValueAt(row, column);}
  public void setValueAt(Object value, int row, int column) {model.setValueAt(value, row, column);}

  /**
   * The event is passed on unchanged, so its row indexes still refer to the wrapped model's rows.
   */
  public void tableChanged(TableModelEvent e) {
    fireTableChanged(e);
  }
}
