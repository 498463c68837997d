package edu.virginia.cs.escjava;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * A PreferenceStore that loads/saves its contents to a file in the project
 * directory. These preferences override the default preferences.
 */
public class EscjavaPreferenceStore extends PreferenceStore {

    /** The project to whose properties this object refers, if any. */
    private IProject project = null;

    /**
     * Constructs a new PreferenceStore with no project.
     */
    public EscjavaPreferenceStore() {
        // With no project the constructor skips loading; save and load both read the project, so
        // setProject must come first.
        this(null);
    }

    /**
     * Constructs a new PreferenceStore for a certain project.
     * @param project any project
     */
    public EscjavaPreferenceStore(IProject project) {
        setProject(project);

        // attempt to load the preferences
        // failure is not fatal
        if (project != null) {
            try {
                load();
            }
            catch (IOException e) {
                EscjavaPlugin.log("project properties: load failed", e);
            }
        }
    }

    /**
     * Save the current preferences to the project's properties file.
     * @throws IOException if the preferences cannot be saved because of an error
     */
    public void save() throws IOException {
        // Preferences live in the ".escjava" file at the project root.
        IFile file = project.getFile(".escjava");
        ByteArrayOutputStream stream = null;

        // try to save the setting
        try {
            if (!file.exists()) {
                // Creates the file empty first, because setContents below needs an existing file.
                file.create(null, true, null);
            }						

            // save to an in-memory stream first to ensure that the output file
            // is not corrupted by save failure
            stream = new ByteArrayOutputStream();
            super.save(stream, null);
            stream.flush();
            // force=true writes even if the file is out of sync with the file system;
            // keepHistory=false keeps no local history copy.
            file.setContents(new ByteArrayInputStream(stream.toByteArray()),
                             true,
                             false,
                             null);
            stream.close();
            // Nulling the stream tells the finally block it is already closed.
            stream = null;
        }
        catch (CoreException e) {
            // A CoreException is logged and rethrown as IOException, so the caller knows the
            // settings were not stored.
            EscjavaPlugin.log("project properties: save failed", e);
            throw new IOException(".escjava could not be saved: " + e.getLocalizedMessage());
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Load the current project properties or reset properties.  Called
     * internally when the setProject() and load() methods are called.
     * @throws IOException if the preferences cannot be loaded because of an error
     */
    public void load() throws IOException {
        IFile file = project.getFile(".escjava");

        // A missing file is not an error: the store keeps its current values.
        if (file.exists()) {
            InputStream input = null;
            try {
                input = file.getContents();
                super.load(input);
            }
            catch (Throwable e) {
                EscjavaPlugin.log("project properties: load failed", e);
                // Any failure, including runtime errors, is logged and rethrown as IOException, so
                // callers deal with one type.
                throw new IOException(".checkclipse could not be loaded: "
                                      + e.getLocalizedMessage());
            }
            finally {
                // The input is closed whether the load succeeds or fails.
                if (input != null) {
                    input.close();
                }
            }
        }
    }

    /**
     * Sets the project whose properties this object accesses.
     * Does not load the properties.
     * @param project any project
     */
    public void setProject(IProject project) {
        this.project = project;
    }

}
