package vi.monitoring.nodsl.base.impl.format;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.GlobalAnalyserSamplingPoint;
import vi.monitoring.nodsl.base.format.IAnalyserFormatter;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * The Class PmonAnalyserFormatter.
 * 
 * Formatter for monitoring {@link AnalyserData} data in the Pmon format.
 */
public class PmonAnalyserFormatter implements IAnalyserFormatter {
    public static final String ENABLE_GLOBAL_SAMPLING_OUTPUT = "enableGlobalSamplingOutput";
    private static final String LINE_FEED = "\n";
    private static final String PARAM_END = "}";
    private static final String PARAM_BEGIN = "{";
    private static final String BLOCK_END = "]";
    private static final String BLOCK_BEGIN = "[";

    private static final String MILLIS = " ms";
    public static final String PMON_SEPARATOR = ";";
    /**
     * "HH" is the 24-hour clock, so 01:00 and 13:00 print apart. "S" prints only tenths of a
     * second.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

    /** Block id of Pmon sampling points */
    private static final String PMON = "PMON";
    private static final String GLOBAL = "GLOBAL";
    private static AtomicInteger COUNTER = new AtomicInteger();

    private boolean _enableGlobalSamplingOutput;

//    O1  Generelle Werte, hier beispielsweise delta Größen
    private static final String O1 = "O1";
//    O2  Serverzeiten
    private static final String O2 = "O2";
//    O3  Clientzeiten
    private static final String O3 = "O3";

    public PmonAnalyserFormatter() {
        // The system property is read once, at construction. Any value other than "true" (ignoring
        // case) turns the global output off.
        _enableGlobalSamplingOutput = Boolean.valueOf(System.getProperty(ENABLE_GLOBAL_SAMPLING_OUTPUT, "false"));
    }

    /**
     * Instantiates a new pmon analyser formatter.
     *
     * @param enableGlobalSamplingOutput the enable global sampling output
     */
    public PmonAnalyserFormatter(final boolean enableGlobalSamplingOutput) {
        _enableGlobalSamplingOutput = enableGlobalSamplingOutput;
    }

    /*
     * (non-Javadoc)
     * 
     * @see vi.monitoring.nodsl.base.format.IAnalyserFormatter#
     * format(vi.monitoring.nodsl.base.AnalyserData)
     */
    @Override
    public String format(final AnalyserData data) {
        // Copy the sampling points while holding the lock on the data
        final List<AnalyserSamplingPointData> pmonList = new ArrayList<>();
        // The copy is made under the data's monitor so formatting works on a snapshot. The global
        // sampling point is read later, outside this lock.
        synchronized (data) {
            pmonList.addAll(data.getSamplingPointData());
        }
        final StringBuilder sb = formatAnalyserSamplingPoints(pmonList);
        if (_enableGlobalSamplingOutput) {
            formatGlobalSamplingPoints(sb, data.getGlobalSamplingPoint());
        }
        return sb.toString();
    }

    /**
     * Formats a list of {@link AnalyserSamplingPointData} into a new string
     * builder, one line per sampling point.
     *
     * @param samplingPoints to format.
     * @return the filled string builder.
     */
    private StringBuilder formatAnalyserSamplingPoints(final List<AnalyserSamplingPointData> samplingPoints) {
        final StringBuilder sb = new StringBuilder();
        // A null list gives an empty builder, and then the global blocks start without a leading
        // line feed.
        if (samplingPoints != null) {
            final int listSize = samplingPoints.size();
            int count = 1;
            for (final AnalyserSamplingPointData samplingPointData : samplingPoints) {
                final long startTime = samplingPointData.getStartTime();
                final long stopTime = samplingPointData.getStopTime();
                // A negative stored duration means none was recorded, so it falls back to stop
                // minus start. Example: start 1000, stop 1250 gives 250 ms.
                final long duration = samplingPointData.getDuration() < 0 ? stopTime - startTime
                        : samplingPointData.getDuration();
                final PmonConstants.SamplingPoint samplingPoint = samplingPointData.getKey();
                final long size = samplingPointData.getSize();

                // Add formated samplingPoint to the string builder.
                final LocalDateTime start = ofEpochMilli(startTime);
                final LocalDateTime stop = ofEpochMilli(stopTime);
                sb.append(BLOCK_BEGIN).append(PMON).append(PMON_SEPARATOR);
                sb.append(samplingPoint.getFriendlyName()).append(PMON_SEPARATOR);
                // COUNTER is static and shared by every formatter instance, so ids keep rising
                // across calls and threads instead of restarting at 1 for each output.
                sb.append(COUNTER.incrementAndGet()).append(PMON_SEPARATOR);
                sb.append(samplingPoint.getOperation().name()).append(BLOCK_END);
                sb.append(PARAM_BEGIN).append(DATE_FORMATTER.format(start)).append(PARAM_END);
                sb.append(PARAM_BEGIN).append(DATE_FORMATTER.format(stop)).append(PARAM_END);
                sb.append(PARAM_BEGIN).append(duration).append(MILLIS).append(PARAM_END);
                // A negative size means none was recorded, and then neither the byte count nor the
                // bandwidth is written.
                if (size >= 0) {
                    sb.append(PARAM_BEGIN).append(size).append(" ").append("byte").append(PARAM_END);
                    final double bandWidth = getBandwidth(size, duration);
                    // Double.compare also ranks NaN above 0, so a 0/0 result would be printed as
                    // well.
                    if (Double.compare(bandWidth, 0) > 0) {
                        sb.append(PARAM_BEGIN).append(String.format("%.2f", bandWidth)).append(" ").append("MB/s")
                                .append(PARAM_END);
                    }
                }
                for (Map.Entry<String, Serializable> entry : samplingPointData.getExtraValues().entrySet()) {
                    sb.append(PARAM_BEGIN).append(entry.getKey()).append(": ");
                    sb.append(entry.getValue()).append(PARAM_END);
                }
                // The line feed goes between entries only, so the output has no trailing newline.
                // The global blocks check the builder length before adding their own separator.
                if (count < listSize) {
                    sb.append(LINE_FEED);
                }
                count++;
            }
            return sb;
        } else {
            return sb;
        }
    }

    /*
     * Formates the values of the GlobalAnalyserSamplingpoint
     * 
     * @param samplingPoint
     */
    private StringBuilder formatGlobalSamplingPoints(StringBuilder sb, GlobalAnalyserSamplingPoint samplingPoint) {
        if (samplingPoint.containsValues()) {
            // All three global blocks take the same counter value, so their lines can be grouped
            // by that id. The value is drawn once, even if every block ends up empty.
            int counter = COUNTER.incrementAndGet();
            appendGlobalBlock(samplingPoint, counter, sb);
            appendServerBlock(samplingPoint, counter, sb);
            appendClientBlock(samplingPoint, counter, sb);
        }
        return sb;
    }

    /**
     * Appends the block with the general values.
     *
     * @param samplingPoint
     * @param counter
     * @param sb
     * @return the string builder
     */
    private StringBuilder appendGlobalBlock(GlobalAnalyserSamplingPoint samplingPoint, int counter, StringBuilder sb) {
        Number deltaSize = samplingPoint.getValueSafely("deltaSize", Number.class, null);
        Number updateFrom = samplingPoint.getValueSafely("from", Number.class, null);
        Number updateTo = samplingPoint.getValueSafely("to", Number.class, null);
        // A block is written only if at least one of its values is present. Values of another type
        // read as null through getValueSafely.
        if (deltaSize == null && updateFrom == null && updateTo == null) {
            // Do not create an empty block!
            return sb;
        }
        if (sb.length() > 0) {
            sb.append(LINE_FEED);
        }
        sb.append(BLOCK_BEGIN).append(GLOBAL).append(PMON_SEPARATOR);
        sb.append("General values").append(PMON_SEPARATOR);
        sb.append(counter).append(PMON_SEPARATOR);
        sb.append(O1).append(BLOCK_END);
        // The three "--" placeholders stand where sampling lines put start, stop and duration, so
        // the column positions stay the same for every line.
        sb.append(PARAM_BEGIN).append("--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append("--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append("--").append(PARAM_END);
        if (deltaSize != null) {
            sb.append(PARAM_BEGIN).append(deltaSize).append(" ").append("byte").append(PARAM_END);
        }
        if (updateFrom != null) {
            sb.append(PARAM_BEGIN).append("from").append(": ");
            sb.append(updateFrom).append(PARAM_END);
        }
        if (updateTo != null) {
            sb.append(PARAM_BEGIN).append("to").append(": ");
            sb.append(updateTo).append(PARAM_END);
        }
        return sb;
    }

    /**
     * Appends the block with the server times.
     *
     * @param samplingPoint
     * @param counter
     * @param sb
     * @return the string builder
     */
    private StringBuilder appendServerBlock(GlobalAnalyserSamplingPoint samplingPoint, int counter, StringBuilder sb) {
        Long startTime = samplingPoint.getValueSafely("durationStart", Long.class, null);
        Long stopTime = samplingPoint.getValueSafely("durationStop", Long.class, null);
        // The duration is read without a type check, so any stored object is printed through its
        // toString. A missing value prints as "0 ms" once the block exists.
        Object duration = samplingPoint.getValue("facadeTime");
        if (startTime == null && stopTime == null && duration == null) {
            // Do not create an empty block!
            return sb;
        }
        if (sb.length() > 0) {
            sb.append(LINE_FEED);
        }
        sb.append(BLOCK_BEGIN).append(GLOBAL).append(PMON_SEPARATOR);
        sb.append("Server times").append(PMON_SEPARATOR);
        sb.append(counter).append(PMON_SEPARATOR);
        sb.append(O2).append(BLOCK_END);
        // A missing start or stop time prints as "--", so the columns stay in place.
        sb.append(PARAM_BEGIN).append(startTime != null ? DATE_FORMATTER.format(ofEpochMilli(startTime)) : "--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append(stopTime != null ? DATE_FORMATTER.format(ofEpochMilli(stopTime)) : "--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append(duration != null ? duration : "0").append(MILLIS).append(PARAM_END);
        // Add detail values
        addParamIfNotNull(samplingPoint, "queueTime", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "executionTime", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "updateTimeInDb", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "createDelta", MILLIS, sb);
        return sb;
    }

    /**
     * Appends the block with the client times.
     *
     * @param samplingPoint
     * @param counter
     * @param sb
     * @return the string builder
     */
    private StringBuilder appendClientBlock(GlobalAnalyserSamplingPoint samplingPoint, int counter, StringBuilder sb) {
        Long startTime = samplingPoint.getValueSafely("clientDurationStart", Long.class, null);
        Long stopTime = samplingPoint.getValueSafely("clientDurationStop", Long.class, null);
        // As with the server block, any type is accepted here, and a missing duration prints as "0
        // ms".
        Serializable duration = samplingPoint.getValue("clientDuration");
        if (startTime == null && stopTime == null && duration == null) {
            // Do not create an empty block!
            return sb;
        }
        if (sb.length() > 0) {
            sb.append(LINE_FEED);
        }
        sb.append(BLOCK_BEGIN).append(GLOBAL).append(PMON_SEPARATOR);
        sb.append("Client times").append(PMON_SEPARATOR);
        sb.append(counter).append(PMON_SEPARATOR);
        sb.append(O3).append(BLOCK_END);
        sb.append(PARAM_BEGIN).append(startTime != null ? DATE_FORMATTER.format(ofEpochMilli(startTime)) : "--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append(stopTime != null ? DATE_FORMATTER.format(ofEpochMilli(stopTime)) : "--").append(PARAM_END);
        sb.append(PARAM_BEGIN).append(duration != null ? duration : "0").append(MILLIS).append(PARAM_END);
        // Add detail values
        addParamIfNotNull(samplingPoint, "updateClient", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "remoteCall", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "updateClientMergeDelta", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "modelToFileSystem", MILLIS, sb);
        addParamIfNotNull(samplingPoint, "createWorkingCopy", MILLIS, sb);
        return sb;
    }

    /**
     * Appends the value of the given key as parameter, if it is set.
     *
     * @param samplingPoint
     * @param key
     * @param valuePostfix text appended after the value
     * @param sb
     * @return the string builder
     */
    private StringBuilder addParamIfNotNull(GlobalAnalyserSamplingPoint samplingPoint, String key, String valuePostfix, StringBuilder sb) {
        // A key that is absent or null adds nothing. Any other value is printed as "key: value"
        // followed by the postfix, for example "{queueTime: 12 ms}".
        Object value = samplingPoint.getValue(key);
        if (value != null) {
            sb.append(PARAM_BEGIN).append(key).append(": ").append(value).append(valuePostfix).append(PARAM_END);
        }
        return sb;
    }

    private double getBandwidth(long size, long duration) {
        // Uses binary megabytes: 1 MB = 1048576 bytes.
        final double sizeInMB = (double) size / (1024 * 1024);
        // Without a duration there is no bandwidth, rather than an infinite one.
        if (sizeInMB < 1 || duration <= 0) {
            return -1;
        }
        final double durationInS = (double) duration / 1000;
        return sizeInMB / durationInS;
    }

    /**
     * @param milliseconds
     * @return the local date time in the system default zone, or null
     */
    public static LocalDateTime ofEpochMilli(Long milliseconds) {
        // Uses the JVM default zone, so the same millis can print differently on hosts set to
        // other zones.
        return fromMillis(milliseconds, ZoneId.systemDefault());
    }

    public static LocalDateTime fromMillis(Long milliseconds, ZoneId zone) {
        // A null input gives null. Callers here pass a value only after checking it, because
        // DATE_FORMATTER.format would fail on null.
        if (milliseconds == null) {
            return null;
        }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(milliseconds), zone);
    }

}
