/*
 * Drives Mark end to end: each test writes a .mrk test file and any student files under the work
 * folder, runs mark with arguments, then compares the exit code, the stdout score lines, the
 * stderr messages and the feedback files. With no folder arguments Mark marks the working
 * directory into feedback.txt, while named folders each get feedback/<name>.txt and one stdout
 * line. Each TOTAL prints a running score for the folder so far.
 */
package com.welritix.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does: Mark's main in a child JVM whose working directory is a
 * temporary folder holding the test file and the student folders.
 */
public class MarkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Working directory of the child JVM */
    private File work;

    /** What the last run printed on stdout and stderr */
    private String out, err;

    @Before
    public void makeWorkDirWithStudent() throws Exception {
        // Every test starts with an empty student folder s1; tests that name no folder leave it
        // unmarked.
        work = tmp.newFolder("work");
        new File(work, "s1").mkdir();
    }

    /**
     * Write a file below the working directory, making its folder.
     * @param path Path relative to the working directory
     * @param text Contents
     */
    private void write(String path, String text) throws Exception {
        File file = new File(work, path);
        // Making the parent lets paths such as s2/a.txt create a new student folder too.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Read a file below the working directory.
     * @param path Path relative to the working directory
     * @return Contents
     */
    private String read(String path) throws Exception {
        return Files.readString(new File(work, path).toPath());
    }

    /**
     * Run Mark in a child JVM in the working directory, filling out and err.
     * @param args Command-line arguments
     * @return Exit code
     */
    private int mark(String... args) throws Exception {
        // Using the test JVM's own java binary and class path lets the child load the same
        // compiled Mark classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "com.welritix.mark.Mark"));
        cmd.addAll(Arrays.asList(args));
        File o = tmp.newFile(), e = tmp.newFile();
        // Output goes to files, so the child cannot block on a full pipe; waitFor has no time
        // limit here.
        int code = new ProcessBuilder(cmd).directory(work).redirectOutput(o).redirectError(e)
            .start().waitFor();
        out = Files.readString(o.toPath());
        err = Files.readString(e.toPath());
        return code;
    }

    @Test
    public void usageWithNoArgumentsOrAnOption() throws Exception {
        for (String[] args : new String[][] { {}, { "-h", "t.mrk" } }) {
            assertEquals(0, mark(args));
            // -h gives usage even with a test file after it; usage goes to stderr with exit code
            // 0.
            assertTrue(err, err.startsWith("Usage: java -jar mark.jar testfile.mrk"));
            assertEquals("", out);
        }
        // No feedback file appears, so nothing was marked.
        assertFalse(new File(work, "feedback.txt").exists());
    }

    @Test
    public void marksTheWorkingDirectory() throws Exception {
        write("hello.txt", "hello\n");
        write("t.mrk", "TEST cat hello.txt\nOUT hello\nTOTAL\n");
        assertEquals(0, mark("t.mrk"));
        // With no folders named, the folder is shown as "." and feedback goes to feedback.txt in
        // the working directory.
        assertEquals(". 1/1\n", out);
        assertEquals("PASS: cat hello.txt\nTOTAL: 1/1\n", read("feedback.txt"));
    }

    @Test
    public void marksSeveralDirectoriesAndSkipsAFile() throws Exception {
        write("s1/a.txt", "right\n");
        write("s2/a.txt", "wrong\n");
        write("plain", "");
        write("t.mrk", "TEST cat a.txt\nOUT right\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1", "s2", "plain"));
        assertEquals("s1 1/1\ns2 0/1\n", out);
        // plain is a file, so it is warned about and skipped while the exit code stays 0.
        assertTrue(err, err.contains("WARNING: skipping plain (not a directory)"));
        assertEquals("PASS: cat a.txt\nTOTAL: 1/1\n", read("feedback/s1.txt"));
        assertTrue(read("feedback/s2.txt").startsWith("FAIL: cat a.txt\n"));
    }

    @Test
    public void setupAndDeletePrepareTheDirectory() throws Exception {
        write("s1/old.tmp", "");
        // The second SETUP writes to stderr, which counts as a setup failure: reported on stderr
        // and in the feedback with its error text, yet marking goes on. DELETE removes the *.tmp
        // match and passes over missing.txt silently, so ls lists only made.txt.
        write("t.mrk", "SETUP echo made > made.txt\nSETUP echo oops >&2\n"
              + "DELETE *.tmp missing.txt\nTEST ls\nOUT made.txt\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        assertEquals("s1 1/1\n", out);
        assertEquals("Setup failed in s1: echo oops >&2\n", err);
        assertEquals("SETUP FAILED: SETUP echo oops >&2\noops\nPASS: ls\nTOTAL: 1/1\n",
                     read("feedback/s1.txt"));
    }

    @Test
    public void checksOutputAndErrorLines() throws Exception {
        // Comment and blank lines are copied into the feedback; TEST 2 weighs 2, and its OUT and
        // ERR lines check stdout and stderr. The failed weight-1 test leaves 2 of 3.
        write("t.mrk", "// Part 1\n\nTEST 2 echo out; echo err >&2\nOUT out\nERR err\n"
              + "TEST echo wrong\nOUT right\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        assertEquals("s1 2/3\n", out);
        assertEquals("// Part 1\n\nPASS: echo out; echo err >&2\nFAIL: echo wrong\n"
              + "   Expected: right\n   Actual:   wrong\nTOTAL: 2/3\n", read("feedback/s1.txt"));
    }

    @Test
    public void batchesScoreTheirTests() throws Exception {
        write("t.mrk", "ALL 5\nTEST echo a\nOUT a\nTEST 2 false\nOUT a\n"
              + "ANY 3\nTEST 2 echo b\nOUT b\nTEST false\nOUT b\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        // The maximum 8 is the batch values 5 + 3, so test weights inside ALL and ANY do not add
        // to it.
        assertEquals("s1 5/8\n", out);
    }

    @Test
    public void importAddsAHandWrittenMark() throws Exception {
        // The last line's 7/10 becomes the score, and the file's text is copied into the feedback.
        write("s1/hand.txt", "Style: good\nTotal 7/10\n");
        write("t.mrk", "IMPORT 10 hand.txt\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        assertEquals("s1 7/10\n", out);
        assertEquals("Style: good\nTotal 7/10\nTOTAL: 7/10\n", read("feedback/s1.txt"));
    }

    @Test
    public void totalBanksTheBatchInProgress() throws Exception {
        write("t.mrk", "TEST echo a\nOUT a\nTOTAL\nALL 2\nTEST echo b\nOUT b\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        // Each TOTAL prints the running total: the ALL 2 batch adds to the earlier 1/1, giving
        // 3/3.
        assertEquals("s1 1/1\ns1 3/3\n", out);
        assertTrue(read("feedback/s1.txt").endsWith("TOTAL: 1/1\nPASS: echo b\nTOTAL: 3/3\n"));
    }

    @Test
    public void refusesABadTestFile() throws Exception {
        assertEquals(1, mark("missing.mrk"));
        assertTrue(err, err.startsWith("Failed to read test file missing.mrk"));
        // CHECK is no known keyword, so Mark prints the line and exits 1.
        write("t.mrk", "TEST echo a\nOUT a\nCHECK a\n");
        assertEquals(1, mark("t.mrk", "s1"));
        assertEquals("Unexpected line in tests file:\nCHECK a\n", err);
    }

    @Test
    public void importOfAMismatchedFileStopsTheProgram() throws Exception {
        write("s1/hand.txt", "Total 7/10\n");
        // IMPORT 5 against a file out of 10 fails; stdout stays empty, so no score line precedes
        // the error.
        write("t.mrk", "IMPORT 5 hand.txt\nTOTAL\n");
        assertTrue(mark("t.mrk", "s1") != 0);
        assertTrue(err, err.contains("Bad import file format"));
        assertEquals("", out);
    }

    @Test
    public void matchingRules() throws Exception {
        // ^b on abc fails and ^a.c passes; MSG ^oo.* accepts oops; printf abc fails for lacking a
        // final newline though its text matches; seq 3000 exceeds the output limit and fails with
        // TOO MUCH OUTPUT. Two of five pass.
        write("t.mrk", "TEST echo abc\nOUT ^b\nTEST echo abc\nOUT ^a.c\n"
              + "TEST echo oops\nMSG ^oo.*\nTEST printf abc\nOUT abc\n"
              + "TEST seq 3000\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        assertEquals("s1 2/5\n", out);
        String feedback = read("feedback/s1.txt");
        assertTrue(feedback, feedback.startsWith("FAIL: echo abc\n   Expected: ^b\n"));
        assertTrue(feedback, feedback.contains("PASS: echo abc\nPASS: echo oops\n"));
        assertTrue(feedback, feedback.contains("FAIL: printf abc\nNO NEWLINE AT END OF LAST LINE\n"));
        assertTrue(feedback, feedback.contains("   Error:   TOO MUCH OUTPUT\n"));
    }

    @Test
    public void weightRules() throws Exception {
        // TEST 3 plus TEST -1 gives 2/2, so the negative weight subtracts from score and maximum.
        // ALL 2 with its one test failing adds 0 of 2, giving 2/4; ANY 3 with both weight-2 tests
        // passing adds 3, not 4, giving 5/7.
        write("t.mrk", "TEST 3 echo a\nOUT a\nTEST -1 echo a\nOUT a\nTOTAL\n"
              + "ALL 2\nTEST 3 false\nOUT a\nTOTAL\n"
              + "ANY 3\nTEST 2 echo a\nOUT a\nTEST 2 echo a\nOUT a\nTOTAL\n");
        assertEquals(0, mark("t.mrk", "s1"));
        assertEquals("s1 2/2\ns1 2/4\ns1 5/7\n", out);
    }
}
