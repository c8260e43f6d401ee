/*
 * Checks that TPSCounter's moving average leaves out the second still running, sums the completed
 * seconds in the window and divides by the window length, and that concurrent add calls lose no
 * events.
 */
package test.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TPSCounterTest {

    /**
     * Sleeps to 50 ms past the next wall-clock second; at 1234 ms it sleeps 816 ms and wakes at
     * 2050.
     */
    private static void sleepIntoNextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 50);
    }

    @Test
    void averagesWholeSecondsAndDropsThoseOutOfTheWindow() throws Exception {
        TPSCounter counter = new TPSCounter(2);
        sleepIntoNextSecond();
        counter.add(3.0);
        counter.add();
        // The second still being counted is left out.
        assertEquals(0.0, counter.getMovingAvg());
        sleepIntoNextSecond();
        counter.add(2.0);
        sleepIntoNextSecond();
        // With a window of two, the first second's 3 + 1 plus the next second's 2 is divided by 2,
        // giving 3.
        assertEquals(3.0, counter.getMovingAvg());
        sleepIntoNextSecond();
        // The first second has left the window, leaving 2 / 2.
        assertEquals(1.0, counter.getMovingAvg());
        sleepIntoNextSecond();
        assertEquals(0.0, counter.getMovingAvg());
    }

    @Test
    void countsEveryEventFromSeveralThreads() throws Exception {
        TPSCounter counter = new TPSCounter(10);
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 10000; i++) {
                    counter.add();
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            thread.join();
        }
        sleepIntoNextSecond();
        // Eight threads of 10000 adds give 80000 events, which average to 8000 over a ten-second
        // window.
        assertEquals(8000.0, counter.getMovingAvg());
    }
}
