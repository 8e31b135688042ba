/*
 * Named import intervals, each carrying a length in milliseconds. Every constructed Period adds
 * itself to the static values list, which AutoImportConfiguration offers as the default choices
 * and the view controller uses to look up a selection by its text.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

public class Period extends Option {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Must be declared before the constants: static fields initialize in order, and each
	 * constructor adds itself to this list.
	 */
	public static @NotNull OptionList<Period> values = new OptionList<Period>();

	public static final Period OFF = new Period("Off", 0L);
	public static final Period _30_SECS = new Period("30 secs", 30000L);
	public static final Period _1_MINS = new Period("1 min", 60000L);
	public static final Period _5_MINS = new Period("5 mins", 300000L);
	public static final Period _15_MINS = new Period("15 mins", 900000L);
	public static final Period _30_MINS = new Period("30 mins", 1800000L);
	public static final Period _1_HOUR = new Period("1 hour", 3600000L);
	/**
	 * For example, 3 hours is 3 × 3,600,000 = 10,800,000 ms.
	 */
	public static final Period _3_HOURS = new Period("3 hours", 10800000L);

	/**
	 * A subset without the three shortest intervals (30 secs, 1 min and 5 mins).
	 */
	public static @NotNull Period[] infrequentPeriods = { Period.OFF, Period._15_MINS, Period._30_MINS, Period._1_HOUR, Period._3_HOURS };

	private final long milliseconds;

	public Period(String description, long milliseconds) {
		// The description serves as both arguments to Option, so code and label are the same text.
		super(description, description);
		this.milliseconds = milliseconds;
		values.add(this);
	}

	public long getMilliseconds() {
		return milliseconds;
	}

}
