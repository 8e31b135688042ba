/*
 * Renders an order box's label as an image at the configured thermal DPI and prints it to one
 * print service on a 4x6 inch portrait page with no margins. The static factory returns a
 * Windows-specific subclass when the service name contains the checked vendor substring, and this
 * class otherwise. On macOS the label is drawn through RawLabelDocument into a temporary PNG,
 * which the lpr command sends to the service's queue. On other systems the same document goes
 * through a Java PrinterJob, wrapped in a Print subclass that is run with the service. Failures on
 * the macOS path are logged and shown in the message console instead of being thrown.
 */
package com.selsavio.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.printing.CoreFormTableWriter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SImageUtil;
import com.selsavio.util.ShellCommand;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterName;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RawThermal4x6LabelPrinter {

	private static Logger log = Logger.getLogger(RawThermal4x6LabelPrinter.class);
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * Set once in the constructor; every job from this instance goes to this service.
	 */
	final PrintService printService;

	@NotNull
	public static RawThermal4x6LabelPrinter forPrintService(PrintService printService) {
		// The name check ignores case and applies only on Windows, so a service with the same name
		// gets the base class on any other system.
		if(CoreUtil.isWindows() && printService.getName().toLowerCase().contains("dymo")) {
			return new Dymo4XLWindowsLabelPrinter(printService);
		} else {
			return new RawThermal4x6LabelPrinter(printService);
		}
	}

	public RawThermal4x6LabelPrinter(PrintService printService) {
		this.printService = printService;
	}

	public void printLabel(@NotNull OrderBox box) throws IncompleteDataException {

		// The stored preference is cast to Integer, so a value of any other type throws
		// ClassCastException here. The same DPI builds the image and is then passed to printLabel
		// along with it.
		int dpi = (Integer) Preferences.get(RegistryKey.THERMAL_PRINT_DPI);
		trace.info("Thermal print with " + dpi + " DPI resolution");
		UnformattedImage labelImage = CoreFormTableWriter.makeBufferedImageLabel(box, dpi);

		printLabel(labelImage, dpi);
	}

	public void printLabel(UnformattedImage labelImage, int dpi) {
		if(CoreUtil.isMac()) {
			File tf = null;
			try {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setPrintService(printService);

				// Changes are made to a clone of the default page rather than to the object the
				// job returned.
				PageFormat format = (PageFormat) printerJob.defaultPage().clone();

				format.setOrientation(PageFormat.PORTRAIT);

				// 4x6 inch paper in points (1/72 inch)
				Paper paper = format.getPaper();
				// 72 points per inch gives 288 x 432 points for 4 x 6 inches. The imageable area
				// covers the whole sheet, so no margin is reserved.
				paper.setSize(72 * 4, 72 * 6);
				paper.setImageableArea(0, 0, 72 * 4, 72 * 6);
				format.setPaper(paper);

				RawLabelDocument labelDoc = new RawLabelDocument(labelImage, dpi);
				// If creating the file fails, tf stays null and the finally block has nothing to
				// delete. Once the file exists, it is deleted even when writing it or running lpr
				// fails.
				tf = File.createTempFile("print-label", ".png");
				// The label is rasterized for the 4x6 page format built above and saved as PNG,
				// which is what lpr receives.
				ImageIO.write(labelDoc.getLabelImage(format), "PNG",  tf);

				// lpr addresses the printer by its queue name. If the service has no PrinterName
				// attribute, getValue fails and the catch below handles it.
				PrinterName printerName = printService.getAttribute(PrinterName.class);
				// Passes media=Custom.4x6in so the queue prints on a 4x6 inch custom size rather
				// than its default media.
				ShellCommand lpr = new ShellCommand("lpr", "-P", printerName.getValue(), "-o",  "media=Custom.4x6in", tf.getAbsolutePath());
				lpr.exec();

			} catch (Exception e) {
				// Errors are reported under the "Other Messages" header and are not rethrown, so
				// callers of printLabel never see a failure on this path.
				log.error(e, e);
				MessageConsole.addLineToHeader("Other Messages", "Print Error", e.getMessage());
			} finally {
				if(tf != null) {
					tf.delete();
				}
			}
		} else {
			// The non-macOS path supplies print() to an anonymous Print subclass and runs it with
			// the same service.
			new Print() {

				@Override
				protected void print() throws Exception {
					PrinterJob printerJob = PrinterJob.getPrinterJob();
					printerJob.setPrintService(printService);

					PageFormat format = (PageFormat) printerJob.defaultPage().clone();

					format.setOrientation(PageFormat.PORTRAIT);

					// 4x6 inch paper in points (1/72 inch)
					Paper paper = format.getPaper();
					paper.setSize(72 * 4, 72 * 6);
					paper.setImageableArea(0, 0, 72 * 4, 72 * 6);
					format.setPaper(paper);

					// A one-page Book ties the label document to the 4x6 format, so the job does
					// not fall back to the printer's default page.
					Book pBook = new Book();
					pBook.append(new RawLabelDocument(labelImage, dpi), format);
					printerJob.setPageable(pBook);

					// Override default print attributes
					PrintRequestAttributeSet prattrs = new HashPrintRequestAttributeSet();
					prattrs.add(OrientationRequested.PORTRAIT);
					prattrs.add(new MediaPrintableArea(0, 0, 4, 6, MediaPrintableArea.INCH));
					prattrs.add(PrintQuality.NORMAL);
					prattrs.add(Chromaticity.MONOCHROME);
					prattrs.add(new JobName("ReadyShipper Label", null));
					printerJob.print(prattrs);
				}
			}.run(printService);
		}
	}

	/**
	 * Manual entry point: loads an image from a relative test path and prints it at 203 DPI to the
	 * service in the current print setup.
	 */
	public static void main(String[] args) throws IOException {

		UnformattedImage image = new UnformattedImage(SImageUtil.readImageFromFile("test/label-orig.png"));
		new RawThermal4x6LabelPrinter(Preferences.getInstance().getPrintSetup().getService()).
			printLabel(image, 203);	

	}

}
