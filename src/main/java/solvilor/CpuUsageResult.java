/*
 * CPU figures read from a remote JVM's OperatingSystem MBean.
 */
package solvilor;

public class CpuUsageResult {
    public int AvailableProcessors;
    public long ProcessCpuTime;
    public double ProcessCpuLoad;
}
