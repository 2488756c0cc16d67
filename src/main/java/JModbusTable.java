/*
 * A JTable that keeps its column widths fixed. When a column has no renderer or editor of its own,
 * it picks the default one for the column's class. For Object columns, it uses the class of the
 * cell's actual value instead.
 */
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

  class JModbusTable extends JTable {

	public JModbusTable( TableModel model ) {
		super( model );
		// Columns keep their own widths instead of being squeezed to fit the table width.
		setAutoResizeMode( AUTO_RESIZE_OFF );
	}

//  Use the column class to determine the renderer

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer tcr = getColumnModel().getColumn(column).getCellRenderer();
        if (tcr == null)
        {
            Class c = getColumnClass(column);
			// For example, an Object column holding an Integer in this row gets the Integer
			// renderer, while a null cell keeps the Object renderer.
			if( c.equals(Object.class) && (getValueAt( row, column ) != null) )
			{
				c = getValueAt( row, column ).getClass();       
			}
            tcr = getDefaultRenderer(c);
        }
        return tcr;
    }


//  Use the column class to determine the editor

    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor tce = getColumnModel().getColumn(column).getCellEditor();
        if (tce == null)
        {
            Class c = getColumnClass(column);
			// As in getCellRenderer, a non-null value in an Object column selects the editor for
			// its own class.
			if( c.equals(Object.class) && (getValueAt( row, column ) != null) )
			{
				c = getValueAt( row, column ).getClass();       
			}
            tce = getDefaultEditor(c);
        }
        return tce;
    }
}
