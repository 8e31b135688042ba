package com.selsavio.printing;

import com.selsavio.cordage.util.UnformattedImage;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

/**
 * Label printer for Dymo 4xl printers running on Windows printer drivers.
 * 
 * @see RawThermal4x6LabelPrinter
 */
public class Dymo4XLWindowsLabelPrinter extends RawThermal4x6LabelPrinter {

	@SuppressWarnings("unused")
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Create a new 4X6 Raw Thermal Label Printer
	 * 
	 * @param ps
	 *            The printservice to link to
	 */
	public Dymo4XLWindowsLabelPrinter(PrintService ps) {
		super(ps);
	}
	
	@Override
	public void printLabel(final UnformattedImage labelImage, final int dpi) {
		new com.selsavio.printing.Print(){

			@Override
			protected void print() throws Exception {
				PrinterJob printerJob = PrinterJob.getPrinterJob ();
				printerJob.setPrintService(printService);


				// Works on a copy so the job's default page stays unchanged.
				PageFormat format = (PageFormat) printerJob.defaultPage().clone();
				format.setOrientation (PageFormat.PORTRAIT);

				// 288x441 point label; the imageable area starts 9 points down and keeps the full label height
				Paper paper = format.getPaper();
				// 288x441 points is 4 by 6.125 inches at 72 points per inch.
				paper.setSize(288, 441);
				// The imageable area keeps the full 441 point height even though it starts 9
				// points down, so it runs past the bottom of the paper.
				paper.setImageableArea(0, 9, 288, 441);
				format.setPaper(paper);

				Book pBook = new Book();
				pBook.append(new RawLabelDocument(labelImage, dpi), format);			
				printerJob.setPageable(pBook);

				PrintRequestAttributeSet prattrs = new HashPrintRequestAttributeSet();
				prattrs.add (OrientationRequested.PORTRAIT);

				// Matches the paper above: 9 points is 0.125 inch, and 441 points is 6.125 inches,
				// counted from the top of the label.
				prattrs.add(new MediaPrintableArea (0, .125f, 4, 6.125f, MediaPrintableArea.INCH));

				prattrs.add (PrintQuality.NORMAL);
				prattrs.add (Chromaticity.MONOCHROME);

				prattrs.add (new JobName("ReadyShipper Label", null));
				
				printerJob.print (prattrs);
				
			}
			
		}.run(printService);
	}
	
	
}
