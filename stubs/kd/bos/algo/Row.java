/* Stand-in for the platform's Row (the platform is not here); written from how this module calls it. */
package kd.bos.algo;

public interface Row {
    Long getLong(String field);
}
