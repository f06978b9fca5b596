// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's background thread.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool SELF = new ThreadPool();
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static ThreadPool self() { return SELF; }

    public void addThreadTask(Runnable r) { pool.execute(r); }
}
