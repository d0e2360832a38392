// Stand-in for Minecraft 1.21.1: net.minecraft.server.TickTask
package net.minecraft.server;

public class TickTask implements Runnable {
    private final Runnable runnable;

    /**
     * The tick is ignored here; the game keeps it for getTick.
     */
    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override public void run() { runnable.run(); }
}
