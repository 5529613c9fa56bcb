/*
 * Marks directories of submitted work against a test script. main collects the script name and the
 * directories, and mark reads the script once and runs it in each directory. runTests walks the
 * script's lines and passes each keyword to a handler. Setup steps and tests run through Command,
 * and runTest compares the captured stdout and stderr with the expected lines. Scores build up in
 * shared fields: plain tests go straight into total and max, while tests inside an ALL or ANY
 * batch build up in batchTotal and batchMax until formSubtotal folds them in at the next batch
 * header or TOTAL.
 */
package com.welritix.mark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

class Mark {
    /**
     * When set, mark opens a feedback stream for each directory and the handlers report to it.
     */
    boolean verbose;
    /**
     * Lines of the test script, read once in mark and reused for every directory.
     */
    String[] tests;
    /**
     * Directory the commands run in; it is null only when mark receives no directories.
     */
    File currentDir;
    PrintStream feedback;

    /**
     * Once a batch header has been seen, exactly one of all and any is set; both are false at the
     * start of each directory.
     */
    boolean all;
    boolean any;
    /**
     * Completed score and maximum for the current directory.
     */
    int total;
    int max;
    /**
     * Score and maximum of the open batch, not yet counted in total and max.
     */
    int batchTotal;
    int batchMax;

    public static void main(String[] args) {
        // Marking from the command line is always verbose, so each directory gets a feedback file.
        boolean vflag = true;
        int argIndex = 0;

        // argIndex is 0 here, so usage is printed when there are no arguments or when the first
        // one looks like an option.
        if (args.length - argIndex == 0 || args[argIndex].startsWith("-")) {
            System.err.println
                ("Usage: java -jar mark.jar testfile.mrk [dir] [dir] ...\n" +
                 "If no directories are given, the current one is used.\n" +
                 "The testfile contains lines of the form:\n" +
                 "  SETUP cmd     (run the command cmd)\n" +
                 "  DELETE files  (delete files, wildcards allowed)\n" +
                 "  TEST [n] cmd  (run a test worth n marks, default 1)\n" +
                 "  output        (lines of output expected from the test)\n" +
                 "  ALL [n]       (start batch of tests worth n, all must pass)\n" +
                 "  ANY [n]       (start batch of tests worth n, any may pass)\n" +
                 "  IMPORT [n] f  (include a hand-written mark file f)\n" +
                 "  TOTAL         (generate a total mark)");
            return;
        } else {
            String testfile = args[argIndex++];
            String[] dirs = new String[args.length - argIndex];
            for (int i = 0; i < dirs.length; i++)
                dirs[i] = args[argIndex + i];
            // With no directories given, the current one is marked, which writes feedback.txt
            // rather than a file under feedback.
            if (dirs.length == 0)
                dirs = new String[] { "." };
            
            Mark program = new Mark();
            program.mark(vflag, testfile, dirs);
        }
    }
    
    void mark(boolean vflag, String testfile, String[] dirs) {
        verbose = vflag;
        tests = readFile(testfile);
        
        currentDir = null;
        // Runs once per directory. When dirs is empty it makes a single pass with currentDir left
        // null, because the break applies only when dirs is non-empty.
        for (int i = 0; i <= dirs.length; i++) {
            if (i == dirs.length && i > 0)
                break;
            if (dirs.length > 0)
                currentDir = new File(dirs[i]);
            
            try {
                // Marking . or no directory writes feedback.txt in the working directory. Any
                // other directory writes feedback/<name>.txt, so a dirs entry of subs/task1 gives
                // feedback/task1.txt.
                if (verbose && (currentDir == null || dirs[i].equals("."))) {
                    feedback = new PrintStream(new FileOutputStream("feedback.txt"));
                } else if (verbose) {
                    File dir = new File("feedback");
                    dir.mkdir();
                    File out = new File(dir, currentDir.getName() + ".txt");
                    feedback = new PrintStream(new FileOutputStream(out));
                }
                // runTests resets every score, so each directory is marked on its own.
                runTests(testfile); 
                if (verbose) {
                    feedback.flush();
                    feedback.close();
                }
            } catch (Exception err) {
                // Any Exception from opening feedback or from running the tests lands here under
                // this message. Errors, such as those thrown by doImport, are not caught and end
                // the run.
                System.err.println("Unable to open feedback.txt: " + err);
                if (currentDir != null)
                    System.err.println(" in " + currentDir.getName());
                if (feedback != null)
                    feedback.close();
            }
        }
    }
        
    /**
     * Read a file and store all the lines in an array of strings.
     * @param filename Name of file to be read
     * @return String[] containing a copy of the file contents
     */
    String[] readFile(String filename) {
        String[] lines;
        try {
            ArrayList<String> list = new ArrayList<String>();
            BufferedReader input = new BufferedReader(new FileReader(filename));
            String line = input.readLine();
            while (line != null) {
                list.add(line);
                line = input.readLine();
            }
            input.close();
            lines = new String[list.size()];
            list.toArray(lines);
        } catch (IOException err) {
            lines = null;
            System.err.println("Failed to read test file " + filename);
            System.err.println("   Error: " + err.getMessage());
            // A missing or unreadable file ends the program, so callers never receive null.
            System.exit(1);
        }
        return lines;
    }

    /**
     * Provide feedback on program behaviour, if verbose
     * @param message String to print
     */
    void feedback(String message) {
        // Returns without writing when not verbose, because mark opens the feedback stream only
        // when verbose is set.
        if (!verbose)
            return;
        feedback.println(message);
        return;
    }

    /**
     * Run the tests described in a test file
     * @param filename String containing the name of the file with test data
     */
    void runTests(String filename) {
        all = false;
        any = false;
        total = 0;
        max = 0;
        batchTotal = 0;
        batchMax = 0;
        
        // A path that is not a directory is skipped with a warning and gets no total.
        if (currentDir != null && !currentDir.isDirectory()) {
            System.err.print("WARNING: skipping " + currentDir.getName());
            System.err.println(" (not a directory)");
            return;
        }
        
        for (int i = 0; i < tests.length; i++) {
            String line = tests[i];
            // Keywords are matched by prefix only, so a line such as SETUPX cmd is handled as
            // SETUP.
            if (line.equals("") || line.startsWith("//")) {
                doComment(line);
            } else if (line.startsWith("SETUP")) {
                doSetup(line);
            } else if (line.startsWith("DELETE")) {
                doDelete(line);
            } else if (line.startsWith("ALL")) {
                doAll(line);
            } else if (line.startsWith("ANY")) {
                doAny(line);
            } else if (line.startsWith("ANY")) {
                doAny(line);
            } else if (line.startsWith("IMPORT")) {
                doImport(line);
            } else if (line.startsWith("TOTAL")) {
                doTotal(line);
            } else if (line.startsWith("TEST")) {
                /* Collect the OUT, ERR and MSG lines that follow the test */
                int j = i + 1;
                // OUT, ERR and MSG blocks must follow the TEST line in that order, and
                // substring(4) cuts off each prefix with its space. For example, TEST ls followed
                // by OUT a, OUT b and ERR x gives out {a, b}, err {x} and msg {}, and i advances
                // by 3.
                while (j < tests.length && tests[j].startsWith("OUT "))
                    ++j;
                String[] expectedOutput = new String[j - i - 1];
                for (int k = 0; k < expectedOutput.length; ++k)
                    expectedOutput[k] = tests[i + 1 + k].substring(4); 
                // i now points at the last line consumed, so the next scan starts just after it.
                i += expectedOutput.length;
                j = i + 1;
                while (j < tests.length && tests[j].startsWith("ERR "))
                    ++j;
                String[] expectedError = new String[j - i - 1];
                for (int k = 0; k < expectedError.length; ++k)
                    expectedError[k] = tests[i + 1 + k].substring(4); 
                i += expectedError.length;
                j = i + 1;
                while (j < tests.length && tests[j].startsWith("MSG "))
                    ++j;
                String[] expectedMessage = new String[j - i - 1];
                for (int k = 0; k < expectedMessage.length; ++k)
                    expectedMessage[k] = tests[i + 1 + k].substring(4); 
                i += expectedMessage.length;
                doTest(line, expectedOutput, expectedError, expectedMessage);
            } else { 
                // Any other line ends the whole program, including an OUT line that comes after
                // ERR lines.
                System.err.println("Unexpected line in tests file:");
                System.err.println(line);
                System.exit(1);
            }
        }
    }

    /**
     * Handle comments
     * @param line String containing the comment line
     */
    void doComment(String line) {
        // Blank lines and lines starting with // are copied to feedback, so the report keeps the
        // script's headings.
        if (!verbose) return;    
        feedback.println(line);
    }
    
    /**
     * Handle setup commands
     * @param line String containing the command to execute
     */
    void doSetup(String line) {
        // Everything after the first space is the command. Command itself rewrites rm and del
        // lines into the host's forced form.
        int spaceIndex = line.indexOf(' ');
        String cmdLine = line.substring(spaceIndex + 1);
        Command cmd = new Command(cmdLine);
        cmd.setDir(currentDir.getPath());
        cmd.run();

        String stderr = cmd.getStderr();
        // Any stderr output, including TIMEOUT or TOO MUCH OUTPUT added by Command, counts as a
        // failed setup. It is reported, but it neither changes the score nor stops the script.
        if (stderr.length() > 0) {
            System.err.print("Setup failed");
            if (currentDir != null)
                System.err.print(" in " + currentDir.getName());
            System.err.println(": " + cmd);
            if (verbose) {
                feedback.println("SETUP FAILED: " + line);
                feedback.print(stderr);
            }
        }
    }

    /**
     * Handle file deletion
     * @param line String containing the DELETE command
     */
    void doDelete(String line) {
        int spaceIndex = line.indexOf(' ');
        String files = line.substring(spaceIndex + 1);

        // Reuses setup: DELETE *.o runs rm *.o, which Command turns into rm -f *.o on Unix or del
        // /f *.o on Windows.
        doSetup("SETUP rm " + files);
    }

    /**
     * Handle ALL label
     * @param line String containing the command to execute
     */
    void doAll(String line) {
        // Counts the previous batch before this one opens.
        formSubtotal();
        all = true;
        any = false;
        String[] words = line.split(" +");
        if (words.length>=2)
            batchMax = Integer.parseInt(words[1]);
        else
            batchMax = 1;
        // An ALL batch starts at full marks and loses the weight of each failing test. ALL 4 with
        // tests of weight 1 and 3, where the 3 fails, leaves 1.
        batchTotal = batchMax;
    }

    /**
     * Handle ANY label
     * @param line String containing the command to execute
     */
    void doAny(String line) {
        formSubtotal();
        any = true;
        all = false;
        String[] words = line.split(" +");
        if (words.length>=2)
            batchMax = Integer.parseInt(words[1]);
        else
            batchMax = 1;
        // An ANY batch starts at zero and gains the weight of each passing test, and doTest caps
        // it at batchMax.
        batchTotal = 0;
    }

    /**
     * Handle IMPORT
     * @param line String containing the command to execute
     */
    void doImport(String line) {
        String[] words = line.split(" +");
        int testMark; String filename;
        // IMPORT f weighs 1 and IMPORT n f weighs n. The file is read relative to currentDir.
        if (words.length == 2) {
            testMark = 1;
            filename = words[1];
        } else if (words.length == 3) {
            testMark = Integer.parseInt(words[1]);
            filename = words[2];
        } else
            throw new Error("Bad IMPORT format");

        File file = new File(currentDir, filename);
        String[] lines = readFile(file.getPath());
        for (int i = 0; i < lines.length; i++)
            feedback.println(lines[i]);

        if (lines.length == 0)
            throw new Error("Bad import file format");
        // The last word of the last line must read mark/outOf, with outOf equal to the IMPORT
        // weight. A final line Score 3/5 with IMPORT 5 f adds 3 to total and 5 to max.
        String lastLine = lines[lines.length-1];
        String[] lastWords = lastLine.split(" +");
        if (lastWords.length == 0)
            throw new Error("Bad import file format");
        String lastWord = lastWords[lastWords.length-1];
        String[] subtotal = lastWord.split("/");
        if (subtotal.length != 2)
            throw new Error("Bad import file format");
        
        int mark = Integer.parseInt(subtotal[0]);
        int outOf = Integer.parseInt(subtotal[1]);
        
        if (outOf != testMark)
            throw new Error("Bad import file format");
        
        // Imported marks go straight into total and max, even inside a batch.
        max += testMark;
        total += mark;
    }

    /**
     * Arrange for last set of test results to be counted when we start
     * the next set
     */
    void formSubtotal() {
        // Empties the batch, so a second call before another batch opens adds nothing.
        total += batchTotal;
        max += batchMax;
        batchTotal = 0;
        batchMax = 0;
    }

    /**
     * Handle TOTAL
     * @param line String containing the command to execute
     */
    void doTotal(String line) {
        formSubtotal();
        // Prints the directory name and score on stdout, for example task1 7/10.
        if (currentDir != null)
            System.out.print(currentDir.getName() + " ");
        System.out.println(total + "/" + max);
        if (verbose)
            feedback.println("TOTAL: " + total + "/" + max);
    }

    /**
     * Handle actual tests: basic command and following lines of output
     * @param test String containing the test command to execute
     * @param out String[] containing lines of expected output on stdout
     * @param err String[] containing lines of expected output on stderr
     * @param msg String[] containing lines of alternative expected messages
     */
    void doTest(String test, String[] out, String[] err, String[] msg) {
        // Drops the TEST word. A leading digit or minus sign marks an explicit weight, so TEST 3
        // ls gives weight 3 and command ls, while TEST ls gives weight 1.
        int spaceIndex = test.indexOf(' ');
        test = test.substring(spaceIndex + 1);
        int testMark; String cmd;
        /* A test may optionally start with a numeric weight */
        if (Character.isDigit(test.charAt(0)) || test.charAt(0) == '-') {
            spaceIndex = test.indexOf(' ');
            testMark = Integer.parseInt(test.substring(0, spaceIndex));
            cmd = test.substring(spaceIndex + 1);
        } else {
            testMark = 1;
            cmd = test;
        }
        boolean pass = runTest(cmd, out, err, msg);
        // Inside a batch only batchTotal changes. The test's weight is added to no maximum,
        // because the batch maximum comes from its header.
        if (any) {
            if (pass)
                batchTotal += testMark;
            if (batchTotal > batchMax)
                batchTotal = batchMax;
        } else if (all) {
            if (!pass) batchTotal -= testMark;
            if (batchTotal < 0) batchTotal = 0;
        } else {
            // Outside any batch, each test counts toward both total and max.
            if (pass) total += testMark;
            max += testMark;
        }
    }

    /**
     * Execute a command and check its output
     * @param cmdLine String containing the command to execute
     * @param out String[] containing lines of expected output on stdout
     * @param err String[] containing lines of expected output on stderr
     * @param msg String[] containing lines of alternative expected messages
     */
    boolean runTest(String cmdLine, String[] out, String[] err, String[] msg) {
        Command cmd;
        String sout, serr;
        
        cmd = new Command(cmdLine);
        // Any TIMEOUT or TOO MUCH OUTPUT that Command adds to stderr makes the stderr comparison
        // fail unless it was expected.
        cmd.setDir(currentDir.getPath());
        cmd.run();
        sout = cmd.getStdout();
        serr = cmd.getStderr();

        // Non-empty output must end with a newline, or the test fails even when every line
        // matches.
        boolean badLastLine = (sout.length() > 0) && !sout.endsWith("\n");

        // split drops trailing empty strings but turns an empty string into one empty line, so
        // empty output is replaced by an empty array meaning no lines.
        String[] stdout = sout.split("\n");
        if (sout.equals(""))
            stdout = new String[0];
        String[] stderr = serr.split("\n");
        if (serr.equals(""))
            stderr = new String[0];

        /* If output appears where none was expected, compare it against the messages */
        if (msg.length != 0 && (out.length == 0 && stdout.length > 0))
            out = msg;
        else if (msg.length != 0 && err.length == 0 && stderr.length > 0)
            err = msg;
        
        // MSG lines replace the expectations of at most one stream, and stdout is checked first.
        boolean differ = false;
        // Line counts must match before lines are compared in pairs, which also keeps the indexes
        // below in range.
        if (stdout.length != out.length) {
            differ = true;
        } else {
            for (int i = 0; i < out.length; ++i) {
                // An expected line starting with ^ is a regular expression that must match the
                // whole actual line, so ^[0-9]+ items matches 12 items. Any other expected line
                // must be exactly equal.
                if (out[i].startsWith("^")) {
                    if (!stdout[i].matches(out[i]))
                        differ = true;
                } else if (!stdout[i].equals(out[i]))
                    differ = true;
            }
        }
        
        boolean differErr = false;
        // stderr is checked the same way, so unexpected error output fails a test whose stdout is
        // right.
        if (stderr.length != err.length) {
            differErr = true;
        } else {
            for (int i = 0; i < err.length; ++i) {
                if (err[i].startsWith("^")) {
                    if (!stderr[i].matches(err[i]))
                        differErr = true;
                } else if (!stderr[i].equals(err[i]))
                    differErr = true;
            }
        }
        
        if (!differ && !differErr && !badLastLine) {
            if (verbose) {
                feedback.print("PASS: ");
                feedback.println(cmd);
            }
            return true;
        }
        
	// The details of a failure go only to feedback; without verbose, only the result is returned.
	if (!verbose) return false;
	    
	feedback.print("FAIL: ");
	feedback.println(cmd);
	
	// Only the streams that differed are listed, with expected lines before actual ones.
	if (differ) {
	    if (out.length == 0)
		feedback.println("   Expected: no output");
	    for (int i = 0; i < out.length; ++i)
		feedback.println("   Expected: " + out[i]);
	    if (stdout.length == 0)
		feedback.println("   Actual:   no output");
	    for (int i = 0; i < stdout.length; ++i)
		feedback.println("   Actual:   " + stdout[i]);
	}
	
	if (differErr) {
	    if (err.length == 0)
		feedback.println("   Expected: no error output");
	    for (int i = 0; i < err.length; ++i)
		feedback.println("   Expected error output: " + err[i]);
	    for (int i = 0; i < stderr.length; ++i)
		feedback.println("   Error:   " + stderr[i]);
	}
	if (badLastLine)
	    feedback.println("NO NEWLINE AT END OF LAST LINE");
    
        return false;
    }

}
