/*
 * Sends each per-order packing slip print to the print service as a separate job, while reporting
 * progress and honouring cancellation between jobs.
 */
package com.selsavio.plugins.modules.packingslipreport;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.printing.Print;

import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

/**
 * count holds the number of prints once printing starts and -1 before, and workDone counts
 * finished jobs; the progress bar reads both through getTotalWork and getWorkDone.
 */
public class PackingSlipReportPrintTask extends BackgroundTask {
    private String reportName;
    private List<JasperPrint> prints;
    @SuppressWarnings("unused")
    private boolean done = false;
    private int count = -1;
    private long workDone = 0;

    public PackingSlipReportPrintTask(String reportName, List<JasperPrint> prints) {
        super("Packing Slip Print Task");
        this.reportName = reportName;
        this.prints = prints;
    }

    /**
     * Runs the printing inside an anonymous Print subclass, whose print() uses the inherited
     * printService as the target printer.
     */
    public Object call() throws Exception {
        new Print() {
            protected void print()
                    throws Exception {
                count = prints.size();
                for (int currentPageToPrint = 0; currentPageToPrint < prints.size(); currentPageToPrint++) {
                    // Cancellation is checked only before each job, so jobs already exported are
                    // not withdrawn.
                    if (isCancelling()) {
                        done = true;
                        return;
                    }
                    setWorkTask(String.format("Printing Packing Slip page %d of %d...", currentPageToPrint + 1, prints.size()));
                    JasperPrint print = prints.get(currentPageToPrint);

                    // Each job is named after the report so it can be told apart in the printer
                    // queue.
                    PrintRequestAttributeSet prattrs = new HashPrintRequestAttributeSet();
                    prattrs.add(new JobName("SelsaVio " + reportName, null));
                    JRPrintServiceExporter printer = new JRPrintServiceExporter();

                    printer.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT, print);
                    printer.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, printService);
                    printer.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, prattrs);
                    printer.exportReport();
                    // increment working done bar;
                    workDone++;
                }
            }
        }.run();
        done = true;
        return null;
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    public long getTotalWork() {
        return count;
    }

    public long getWorkDone() {
        return workDone;
    }

}
