/*
 * Boots Equinox from target/host with a free port and a workspace, runs five named transactions
 * through the ITransactionAnalyseManager service once in startHost, and registers a custom
 * renderer. The tests then read the results from outside: the daily statistics CSV, the /analyse
 * page with its filters, and the bundle's package exports. All tests share that host, which
 * stopHost shuts down at the end.
 */
package vi.monitoring.nodsl.base.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.util.tracker.ServiceTracker;

import vi.monitoring.nodsl.base.AnalyserSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.IAnalyseRenderer;
import vi.monitoring.nodsl.base.IPmonAutoClosable;
import vi.monitoring.nodsl.base.ITransactionAnalyseManager;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * Starts the plug-in in its real host (Equinox, Felix SCR, Felix HTTP Jetty) and runs transactions through
 * the ITransactionAnalyseManager service: the statistics CSV and the analyse page.
 */
class MonitoringHostIT {

	/**
	 * Milliseconds in a day, used to round the clock down to midnight UTC.
	 */
	private static final long MS_PER_DAY = 86400000;

	/**
	 * Order in which the transactions run and in which rows() reports names found on the page.
	 */
	private static final String[] NAMES = { "itUpdate", "itLock", "itError", "itSlow", "itPlain" };

	private static final File TARGET = new File("target").getAbsoluteFile();

	private static final File WORKSPACE = new File(TARGET, "it-workspace");

	private static BundleContext _context;

	private static int _port;

	private static long _day;

	/**
	 * Time the last transaction finished; the CSV poll deadline counts from here.
	 */
	private static long _transactionsRun;

	@BeforeAll
	static void startHost() throws Exception {
		File configuration = new File(TARGET, "it-configuration");
		configuration.mkdirs();
		// Removes statistics files of earlier runs; listFiles returns null while the folder does
		// not exist yet.
		File[] statistics = new File(WORKSPACE, "statistics").listFiles();
		for (File file : statistics != null ? statistics : new File[0]) {
			file.delete();
		}
		Files.copy(new File(TARGET, "host/configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port; the socket is closed again so the HTTP service
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.syspath", new File(TARGET, "host").getPath());
		// Parent loader and boot delegation make bundles load the API packages from the test's
		// class loader, so the service object and ITransactionAnalyseManager in the test are the
		// same class.
		properties.put("osgi.parentClassloader", "app");
		properties.put("osgi.compatibility.bootdelegation", "false");
		properties.put("org.osgi.framework.bootdelegation",
				"vi.monitoring.nodsl.base,vi.monitoring.nodsl.base.format,vi.monitoring.nodsl.base.pmon");
		properties.put("org.osgi.service.http.port", String.valueOf(_port));
		EclipseStarter.setInitialProperties(properties);
		_context = EclipseStarter.startup(new String[] { "-configuration", configuration.toURI().toString(), "-data",
				WORKSPACE.toURI().toString() }, null);

		ServiceTracker<ITransactionAnalyseManager, ITransactionAnalyseManager> tracker = new ServiceTracker<>(_context,
				ITransactionAnalyseManager.class, null);
		tracker.open();
		// Waits up to ten seconds for the service to appear.
		ITransactionAnalyseManager manager = tracker.waitForService(10000);

		// Rounds down to midnight UTC: 200000000 ms holds 2 whole days, giving 172800000.
		_day = System.currentTimeMillis() / MS_PER_DAY * MS_PER_DAY;
		// Each run leaves a distinct trace for the filters tested below: an update size, a lock
		// count, an error, a long run, and nothing at all for itPlain.
		run(manager, "itUpdate", analyser -> analyser.getGlobalSamplingPoint().setValue("deltaSize", 4000));
		run(manager, "itLock", analyser -> analyser.getGlobalSamplingPoint().setValue("lockCount", 1));
		run(manager, "itError", analyser -> {
			analyser.getGlobalSamplingPoint().setValue("commitDeltaSize", 3);
			analyser.setError("failed");
		});
		run(manager, "itSlow", analyser -> {
			analyser.getGlobalSamplingPoint().setValue("artifactCount", 7);
			// Just over a second, which makes itSlow the only row under the longRunning filter.
			sleep(1100);
		});
		run(manager, "itPlain", analyser -> {
		});
		_transactionsRun = System.currentTimeMillis();

		Hashtable<String, Object> rendererProperties = new Hashtable<>();
		// The type property ties this renderer to ?type=lock on the page.
		rendererProperties.put("type", "lock");
		rendererProperties.put("name", "Lock renderer");
		_context.registerService(IAnalyseRenderer.class, new IAnalyseRenderer() {
			@Override
			public boolean passes(Object object) {
				return true;
			}

			@Override
			public void detachModelReferences() {
			}

			@Override
			public String renderOverviewHeader() {
				return "<th>Custom</th>";
			}

			@Override
			public String renderOverviewEntry(ITransactionAnalyser analyser) {
				// Reads the transactionName global value, so each cell names its transaction.
				return "<td>custom:" + analyser.getGlobalSamplingPoint().getValue("transactionName") + "</td>";
			}
		}, rendererProperties);
	}

	private static void run(ITransactionAnalyseManager manager, String name, Consumer<ITransactionAnalyser> body) {
		// Resources close in reverse order: the facade timer stops first, then the transaction,
		// then the measurement that registered the analyser.
		try (IPmonAutoClosable measurement = manager.execWithRegisteredAnalyser();
				IPmonAutoClosable transaction = manager.runTransactionWithAnalyser(name, "id-" + name, "model", "tester");
				AnalyserSamplingPointAutoClosable facade = manager.getRegisteredAnalyser().measure("facadeTime")) {
			body.accept(manager.getRegisteredAnalyser());
			sleep(5);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Turns the checked interruption into an unchecked failure, so the lambdas need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	@AfterAll
	static void stopHost() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	void transactionEndsAsLineOfStatisticsCsv() throws IOException {
		// The file name carries today's date in yyyy-MM-d form, with the day of month unpadded.
		File file = new File(WORKSPACE,
				"statistics/server-statistics-" + new SimpleDateFormat("yyyy-MM-d").format(new Date()) + ".csv");
		// Polls every half second until the itUpdate line appears or 75 seconds have passed since
		// the transactions ran.
		while (!(file.exists() && Files.readString(file.toPath()).contains(";itUpdate;id-itUpdate;tester;"))
				&& System.currentTimeMillis() < _transactionsRun + 75000) {
			sleep(500);
		}
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.get(0).startsWith("Start Time;Transaction;Type;User;Duration;Facade;"), lines.get(0));
		assertTrue(lines.stream().skip(1).anyMatch(line -> line.contains(";itUpdate;id-itUpdate;tester;")), lines.toString());
	}

	private static String get(String query) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/analyse" + query)).build();
		HttpResponse<String> response = null;
		// Repeats while the answer is 404, up to 50 tries 200 ms apart (about ten seconds), until
		// the servlet is registered.
		for (int i = 0; i < 50 && (response == null || response.statusCode() == 404); i++) {
			if (response != null) {
				sleep(200);
			}
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		}
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
		return response.body();
	}

	/** Names of the transactions shown in rows of the page, in the order of NAMES. */
	private static String rows(String page) {
		StringBuilder names = new StringBuilder();
		for (String name : NAMES) {
			// Matching >name< finds the name only as the whole text of an element, not inside
			// longer text.
			if (page.contains(">" + name + "<")) {
				names.append(name).append(' ');
			}
		}
		return names.toString().trim();
	}

	@Test
	void pageListsTransactionsAndFiltersThem() throws Exception {
		String all = get("?type=all");
		// ?type=all lists every transaction, and only itError is rendered as an errorEntry row.
		assertEquals("itUpdate itLock itError itSlow itPlain", rows(all));
		Matcher errorRow = Pattern.compile("<tr id=\"errorEntry\"[^\n]*>itError<").matcher(all);
		assertTrue(errorRow.find(), all);
		assertFalse(Pattern.compile("<tr id=\"errorEntry\"[^\n]*>itUpdate<").matcher(all).find());

		// Without a type the page shows the important rows, which leaves out itPlain with no
		// values.
		assertEquals("itUpdate itLock itError itSlow", rows(get("")), "important");
		assertEquals("itUpdate", rows(get("?type=update")));
		// Starting at today's midnight keeps every row; starting a day earlier shows none, so
		// start selects a single day.
		assertEquals("itUpdate itLock itError itSlow itPlain", rows(get("?type=all&start=" + _day)));
		assertEquals("", rows(get("?type=all&start=" + (_day - MS_PER_DAY))));
		assertEquals("itSlow", rows(get("?type=all&longRunning=true")));
		assertEquals("itError", rows(get("?type=all&errors=true")));
	}

	@Test
	void daySelectOffersDaysOfListedTransactions() throws Exception {
		String page = get("?type=all");
		Matcher select = Pattern.compile("<select name=\"start\"[^>]*>(.*?)</select>").matcher(page);
		assertTrue(select.find(), page);
		// The first option is today's midnight in milliseconds.
		assertTrue(select.group(1).startsWith("<option value=\"" + _day + "\">"), select.group(1));
		// The chosen day is marked selected, written directly after the closing quote.
		assertTrue(get("?type=all&start=" + _day).contains("<option value=\"" + _day + "\"selected>"));
	}

	@Test
	void registeredRendererRendersRowsOfItsType() throws Exception {
		// Only the lock type uses the registered renderer: its header appears and only itLock gets
		// a custom cell, although passes accepts every object.
		String page = get("?type=lock");
		assertTrue(page.contains("<th>Custom</th>"), page);
		assertTrue(page.contains("<td>custom:itLock</td>"), page);
		assertFalse(page.contains("custom:itUpdate"), page);
	}

	@Test
	void bundleExportsTableFormatterToOtherBundles() {
		Bundle bundle = List.of(_context.getBundles()).stream()
				.filter(b -> "vi.monitoring.nodsl.base".equals(b.getSymbolicName())).findFirst().orElseThrow();
		// Looks in the bundle's wiring for an exported impl.format package, so other bundles can
		// use AnalyserTableFormatter.
		assertTrue(bundle.adapt(BundleWiring.class).getCapabilities(PackageNamespace.PACKAGE_NAMESPACE).stream()
				.anyMatch(export -> "vi.monitoring.nodsl.base.impl.format"
						.equals(export.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE))));
	}
}
