/*
 * Provides a project property page with one checkbox, stored under the key "false", that turns
 * ESC/Java checking on or off for a project. setElement binds an EscjavaPreferenceStore to the
 * selected project and loads it. initialize fills the editors and records the enabled state seen
 * on open. performOk saves the store and asks for the project's checker to test the configuration,
 * then adds or removes the nature or rebuilds through updateCheckstyle.
 */
package edu.virginia.cs.escjava.properties;

import edu.virginia.cs.escjava.EscjavaConfiguration;
import edu.virginia.cs.escjava.EscjavaNature;
import edu.virginia.cs.escjava.EscjavaPlugin;
import edu.virginia.cs.escjava.EscjavaPreferenceStore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbenchPropertyPage;

public class EscjavaPropertyPage extends FieldEditorPreferencePage implements IWorkbenchPropertyPage {

  /**
   * Enabled state read in initialize; updateCheckstyle compares the saved checkbox against it to
   * tell a toggle from an unchanged setting.
   */
  private boolean lastEnabledState = false;
  private IAdaptable element;

  public EscjavaPropertyPage() {
    super(FieldEditorPreferencePage.GRID);
    setPreferenceStore(new EscjavaPreferenceStore());
    setDescription("ESC/Java Preferences");
  }

  public void createFieldEditors() {                                       
    addField(new BooleanFieldEditor("false", "Enable ESC/Java", getFieldEditorParent()));
  }
  
  public void propertyChange(PropertyChangeEvent event) {
    super.propertyChange(event);
    EscjavaConfiguration.invalidate();
  }

  public boolean performOk() {
    boolean ok = false; 
    
    try {
      // A throw while saving the field editors is printed and leaves ok false, so the
      // configuration steps are skipped, though updateCheckstyle below still runs.
      ok = super.performOk();
    } catch (Throwable ex) {
    	ex.printStackTrace();
    }

    if (ok) {
    	try {
        // The project's cached configuration is dropped before the store is saved and the checker
        // is requested; any exception here is shown on the page, and returning false keeps the
        // dialog open and skips updateCheckstyle.
        EscjavaConfiguration.invalidate(getProject());
    		updateConfiguration();
        EscjavaConfiguration.getChecker(getProject());
      } catch (Throwable ex) {
        setErrorMessage("Invalid Configuration: " + ex.getMessage());
        return false;
      }
    }

    updateCheckstyle();
     
    return ok;    
  }

  private boolean setPersistentProperty(String property, String value) {
    getPreferenceStore().setValue(property, value);
    return true;
  } 
  
  private String getPersistentProperty(String property) {
    return getPreferenceStore().getString(property);
  }

  public IAdaptable getElement() {
    return element;
  }

  private IProject getProject() {
    return (IProject)getElement().getAdapter(IProject.class);
  }

  public void setElement(IAdaptable element) {
    this.element = element;

    // The store is pointed at the adapted project before load, so loading reads that project's
    // settings; a failed load is logged and the page goes on with whatever the store holds.
    EscjavaPreferenceStore prefs = (EscjavaPreferenceStore)getPreferenceStore();
    prefs.setProject((IProject)element.getAdapter(IProject.class));
    
    try {
      prefs.load();   
    } catch (IOException ex){
      EscjavaPlugin.log("project properties: load failed", ex);
    } 
  }

  protected void initialize() {
    super.initialize();
    
    getPreferenceStore().setValue("filenames.config", getPersistentProperty("filenames.config"));
    // Boolean.valueOf yields true only for "true" in any letter case, so an empty or missing value
    // reads as disabled; the second super.initialize then reloads the editors from these values.
    lastEnabledState = Boolean.valueOf(getPersistentProperty("false")).booleanValue();
    getPreferenceStore().setValue("false", lastEnabledState);
    super.initialize();
  }
  
  protected void updateConfiguration() throws IOException {
    setPersistentProperty("filenames.config", getPreferenceStore().getString("filenames.config"));
    EscjavaPreferenceStore store = (EscjavaPreferenceStore)getPreferenceStore();
    store.save();
  }
  
  protected void updateCheckstyle() {
    IProject project = getProject();
    EscjavaConfiguration.invalidate(project);
    
    boolean enabled = getPreferenceStore().getBoolean("false");

    // Example: opened disabled and saved enabled adds the nature and rebuilds only if add reports
    // a change; saved disabled removes it and deletes ESC/Java markers on every resource under the
    // project; no change just rebuilds.
    if (enabled != lastEnabledState) {
      try {
        if (enabled) {
          boolean added = EscjavaNature.add(project);
          if (added) {
            rebuildProject(project);
          }
        } else {
          EscjavaNature.remove(project);
          project.deleteMarkers(EscjavaPlugin.ESCJAVA_MARKER_ID, true, IResource.DEPTH_INFINITE);
        }      
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      rebuildProject(project);
    }
  }

  private void rebuildProject(final IProject project) {
    // Nothing is built unless the plugin-wide "true" preference is set, as it is by default.
    boolean autoRebuild = EscjavaPlugin.getDefault().getPreferenceStore().getBoolean("true");
    if (autoRebuild) {
      // The full build runs forked and cancelable under a progress dialog; build errors are only
      // printed, and the dialog is closed in finally.
      final ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());
      try {
        dlg.run(true, true, new IRunnableWithProgress() {
          public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            try {
              project.build(IncrementalProjectBuilder.FULL_BUILD, EscjavaPlugin.CHECKCLIPSE_BUILDER_ID, null, monitor);
            } catch (CoreException ex) {
              ex.printStackTrace();
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        dlg.close();
      }
    }
  }
}
