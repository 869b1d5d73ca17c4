/*
 * Tests the PMON line format by wrapping one UPDATE sampling point in AnalyserData, formatting it
 * and matching the end of the line. Global blocks are checked only with a formatter built with
 * true; one built with false leaves them out.
 */
package vi.monitoring.nodsl.base.impl.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.GlobalAnalyserSamplingPoint;
import vi.monitoring.nodsl.base.pmon.PmonConstants.SamplingPoint;

/**
 * Rules of the PMON line format.
 */
class PmonAnalyserFormatterTest {

	/**
	 * Sets only start and stop, so duration and size keep whatever defaults the point has.
	 */
	private static AnalyserSamplingPointData point(long start, long stop) {
		AnalyserSamplingPointData point = new AnalyserSamplingPointData(SamplingPoint.UPDATE);
		point.setStartTime(start);
		point.setStopTime(stop);
		return point;
	}

	/**
	 * A fresh AnalyserData holding just this point, formatted without global blocks.
	 */
	private static String format(AnalyserSamplingPointData point) {
		AnalyserData data = new AnalyserData();
		data.addSamplingPointData(point);
		return new PmonAnalyserFormatter(false).format(data);
	}

	@Test
	void durationFallsBackToStopMinusStart() {
		// With no duration set, the last block is stop minus start: 1250 - 1000 = 250 ms.
		AnalyserSamplingPointData point = point(1000, 1250);
		assertTrue(format(point).endsWith("}{250 ms}"), format(point));
		// An explicit duration overrides the difference, so 40 ms is shown instead of 250.
		point.setDuration(40);
		assertTrue(format(point).endsWith("}{40 ms}"), format(point));
	}

	@Test
	void afternoonTimesUseTwentyFourHourClock() {
		// Uses the system zone, so the formatted local time reads 15:30 on any machine; 250 ms
		// later shows as tenths, ".2".
		long afternoon = LocalDateTime.of(2024, 3, 5, 15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		String line = format(point(afternoon, afternoon + 250));
		assertTrue(line.endsWith("]{2024-03-05 15:30:00.0}{2024-03-05 15:30:00.2}{250 ms}"), line);
	}

	@Test
	void sizeShowsBandwidthFromOneMegabyte() {
		AnalyserSamplingPointData point = point(0, 2000);
		point.setSize(2 * 1024 * 1024);
		// 2097152 bytes over 2000 ms gives 1.00 MB/s; String.format keeps the locale's decimal
		// sign.
		assertTrue(format(point).endsWith("{2097152 byte}{" + String.format("%.2f", 1.0) + " MB/s}"), format(point));
		// One byte under 1048576, so no bandwidth block follows.
		point.setSize(1024 * 1024 - 1);
		assertTrue(format(point).endsWith("{1048575 byte}"), format(point));
	}

	@Test
	void globalBlocksShowGlobalValuesAndLeaveOutEmptyOnes() {
		AnalyserData data = new AnalyserData();
		data.addSamplingPointData(point(0, 10));
		GlobalAnalyserSamplingPoint global = data.getGlobalSamplingPoint();
		global.setValue("deltaSize", 300);
		global.setValue("to", "not a number");
		global.setValue("durationStart", 0L);
		global.setValue("facadeTime", 30L);
		global.setValue("queueTime", 4L);

		String[] lines = new PmonAnalyserFormatter(true).format(data).split("\n");

		// One point line plus two global blocks.
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("[PMON;Update;"), lines[0]);
		assertTrue(lines[1].matches("\\[GLOBAL;General values;\\d+;O1\\]\\{--\\}\\{--\\}\\{--\\}\\{300 byte\\}"), lines[1]);
		assertTrue(lines[2].matches("\\[GLOBAL;Server times;\\d+;O2\\]\\{.+\\}\\{--\\}\\{30 ms\\}\\{queueTime: 4 ms\\}"), lines[2]);
		assertFalse(new PmonAnalyserFormatter(false).format(data).contains("GLOBAL"));
	}
}
