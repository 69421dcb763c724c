/*
 * Keeps a permutation of the wrapped model's row indexes and maps each view row through it when
 * reading and writing. A header click picks the model column, re-sorts and tells listeners that
 * all data changed. Any change in the wrapped model rebuilds the permutation, so its length
 * follows the row count.
 */
package mellatix.tango.config;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/** Shows the rows of a model sorted by one column, chosen by a click on its header. */
class TableSorter extends TableMap {

  private Integer[] rows;
  /**
   * -1 means no column is chosen and rows keep model order.
   */
  private int sortColumn = -1;

  TableSorter(TableModel model) {
    super(model);
    reindex();
  }

  private void reindex() {
    rows = new Integer[model.getRowCount()];
    for (int i = 0; i < rows.length; i++)
      rows[i] = new Integer(i);
    if (sortColumn >= 0)
      Arrays.sort(rows, new Comparator<Integer>() {
          public int compare(Integer a, Integer b) {
            return String.valueOf(model.getValueAt(a.intValue(), sortColumn))
              .compareTo(String.valueOf(model.getValueAt(b.intValue(), sortColumn)));
          }
        });
  }

  public void sortByColumn(int column) {
    sortColumn = column;
    reindex();
    fireTableDataChanged();
  }

  public Object getValueAt(int row, int column) {
    return model.getValueAt(rows[row].intValue(), column);
  }

  public void setValueAt(Object value, int row, int column) {
    model.setValueAt(value, rows[row].intValue(), column);
  }

  public void tableChanged(TableModelEvent e) {
    reindex();
    fireTableDataChanged();
  }

  public void addMouseListenerToHeaderInTable(final JTable table) {
    table.getTableHeader().addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
          if (column >= 0)
            sortByColumn(column);
        }
      });
  }
}
