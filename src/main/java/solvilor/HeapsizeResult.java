/*
 * Heap memory figures, in bytes, copied from a remote JVM's HeapMemoryUsage.
 */
package solvilor;

public class HeapsizeResult {
    public long Init;
    public long Committed;
    public long Max;
    public long Used;
}
