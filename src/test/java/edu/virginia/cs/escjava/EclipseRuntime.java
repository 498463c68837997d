/*
 * Boots an Equinox framework inside the test JVM from bundles on the class path and the plug-in's
 * target/classes, then gives the tests a shared shell, new workspace projects and files. start
 * runs once per JVM and must come before the other methods, which need the workspace and the
 * plug-in.
 */
package edu.virginia.cs.escjava;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the Eclipse runtime once in this JVM from the bundles on the class path, with the
 * plug-in's bundle from target/classes, and makes workspace projects for the tests.
 */
public final class EclipseRuntime {

    /** The bundles, in the order they start; each names a part of its jar's path. */
    private static final String[] BUNDLES = {"/equinox/registry/", "/equinox/preferences/",
        "/core/jobs/", "/core/contenttype/", "/core/runtime/3", "/update/configurator/",
        "/runtime/compatibility/", "/core/expressions/", "/core/filesystem/", "/core/resources/",
        "/core/commands/", "/eclipse/swt/", "/eclipse/jface/3", "/ibm/icu/", "/eclipse/text/",
        "/jface/text/", "/eclipse/help/", "/ui/workbench/", "/eclipse/ui/3", "/ui/views/",
        "/ui/forms/", "/update/core/", "/update/ui/", "/ui/ide/", "target/classes"};

    /**
     * Non-null once the runtime is up; start then returns it instead of booting again.
     */
    private static Shell shell;

    private EclipseRuntime() {
    }

    /** Starts the runtime, turns autobuilding off and points the preference at stubs/escjava. */
    public static synchronized Shell start() throws Exception {
        if (shell != null) {
            return shell;
        }
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        // Equinox common starts first, at start level 2; each entry of BUNDLES follows with
        // @start, in array order.
        StringBuffer bundles = new StringBuffer(find(classPath, "/equinox/common/") + "@2:start");
        for (int i = 0; i < BUNDLES.length; i++) {
            bundles.append(",").append(find(classPath, BUNDLES[i])).append("@start");
        }
        // The SWT platform fragment has no @start, since an OSGi fragment attaches to its host and
        // is never started itself.
        bundles.append(",").append(find(classPath, "/swt/gtk/linux/"));
        // A new temporary folder holds the configuration and workspace areas, so each JVM starts
        // with empty state.
        File area = Files.createTempDirectory("escjava").toFile();
        File profile = new File(area, "JavaSE-1.6.profile");
        Files.copy(EclipseStarter.class.getResourceAsStream("/JavaSE-1.6.profile"), profile.toPath());
        Map properties = new HashMap();
        properties.put("osgi.bundles", bundles.toString());
        properties.put("osgi.java.profile", profile.toURI().toString());
        // With the application loader as parent and boot delegation for every package, bundles can
        // load classes from the test class path, such as JUnit's.
        properties.put("osgi.parentClassloader", "app");
        properties.put("org.osgi.framework.bootdelegation", "*");
        // No application runs, and the framework stays up after startup returns so the tests can
        // use it.
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        properties.put("osgi.clean", "true");
        properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        EclipseStarter.setInitialProperties(properties);
        EclipseStarter.startup(new String[] {"-ws", "gtk", "-os", "linux", "-arch", "x86_64"}, null);
        IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
        // With autobuilding off, the builder runs only when a build is requested, not each time a
        // test writes a file.
        description.setAutoBuilding(false);
        ResourcesPlugin.getWorkspace().setDescription(description);
        useStub();
        shell = new Shell(new Display());
        return shell;
    }

    /** Points the ESC/Java location preference at the stand-in. */
    public static void useStub() {
        // The path is resolved against the working directory; invalidating drops checkers made
        // from the earlier location.
        EscjavaPlugin.getDefault().getPreferenceStore().setValue(
            EscjavaPlugin.ESCJAVA_LOCATION_PREFERENCE, new File("stubs/escjava").getAbsolutePath());
        EscjavaConfiguration.invalidate();
    }

    private static String find(String[] classPath, String part) {
        for (int i = 0; i < classPath.length; i++) {
            // Separators become '/' so parts match on any platform; the first matching entry wins,
            // and the reference: URL makes the framework use that jar or folder in place.
            if (classPath[i].replace(File.separatorChar, '/').contains(part)) {
                return "reference:" + new File(classPath[i]).toURI();
            }
        }
        throw new IllegalStateException("not on the class path: " + part);
    }

    /** A new open project holding the given files, as name then contents. */
    public static IProject project(String name, String[] files) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        // Names and contents alternate, so an odd-length array fails on its last name.
        for (int i = 0; i < files.length; i += 2) {
            write(project.getFile(files[i]), files[i + 1]);
        }
        return project;
    }

    public static void write(IFile file, String contents) throws Exception {
        file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
    }
}
