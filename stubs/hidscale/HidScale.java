package hidscale;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;

/**
 * A stand-in for a USB HID shipping scale: it lays out one scale in a folder the way the system
 * shows raw HID devices, for the system property scale.root to point the program's scale reader
 * (com.selsavio.cordage.util.ScaleReadout) at. The folder gets
 * sys/class/hidraw/hidraw0/device/report_descriptor, a report descriptor of the scale usage page,
 * and dev/hidraw0, the device file, holding the scale's data report: report id 3, status 4 (a
 * stable weight), unit 12 (pounds), the decimal exponent and the weight as a 16 bit little-endian
 * number.
 * <p>
 * Usage: {@code java -cp target/classes hidscale.HidScale FOLDER POUNDS}, then start the program
 * with {@code -Dscale.root=FOLDER}.
 */
public class HidScale {

	private static final byte[] REPORT_DESCRIPTOR = {
			0x05, (byte) 0x8D, // usage page: scale
			0x09, 0x01, // usage: scales
			(byte) 0xA1, 0x01, // collection: application
			(byte) 0x85, 0x03, // report id 3
			0x75, 0x08, // report size: 8 bits
			(byte) 0x95, 0x05, // report count: 5
			(byte) 0x81, 0x02, // input: data, variable, absolute
			(byte) 0xC0 // end collection
	};

	public static void main(String[] args) throws IOException {
		lay(new File(args[0]), new BigDecimal(args[1]));
	}

	/** Lays out one scale showing the given stable weight in pounds under the folder. */
	public static void lay(File root, BigDecimal pounds) throws IOException {
		File device = new File(root, "sys/class/hidraw/hidraw0/device");
		device.mkdirs();
		Files.write(new File(device, "report_descriptor").toPath(), REPORT_DESCRIPTOR);
		new File(root, "dev").mkdirs();
		int raw = pounds.unscaledValue().intValueExact();
		Files.write(new File(root, "dev/hidraw0").toPath(),
				new byte[] { 3, 4, 12, (byte) -pounds.scale(), (byte) raw, (byte) (raw >> 8) });
	}
}
