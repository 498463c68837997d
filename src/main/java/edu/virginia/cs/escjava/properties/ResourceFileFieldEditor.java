/*
 * Lets the user enter or pick a file for a project either as a workspace path or as a file-system
 * path. changePressed and checkState both first map the typed text through the workspace root to a
 * location on disk, keeping the text as typed when that fails or names no existing file.
 * changePressed then opens a file dialog at the project directory and returns a workspace path
 * when the chosen file lies in the workspace, while checkState accepts only an existing regular
 * file.
 */
package edu.virginia.cs.escjava.properties;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class ResourceFileFieldEditor extends FileFieldEditor {
  private String[] extensions = null;
  private IProject project;
  
  public ResourceFileFieldEditor() {
    super();
  }
  
  public ResourceFileFieldEditor(String name, String labelText, Composite parent, IProject project) {
    super(name, labelText, parent);
    this.project = project;
    // Validating on each keystroke runs checkState as the user types, so the error message tracks
    // the text.
    setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
  }

  protected String changePressed() {
    String relativePath = getTextControl().getText();

    String absolutePath = relativePath;
    try {
      // Example: "/proj/conf.txt" is read as a workspace full path and replaced by its disk
      // location when that file exists.
      IFile internalFile = project.getWorkspace().getRoot().getFile(new Path(relativePath));
      IPath absoluteIPath = internalFile.getLocation();
      absolutePath = absoluteIPath.toOSString();
      // A path that names no file in the workspace is a file-system path, kept as typed.
      if (!new File(absolutePath).exists())
        absolutePath = relativePath;
    } catch (Exception e) {
      // fall back to the path as entered
      absolutePath = relativePath;
    }
    
    File startingFile = new File(absolutePath);

    // A missing file gives the dialog no preset name rather than one that cannot be found.
    if (!startingFile.exists()) {
      startingFile = null;
    }

    File file = getFile(startingFile);

    if (file == null) {
      return null;
    }

    IPath path = new Path(file.getAbsolutePath());

    // getFileForLocation gives null for a file outside the workspace, which is then returned as
    // its absolute path in IPath's slash form.
    IFile resourceFile = project.getWorkspace().getRoot().getFileForLocation(path);
    if(resourceFile!=null)
      return resourceFile.getFullPath().toString();
      
    return path.toString();
  }

  private File getFile(File startingDirectory) {
    FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
    if (startingDirectory != null) {
      dialog.setFileName(startingDirectory.getPath());
    }
    if (extensions != null) {
      dialog.setFilterExtensions(extensions);
    }
    
    // The dialog starts in the project's directory whatever starting file is given.
    String filterPath = project.getLocation().toOSString();
    dialog.setFilterPath(filterPath);
    String file = dialog.open();
    if (file != null) {
      file = file.trim();
      // A cancelled dialog returns null and a blank name is treated the same way, so changePressed
      // leaves the field unchanged.
      if (file.length() > 0)
        return new File(file);
    }

    return null;
  }

  protected boolean checkState() {
    String msg = null;

    String relativePath = getTextControl().getText();
        
    String absolutePath = relativePath;
    try {
      IFile internalFile = project.getWorkspace().getRoot().getFile(new Path(relativePath));
      IPath absoluteIPath = internalFile.getLocation();
      absolutePath = absoluteIPath.toOSString();
      // A path that names no file in the workspace is a file-system path, kept as typed.
      if (!new File(absolutePath).exists())
        absolutePath = relativePath;
    } catch (Exception e) {
      // fall back to the path as entered
      absolutePath = relativePath;
    }
    
    String path = absolutePath;
    if (path != null) {
      path = path.trim();
    } else {
      path = "";//$NON-NLS-1$
    }
    // An empty path fails only when empty is disallowed; any other path must name an existing
    // regular file, so a directory is rejected.
    if (path.length() == 0) {
      if (!isEmptyStringAllowed())
        msg = getErrorMessage();
    } else {
      File file = new File(path);
      if (!file.isFile())
        msg = getErrorMessage();
    }

    if (msg != null) { // error
      showErrorMessage(msg);
      return false;
    }

    // OK!
    clearErrorMessage();
    return true;
  }
  
  public void setFileExtensions(String[] extensions) {
    this.extensions = extensions;
  }
}
