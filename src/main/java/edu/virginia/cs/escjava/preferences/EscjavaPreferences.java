/*
 * Preference page that edits the ESC/Java executable location in the plugin's preference store.
 * Each field change invalidates the cached configuration. On OK the values are stored, the global
 * checker is destroyed, and all projects are fully rebuilt when the boolean preference under the
 * key "true" is set.
 */
package edu.virginia.cs.escjava.preferences;

import edu.virginia.cs.escjava.Checker;
import edu.virginia.cs.escjava.EscjavaConfiguration;
import edu.virginia.cs.escjava.EscjavaPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference pages for ESC/Java settings
 */
public class EscjavaPreferences
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	public EscjavaPreferences() {
		super(GRID);
		setPreferenceStore(EscjavaPlugin.getDefault().getPreferenceStore());
		setDescription("ESC/Java Preferences");
		// The body is empty; the location default is set by the plugin's
		// initializeDefaultPreferences.
		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	/**
	 * Creates fields editors for each preference.
	 */
	public void createFieldEditors() {
		// The true argument makes the editor require an absolute file path.
		addField(
			new FileFieldEditor(
				EscjavaPlugin.ESCJAVA_LOCATION_PREFERENCE,
				"ESC/Java Executable Location:",
				true,
				getFieldEditorParent()));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(EscjavaPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Invalidates the cached configuration when a preference changes.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// This runs on every field change, before OK is pressed, so the configuration is rebuilt
		// on its next use.
		EscjavaConfiguration.invalidate();
	}

	/**
	 * Destroys the global checker to validate the new configuration and
	 * rebuilds all projects.
	 */
	public boolean performOk() {
		// The values are stored first, so the checker is discarded only once they are saved.
		boolean ok = super.performOk();
		if (ok) {
			try {
				Checker checker = EscjavaConfiguration.getGlobalChecker();
				checker.destroy();
				this.rebuildAll();
			} catch (Exception e) {
				// Only failures from getting or destroying the checker end up here. The page stays
				// open showing the message, because rebuildAll catches its own exceptions.
				this.setErrorMessage(
					"Invalid Configuration: " + e.getMessage());
				return false;
			}
		}
		return ok;
	}

	private void rebuildAll() {
		IPreferenceStore store =
			EscjavaPlugin.getDefault().getPreferenceStore();
		// Rebuild runs only when the boolean preference stored under the key "true" is set; the
		// plugin sets it by default.
		boolean autoRebuild = store.getBoolean("true");
		if (autoRebuild) {
			ProgressMonitorDialog dlg =
				new ProgressMonitorDialog(getShell());
			try {
				// Forked and cancelable, the build runs off the UI thread; passing the dialog's
				// monitor lets Cancel reach the workspace build.
				dlg.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
						try {
							ResourcesPlugin.getWorkspace().build(
								IncrementalProjectBuilder.FULL_BUILD,
								monitor);
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				// A failed or cancelled rebuild is only printed, and performOk still returns true.
				e.printStackTrace();
			} finally {
				dlg.close();
			}
		}
	}

}
