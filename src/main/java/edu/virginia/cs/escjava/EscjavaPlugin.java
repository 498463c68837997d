package edu.virginia.cs.escjava;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class EscjavaPlugin extends AbstractUIPlugin {

	// The shared instance.
	private static EscjavaPlugin plugin;

	// Resource bundle.
	private ResourceBundle resourceBundle;

	/** Name of the preference for the escjava location parameter. */
	public static final String ESCJAVA_LOCATION_PREFERENCE = "escjava_loc";
	public static final String DEFAULT_ESCJAVA_LOCATION = "C:\\Program Files\\Java\\escjava\\bin\\escjava.bat";
	public static final String CHECKCLIPSE_ID = "edu.virginia.cs.escjava";
	/**
	 * This and ESCJAVA_MARKER_ID both resolve to "edu.virginia.cs.escjava.EscjavaMarker", so they
	 * name the same marker type.
	 */
	public static final String CHECKCLIPSE_MARKER_ID = CHECKCLIPSE_ID
			+ ".EscjavaMarker";
	public static final String ESCJAVA_MARKER_ID = CHECKCLIPSE_ID
			+ ".EscjavaMarker";
	public static final String CHECKCLIPSE_BUILDER_ID = CHECKCLIPSE_ID
			+ ".EscjavaBuilder";
	public static final String CHECKCLIPSE_NATURE_ID = CHECKCLIPSE_ID
			+ ".EscjavaNature";

	/**
	 * The constructor.
	 */
	public EscjavaPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		// getDefault returns this stored instance, and returns null until this constructor has
		// run.
		plugin = this;
		try {
			resourceBundle = ResourceBundle
					.getBundle("edu.virginia.cs.escjava.escjavaPluginResources");
		} catch (MissingResourceException x) {
			// A missing bundle is not fatal; getResourceString then hands back keys unchanged.
			resourceBundle = null;
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static EscjavaPlugin getDefault() {
		return plugin;
	}

	/**
	 * Get the currently active IWorkspace.
	 * 
	 * @see org.eclipse.core.resources.ResourcesPlugin#getWorkspace()
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#initializeDefaultPreferences(org.eclipse.jface.preference.IPreferenceStore)
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		// Default executable path, used until the user sets the location on the preference page.
		store.setDefault(ESCJAVA_LOCATION_PREFERENCE, DEFAULT_ESCJAVA_LOCATION);
		// Saving the preference or property page rebuilds unless this is turned off.
		store.setDefault("true", true);
	}
	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not
	 * found.
	 */
	public static String getResourceString(String key) {
		// Falls back to the key itself both when there is no bundle and when the key is absent, so
		// a missing translation shows the key instead of failing.
		ResourceBundle bundle = EscjavaPlugin.getDefault().getResourceBundle();
		if (bundle == null) {
			return key;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/* Logging functions */

	public static void log(String message, int severity) {
		// Status code 999 marks plain messages; the Throwable overloads use 888 and 777, so a log
		// entry shows which overload wrote it.
		IStatus s = new Status(severity, getDefault().getDescriptor()
				.getUniqueIdentifier(), 999, message, null);
		getDefault().getLog().log(s);
	}

	public static void log(Throwable ex) {
		IStatus s = new Status(IStatus.ERROR, getDefault().getDescriptor()
				.getUniqueIdentifier(), 888, ex.getLocalizedMessage(), ex);
		getDefault().getLog().log(s);
	}

	public static void log(String message, Throwable ex) {
		IStatus s = new Status(IStatus.ERROR, getDefault().getDescriptor()
				.getUniqueIdentifier(), 777, message, ex);
		getDefault().getLog().log(s);
	}

}
