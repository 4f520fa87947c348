/*
 * Shared thread pool for network work, sized once when the class loads to the processor count,
 * never below two threads.
 */
package com.zalteza.zapr.basesdk.net;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RequestPoolExecutor {

    private RequestPoolExecutor(){

    }

    private static ScheduledThreadPoolExecutor mExecutor;

    static {
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

        //initialize with two
        mExecutor = new ScheduledThreadPoolExecutor(2);

        //pool size is at least two

        if (NUMBER_OF_CORES < 2) {
            // A ScheduledThreadPoolExecutor runs only core threads, so a single-core device still
            // gets two and an eight-core device gets eight.
            NUMBER_OF_CORES = 2;
        }

        mExecutor.setCorePoolSize(NUMBER_OF_CORES);
    }

    public static Executor getExecutor() {
        return mExecutor;
    }
}
