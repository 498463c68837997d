/*
 * Tests how Checker turns the configured program's output into problem events across files, how it
 * treats error lines and a program that cannot run, and how the property page answers a location
 * with no file. Each listener here is a recorder that puts problems and exceptions into one Vector
 * in firing order.
 */
package edu.virginia.cs.escjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.virginia.cs.escjava.properties.EscjavaPropertyPage;

public class CheckerTest {

    @BeforeClass
    public static void startEclipse() throws Exception {
        EclipseRuntime.start();
    }

    /** A listener that records each problem and each exception. */
    private static AuditListener recorder(final Vector events) {
        // Problems and throwables share one vector, so an index shows the order in which events
        // were fired.
        return new AuditListener() {
            public void auditStarted(AuditEvent event) {}
            public void auditFinished(AuditEvent event) {}
            public void fileStarted(AuditEvent event) {}
            public void fileFinished(AuditEvent event) {}
            public void addError(AuditEvent event) {
                events.add(event);
            }
            public void addException(AuditEvent event, Throwable throwable) {
                events.add(throwable);
            }
        };
    }

    @Test
    public void reportsEachDivisionByAVariableAcrossTwoFiles() throws Exception {
        IProject project = EclipseRuntime.project("checked", new String[] {
            "A.java", "class A {\n  int f(int a, int b) {\n    return a / b + a / 2;\n  }\n}\n",
            "B.java", "class B {\n  int g(int a, int n) {\n    int c = a % n;\n    return c / a;\n  }\n}\n"});
        Vector events = new Vector();
        Checker checker = EscjavaConfiguration.getChecker(project);
        checker.addListener(recorder(events));
        File a = project.getFile("A.java").getLocation().toFile();
        File b = project.getFile("B.java").getLocation().toFile();
        assertEquals(3, checker.process(new File[] {a, b}));

        assertEquals(3, events.size());
        String[] files = {a.getPath(), b.getPath(), b.getPath()};
        int[] lines = {3, 3, 4};
        // Each problem's details are the source line and a line with a caret under the operator.
        String[][] details = {{"    return a / b + a / 2;", "             ^"},
            {"    int c = a % n;", "              ^"}, {"    return c / a;", "             ^"}};
        for (int i = 0; i < 3; i++) {
            AuditEvent event = (AuditEvent) events.get(i);
            assertEquals(files[i], event.getFileName());
            assertEquals(lines[i], event.getLine());
            assertEquals("Possible division by zero (ZeroDiv)", event.getMessage());
            assertEquals(SeverityLevel.WARNING, event.getSeverityLevel());
            assertEquals(Arrays.asList(details[i]), event.getDetailedMessage());
        }
    }

    @Test
    public void errorLinesAreErrorsAndAProgramThatCannotRunIsAnException() throws Exception {
        File program = File.createTempFile("escjava", ".sh");
        // The script prints a problem line for its argument, X.java:7: Error: Cannot parse, then
        // one line that becomes that problem's detail.
        Files.write(program.toPath(), "#!/bin/sh\necho \"$1:7: Error: Cannot parse\"\necho detail\n".getBytes());
        program.setExecutable(true);
        Vector events = new Vector();
        Checker checker = new Checker(program.getPath());
        checker.addListener(recorder(events));
        assertEquals(1, checker.process(new File[] {new File("X.java")}));
        AuditEvent event = (AuditEvent) events.get(0);
        assertEquals(SeverityLevel.ERROR, event.getSeverityLevel());
        assertEquals(7, event.getLine());
        assertEquals("Cannot parse", event.getMessage());
        assertEquals(Arrays.asList(new String[] {"detail"}), event.getDetailedMessage());

        // Without execute permission the process cannot start; process catches the IOException,
        // counts nothing and passes it to addException, so it lands at index 1, after the first
        // run's event.
        program.setExecutable(false);
        assertEquals(0, checker.process(new File[] {new File("X.java")}));
        assertTrue(events.get(1) instanceof IOException);
    }

    @Test
    public void savingThePropertyPageWithNoCheckerAtTheLocationShowsInvalidConfiguration() throws Exception {
        IProject project = EclipseRuntime.project("unconfigured", new String[0]);
        // The location returns to its default and cached checkers are dropped, so the page must
        // make a checker from a location where this test expects no file.
        EscjavaPlugin.getDefault().getPreferenceStore().setToDefault(EscjavaPlugin.ESCJAVA_LOCATION_PREFERENCE);
        EscjavaConfiguration.invalidate();
        try {
            EscjavaPropertyPage page = new EscjavaPropertyPage();
            page.setElement(project);
            page.createControl(EclipseRuntime.start());
            assertFalse(page.performOk());
            assertTrue(page.getErrorMessage(), page.getErrorMessage().startsWith("Invalid Configuration: "));
        } finally {
            // Restores the location set by EclipseRuntime and drops the failed configuration, so
            // later tests in this JVM get a working checker.
            EclipseRuntime.useStub();
        }
    }
}
