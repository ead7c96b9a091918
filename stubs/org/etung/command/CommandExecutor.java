package org.etung.command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the org.etung library's command runner: each command runs on a background thread,
 * since a command may block reading its stream.
 */
public class CommandExecutor {
    private static final CommandExecutor INSTANCE = new CommandExecutor();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static CommandExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable command) {
        mExecutor.execute(command);
    }
}
