/*
 * Stand-in for the maker's utility library aquintos.utilities (not served by any registry):
 * gets an OSGi service through the bundle of the using class and ungets it on close.
 */
package aquintos.utilities.service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class MandatoryOSGiServiceUse<T> implements IShortTermedServiceUse<T> {

	private final BundleContext _context;
	private final ServiceReference<T> _reference;
	private final T _service;

	/**
	 * @throws IllegalStateException when no such service is registered (it is mandatory)
	 */
	public MandatoryOSGiServiceUse(Class<?> user, Class<T> service) {
		_context = FrameworkUtil.getBundle(user).getBundleContext();
		_reference = _context.getServiceReference(service);
		_service = _reference != null ? _context.getService(_reference) : null;
		if (_service == null) {
			throw new IllegalStateException("Mandatory service not available: " + service.getName()); //$NON-NLS-1$
		}
	}

	@Override
	public T getService() {
		return _service;
	}

	@Override
	public void close() {
		_context.ungetService(_reference);
	}
}
