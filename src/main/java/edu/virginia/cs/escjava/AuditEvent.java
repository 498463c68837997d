package edu.virginia.cs.escjava;

import java.util.Vector;

/**
 * One event of a checker run: the file it is about and, for a reported problem, its message.
 */
public final class AuditEvent {

    private final String mFileName;

    private final EscjavaMessage mMessage;

    public AuditEvent(String aFileName, EscjavaMessage aMessage) {
        mFileName = aFileName;
        mMessage = aMessage;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getLine() {
        return mMessage.getLineNo();
    }

    public String getMessage() {
        return mMessage.getDescription();
    }

    public Vector getDetailedMessage() {
        return mMessage.getDetailedMessage();
    }

    public SeverityLevel getSeverityLevel() {
        return mMessage.getSeverityLevel();
    }
}
