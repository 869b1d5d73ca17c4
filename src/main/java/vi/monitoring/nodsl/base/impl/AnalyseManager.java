/*
 * Tracks at most one open measurement per manager. execWithRegisteredAnalyser opens a wrapper
 * holding a fresh Analyser whose global timer runs under the given key; its close stops the timer,
 * logs the formatted data and clears the registration. While a wrapper is open, getAnalyser hands
 * out its Analyser, otherwise a shared dummy, so callers can record values without checking first.
 * User and domain set beforehand are copied into each new measurement.
 */
package vi.monitoring.nodsl.base.impl;

import aquintos.log.Log;

import java.text.SimpleDateFormat;

import org.osgi.service.component.annotations.Component;

import vi.monitoring.nodsl.base.AnalyserMeasurementAutoClosable;
import vi.monitoring.nodsl.base.DummyAnalyser;
import vi.monitoring.nodsl.base.DummyAnalyserMeasurementAutoClosable;
import vi.monitoring.nodsl.base.IAnalyseManager;
import vi.monitoring.nodsl.base.IAnalyser;
import vi.monitoring.nodsl.base.format.IAnalyserFormatter;
import vi.monitoring.nodsl.base.impl.format.PmonAnalyserFormatter;

/**
 * 
 * Verwaltet globale Analysezugriffe
 * 
 * 
 */
@Component
public class AnalyseManager implements IAnalyseManager {

	
	/**
	 * Read once when the class loads. Boolean.valueOf yields true only for "true" in any case, so
	 * a missing property enables analysis and any other value, such as "yes", disables it.
	 */
	protected static final boolean ANALYSE_ENABLED = Boolean.valueOf(System.getProperty("enableAnalysis", "true")); //$NON-NLS-1$ //$NON-NLS-2$

	
	/**
	 * General time stamp pattern.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yy/MM/dd kk:mm:ss");

	
	/**
	 * Currently registered analyser
	 */
	private AnalyserMeasurementAutoClosable _registeredAnalyser;

	/**
	 * Formatter whose purpose is to convert analysis data into readable strings.
	 */
	private IAnalyserFormatter _formatter = new PmonAnalyserFormatter();
	
	/**
	 * Aktueller Benutzername
	 */
	private String _user;

	/**
	 * Aktueller Modellname
	 */
	private String _domain;

	public AnalyserMeasurementAutoClosable execWithRegisteredAnalyser() {
		return execWithRegisteredAnalyser(_formatter, "clientDuration"); //$NON-NLS-1$
	}
	
	public AnalyserMeasurementAutoClosable execWithRegisteredAnalyser(String key) {
		return execWithRegisteredAnalyser(_formatter, key);
	}

	public AnalyserMeasurementAutoClosable execWithRegisteredAnalyser(final IAnalyserFormatter formatter, final String key) {
		// A measurement is already open, so a nested call gets the dummy and only the outer
		// wrapper stops the timer and logs.
		if (_registeredAnalyser != null) {
			// Bereits erzeugt --> Dummy erzeugen
			return DummyAnalyserMeasurementAutoClosable.INSTANCE;
		}

		_registeredAnalyser = new AnalyserMeasurementAutoClosable() {
			
			private IAnalyser _analyser;
			
			{
				// When disabled, no Analyser is made, but the assignment above still registers the
				// wrapper. So hasAnalyser stays true until close, while getAnalyser falls back to
				// the dummy.
				if (isEnabled()) {
					_analyser = new Analyser();
					_analyser.getGlobalSamplingPoint().startTimer(key);
					_registeredAnalyser = this;
					
					// Copied at open time, so a later setCurrentUser or setCurrentDomain does not
					// reach a running measurement. Analyser copies these two keys into each PMON
					// sampling point as User and Model.
					if (_user != null && !_user.isEmpty()) {
						_analyser.getGlobalSamplingPoint().setValue("accountName", _user); //$NON-NLS-1$
					}

					if (_domain != null && !_domain.isEmpty()) {
						_analyser.getGlobalSamplingPoint().setValue("domainName", _domain); //$NON-NLS-1$
					}
				}
			}
			
			// Nulling _analyser makes a second close skip the stop and the log. Clearing the
			// registration lets the next call open a new measurement.
			public void close() {
				if (_analyser != null) {
					_analyser.getGlobalSamplingPoint().stopTimer(key);
					printUpdateAnalysis(_analyser, formatter);
					_analyser = null;
				}
				_registeredAnalyser = null;
			}

			@Override
			public IAnalyser getAnalyser() {
				return _analyser;
			}
		};

		return _registeredAnalyser;
	}

	public IAnalyser getAnalyser() {
		IAnalyser analyser = createDummyAnalyser();
		if (_registeredAnalyser != null) {
			IAnalyser regAnalyser = _registeredAnalyser.getAnalyser();
			if (regAnalyser != null) {
				analyser = regAnalyser;
			}
		}
		return analyser;
	}

	private void printUpdateAnalysis(IAnalyser registeredAnalyser, IAnalyserFormatter formatter) {
		// Aktualisieren
		final String formattedAnalyserData = formatter.format(registeredAnalyser.getData());
		if (formattedAnalyserData != null && formattedAnalyserData.length() > 0) {
			Log.printInfoText(formattedAnalyserData);
		}
	}

	/**
	 * Dummy-Analyser
	 */
	private IAnalyser createDummyAnalyser() {
		return DummyAnalyser.INSTANCE;
	}

	public boolean isEnabled() {
		return ANALYSE_ENABLED;
	}

	public boolean hasAnalyser() {
		if (_registeredAnalyser != null) {
			return true;
		}
		return false;
	}

	public void setCurrentUser(String user) {
		_user = user;
	}

	public void setCurrentDomain(String domain) {
		_domain = domain;
	}
}
