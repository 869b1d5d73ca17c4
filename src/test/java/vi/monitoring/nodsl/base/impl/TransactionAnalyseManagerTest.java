/*
 * Attaches a handler to a java.util.logging logger, collects every message and checks which PMON
 * lines appear and when: at the analyser's close, never for client-only points, and at once for
 * volatile points. Two more tests fill the manager's analyser list from many threads and past its
 * limit.
 */
package vi.monitoring.nodsl.base.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vi.monitoring.nodsl.base.AnalyserSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.IPmonAutoClosable;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;
import vi.monitoring.nodsl.base.pmon.PmonConstants.SamplingPoint;

/**
 * PMON lines in the server log, written by the output that TransactionAnalyseManager creates itself.
 */
class TransactionAnalyseManagerTest {

	/**
	 * Logger whose messages carry the PMON lines checked here.
	 */
	private static final Logger LOG = Logger.getLogger("aquintos.log");

	/**
	 * Thread-safe list, because the handler publishes on whichever thread logs.
	 */
	private final List<String> _lines = new CopyOnWriteArrayList<>();

	private final Handler _handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			_lines.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	private final TransactionAnalyseManager _manager = new TransactionAnalyseManager();

	@BeforeEach
	void addHandler() {
		LOG.addHandler(_handler);
	}

	@AfterEach
	void removeHandler() {
		// Removing the handler keeps messages of later tests out of this instance's list.
		LOG.removeHandler(_handler);
	}

	@Test
	void serverPointEndsAsPmonLineWhenAnalyserCloses() {
		try (IPmonAutoClosable measurement = _manager.execWithRegisteredAnalyser();
				IPmonAutoClosable transaction = _manager.runTransactionWithAnalyser("update", "tx-1", "modelA", "alice")) {
			try (AnalyserSamplingPointAutoClosable point = _manager.getRegisteredAnalyser().measure(SamplingPoint.UPDATE)) {
				point.setSize(10);
			}
			// The point's line waits until the transaction and the measurement close.
			assertTrue(_lines.isEmpty(), "written before the analyser closes");
		}
		assertEquals(1, _lines.size());
		// One line: [PMON;Update;id;READ], start and stop timestamps, duration in ms, the size 10
		// set above as "10 byte", then the account and domain of the transaction.
		assertTrue(_lines.get(0).matches("\\[PMON;Update;\\d+;READ\\]\\{[-\\d :.]+\\}\\{[-\\d :.]+\\}\\{\\d+ ms\\}"
				+ "\\{10 byte\\}\\{User: alice\\}\\{Model: modelA\\}"), _lines.get(0));
	}

	@Test
	void clientPointsStayOutOfServerLog() {
		try (IPmonAutoClosable measurement = _manager.execWithRegisteredAnalyser();
				IPmonAutoClosable transaction = _manager.runTransactionWithAnalyser("call", "tx-2", "modelA", "alice")) {
			// REMOTE_CALL is marked as not belonging in the server log, so nothing is written.
			_manager.getRegisteredAnalyser().measure(SamplingPoint.REMOTE_CALL).close();
		}
		assertTrue(_lines.isEmpty(), _lines.toString());
	}

	@Test
	void volatilePointIsWrittenAtItsOwnClose() {
		try (IPmonAutoClosable measurement = _manager.execWithRegisteredAnalyser();
				IPmonAutoClosable transaction = _manager.runTransactionWithAnalyser("lock", "tx-3", "modelA", "alice")) {
			_manager.getRegisteredAnalyser().measureVolatile(SamplingPoint.LOCK).close();
			// A volatile point is written as soon as it closes, before the transaction ends.
			assertEquals(1, _lines.size());
			assertTrue(_lines.get(0).startsWith("[PMON;Lock;"), _lines.get(0));
		}
		assertEquals(1, _lines.size(), "the dismissed point is not written again");
	}

	private void runTransaction(String id) {
		// The cast picks the output overload; a bare null would also match the String overload and
		// not compile.
		try (IPmonAutoClosable measurement = _manager.execWithRegisteredAnalyser((ITransactionAnalyseOutput) null);
				IPmonAutoClosable transaction = _manager.runTransactionWithAnalyser("update", id, "modelA", "alice")) {
		}
	}

	@Test
	void transactionsOfConcurrentThreadsAreAllListed() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<?>> runs = new ArrayList<>();
		// Eight threads run 1000 transactions each, 8000 in all, so the list must keep every one;
		// this holds only while MAX_ANALYSERS is at least 8000.
		for (int thread = 0; thread < 8; thread++) {
			String prefix = "t" + thread + "-";
			runs.add(threads.submit(() -> {
				for (int i = 0; i < 1000; i++) {
					runTransaction(prefix + i);
				}
			}));
		}
		for (Future<?> run : runs) {
			// get rethrows any failure from a thread, so errors there fail the test.
			run.get();
		}
		threads.shutdown();
		assertEquals(8000, _manager.getAnalysers().size());
	}

	@Test
	void listKeepsNewestAnalysersAndNoDummy() {
		// Without an open measurement scope the transaction is not listed.
		_manager.runTransactionWithAnalyser("update", "unregistered", "modelA", "alice").close();
		assertTrue(_manager.getAnalysers().isEmpty());

		// Runs tx-0 to tx-MAX, one more than the limit: the list keeps MAX entries, newest first,
		// and drops tx-0; with MAX = 3, tx-3 comes first and tx-0 is gone.
		for (int i = 0; i <= TransactionAnalyseManager.MAX_ANALYSERS; i++) {
			runTransaction("tx-" + i);
		}
		List<ITransactionAnalyser> analysers = _manager.getAnalysers();
		assertEquals(TransactionAnalyseManager.MAX_ANALYSERS, analysers.size());
		assertEquals("tx-" + TransactionAnalyseManager.MAX_ANALYSERS, analysers.get(0).getId());
		assertFalse(analysers.stream().anyMatch(analyser -> "tx-0".equals(analyser.getId())));
	}
}
