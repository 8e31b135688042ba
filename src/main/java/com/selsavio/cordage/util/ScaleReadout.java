package com.selsavio.cordage.util;

import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A weight read from a USB shipping scale. Scales are USB HID devices of the point-of-sale scale
 * usage page (0x8D), read through the system's raw HID device files (/dev/hidraw*, where the
 * system offers them). A scale answers with a 6 byte data report: report id 3, status, unit,
 * signed decimal exponent, and the weight as a 16 bit little-endian number. The system property
 * scale.root names another folder laid out as the system's root (sys/class/hidraw, dev) to read
 * the scales from in its place.
 */
public class ScaleReadout {
	private static final Logger log = Logger.getLogger(ScaleReadout.class);

	/** Milliseconds to wait for a scale's report. */
	private static final long READ_TIMEOUT = 1500;

	private static final int REPORT_ID = 3;
	private static final int STATUS_ZERO = 2;
	private static final int STATUS_POSITIVE = 4;

	/**
	 * Reads run on daemon threads, so a read blocked on a silent device never keeps the JVM from
	 * exiting. The cached pool starts a new thread when the earlier ones are still busy.
	 */
	private static final ExecutorService reader = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(@NotNull Runnable r) {
			Thread t = new Thread(r, "Scale Reader");
			t.setDaemon(true);
			return t;
		}
	});

	@NotNull
	private final DBWeight weight;

	private ScaleReadout(@NotNull DBWeight weight) {
		this.weight = weight;
	}

	/** The weight the scale showed. */
	@NotNull
	public DBWeight getWeight() {
		return weight;
	}

	/** Looks for scales once, so the first real reading doesn't have to wait for the system. */
	public static void warmup() {
		ScaleReadout[] scales = pollScales();
		log.info(scales.length == 0 ? "No scale found." : "Found " + scales.length + " scale(s).");
	}

	/**
	 * Reads every connected scale that answers with a stable weight (or zero); an empty array when
	 * no scale answers, which includes systems without raw HID device files.
	 */
	@NotNull
	public static ScaleReadout[] pollScales() {
		List<ScaleReadout> found = new ArrayList<ScaleReadout>();
		// Defaults to the real root; scale.root points the lookup at another tree laid out the
		// same way.
		String root = System.getProperty("scale.root", "/");
		File[] entries = new File(root, "sys/class/hidraw").listFiles();
		// listFiles gives null when the folder is missing or unreadable, as on systems without raw
		// HID files.
		if (entries == null) {
			return new ScaleReadout[0];
		}
		for (File entry : entries) {
			if (!isScale(entry)) {
				continue;
			}
			// The device file has the same name as its sys/class/hidraw entry, for example hidraw0
			// in both places.
			File device = new File(new File(root, "dev"), entry.getName());
			DBWeight weight = read(device);
			if (weight != null) {
				found.add(new ScaleReadout(weight));
			}
		}
		return found.toArray(new ScaleReadout[found.size()]);
	}

	/** True when the HID device's report descriptor selects the scale usage page (0x05 0x8D). */
	private static boolean isScale(@NotNull File hidrawEntry) {
		File descriptor = new File(hidrawEntry, "device/report_descriptor");
		try {
			byte[] d = Files.readAllBytes(descriptor.toPath());
			// Every byte pair is checked, so the pair counts wherever it stands in the descriptor.
			// The condition i + 1 < d.length keeps d[i + 1] inside the array.
			for (int i = 0; i + 1 < d.length; i++) {
				// Masked with 0xFF because Java bytes are signed; without the mask, 0x8D would
				// read as -115.
				if ((d[i] & 0xFF) == 0x05 && (d[i + 1] & 0xFF) == 0x8D) {
					return true;
				}
			}
		} catch (IOException e) {
			// Logged at debug level: entries without a readable descriptor are simply not scales.
			log.debug("Unable to read " + descriptor + ": " + e);
		}
		return false;
	}

	/** The weight in the scale's next data report, or null when it sends none in time or no stable weight. */
	@Nullable
	private static DBWeight read(@NotNull final File device) {
		// Opened outside the task, so the finally block closes it whether the task ends, fails or
		// times out.
		final InputStream in;
		try {
			in = new FileInputStream(device);
		} catch (IOException e) {
			log.warn("Unable to open scale " + device + ": " + e);
			return null;
		}
		Future<DBWeight> reading = reader.submit(new Callable<DBWeight>() {
			@Override
			public DBWeight call() throws IOException {
				byte[] report = new byte[64];
				// Reports with another id or shorter than 6 bytes are skipped, for at most 10
				// reads. The timeout still bounds the whole wait.
				for (int tries = 0; tries < 10; tries++) {
					int n = in.read(report);
					// A negative count means end of stream.
					if (n < 0) {
						return null;
					}
					if (n >= 6 && (report[0] & 0xFF) == REPORT_ID) {
						return parseReport(report);
					}
				}
				return null;
			}
		});
		try {
			return reading.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// An interrupt may not end a blocked file read, so the reader thread can stay busy.
			// Later reads then get fresh threads from the cached pool.
			reading.cancel(true);
			log.warn("Scale " + device + " didn't answer: " + e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The weight of a data report, or null when the scale isn't showing a stable weight. */
	@Nullable
	private static DBWeight parseReport(@NotNull byte[] report) {
		int status = report[1] & 0xFF;
		// A zero status gives 0 without looking at the unit or weight bytes.
		if (status == STATUS_ZERO) {
			return DBWeight.of(0);
		}
		if (status != STATUS_POSITIVE) {
			return null;
		}
		// Little-endian and unsigned, 0 to 65535. For example, bytes 0x2C, 0x01 give 0x012C = 300.
		int raw = (report[4] & 0xFF) | ((report[5] & 0xFF) << 8);
		// The exponent byte is signed: a raw weight of 300 with exponent -1 gives 30.0.
		BigDecimal amount = BigDecimal.valueOf(raw).scaleByPowerOfTen(report[3]);
		DBWeight.Unit unit;
		switch (report[2] & 0xFF) {
			case 1:
				unit = DBWeight.Unit.MG;
				break;
			case 2:
				unit = DBWeight.Unit.G;
				break;
			case 3:
				unit = DBWeight.Unit.KG;
				break;
			case 11:
				unit = DBWeight.Unit.OZ;
				break;
			case 12:
				unit = DBWeight.Unit.LBS;
				break;
			// An unknown unit code drops the whole reading rather than guessing a unit.
			default:
				log.warn("Scale reports an unknown unit " + (report[2] & 0xFF) + ".");
				return null;
		}
		return DBWeight.of(amount, unit);
	}
}
