package edu.virginia.cs.escjava;

/**
 * Receives the events of a checker run.
 */
public interface AuditListener {

    void auditStarted(AuditEvent aEvt);

    void auditFinished(AuditEvent aEvt);

    void fileStarted(AuditEvent aEvt);

    void fileFinished(AuditEvent aEvt);

    void addError(AuditEvent aEvt);

    void addException(AuditEvent aEvt, Throwable aThrowable);
}
