/*
 * Builds an external command line and runs it through Apache Commons Exec, either returning its
 * exit value or capturing its output as UTF-8 text. The constructor and the fluent addArgument,
 * addArguments and timeout calls fill the shared CommandLine and timeout, and then exec or
 * getOutput runs it. The same Executor is reused for every run, so each exec first stops and drops
 * the previous watchdog before installing a new one. A stream handler set by getOutput stays on
 * the executor for later exec calls.
 */
package com.selsavio.util;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShellCommand {
    @NotNull private final CommandLine cmdLine;
    @NotNull private final Executor executor;
    private long timeout;

    /**
     * A null args array is skipped, so a bare executable runs with no arguments; the default
     * timeout is 10000 ms.
     */
    public ShellCommand(@NotNull String executable, @Nullable Object... args) {
        cmdLine = new CommandLine(Preconditions.checkNotNull(executable));
        executor = new DefaultExecutor();
        timeout = 10000; // 10 seconds
        if (args != null) {
            addArguments(args);
        }
    }

    @NotNull
    public ShellCommand addArgument(@NotNull Object arg) {
        // Passing false turns off Commons Exec quoting, so the text is handed over exactly as
        // toString gives it; a null argument throws NullPointerException here.
        cmdLine.addArgument(Preconditions.checkNotNull(arg).toString(), false);
        return this;
    }

    @NotNull
    public ShellCommand addArguments(@NotNull Object... args) {
        for (Object arg : args) {
            // Null entries are skipped silently, unlike addArgument, which rejects null.
            if (arg != null) {
                cmdLine.addArgument(arg.toString(), false);
            }
        }
        return this;
    }

    @NotNull
    public ShellCommand timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @NotNull
    public String getOutput() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The single-stream PumpStreamHandler sends both stdout and stderr into the same
            // buffer, so the returned text mixes the two.
            PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
            executor.setStreamHandler(streamHandler);
            exec();
            return new String(outputStream.toByteArray(), Charsets.UTF_8);
        } finally {
            outputStream.close();
        }
    }

    /**
     * DefaultExecutor.execute expects exit value 0 by default and throws ExecuteException for any
     * other value, so the returned int is normally 0.
     */
    public int exec() throws IOException {
        if (executor.getWatchdog() != null) {
            executor.getWatchdog().stop();
            executor.setWatchdog(null);
        }
        // A timeout of zero or less leaves no watchdog, so the process may run without limit.
        if (timeout > 0) {
            executor.setWatchdog(new ExecuteWatchdog(timeout));
        }
        return executor.execute(cmdLine);
    }
}
