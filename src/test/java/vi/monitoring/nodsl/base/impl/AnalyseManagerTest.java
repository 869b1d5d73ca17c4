/*
 * Captures System.out and checks what a client measurement from AnalyseManager prints when it
 * closes: a PMON line per point, nothing extra for nested scopes, merged server data, or a table.
 * Each test gets a fresh manager and buffer, since JUnit creates a new instance per test method.
 */
package vi.monitoring.nodsl.base.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vi.monitoring.nodsl.base.AnalyserMeasurementAutoClosable;
import vi.monitoring.nodsl.base.DummyAnalyser;
import vi.monitoring.nodsl.base.IAnalyser;
import vi.monitoring.nodsl.base.impl.format.AnalyserTableFormatter;
import vi.monitoring.nodsl.base.pmon.PmonConstants.SamplingPoint;

/**
 * Client measurement printed by AnalyseManager, as PMON lines or as a table.
 */
class AnalyseManagerTest {

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

	private PrintStream _systemOut;

	private final AnalyseManager _manager = new AnalyseManager();

	@BeforeEach
	void captureOut() {
		_systemOut = System.out;
		// Autoflush is on, so each println reaches the buffer before printed() reads it.
		System.setOut(new PrintStream(_out, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void restoreOut() {
		// Restores the real stream even after a failed test, so later tests print normally.
		System.setOut(_systemOut);
	}

	private String printed() {
		return _out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void measurementIsPrintedWithUserAndDomainOnClose() {
		_manager.setCurrentUser("bob");
		_manager.setCurrentDomain("modelB");
		try (AnalyserMeasurementAutoClosable measurement = _manager.execWithRegisteredAnalyser()) {
			measurement.getAnalyser().measure(SamplingPoint.REMOTE_CALL).close();
			// Closing the point alone prints nothing; output waits for the measurement to close.
			assertEquals("", printed());
		}
		// Expected: [PMON;RemoteCall;id;READ], start and stop timestamps, the duration in ms, then
		// the user and model set above, ending in a line break.
		assertTrue(printed().matches("\\[PMON;RemoteCall;\\d+;READ\\]\\{.+\\}\\{.+\\}\\{\\d+ ms\\}\\{User: bob\\}\\{Model: modelB\\}\\R"),
				printed());
		// Closing the measurement also unregisters its analyser.
		assertFalse(_manager.hasAnalyser());
	}

	@Test
	void nestedCallGetsDummyAndPrintsNothingOfItsOwn() {
		try (AnalyserMeasurementAutoClosable outer = _manager.execWithRegisteredAnalyser()) {
			try (AnalyserMeasurementAutoClosable inner = _manager.execWithRegisteredAnalyser()) {
				// A scope opened while another is open gets the dummy, and the manager keeps
				// returning the outer analyser.
				assertSame(DummyAnalyser.INSTANCE, inner.getAnalyser());
				assertSame(outer.getAnalyser(), _manager.getAnalyser());
				_manager.getAnalyser().measure(SamplingPoint.REMOTE_CALL).close();
			}
			assertEquals("", printed());
			assertTrue(_manager.hasAnalyser());
		}
		// Exactly one line: the point measured in the inner scope is printed once, by the outer
		// scope.
		assertEquals(1, printed().split("\\R").length, printed());
	}

	@Test
	void serverDataMergedWithAddValuesIsPrinted() {
		// Builds a server-side analyser with one COMMIT point, whose data is merged into the
		// client measurement.
		TransactionAnalyser server = new TransactionAnalyser(null);
		server.init("commit", "tx-9", "modelS", "server");
		server.measure(SamplingPoint.COMMIT).close();
		try (AnalyserMeasurementAutoClosable measurement = _manager.execWithRegisteredAnalyser()) {
			measurement.getAnalyser().addValues(server.getData());
		}
		assertTrue(printed().startsWith("[PMON;Commit;"), printed());
		// No user or domain was set on the client, so the line carries the merged server account
		// and domain.
		assertTrue(printed().contains("{User: server}{Model: modelS}"), printed());
	}

	@Test
	void tablePrintsOnlyColumnsWithValues() {
		// The key names the client timer, which appears below as the Client Times duration.
		try (AnalyserMeasurementAutoClosable measurement = _manager.execWithRegisteredAnalyser(new AnalyserTableFormatter(),
				"clientDuration")) {
			IAnalyser analyser = measurement.getAnalyser();
			analyser.getGlobalSamplingPoint().setValue("deltaSize", 2048);
			analyser.getGlobalSamplingPoint().setValue("facadeTime", 15L);
			analyser.getGlobalSamplingPoint().setValue("remoteCall", 7L);
		}
		String table = printed();
		String[] lines = table.split("\\R");
		assertTrue(lines[1].matches("-+"), table);
		assertTrue(lines[2].matches("; General Values\t+; Server Times\t+; Client Times\t+;"), table);
		assertTrue(lines[4].matches("; Model\t+; Size \\[b\\]\t+; Duration \\[ms\\]\t+; Duration \\[ms\\]\t+; Remote Call \\[ms\\]\t+;"),
				table);
		// Only columns with values appear: size, facade time, client duration and remote call,
		// with no Blocked or Start column.
		assertTrue(lines[6].matches("; null->null\t+; 2048\t+; 15\t+; \\d+\t+; 7\t+;"), table);
		assertFalse(table.contains("Blocked"), table);
		assertFalse(table.contains("Start"), table);
	}
}
