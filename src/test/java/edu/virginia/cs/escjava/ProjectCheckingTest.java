/*
 * Drives the plug-in end to end through its property page on the shared shell: enabling and
 * disabling ESC/Java, the markers each build leaves, the ResultView tree and the file field
 * editor. save ticks the page's check box and presses OK, which the tests expect to set the nature
 * and builder and run a check.
 */
package edu.virginia.cs.escjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.virginia.cs.escjava.properties.EscjavaPropertyPage;
import edu.virginia.cs.escjava.properties.ResourceFileFieldEditor;

public class ProjectCheckingTest {

    private static final String DIVIDES = "class A {\n  int f(int a, int b) {\n    return a / b;\n  }\n}\n";

    private static Shell shell;

    @BeforeClass
    public static void startEclipse() throws Exception {
        shell = EclipseRuntime.start();
    }

    /** Ticks or clears "Enable ESC/Java" on the project's property page and presses OK. */
    private static void save(IProject project, boolean enabled) {
        EscjavaPropertyPage page = new EscjavaPropertyPage();
        page.setElement(project);
        page.createControl(shell);
        ((Button) find(page.getControl(), Button.class)).setSelection(enabled);
        // performOk must report success; the page is disposed so the next save makes a new one.
        assertTrue(page.performOk());
        page.dispose();
    }

    private static Control find(Control control, Class type) {
        // Depth-first, children in order, first match wins; for Button only a check box counts, so
        // push buttons are skipped. Gives null when nothing matches.
        if (type.isInstance(control) && (type != Button.class || (control.getStyle() & SWT.CHECK) != 0)) {
            return control;
        }
        Control[] children = control instanceof Composite ? ((Composite) control).getChildren() : new Control[0];
        for (int i = 0; i < children.length; i++) {
            Control found = find(children[i], type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static IMarker[] markers(IResource resource) throws Exception {
        return resource.findMarkers(EscjavaPlugin.ESCJAVA_MARKER_ID, true, IResource.DEPTH_INFINITE);
    }

    @Test
    public void enablingAddsTheNatureAndBuilderAndMarksEachWarning() throws Exception {
        IProject project = EclipseRuntime.project("enabled", new String[] {"A.java", DIVIDES,
            "B.java", "class B {\n  int g(int n) {\n    return 1 % n;\n  }\n}\n", "C.java", "class C {}\n"});
        save(project, true);

        assertTrue(project.hasNature(EscjavaPlugin.CHECKCLIPSE_NATURE_ID));
        // The project started with no builders, so the ESC/Java builder is the first and only
        // command.
        assertEquals(EscjavaPlugin.CHECKCLIPSE_BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
        assertTrue(project.getFile(".escjava").exists());
        assertTrue(new EscjavaPreferenceStore(project).getBoolean("false"));
        assertEquals(0, markers(project.getFile("C.java")).length);
        IMarker[] markers = markers(project.getFile("B.java"));
        assertEquals(1, markers.length);
        assertEquals("Possible division by zero (ZeroDiv)", markers[0].getAttribute(IMarker.MESSAGE));
        assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
        assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, 0));
        assertEquals(2, markers[0].getAttribute("messagelength", 0));
        assertEquals("    return 1 % n;", markers[0].getAttribute("message0"));
        assertEquals("             ^", markers[0].getAttribute("message1"));
        assertEquals(1, markers(project.getFile("A.java")).length);
    }

    @Test
    public void savingAnEnabledProjectChecksItsFilesAsTheyAreNow() throws Exception {
        IProject project = EclipseRuntime.project("resaved", new String[0]);
        save(project, true);
        // Autobuilding is off, so writing the file alone checks nothing.
        EclipseRuntime.write(project.getFile("A.java"), DIVIDES);
        // The nature is already present here, yet the new file gets its marker, so saving an
        // enabled project checks again.
        save(project, true);
        assertEquals(1, markers(project.getFile("A.java")).length);
    }

    @Test
    public void disablingRemovesTheNatureTheBuilderAndTheMarkers() throws Exception {
        IProject project = EclipseRuntime.project("disabled", new String[] {"A.java", DIVIDES});
        save(project, true);
        save(project, false);
        assertFalse(project.hasNature(EscjavaPlugin.CHECKCLIPSE_NATURE_ID));
        // deconfigure strips every ESC/Java builder command and there were no others, leaving an
        // empty build spec.
        assertEquals(0, project.getDescription().getBuildSpec().length);
        assertEquals(0, markers(project).length);
    }

    @Test
    public void theResultViewListsProjectsMarkersAndDetailsAndTheProblemsOfEachBuild() throws Exception {
        IProject project = EclipseRuntime.project("viewed", new String[] {"A.java", DIVIDES});
        save(project, true);
        ResultView view = new ResultView();
        view.createPartControl(new Composite(shell, SWT.NONE));
        Tree tree = (Tree) find(shell, Tree.class);
        TreeItem item = null;
        for (int i = 0; i < tree.getItemCount(); i++) {
            // Top-level items are projects named by their text; under each are its problems, and
            // under each problem its detail lines.
            if (tree.getItem(i).getText().equals("viewed")) {
                item = tree.getItem(i);
            }
        }
        assertEquals("Possible division by zero (ZeroDiv)", item.getItem(0).getText());
        assertEquals("    return a / b;", item.getItem(0).getItem(0).getText());
        assertEquals("             ^", item.getItem(0).getItem(1).getText());

        int projects = tree.getItemCount();
        save(project, true);
        // Dispatches every pending display event so the view's update is applied before the tree
        // is read.
        while (shell.getDisplay().readAndDispatch()) {
        }
        // The new build adds one top-level item, the problem itself, with its two detail lines as
        // children.
        assertEquals(projects + 1, tree.getItemCount());
        assertEquals("Possible division by zero (ZeroDiv)", tree.getItem(projects).getText());
        assertEquals(2, tree.getItem(projects).getItemCount());
        view.dispose();
        // Disposing the tree's parent takes the view's controls off the shared shell, so later
        // searches of the shell find no old tree.
        tree.getParent().dispose();
    }

    @Test
    public void theFileFieldAcceptsExistingProjectAndExternalFilesAndRejectsAMissingOne() throws Exception {
        IProject project = EclipseRuntime.project("files", new String[] {"A.java", DIVIDES});
        ResourceFileFieldEditor editor = new ResourceFileFieldEditor("file", "File:", new Composite(shell, SWT.NONE), project);
        editor.setStringValue("/files/A.java");
        assertTrue(editor.isValid());
        editor.setStringValue("/files/Missing.java");
        assertFalse(editor.isValid());
        String external = new File("stubs/escjava").getAbsolutePath();
        // A project named like the external file's first folder.
        EclipseRuntime.project(new Path(external).segment(0), new String[0]);
        editor.setStringValue(external);
        // An absolute filesystem path to an existing file stays valid even though its first
        // segment now names a workspace project.
        assertTrue(editor.isValid());
    }
}
