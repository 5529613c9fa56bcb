/*
 * Exercises Command on its own: each test builds one from a command line, sets its working
 * directory, stdin and limits as needed, calls run, then checks getStdout, getStderr or the files
 * and processes it touched. The time limit in milliseconds goes first to setLimits and the output
 * limit second, as the timeout and output tests show. toString exposes how the command line was
 * rewritten for the host OS.
 */
package com.welritix.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs single commands through Command, as Mark does.
 */
public class CommandTest {
    /**
     * Each test gets a fresh folder, deleted after it finishes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletionRunsForcedInTheGivenDirectory() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "a.txt").createNewFile();
        Command rm = new Command("rm a.txt missing.txt");
        // These expectations hold on a host that is not Windows: rm gains -f, and that flag is why
        // the missing file leaves stderr empty.
        assertEquals("rm -f a.txt missing.txt", rm.toString());
        rm.setDir(dir.getPath());
        rm.run();
        assertEquals("", rm.getStderr());
        assertFalse(new File(dir, "a.txt").exists());
        // del is rewritten to the same forced rm form.
        assertEquals("rm -f b.txt", new Command("del b.txt").toString());
    }

    @Test
    public void stdinReachesTheCommand() {
        Command sort = new Command("sort");
        sort.setStdin("pear\napple\n");
        sort.setLimits(10000, 5000);
        long start = System.currentTimeMillis();
        sort.run();
        assertEquals("apple\npear\n", sort.getStdout());
        // Finishing well inside the 10 s limit shows sort reached end of input from the given
        // stdin instead of waiting.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void timeLimitEndsTheCommand() {
        Command sleep = new Command("sleep 30");
        sleep.setLimits(500, 5000);
        long start = System.currentTimeMillis();
        sleep.run();
        // After 500 ms the 30 s sleep is stopped and TIMEOUT is written to stderr; the 10 s bound
        // leaves room for stopping it.
        assertEquals("TIMEOUT\n", sleep.getStderr());
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void outputLimitCutsTheOutput() {
        Command echo = new Command("echo 123456789012345");
        echo.setLimits(10000, 10);
        echo.run();
        // Output is cut at the first ten of the fifteen digits, and the excess is reported on
        // stderr.
        assertEquals("1234567890", echo.getStdout());
        assertEquals("TOO MUCH OUTPUT\n", echo.getStderr());
    }

    @Test
    public void outputLimitEndsTheProcess() throws Exception {
        File dir = tmp.newFolder();
        // The $$ and the loop need a shell, and writing the shell's pid lets the test watch the
        // looping process after run returns.
        Command loop = new Command("echo $$ > pid; while :; do echo 1234567890; done");
        loop.setDir(dir.getPath());
        loop.setLimits(10000, 10);
        loop.run();
        long pid = Long.parseLong(Files.readString(new File(dir, "pid").toPath()).trim());
        long end = System.currentTimeMillis() + 5000;
        // Poll for up to 5 s, since a stopped process may take a moment to disappear.
        while (ProcessHandle.of(pid).isPresent() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertFalse(ProcessHandle.of(pid).isPresent());
    }

    @Test
    public void missingDirectoryIsReportedAtOnce() {
        Command echo = new Command("echo hi");
        echo.setDir(new File(tmp.getRoot(), "missing").getPath());
        echo.setLimits(10000, 5000);
        long start = System.currentTimeMillis();
        echo.run();
        assertTrue(echo.getStderr().contains("missing"));
        // Returning well inside the 10 s limit shows the bad directory fails at start, not by
        // timeout.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void laterWindowsAndMacOsAreRecognised() {
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Windows 11");
            // The rewrite follows os.name as it stands when each Command is built: Windows 11 gets
            // del /f, Mac OS X the rm form.
            assertEquals("del /f a.txt", new Command("rm a.txt").toString());
            System.setProperty("os.name", "Mac OS X");
            assertEquals("rm -f a.txt", new Command("rm a.txt").toString());
        } finally {
            // Restore os.name so later tests see the real OS.
            System.setProperty("os.name", osName);
        }
    }
}
