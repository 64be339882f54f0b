// Stand-in for the Bukkit API (org.bukkit), for running FoxGate outside a server. Only what FoxGate calls.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks one after another on the server's main thread.
 */
public class BukkitScheduler {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<FutureTask<Void>, JavaPlugin> pending = new ConcurrentHashMap<>();

    public void runTask(JavaPlugin plugin, Consumer<? super BukkitTask> task) {
        BukkitTask handle = new BukkitTask() {
        };
        FutureTask<Void> future = new FutureTask<>(() -> task.accept(handle), null) {
            @Override
            protected void done() {
                pending.remove(this);
            }
        };
        pending.put(future, plugin);
        // Runs once the thread is free; Bukkit waits for the next server tick.
        mainThread.execute(future);
    }

    /**
     * Cancels the plugin's tasks that have not run yet.
     */
    public void cancelTasks(JavaPlugin plugin) {
        pending.forEach((future, owner) -> {
            if (owner == plugin) future.cancel(false);
        });
    }
}
