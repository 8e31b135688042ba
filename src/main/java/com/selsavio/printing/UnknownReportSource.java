/*
 * Checked exception whose message is the id passed in.
 */
package com.selsavio.printing;

public class UnknownReportSource extends Exception {
		private static final long serialVersionUID = 1L;

		public UnknownReportSource(String id) {
			super(id);
		}
	}
