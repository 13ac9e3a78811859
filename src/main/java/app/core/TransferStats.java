/*
 * Holds a transfer's size, limit and start and last timestamps in milliseconds, all public and
 * mutable.
 */
package app.core;

public class TransferStats {

    public long startTime;
    public long lastTime;
    public long size;
    public long limit;

    public TransferStats(String type, long size, long limit) {
        this.size = size;
        this.limit = limit;

        lastTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
    }

    // -1 while no time has elapsed
    public double getRate() {
        if (lastTime <= startTime) { return -1; }
        // Equals size*1000/(ms*1024); size 2048 over 1000 ms gives 2.0.
        return size * 125L / ((lastTime - startTime) * 128.0);
    }

}
