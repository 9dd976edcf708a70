package de.jallefen.persistence.query;

/**
 * The FROM part of a query: tables (or sub queries), separated by comma or joined.
 */
public class FSource {

    /** The SQL text */
    private final StringBuilder mSource = new StringBuilder();

    /**
     * Constructor
     *
     * @param pTable
     *            The first table or <code>null</code>
     */
    public FSource(String pTable) {
        if (pTable != null) {
            mSource.append(pTable);
        }
    }

    /**
     * Add a table (comma join)
     *
     * @param pTable
     *            The table
     * @return this
     */
    public FSource add(String pTable) {
        if (mSource.length() > 0) {
            mSource.append(", ");
        }
        mSource.append(pTable);
        return this;
    }

    /**
     * INNER JOIN table ON condition
     *
     * @param pTable
     *            The table
     * @param pCondition
     *            The join condition
     * @return this
     */
    public FSource joinInner(String pTable, ICondition pCondition) {
        return join("INNER JOIN", pTable, pCondition);
    }

    /**
     * LEFT OUTER JOIN table ON condition
     *
     * @param pTable
     *            The table
     * @param pCondition
     *            The join condition
     * @return this
     */
    public FSource joinLeftOuter(String pTable, ICondition pCondition) {
        return join("LEFT OUTER JOIN", pTable, pCondition);
    }

    private FSource join(String pJoin, String pTable, ICondition pCondition) {
        mSource.append(' ').append(pJoin).append(' ').append(pTable);
        String tExpression = pCondition == null ? "" : pCondition.toExpression();
        if (!tExpression.isEmpty()) {
            mSource.append(" ON ").append(tExpression);
        }
        return this;
    }

    /**
     * Check if the source is empty
     *
     * @return TRUE if no table was given
     */
    public boolean isEmpty() {
        return mSource.length() == 0;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return mSource.toString();
    }
}
