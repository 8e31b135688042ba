/*
 * Gives the printing framework a PrintJobThread for each requested set of order ids.
 */
package com.selsavio.printing;

import com.selsavio.cordage.printing.CorePrintJobThread;
import com.selsavio.cordage.printing.PrintJobThreadFactory;

public class RS7PrintJobThreadFactory extends PrintJobThreadFactory {

	@Override
	public CorePrintJobThread makePrintJobThread(long[] printSet) {
		return new PrintJobThread(printSet);
	}
}
