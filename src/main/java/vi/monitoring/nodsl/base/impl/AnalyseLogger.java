package vi.monitoring.nodsl.base.impl;

import aquintos.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.ResourcesPlugin;

import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.IAnalyseRenderer;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * 
 * Loggt im Hintergrund analysierte Aufrufe
 * 
 */
public class AnalyseLogger extends Thread implements ITransactionAnalyseOutput {

	/**
	 * Flush interval in milliseconds: buffered lines reach the file at most about 60 seconds after
	 * being queued.
	 */
	private static final long BUFFER_FLUSH_TIMEOUT = 60000;

	/**
	 * 
	 * PMON-Zugriffe zum Loggen
	 * 
	 */
	private LinkedBlockingQueue<ITransactionAnalyser> _loggingQueue = new LinkedBlockingQueue<ITransactionAnalyser>();

	/**
	 * Dateischreiber
	 */
	private Writer _fileWriter;

	/**
	 * Renderer, mit welchem die Daten entsprechend formatiert werden
	 */
	private IAnalyseRenderer _analyseRenderer;

	/**
	 * Zum Wechseln des Datums im Dateinamen
	 */
	private String _currentDate = null;

	/** Time stamp when the writers flush() method was called */
	private long lastFlushTimestamp;

	/**
	 * Konstruktor
	 */
	public AnalyseLogger() {
		super("Analyse Logger"); //$NON-NLS-1$
		_analyseRenderer = new SimpleAnalyseRenderer();
	}

	@Override
	public void write(ITransactionAnalyser analyser) {
		// Nur wenn gewünschte Daten enthalten sind
		if (!analyser.getGlobalSamplingPoint().containsValues() || !analyser.isInitialized()) {
			return;
		}

		// The queue is unbounded, so offer never rejects; entries without values or from an
		// uninitialised analyser are dropped before this point.
		_loggingQueue.offer(analyser);
	}
	
	@Override
	public void write(AnalyserSamplingPointData samplingPoint) {
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				// Polling with a one-second timeout, rather than blocking, lets the loop reach
				// flush() and re-check the interrupt flag even when no data arrives.
				ITransactionAnalyser analyser = _loggingQueue.poll(1000, TimeUnit.MILLISECONDS);
				if (analyser != null) {
					logAnalyser(analyser);
				}
				
				// Called on every iteration; it only writes out the buffer once
				// BUFFER_FLUSH_TIMEOUT has passed since the last flush.
				flush();
			}

			// Den Writer schließen nicht vergessen
			getFileWriter().close();
		} catch (InterruptedException e) {
			// Ein Interrupt während poll ist der übliche Weg zum Beenden: auch hier den Writer schließen,
			// damit gepufferte Zeilen in die Datei kommen
			try {
				getFileWriter().close();
			} catch (IOException e1) {
				Log.logException("", e1); //$NON-NLS-1$
			}
		} catch (IOException e) {
			Log.logException("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Gibt den Filewriter zurück, wenn die Datei des aktuellen Datums noch nicht offen ist, wird diese geöffnet.
	 * 
	 * @throws IOException 
	 */
	private Writer getFileWriter() throws IOException {
		boolean writeHeader = false;

		// Datum entsprechend überprüfen
		Date date = new Date();
		// The day has no zero padding ("d"), so the file name for the 5th reads 2024-03-5; the
		// date string doubles as the key for rolling over to a new file.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-d");
		String dateString = simpleDateFormat.format(date);

		// Writer neu erzeugen
		if (_currentDate == null || !dateString.equals(_currentDate)) {
			if (_fileWriter != null) {
				_fileWriter.close();
			}

			// Workspace
			File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

			// Und den Ordner dafür
			File directory = new File(root, "statistics");
			directory.mkdirs();

			String fileName = new StringBuilder("server-statistics-").append(dateString) //$NON-NLS-1$
					.append(".csv").toString(); //$NON-NLS-1$

			// Datei
			File file = new File(directory, fileName);

			// Neue Datei bekommt einen Header
			if (!file.exists()) {
				// The header is only written when the file did not exist yet, so restarting on the
				// same day appends without repeating it.
				writeHeader = true;
			}

			// An die Datei anhängen, bei Bedarf anlegen
			OpenOption[] options = new OpenOption[] { //
					StandardOpenOption.CREATE, //
					StandardOpenOption.WRITE, //
					StandardOpenOption.APPEND };
			
			// APPEND with CREATE keeps earlier entries of the same day across restarts.
			_fileWriter = Files.newBufferedWriter(Paths.get(file.getAbsolutePath()), StandardCharsets.UTF_8, options);
			// Erst nach dem Öffnen merken, sonst bliebe nach einem Fehler der geschlossene Writer für den Tag
			_currentDate = dateString;

			if (writeHeader) {
				_fileWriter.write(_analyseRenderer.renderOverviewHeader());
			}
		}

		return _fileWriter;
	}
	
	private void flush() throws IOException {
		long now = System.currentTimeMillis();
		// lastFlushTimestamp starts at 0, so the first call always flushes and so opens the file.
		if (now - lastFlushTimestamp > BUFFER_FLUSH_TIMEOUT) {
			getFileWriter().flush();
			lastFlushTimestamp = now;
		}
	}

	/**
	 * 
	 * In die Datei schreiben
	 * 
	 * @param analyser
	 */
	private void logAnalyser(ITransactionAnalyser analyser) {
		try {
			// Zeug in Datei runterschreiben
			Writer fileWriter = getFileWriter();
			fileWriter.write(_analyseRenderer.renderOverviewEntry(analyser));
			// flush() is done periodically
		} catch (IOException e) {
			Log.logException("", e);
		}
	}
}
