// Stand-in for the host platform's query result: a list of rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    /** Drops rows equal to an earlier one. */
    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
