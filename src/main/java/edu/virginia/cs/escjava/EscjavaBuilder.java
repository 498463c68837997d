/*
 * Runs the project's cached checker over all .java files in the project and turns each reported
 * problem into an ESC/Java marker. The builder listens to the checker only during one process
 * call; each addError callback marks the matching file and forwards the event to LISTENERS.
 */
package edu.virginia.cs.escjava;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Checks every Java file of its project with the project's checker and makes each reported
 * problem a marker on its file.
 */
public class EscjavaBuilder extends IncrementalProjectBuilder implements AuditListener {

    /** Listeners, such as an open ResultView, that receive the problems of every build too. */
    static final List LISTENERS = new CopyOnWriteArrayList();

    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();
        // Old markers are deleted first, at any depth, so a file whose problems are gone ends the
        // build with none.
        project.deleteMarkers(EscjavaPlugin.ESCJAVA_MARKER_ID, true, IResource.DEPTH_INFINITE);
        final List files = new ArrayList();
        project.accept(new IResourceVisitor() {
            public boolean visit(IResource resource) {
                // The visitor returns true for every resource so it descends into all folders,
                // collecting each java file as a filesystem file.
                if (resource.getType() == IResource.FILE && "java".equals(resource.getFileExtension())) {
                    files.add(resource.getLocation().toFile());
                }
                return true;
            }
        });
        try {
            Checker checker = EscjavaConfiguration.getChecker(project);
            checker.addListener(this);
            try {
                checker.process((File[]) files.toArray(new File[files.size()]));
            } finally {
                // EscjavaConfiguration caches the checker per project, so the builder detaches
                // even on failure; otherwise the next build would attach it twice and mark each
                // problem twice.
                checker.removeListener(this);
            }
        } catch (IOException e) {
            // An IOException means no checker could be made, such as no file at the configured
            // location; it fails the build.
            throw new CoreException(new Status(IStatus.ERROR, EscjavaPlugin.CHECKCLIPSE_ID, 0, e.getMessage(), e));
        }
        return null;
    }

    /**
     * Marks the reported file, or the project when the file is outside the workspace.
     */
    public void addError(AuditEvent event) {
        // getFileForLocation maps the reported path back to a workspace file, or gives null when
        // it lies outside the workspace.
        IResource resource = getProject().getWorkspace().getRoot().getFileForLocation(new Path(event.getFileName()));
        try {
            IMarker marker = (resource != null ? resource : getProject()).createMarker(EscjavaPlugin.ESCJAVA_MARKER_ID);
            marker.setAttribute(IMarker.MESSAGE, event.getMessage());
            marker.setAttribute(IMarker.LINE_NUMBER, event.getLine());
            marker.setAttribute(IMarker.SEVERITY, event.getSeverityLevel() == SeverityLevel.ERROR
                ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
            Vector details = event.getDetailedMessage();
            // A marker attribute holds one value, so two detail lines become messagelength 2,
            // message0 and message1.
            marker.setAttribute("messagelength", details.size());
            for (int k = 0; k < details.size(); k++) {
                marker.setAttribute("message" + k, details.get(k));
            }
        } catch (CoreException e) {
            // A failed marker is only logged, so the listeners below still get this event and
            // later events still arrive.
            EscjavaPlugin.log(e);
        }
        for (Iterator it = LISTENERS.iterator(); it.hasNext();) {
            ((AuditListener) it.next()).addError(event);
        }
    }

    public void addException(AuditEvent event, Throwable throwable) {
        EscjavaPlugin.log("ESC/Java could not check " + event.getFileName(), throwable);
    }

    public void auditStarted(AuditEvent event) {}

    public void auditFinished(AuditEvent event) {}

    public void fileStarted(AuditEvent event) {}

    public void fileFinished(AuditEvent event) {}
}
