package edu.virginia.cs.escjava;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ESC/Java program on Java files and hands each problem it reports, with the detail
 * lines printed under it, to the listeners.
 */
public class Checker {

    /** The line that starts a problem in ESC/Java's output: FILE:LINE: Warning: TEXT. */
    private static final Pattern PROBLEM = Pattern.compile("(.+?):(\\d+): (Warning|Error): (.*)");

    private static final int AUDIT_STARTED = 0;
    private static final int AUDIT_FINISHED = 1;
    private static final int FILE_STARTED = 2;
    private static final int FILE_FINISHED = 3;
    private static final int ERROR = 4;

    // The ESC/Java executable.
    private final String mLocation;

    private final Vector mListeners = new Vector();

    /**
     * @throws IOException if no file is at the location
     */
    public Checker(String aLocation) throws IOException {
        if (!new File(aLocation).isFile()) {
            throw new IOException("ESC/Java not found at " + aLocation);
        }
        mLocation = aLocation;
    }

    public void addListener(AuditListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(AuditListener aListener) {
        mListeners.remove(aListener);
    }

    public void destroy() {
        mListeners.clear();
    }

    /**
     * Runs ESC/Java on each file in turn.
     * @return the number of problems reported
     */
    public int process(File[] aFiles) {
        int problems = 0;
        fire(AUDIT_STARTED, new AuditEvent(null, null), null);
        for (int i = 0; i < aFiles.length; i++) {
            AuditEvent fileEvent = new AuditEvent(aFiles[i].getPath(), null);
            fire(FILE_STARTED, fileEvent, null);
            try {
                Vector events = run(aFiles[i].getPath());
                for (int j = 0; j < events.size(); j++) {
                    fire(ERROR, (AuditEvent) events.get(j), null);
                }
                problems += events.size();
            } catch (IOException e) {
                fire(ERROR, fileEvent, e);
            }
            fire(FILE_FINISHED, fileEvent, null);
        }
        fire(AUDIT_FINISHED, new AuditEvent(null, null), null);
        return problems;
    }

    /**
     * Reads the program's output: each problem line opens a message, and the lines after it, up
     * to the next problem line, are its details.
     */
    private Vector run(String aFile) throws IOException {
        Process process = new ProcessBuilder(new String[] {mLocation, aFile})
            .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Vector events = new Vector();
        EscjavaMessage message = null;
        try {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                Matcher problem = PROBLEM.matcher(line);
                if (problem.matches()) {
                    SeverityLevel level = "Error".equals(problem.group(3))
                        ? SeverityLevel.ERROR : SeverityLevel.WARNING;
                    message = new EscjavaMessage(Integer.parseInt(problem.group(2)), 0,
                        problem.group(4), level, mLocation);
                    events.add(new AuditEvent(problem.group(1), message));
                } else if (message != null) {
                    message.addMessage(line);
                }
            }
        } finally {
            output.close();
        }
        return events;
    }

    /** An ERROR event with a Throwable goes to addException. */
    private void fire(int aKind, AuditEvent aEvent, Throwable aThrowable) {
        Object[] listeners = mListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            AuditListener listener = (AuditListener) listeners[i];
            if (aKind == AUDIT_STARTED) {
                listener.auditStarted(aEvent);
            } else if (aKind == AUDIT_FINISHED) {
                listener.auditFinished(aEvent);
            } else if (aKind == FILE_STARTED) {
                listener.fileStarted(aEvent);
            } else if (aKind == FILE_FINISHED) {
                listener.fileFinished(aEvent);
            } else if (aThrowable != null) {
                listener.addException(aEvent, aThrowable);
            } else {
                listener.addError(aEvent);
            }
        }
    }
}
