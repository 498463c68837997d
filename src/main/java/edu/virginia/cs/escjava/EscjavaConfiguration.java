package edu.virginia.cs.escjava;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Keeps the checkers made from the ESC/Java location preference until they are invalidated.
 * Making a checker validates the configuration.
 */
public final class EscjavaConfiguration {

    private static Checker globalChecker;

    private static final Map checkers = new HashMap();

    private EscjavaConfiguration() {
    }

    public static synchronized Checker getGlobalChecker() throws IOException {
        if (globalChecker == null) {
            globalChecker = createChecker();
        }
        return globalChecker;
    }

    public static synchronized Checker getChecker(IProject project) throws IOException {
        Checker checker = (Checker) checkers.get(project);
        if (checker == null) {
            checker = createChecker();
            checkers.put(project, checker);
        }
        return checker;
    }

    /** Drops every checker, the global one and the projects'. */
    public static synchronized void invalidate() {
        globalChecker = null;
        checkers.clear();
    }

    public static synchronized void invalidate(IProject project) {
        checkers.remove(project);
    }

    private static Checker createChecker() throws IOException {
        return new Checker(EscjavaPlugin.getDefault().getPreferenceStore()
            .getString(EscjavaPlugin.ESCJAVA_LOCATION_PREFERENCE));
    }
}
