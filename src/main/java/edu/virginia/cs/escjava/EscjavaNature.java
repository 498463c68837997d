/*
 * Adds or removes the ESC/Java nature ID in a project's description and, through configure and
 * deconfigure, the ESC/Java builder command in its build spec. add and remove write the nature
 * list back with setDescription; the platform then calls configure or deconfigure on an instance
 * given the project through setProject.
 */
package edu.virginia.cs.escjava;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The ESC/Java project nature: it adds the ESC/Java builder to its project and removes it again.
 */
public class EscjavaNature implements IProjectNature {

    private IProject project;

    /**
     * @return true when the nature was newly added
     */
    public static boolean add(IProject project) throws CoreException {
        return setNature(project, true);
    }

    public static boolean remove(IProject project) throws CoreException {
        return setNature(project, false);
    }

    private static boolean setNature(IProject project, boolean enabled) throws CoreException {
        IProjectDescription description = project.getDescription();
        // Arrays.asList gives a fixed-size list, so the IDs are copied into an ArrayList that can
        // grow and shrink.
        List natures = new ArrayList(Arrays.asList(description.getNatureIds()));
        // When the nature is already present for add, or absent for remove, nothing is written and
        // false is returned.
        if (natures.contains(EscjavaPlugin.CHECKCLIPSE_NATURE_ID) == enabled) {
            return false;
        }
        if (enabled) {
            natures.add(EscjavaPlugin.CHECKCLIPSE_NATURE_ID);
        } else {
            natures.remove(EscjavaPlugin.CHECKCLIPSE_NATURE_ID);
        }
        description.setNatureIds((String[]) natures.toArray(new String[natures.size()]));
        project.setDescription(description, null);
        return true;
    }

    public void configure() throws CoreException {
        setBuilder(true);
    }

    public void deconfigure() throws CoreException {
        setBuilder(false);
    }

    private void setBuilder(boolean enabled) throws CoreException {
        IProjectDescription description = project.getDescription();
        ICommand[] commands = description.getBuildSpec();
        List kept = new ArrayList();
        for (int i = 0; i < commands.length; i++) {
            // Every command for the ESC/Java builder is dropped first, so configuring twice still
            // leaves exactly one and deconfiguring removes any number.
            if (!commands[i].getBuilderName().equals(EscjavaPlugin.CHECKCLIPSE_BUILDER_ID)) {
                kept.add(commands[i]);
            }
        }
        if (enabled) {
            ICommand command = description.newCommand();
            command.setBuilderName(EscjavaPlugin.CHECKCLIPSE_BUILDER_ID);
            // The builder goes last, after the builders the project already had.
            kept.add(command);
        }
        description.setBuildSpec((ICommand[]) kept.toArray(new ICommand[kept.size()]));
        project.setDescription(description, null);
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
