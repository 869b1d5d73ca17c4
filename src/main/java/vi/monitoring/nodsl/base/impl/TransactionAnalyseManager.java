package vi.monitoring.nodsl.base.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.GlobalAnalyserSamplingPoint;
import vi.monitoring.nodsl.base.IPmonAutoClosable;
import vi.monitoring.nodsl.base.ITransactionAnalyseManager;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Keeps a list of analysers and an id-to-analyser map, plus one analyser registered per thread,
 * which is null when no analyser is registered.
 */
@Component
public class TransactionAnalyseManager implements ITransactionAnalyseManager {
	public static final String ENABLE_ANALYSE_SERVLET_FLAG = "enableAnalyseServlet";

	/**
	 * Stands in when no analyser is registered on the thread. Every call is a no-op, getData and
	 * getOutput return null, and isInitialized is always false.
	 */
	private enum DummyTransactionAnalyser implements ITransactionAnalyser {
		INSTANCE;

		GlobalAnalyserSamplingPoint _globalAnalyserSamplingPoint = new GlobalAnalyserSamplingPoint();

		@Override
		public GlobalAnalyserSamplingPoint getGlobalSamplingPoint() {
			return _globalAnalyserSamplingPoint;
		}

		public AnalyserSamplingPointAutoClosable measure(String key) {
			return AnalyserSamplingPointAutoClosable.NULL_CLOSABLE;
		}

		public AnalyserSamplingPointAutoClosable measure(PmonConstants.SamplingPoint key) {
			return AnalyserSamplingPointAutoClosable.NULL_CLOSABLE;
		}

		public AnalyserSamplingPointAutoClosable measureVolatile(PmonConstants.SamplingPoint key) {
			return AnalyserSamplingPointAutoClosable.NULL_CLOSABLE;
		}

		@Override
		public boolean isError() {
			return false;
		}

		public void setError(String errorString) {
		}

		public String getId() {
			return null;
		}

		@Override
		public void setId(String guid) {
		}

		@Override
		public AnalyserData getData() {
			return null;
		}

		public void addValues(AnalyserData analyserData) {
		}

		@Override
		public void init(String transactionName, String transactionId, String domainName, String accountName) {
		}

		@Override
		public boolean isInitialized() {
			return false;
		}

		public ITransactionAnalyseOutput getOutput() {
			return null;
		}

		@Override
		public void writeToOutput() {
		}
	}

	/**
	 * This is read once when the class loads and defaults to true. Any value other than "true"
	 * (ignoring case) turns analysing off.
	 */
	public static final boolean ANALYSE_ENABLED = Boolean.valueOf(System.getProperty(ENABLE_ANALYSE_SERVLET_FLAG, "true"));

	/**
	 * Beyond this count the oldest analysers leave the list, so the list stays bounded.
	 */
	static final int MAX_ANALYSERS = 10000;
	private LinkedList<ITransactionAnalyser> _analysers = new LinkedList<ITransactionAnalyser>();
	private Map<String, ITransactionAnalyser> _idToAnalyser = new HashMap<String, ITransactionAnalyser>();

	/**
	 * Each thread has its own registered analyser, so concurrent transactions on different threads
	 * do not share timers or data.
	 */
	private ThreadLocal<ITransactionAnalyser> _registeredAnalysers = new ThreadLocal<>();
	private AnalyseLogger _logger = new AnalyseLogger();

	/**
	 * The logger is started here, so it runs from construction until the component is deactivated.
	 */
	public TransactionAnalyseManager() {
		_logger.start();
	}

	/**
	 * Stops the logger, which closes its file. A new component instance starts its own logger.
	 */
	@Deactivate
	void deactivate() {
		_logger.interrupt();
	}

	/**
	 * The work runs in the instance initializer, so the analyser is set up and indexed as soon as
	 * the closable is created, not when it is closed.
	 */
	public IPmonAutoClosable runTransactionWithAnalyser(String transactionName, final String transactionID,
			String domainName, String accountName) {
		return new IPmonAutoClosable() {
			{
				ITransactionAnalyser registeredAnalyser = getRegisteredAnalyser();
				// Init runs only once per analyser. A nested call keeps the names from the first
				// transaction.
				if (!registeredAnalyser.isInitialized()) {
					registeredAnalyser.init(transactionName, transactionID, domainName, accountName);
				}
				// Mark the current analyser with the transaction id. The dummy is not listed.
				if (registeredAnalyser != createDummyAnalyser()) {
					addAnalyser(registeredAnalyser, transactionID);
				}
			}

			// Only the id mapping is removed. The analyser stays in the analyser list after close.
			public void close() {
				removeAnalyser(transactionID);
			}
		};
	}

	/**
	 * New analysers go to the front, so getAnalysers lists the most recent first, and the oldest
	 * drops off the end beyond MAX_ANALYSERS. A duplicate id replaces the earlier map entry. The
	 * list and map are shared by all request threads, so they are only used under this lock.
	 */
	private synchronized void addAnalyser(ITransactionAnalyser analyser, String id) {
		analyser.setId(id);
		_analysers.addFirst(analyser);
		if (_analysers.size() > MAX_ANALYSERS) {
			_analysers.removeLast();
		}
		_idToAnalyser.put(id, analyser);
	}

	private synchronized void removeAnalyser(String id) {
		_idToAnalyser.remove(id);
	}

	public synchronized List<ITransactionAnalyser> getAnalysers() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<ITransactionAnalyser>(_analysers);
	}

	public synchronized ITransactionAnalyser getAnalyser(String id) {
		ITransactionAnalyser analyser = _idToAnalyser.get(id);
		// An unknown or already removed id falls back to this thread's registered analyser, or to
		// the dummy.
		if (analyser == null) {
			return getRegisteredAnalyser();
		}
		return analyser;
	}

	public IPmonAutoClosable execWithRegisteredAnalyser(String key) {
		return execWithRegisteredAnalyser(key, createAnalyseOutput());
	}

	/**
	 * Makes a current registered analyse with registration of the default output.
	 * <p>
	 * If analysing is disabled no analyser will be registered.
	 * </p>
	 */
	public IPmonAutoClosable execWithRegisteredAnalyser() {
		return execWithRegisteredAnalyser("duration", createAnalyseOutput());
	}

	public IPmonAutoClosable execWithRegisteredAnalyser(ITransactionAnalyseOutput output) {
		return execWithRegisteredAnalyser("duration", output);
	}

	/**
	 * Makes a current registered analyser with given output.
	 * <p>
	 * If analysing is disabled no analyser will be registered.
	 * </p>
	 */
	public IPmonAutoClosable execWithRegisteredAnalyser(final String key, final ITransactionAnalyseOutput output) {
		// The constructor registers and starts the timer. Close stops it under the same key,
		// writes the output and unregisters. When analysing is disabled, both do nothing.
		return new IPmonAutoClosable() {

			{
				if (isEnabled()) {
					ITransactionAnalyser analyser = new TransactionAnalyser(output);
					// This replaces any analyser already registered on the thread, so nested calls
					// are not stacked. The inner close removes the registration for the outer one
					// too.
					_registeredAnalysers.set(analyser);
					analyser.getGlobalSamplingPoint().startTimer(key);
				}
			}

			public void close() {
				ITransactionAnalyser analyser = _registeredAnalysers.get();
				if (analyser != null) {
					analyser.getGlobalSamplingPoint().stopTimer(key);
					analyser.writeToOutput();
					_registeredAnalysers.remove();
				}
			}
		};
	}

	public ITransactionAnalyser getRegisteredAnalyser() {
		ITransactionAnalyser iAnalyser = _registeredAnalysers.get();
		if (iAnalyser == null) {
			// No registered analyser: return a dummy analyser which does nothing.
			return createDummyAnalyser();
		}
		return iAnalyser;
	}

	private ITransactionAnalyseOutput createAnalyseOutput() {
		MultiOutput.TransactionAnalyseOutputDelegate statisticsCsvOutput = new MultiOutput.TransactionAnalyseOutputDelegate(
				(ITransactionAnalyser analyser) -> {
					// The CSV logger is written only if the global sampling point holds values.
					return analyser.getGlobalSamplingPoint().containsValues();
				}, _logger);

		MultiOutput.TransactionAnalyseOutputDelegate pmonLogOutput = new MultiOutput.TransactionAnalyseOutputDelegate(
				(ITransactionAnalyser analyser) -> {
					// The server log is written only if at least one sampling point key asks to be
					// added to it.
					return analyser.getData().getSamplingPointData().stream()
							.anyMatch((AnalyserSamplingPointData samplingPoint) -> samplingPoint.getKey()
									.addToServerlog());
				}, new PmonAnalyserLogOutput());

		// The StatisticsCsvOutput will not be triggered if no samplings have taken.
		return new MultiOutput(statisticsCsvOutput, pmonLogOutput);
	}

	public boolean isEnabled() {
		return ANALYSE_ENABLED;
	}

	public final ITransactionAnalyser createDummyAnalyser() {
		return DummyTransactionAnalyser.INSTANCE;
	}

	public AnalyserData getDataFromRegisteredAnalyser() {
		return getRegisteredAnalyser().getData();
	}
}
