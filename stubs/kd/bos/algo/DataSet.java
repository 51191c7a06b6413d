/* Stand-in for the platform's DataSet (the platform is not here); written from how this module calls it. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    JoinDataSet leftJoin(DataSet other);

    boolean isEmpty();

    void close();
}
