/*
 * Saves and restores the column widths of a JTable. getSessionState records each column's width,
 * using -1 for a column that cannot be resized, and returns a ColumnWidthState only if at least
 * one column is resizable, otherwise null. setSessionState applies the stored widths as preferred
 * widths, only when the column count still matches, skipping -1 entries and columns not resizable
 * now.
 */
package app.session;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * <p>
 * Implements {@link SessionStateProvider} to get or restore the state for {@link JTable} component.
 *
 */
public class TableStateHandler implements SessionStateProvider {
    /**
     * Validates the component specified.
     *
     * @param component the component to validate.
     * @throws IllegalArgumentException if {@code component} is null or if the
     *                                  {@code component} is not an instance of {@link JTable}.
     */
    private void validateComponent(Component component) {
        if (component == null) {
            throw new IllegalArgumentException("null component");
        }
        if (!(component instanceof JTable)) {
            throw new IllegalArgumentException("invalid component");
        }
    }

    @Override
    public Object getSessionState(Component component) {
        ColumnWidthState state = null;
        validateComponent(component);
        JTable table = (JTable) component;
        int columnCount = table.getColumnCount();
        int[] columnWidths = new int[columnCount];
        boolean hasResizableColumn = false;
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            // For example, columns of 80 (resizable), 40 (fixed) and 120 (resizable) give [80, -1,
            // 120].
            columnWidths[i] = column.getResizable() ? column.getWidth() : -1;
            if (column.getResizable()) {
                hasResizableColumn = true;
            }
        }
        // A table with no columns, or only fixed ones, yields null.
        if (hasResizableColumn) {
            state = new ColumnWidthState(columnWidths);
        }
        return state;
    }

    @Override
    public void setSessionState(Component component, Object state) {
        validateComponent(component);
        // A null state also fails this check and throws.
        if (!(state instanceof ColumnWidthState)) {
            throw new IllegalArgumentException("invalid state");
        }
        JTable table = (JTable) component;
        int[] columnWidths = ((ColumnWidthState) state).getColumnWidths();
        // If columns were added or removed since saving, nothing is restored, because the indexes
        // would no longer line up.
        if (table.getColumnCount() == columnWidths.length) {
            for (int i = 0; i < columnWidths.length; i++) {
                if (columnWidths[i] != -1) {
                    TableColumn column = table.getColumnModel().getColumn(i);
                    // Resizability is checked again because it may have changed since the widths
                    // were saved.
                    if (column.getResizable()) {
                        column.setPreferredWidth(columnWidths[i]);
                    }
                }
            }
        }
    }
}
