/*
 * Plug-in activator that exposes the started instance through getDefault, which returns null
 * before start and after stop.
 */
package vi.monitoring.nodsl.base.impl;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator des Monitoring-Plug-ins
 */
public class MonitoringActivator extends Plugin {

	/**
	 * Gestartete Instanz
	 */
	private static MonitoringActivator _plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so getDefault never hands out a half-started
		// plug-in.
		_plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		_plugin = null;
		super.stop(context);
	}

	public static MonitoringActivator getDefault() {
		return _plugin;
	}
}
