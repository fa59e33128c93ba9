package app.session;

/**
 * <p>
 * ColumnWidthState is an immutable class and used to store the column widths for {@link javax.swing.JTable}.
 *
 */
public class ColumnWidthState {
    /**
     * An empty array by default, which restores nothing unless the table has no columns.
     */
    private int[] columnWidths = new int[0];

    /**
     * Default constructor
     */
    public ColumnWidthState() {
    }

    /**
     * Constructs a ColumnWidthState.
     *
     * @param columnWidths column width for the table columns
     * @throws IllegalArgumentException if {@code columnWidths} is null.
     */
    public ColumnWidthState(int[] columnWidths) {
        // Copied on construction and again in every getter, so callers cannot change the stored
        // widths.
        this.columnWidths = copyWidths(columnWidths);
    }

    /**
     * Copy column width.
     *
     * @param columnWidths the value to be copied.
     * @return copy of columnWidths.
     * @throws IllegalArgumentException if {@code columnWidths} is null.
     */
    private int[] copyWidths(int[] columnWidths) {
        if (columnWidths == null) {
            throw new IllegalArgumentException("invalid columnWidths");
        }
        int[] copy = new int[columnWidths.length];
        System.arraycopy(columnWidths, 0, copy, 0, columnWidths.length);
        return copy;
    }

    /**
     * Returns the column widths.
     */
    public int[] getColumnWidths() {
        return copyWidths(columnWidths);
    }
}
