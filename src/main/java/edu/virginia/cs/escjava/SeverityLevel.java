package edu.virginia.cs.escjava;

/**
 * The severity of a reported message: ESC/Java's "Warning:" and "Error:" lines.
 */
public enum SeverityLevel {
    WARNING, ERROR
}
