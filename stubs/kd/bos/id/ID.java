/* Stand-in for the platform: new long ids, counting up from the time the process started. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
