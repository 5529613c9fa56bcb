package com.welritix.mark;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A class for executing a command and capturing its output.
 */

public class Command {
    /** Line being executed */
    private String line;
    
    /** Input from standard input */
    private String stdin;

    /** Output from standard output */
    private StringBuffer stdout;

    /** Output from standard error */
    private StringBuffer stderr;

    /** Identification of host operating system */
    private String platform;
    
    /** Current directory */
    private File currentDir;
    
    /** Process running the command */
    private Process process;
    
    /** Timer thread */
    private Thread timer;
    
    /** Run process thread */
    private Thread runner;
    
    /** Stdout reader thread */
    private Thread outReader;
    
    /** Stderr reader thread */
    private Thread errReader;
    
    /** Time limit in milliseconds (100 seconds by default) */
    private int timeLimit = 100000;
    
    /** Permit 5000 characters of output by default */
    private int outputLimit = 5000;

    /**
     * Basic constructor
     * @param command String containing a system command to be executed
     */
    public Command(String command) {
        // The platform must be set before translate(), which chooses rm or del from it.
        // findPlatform ends the JVM on an unrecognised system.
        platform = findPlatform();
        line = translate(command);
        stdin = "";
    }

    public String getPlatform() { return platform; }
    
    public void setDir(String path) {
        currentDir = new File(path);
    }
    
    public void setLimits(int timeLimit, int outputLimit) {
        this.timeLimit = timeLimit;
        this.outputLimit = outputLimit;
    }
    
    public void setStdin(String stdin) {
        this.stdin = stdin;
    }
    
    public void run() {
        stdout = new StringBuffer();
        stderr = new StringBuffer();
        
        // Both threads exist before either starts, as each may stop the other.
        runner = new Runner();
        timer = new Timer();
        timer.start();
        runner.start();
        
        // The timer ends when the limit expires or when finish() or a reader stops it. Joining it
        // and then the runner returns only once the run is over.
        try {
            timer.join();
        } catch (InterruptedException err) {}
        
        try {
            runner.join();
        } catch (InterruptedException err) {}
    }
    
    /**
     * Tears down everything belonging to one run. The runner calls this as its last act, and the
     * timer when the limit expires. The timer is stopped only when another thread calls, so the
     * timer can go on to add TIMEOUT, and runner.stop() must stay last: when the runner is the
     * caller, that call ends the current thread. Parts that were never made, as when the process
     * could not start, are skipped.
     */
    private void finish() {
        if (process != null)
            process.destroy();
        if (outReader != null)
            outReader.stop();
        if (errReader != null)
            errReader.stop();
        if (Thread.currentThread() != timer)
            timer.stop();
        runner.stop();
    }

    public String getStdout() {
        return stdout.toString();
    }

    public String getStderr() {
        return stderr.toString();
    }
    
    private class Runner extends Thread {
        Runner() {
            // Daemon threads cannot keep the JVM alive on their own.
            setDaemon(true);
        }
        
        @Override
        public void run() {
            Runtime runtime = Runtime.getRuntime();
            String[] cmdArray = commandLine(line);
            try {
                if (currentDir == null) {
                    process = runtime.exec(cmdArray);
                } else {
                    process = runtime.exec(cmdArray, null, currentDir);
                }
                
                // Each pipe is drained on its own thread, so the child cannot stall on a full
                // stdout pipe while stderr is unread, or the reverse. Both readers exist before
                // either starts, as a reader that reaches the limit stops the other.
                InputStream inputStream = process.getInputStream();
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                outReader = new Reader(inputReader, stdout);
                
                InputStream errorStream = process.getErrorStream();
                InputStreamReader errorReader = new InputStreamReader(errorStream);
                errReader = new Reader(errorReader, stderr);
                outReader.start();
                errReader.start();
                
                // With both readers running, stdin is written and closed, so a command that reads
                // gets end of input. A command that has already ended may refuse the write, and
                // the waits below go on regardless.
                try (OutputStream processInput = process.getOutputStream()) {
                    processInput.write(stdin.getBytes());
                } catch (IOException err) {}
                
                // Waiting for the process and then for both readers means all output is buffered
                // before finish() stops the threads.
                process.waitFor();
                outReader.join();
                errReader.join();
            } catch (InterruptedException err) {} catch (IOException err) {
                // The process could not start, for example in a missing directory.
                stderr.append(err.getMessage() + "\n");
            }
            finish();
        }
    }
    
    private class Reader extends Thread {
        private InputStreamReader in;
        private StringBuffer buffer;
        
        Reader(InputStreamReader in, StringBuffer buffer) {
            this.in = in;
            this.buffer = buffer;
            setDaemon(true);
        }
        
        @Override
        public void run() {
            try {
                int ch = in.read();
                while (ch != -1) {
                    /* Remove any CR characters */
                    if (ch != '\r')
                        buffer.append((char) ch);
                    
                    // The limit counts characters kept in this buffer after carriage returns are
                    // dropped. Reaching it stops the other reader, the timer, the process and the
                    // runner, and appends TOO MUCH OUTPUT to stderr.
                    if (buffer.length() >= outputLimit) {
                        if (this == outReader)
                            errReader.stop();
                        else
                            outReader.stop();
                        stderr.append("TOO MUCH OUTPUT\n");
                        timer.stop();
                        process.destroy();
                        runner.stop();
                        break;
                    }
                    
                    ch = in.read();
                }
            } catch (IOException err) {}
        }
    }
    
    private class Timer extends Thread {
        Timer() {
            setDaemon(true);
        }
        
        @Override
        public void run() {
            try {
                // timeLimit is in milliseconds, so the default 100000 waits 100 seconds. An
                // interrupt ends the timer without touching the process. On expiry finish()
                // destroys the process and stops the runner, and then TIMEOUT is added.
                sleep(timeLimit);
            } catch (InterruptedException notUsed) {
                return;
            }
            finish();
            stderr.append("TIMEOUT\n");
        }
    }
    
    /**
     * Given a string, divide it into multiple strings as platform
     * requires.
     * @param command String to be executed
     * @return String[] Command to be passed to Runtime
     */
    private String[] commandLine(String command) {
        String[] cmdArray;

        // Running the command through a shell lets test lines use pipes, redirection and
        // wildcards. The prefixes are those findPlatform produces. The digit after Windows selects
        // command.exe or cmd.exe.
        if (platform.startsWith("Unix")) {
            cmdArray = new String[3];
            cmdArray[0] = "sh";
            cmdArray[1] = "-c";
            cmdArray[2] = command;
        } else if (platform.startsWith("Windows 1")) {
            cmdArray = new String[3];
            cmdArray[0] = "command.exe";
            cmdArray[1] = "/c";
            cmdArray[2] = command;
        } else if (platform.startsWith("Windows 2")) {
            cmdArray = new String[3];
            cmdArray[0] = "cmd.exe";
            cmdArray[1] = "/c";
            cmdArray[2] = command;
        } else {
            cmdArray = null;
        }

        return cmdArray;
    }

    /**
     * Find which operating system we are using
     * @return Prefix string indicating operating system
     */
    private String findPlatform() {
        String result = null;
        String[] osNames = { "SunOS",
                             "Linux",
                             "Windows 95",
                             "Windows 98",
                             "Windows ME",
                             "Windows NT",
                             "Windows 2000",
                             "Windows XP",
                             "Mac OS X" };
        String[] platformNames = { "Unix SunOS",
                                   "Unix Linux",
                                   "Windows 1 95",
                                   "Windows 1 98",
                                   "Windows 1 ME",
                                   "Windows 2 NT",
                                   "Windows 2 2000",
                                   "Windows 2 XP",
                                   "Unix Mac OS X" };

        String property = System.getProperty("os.name");
        // os.name must equal an entry exactly. The platform name at the same index is returned.
        for (int i = 0; i < osNames.length; ++i)
            if (property.equals(osNames[i]))
                result = platformNames[i];
        // Later Windows releases all run cmd.exe.
        if (result == null && property.startsWith("Windows"))
            result = "Windows 2 " + property;

        if (result == null) {
            System.err.println("Unsupported operating system: " + property);
            System.exit(1);
        }
        
        return result;
    }
    
    /**
     * Translate a command into something appropriate to this operating
     * system. At the moment this is limited to deletion commands.
     */
    private String translate(String command) {
        // Deletions are forced and put in the host's form. For example, rm a.txt becomes rm -f
        // a.txt on Unix and del /f a.txt on Windows. A command containing -f anywhere is left
        // unchanged, and the other host's force flag is replaced, not passed on as a file name.
        if (command.startsWith("rm ")) {
            if (platform.startsWith("Unix")) {
                if (command.indexOf("-f") >= 0)
                    return command;
                return "rm -f " + command.substring(3);
            } else {
                return "del /f " + command.substring(command.startsWith("rm -f ") ? 6 : 3);
            }
        } else if (command.startsWith("del ")) {
            if (platform.startsWith("Windows")) {
                if (command.indexOf("/f") >= 0)
                    return command;
                return "del /f " + command.substring(4);
            } else {
                return "rm -f " + command.substring(command.startsWith("del /f ") ? 7 : 4);
            }
        }
        return command;
    }

    @Override
    public String toString() {
        // Returns the translated command, which is what PASS, FAIL and setup messages print.
        return line;
    }
}
