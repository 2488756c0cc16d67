import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

// Edits cells that already hold a JComponent, the pair of JComponentCellRenderer: the table
// gets that very component, so a button in a cell takes the click and fires its ActionListener,
// and a text field takes the keys and its Enter

  class JComponentCellEditor extends AbstractCellEditor implements TableCellEditor {
  JComponent component;
    public Component getTableCellEditorComponent(JTable table,
        Object value,boolean isSelected,int row,int column) {
      component = (JComponent)value;
      return component;
    }
    public Object getCellEditorValue() {
      return component;
    }
  }
