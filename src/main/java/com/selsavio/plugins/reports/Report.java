package com.selsavio.plugins.reports;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.printing.Print;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

/**
 * Report class for building reports.
 */
public abstract class Report {
    /** form backend */
    protected ReportForm form;

    /** jasper print */
    protected JasperPrint print;
    
    /** number of pages in the report */
    protected int numberOfPages;

    /** total orders found */
    protected long totalOrdersFound;
    
    /**
     * Create a new Report.
     * @param reportName name of the report
     * @param formFile form to base behaviour on
     */
    protected Report(final String reportName, final String formFile) {
        try {
            form = new ReportForm(reportName, CoreUtil.readFileFromDisk(formFile));
        } catch (final IOException e) {
            // Report files are expected to always be readable, so a read failure is raised as an
            // AssertionError with the IOException as its cause.
            final AssertionError ae = new AssertionError("Unable to load report.");
            ae.initCause(e);
            throw ae;
        }
    }
    
    public Report(final String reportName, final @Nullable byte[] formData) {
        if(formData == null) throw new IllegalArgumentException("null formData");
        form = new ReportForm(reportName, formData);
    }

    /**
     * Get name of the report.
     * @return name of the report
     */
    public String getName() {
        return form.getReportName();
    }
    
    /**
     * Export the filled report to a PDF file.
     * @param filename target file
     */
    public void exportToPDF(final String filename) throws Exception {
        JasperExportManager.exportReportToPdfFile(print, filename);
    }

    /**
     * Get the number of data pages.
     * @return number of data pages
     */
    public int getPageCount() {
        return numberOfPages;
    }

    /**
     * Get image of page in report.
     * @param pageNumber page to render into a SWT Image
     * @return page converted into an SWT image.
     */
    public Image getPageImage(final int pageNumber) throws ReportNoPagesException, JRException, IOException {
        populateForm();
        // Fills the report first, so an invalid page number or an empty report fails before any
        // image work.
        final java.awt.Image img = JRPrinterAWT.printPageToImage(print, pageNumber, 1.0f);
        // The AWT page is copied to an ARGB buffer and sent through PNG bytes, because SWT cannot
        // take an AWT image directly. The caller owns the new SWT Image and must dispose it.
        final BufferedImage buff = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = buff.createGraphics();
        g2.drawImage(img, 0, 0, null);
        g2.dispose();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(buff, "PNG", bos);
        final Image swtImg = new Image(Display.getDefault(), new ByteArrayInputStream(bos.toByteArray()));
        return swtImg;
    }

    /**
     * Fill the report with data if it has not been filled yet.
     * @throws ReportNoPagesException if the filled report has no pages
     */
    protected void populateForm() throws JRException, ReportNoPagesException {
        // The report is filled only once per instance; later calls reuse the same print and page
        // count.
        if (print == null) {
            //fetch data
            print = JasperFillManager.fillReport(form.loadForm(), new HashMap(), getDataSource());
            // The page count is stored before the empty check. A later call then sees print
            // already set and does not throw again.
            numberOfPages = print.getPages().size();
            if (numberOfPages == 0) {
                throw new ReportNoPagesException();
            }
        }
    }

    /**
     * Get a data source to populate fields on the report.
     * @return data source to populate fields on the report
     */
    protected abstract JRDataSource getDataSource() throws ReportNoPagesException;

    /** Send the report to the printer */
    public void printReport() throws Exception {
        new Print() {
            @Override
            protected void print() throws Exception {
                final PrintRequestAttributeSet prattrs = new HashPrintRequestAttributeSet();
                prattrs.add(new JobName("SelsaVio " + form.getReportName(), null));
                final JRPrintServiceExporter printer = new JRPrintServiceExporter();
                // Uses the print from the last fill. If populateForm was never called, print is
                // null here.
                printer.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT, print);
                printer.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, printService);
                printer.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, prattrs);
                printer.exportReport();
            }
        }.run();
    }
    
    /**
     * Only set by subclasses; stays 0 unless one of them assigns it.
     */
    public long getTotalOrdersFound() {
        return this.totalOrdersFound;
    }
}
