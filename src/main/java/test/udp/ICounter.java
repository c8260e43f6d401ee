/*
 * Counter contract: record values or bare events, read a moving average.
 */
package test.udp;

public interface ICounter {
    Double getMovingAvg();

    void add(Double value);

    void add();
}
