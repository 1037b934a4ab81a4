/*
 * Receives file-count progress and rates; the rate period is read as milliseconds.
 */
package melralio.downstream.core;

public interface ProgressReport {

    public void updateProgress(int predictedFileCount, int currentFileCount);

    public void updateRate(int rate);

    public long getRateUpdatePeriod();

}
