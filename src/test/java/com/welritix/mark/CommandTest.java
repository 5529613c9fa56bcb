package com.welritix.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs single commands through Command, as Mark does.
 */
public class CommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletionRunsForcedInTheGivenDirectory() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "a.txt").createNewFile();
        Command rm = new Command("rm a.txt missing.txt");
        assertEquals("rm -f a.txt missing.txt", rm.toString());
        rm.setDir(dir.getPath());
        rm.run();
        assertEquals("", rm.getStderr());
        assertFalse(new File(dir, "a.txt").exists());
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
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void timeLimitEndsTheCommand() {
        Command sleep = new Command("sleep 30");
        sleep.setLimits(500, 5000);
        long start = System.currentTimeMillis();
        sleep.run();
        assertEquals("TIMEOUT\n", sleep.getStderr());
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void outputLimitCutsTheOutput() {
        Command echo = new Command("echo 123456789012345");
        echo.setLimits(10000, 10);
        echo.run();
        assertEquals("1234567890", echo.getStdout());
        assertEquals("TOO MUCH OUTPUT\n", echo.getStderr());
    }
}
