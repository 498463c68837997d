/*
 * Checks that starting the runtime activates the plug-in's bundle, creates its plug-in instance
 * and registers the default ESC/Java location.
 */
package edu.virginia.cs.escjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginTest {

    @BeforeClass
    public static void startEclipse() throws Exception {
        EclipseRuntime.start();
    }

    @Test
    public void eclipseCreatesThePluginFromItsPluginXml() {
        assertEquals(Bundle.ACTIVE, Platform.getBundle(EscjavaPlugin.CHECKCLIPSE_ID).getState());
        assertNotNull(EscjavaPlugin.getDefault());
        // The default is compared, not the current value, since EclipseRuntime overwrites the
        // current one.
        assertEquals(EscjavaPlugin.DEFAULT_ESCJAVA_LOCATION, EscjavaPlugin.getDefault().getPreferenceStore()
            .getDefaultString(EscjavaPlugin.ESCJAVA_LOCATION_PREFERENCE));
    }
}
