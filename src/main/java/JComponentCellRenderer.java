import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

// Renders cells that already hold a JComponent; while the host reports an error
// the table background turns red for the status column of the current page type

  class JComponentCellRenderer implements TableCellRenderer {
  hmiV owner;
    public JComponentCellRenderer(hmiV owner) {
	    this.owner = owner;
    }
    public Component getTableCellRendererComponent(JTable table,
        Object value,boolean isSelected,boolean hasFocus,
	    int row,int column) {
      if (owner.comInt.getHostError() > 0) {
      switch (owner.getPageType()) {
        case 0:               if (column == 2)
                                table.setBackground(Color.red);
              else table.setBackground(UIManager.getColor("Button.background"));
                              break;
        default:              if (column == 3)
                                table.setBackground(Color.red);
              else table.setBackground(UIManager.getColor("Button.background"));
                              break;
      }
    }
      else table.setBackground(UIManager.getColor("Button.background"));
    return (JComponent)value;
    }
  }
