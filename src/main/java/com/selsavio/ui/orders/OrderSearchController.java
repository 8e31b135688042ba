/*
 * Turns the text typed into an order search box into a parameterised SQL-style filter for an order
 * table model, and builds a matching saved-search predicate string alongside it. Each Modify event
 * on the text field schedules handleSearch through a call delayer; it reads and normalises the
 * text, gets a fresh search set from the provider, adds the search criteria to it and hands it to
 * the orders model. When text is present but no rows match, the table shows a drawn "no matching
 * results" background image. Space-separated words become OR groups that are ANDed together, and
 * words prefixed "date:" or "order:" become range conditions. Every applySearch call also rebuilds
 * the list of predicate fragments that the save button later joins into a new smart search.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.data.BufferedOrderTableModel;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.OrderTableColumnValue;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.SearchSet;
import com.selsavio.orders.scripting.IMPORT_TIME;
import com.selsavio.orders.scripting.ORDER_DATE;
import com.selsavio.orders.scripting.SHIP_TIME;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class
		OrderSearchController
{
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Passed to the CallDelayer in wireEvents as the upper timing bound for running a
	 * typing-driven search.
	 */
	private static final int SEARCH_TYPE_MAX_DELAY = 1000;
	/**
	 * Passed to the CallDelayer as the short delay before a typing-driven search runs.
	 */
	private static final int SEARCH_TYPE_DELAY = 70;

	static Date nsDateReferenceDate = new DateTime(2001, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
	/**
	 * The table's grid-line setting captured at construction, restored whenever the no-results
	 * image is removed.
	 */
	private boolean preservedLinesVisible;

	/**
	 * A "date:" word matches an order if any of these columns falls in the range; each column adds
	 * its own placeholders.
	 */
	OrderTableColumnValue[] searchDateCriteria =
			{
					OrderTableColumn.ORDER_DATE.getColumnValue(),
					OrderTableColumn.SHIP_DATE.getColumnValue(),
					OrderTableColumn.IMPORT_DATE.getColumnValue()
			};

	/**
	 * Each plain word is LIKE-matched against all 13 of these columns, with one copy of the word
	 * added as a parameter per column.
	 */
	OrderTableColumnValue[] searchWordCriteria =
			{
					OrderTableColumn.PRIMARY_ID.getColumnValue(),
					OrderTableColumn.ORDER_NUMBER.getColumnValue(),
					OrderTableColumn.SHIP_TO.getColumnValue(),
					OrderTableColumn.SHIP_TO_COMPANY.getColumnValue(),
					OrderTableColumn.SHIP_TO_ADDRESS_1.getColumnValue(),
					OrderTableColumn.SHIP_TO_ADDRESS_2.getColumnValue(),
					OrderTableColumn.SHIP_TO_CITY.getColumnValue(),
					OrderTableColumn.SHIP_TO_STATE.getColumnValue(),
					OrderTableColumn.SHIP_TO_ZIP.getColumnValue(),
					OrderTableColumn.SHIP_VIA.getColumnValue(),
					OrderTableColumn.SHIP_TYPE.getColumnValue(),
					OrderTableColumn.TRACKING_NUMBERS.getColumnValue(),
					OrderTableColumn.SOURCE.getColumnValue()
			};

	/**
	 * Predicate counterparts of searchDateCriteria, in the same order; only their name() is used,
	 * in the saved-search text.
	 */
	ScriptingProperty[] smartSearchDateCriteria =
			{
					ORDER_DATE.instance(),
					SHIP_TIME.instance(),
					IMPORT_TIME.instance()
			};

	@Nullable
	private final Text searchView;

	@Nullable
	private ToolItem saveSearchButton;

	private final BufferedOrderTableModel ordersModel;

	/**
	 * The last normalised search text; handleSearch compares against it to skip repeat searches,
	 * and getSearchSet applies it.
	 */
	private String searchText = "";

	private final SearchSetProvider searchSetProvider;

	private Table ordersTable;

	/**
	 * Predicate fragments rebuilt on every applySearch call and ANDed together by
	 * buildSmartSearchPredicate when a search is saved.
	 */
	private List<String> smartSearchAndSubpredicates = new ArrayList<String>();

	public
			SearchSetProvider getSearchProvider()
	{
		return searchSetProvider;
	}

	/**
	 * Reads the grid-line setting before wireEvents, so the original value can be restored;
	 * searchView and ordersTable must be non-null because listeners are added to both.
	 */
	public
			OrderSearchController(Text searchView,
			ToolItem saveSearchButton,
			BufferedOrderTableModel ordersModel,
			SearchSetProvider searchSetProvider,
			Table ordersTable)
	{
		this.searchView = searchView;
		this.saveSearchButton = saveSearchButton;
		this.ordersModel = ordersModel;
		this.searchSetProvider = searchSetProvider;
		this.ordersTable = ordersTable;
		preservedLinesVisible = ordersTable.getLinesVisible();
		wireEvents();
	}

	/**
	 * Builds search sets only: no listeners are wired, and the widget fields and the model stay
	 * null.
	 */
	public
			OrderSearchController(SearchSetProvider searchSetProvider)
	{
		searchView = null;
		ordersModel = null;

		this.searchSetProvider = searchSetProvider;
	}

	public void
		setSearchText(@NotNull String text)
	{
		searchText = text;
	}

	public String getSearchText()
	{
		return searchText;
	}

	/**
	 * Each no-results refresh creates a new Image, so the previous one is disposed here to free
	 * its native resource; passing null clears the background.
	 */
	public void
			setOrdersTableBackgroundImage(Image backgroundImage)
	{
		Image old = ordersTable.getBackgroundImage();
		if (old != null && !old.isDisposed()) {
			old.dispose();
		}
		ordersTable.setBackgroundImage(backgroundImage);
	}

	/**
	 * Asks the provider for a set on each call, then adds the current searchText criteria to it.
	 */
	public OrderSearchSet
			getSearchSet()
	{
		OrderSearchSet ss = searchSetProvider.getSearchSet();
		applySearch(searchText, ss);
		return ss;
	}

	/**
	 * Example: "abc date:today" yields "(13 LIKE clauses joined by OR) AND (three date clauses
	 * joined by OR)", with parameters added in placeholder order. Empty text leaves qs unchanged.
	 * Consecutive spaces produce an empty word, which becomes the pattern "%%".
	 */
	public void
			applySearch(String searchText, SearchSet qs)
	{
		smartSearchAndSubpredicates.clear();
		if (searchText.length() == 0) {
			return;
		}
		ArrayList<String> wordSearches = new ArrayList<String>();
		ArrayList<Object> params = new ArrayList<Object>();

		for (String searchWord : searchText.split(" ")) {
			ArrayList<String> searchers = new ArrayList<String>();
			if (searchWord.toLowerCase().startsWith("date:")) {
				parseDate(searchWord, params, searchers);
			}
			else if (searchWord.toLowerCase().startsWith("order:")) {
				parseOrderNumber(searchWord, params, searchers);
			}
			else {
				addSmartSearchTextCriteria(searchWord);
				searchWord = "%" + searchWord + "%";
				for (OrderTableColumnValue columnValue : searchWordCriteria) {
					searchers.add(String.format("%s LIKE ?", columnValue.getDatabaseSearchExpression()));
					params.add(searchWord);
				}
			}
			// A date: or order: word that failed to parse adds no searchers and is skipped here,
			// so it does not narrow the search.
			if (searchers.size() > 0) {
				wordSearches.add("(" + CoreUtil.join(searchers, " OR ") + ")");
			}
		}
		if (wordSearches.size() > 0) {
			qs.addHorizontalAndSet(CoreUtil.join(wordSearches, " AND "), params);
		}
	}

	/**
	 * The message image appears only when there is search text and zero rows; grid lines are
	 * hidden meanwhile so they are not drawn over the message.
	 */
	protected void
			setBackgroundTableImage()
	{
		if (searchText.length() > 0 && ordersModel.getRowCount() == 0) {
			ordersTable.setLinesVisible(false);
			setOrdersTableBackgroundImage(createBackgroundImageForOrdersTable());
		}
		else {
			ordersTable.setLinesVisible(preservedLinesVisible);
			setOrdersTableBackgroundImage(null);
		}
	}

	private void
			wireEvents()
	{
		// Every Modify event only asks the delayer to call handleSearch soon, with the two delay
		// constants passed as its timing bounds.
		CallDelayer searchDelayer = new CallDelayer(
				"handleSearch",
				new Runnable()
				{
					@Override
					public void
							run()
					{
						handleSearch();
					}
				},
				SEARCH_TYPE_DELAY,
				SEARCH_TYPE_MAX_DELAY);

		searchView.addListener(SWT.Modify, new Listener()
		{
			@Override
			public void
					handleEvent(Event e)
			{
				searchDelayer.callSoon();
			}
		});

		// The no-results image is sized to the table bounds at creation, so a resize redraws it at
		// the new size.
		ordersTable.addListener(SWT.Resize, new Listener()
		{
			@Override
			public void
					handleEvent(Event e)
			{
				resizeImage();
			}
		});

		if (saveSearchButton != null) {
			saveSearchButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void
						widgetSelected(SelectionEvent e)
				{
					doSaveSearch();
				}
			});
		}
	}

	/**
	 * Saves the fragments from the last applySearch under a fixed name.
	 */
	private void
			doSaveSearch()
	{
		String predicateFormat = buildSmartSearchPredicate();
		SmartSearch smartSearch = new SmartSearch("New Saved Search", predicateFormat);
		SmartSearchManager.getInstance().addSmartSearch(smartSearch);
	}

	/**
	 * Example: fragments A and B give "(A) AND (B)"; an empty list gives an empty string.
	 */
	private String
			buildSmartSearchPredicate()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < smartSearchAndSubpredicates.size(); ++i) {
			sb.append("(" + smartSearchAndSubpredicates.get(i) + ")");
			if (i < smartSearchAndSubpredicates.size() - 1) {
				sb.append(" AND ");
			}
		}
		return sb.toString();
	}

	private void
			resizeImage()
	{
		SwtThread.syncExec(new Runnable()
		{
			public void
					run()
			{
				setBackgroundTableImage();
			}
		});
	}

	/**
	 * The button state is updated before the unchanged-text check, so it tracks the field even
	 * when no new search runs.
	 */
	private void
			handleSearch()
	{
		SwtThread.syncExec(new Runnable()
		{
			public void
					run()
			{
				String oldSearch = searchText;
				searchText = searchView.getText().trim();
				if (saveSearchButton != null) {
					// button disabled if search is empty, nothing to save
					saveSearchButton.setEnabled(!searchText.isEmpty());
				}
				if (searchText.equals(oldSearch)) {
					return;
				}
				int i;
				for (i = 0; i < searchText.length(); ++i) {
					if (searchText.charAt(i) != ' ') {
						break;
					}
				}
				searchText = searchText.substring(i);
				// Only when the whole text is digits-dash-digits, such as "100-120", is it treated
				// as an order-number range; "100-120 abc" stays plain words.
				Pattern pattern = Pattern.compile("\\d+-\\d+");
				Matcher matcher = pattern.matcher(searchText);
				if (matcher.matches()) {
					searchText = "order:" + searchText;
				}
				ordersModel.setUnsortedSearchSet(getSearchSet());
				setBackgroundTableImage();
			}
		});
	}

	/**
	 * "today" and "yesterday" give local midnight; any other word is parsed with the default
	 * locale's SHORT date format, and null is returned when parsing fails.
	 */
	private Calendar
			getDate(String dateWord)
	{
		if (dateWord.toLowerCase().equals("today")) {
			return DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
		}
		else if (dateWord.toLowerCase().equals("yesterday")) {
			Calendar yesterday = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
			yesterday.add(Calendar.DATE, -1);
			return yesterday;
		}
		Date parsedDate = null;
		try {
			parsedDate = DateFormat.getDateInstance(DateFormat.SHORT).parse(dateWord);
		}
		catch (ParseException e) {
			return null;
		}
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(parsedDate);
		return startCal;
	}

	/**
	 * Forms: "date:X", "date:>X", "date:<X", "date:X-Y". The range separator is the first "-"
	 * after the prefix. With > or <, only the start date is used. Example: "date:today" gives "col
	 * >= midnight AND col < next midnight" for each of the three columns, which adds six
	 * parameters.
	 */
	private void
			parseDate(String searchWord, ArrayList<Object> params, ArrayList<String> searchers)
	{
		String[] dateWords = searchWord.split(":", 2);
		if (dateWords.length == 1) {
			return;
		}
		String dateWord = dateWords[1];

		boolean allAfter = false;
		boolean allBefore = false;
		if (dateWord.startsWith(">")) {
			allAfter = true;
			dateWord = dateWord.substring(1);
		}
		else if (dateWord.startsWith("<")) {
			allBefore = true;
			dateWord = dateWord.substring(1);
		}

		String[] rangeParts = dateWord.split("-", 2);
		Calendar startCal = getDate(rangeParts[0]);
		if (startCal == null) {
			return;
		}
		Calendar endCal;
		if (rangeParts.length == 2) {
			endCal = getDate(rangeParts[1]);
			if (endCal == null) {
				return;
			}
			// The range takes in the whole of its last day.
			endCal.add(Calendar.DATE, 1);
		}
		else {
			// A single day spans one day from its midnight, which it takes in; the next midnight
			// is left out.
			endCal = (Calendar) startCal.clone();
			endCal.add(Calendar.DATE, 1);
		}

		for (OrderTableColumnValue c : searchDateCriteria) {

			String exp = c.getDatabaseExpression();
			String query = null;

			if (allBefore) {
				query = String.format("(%s < ?)", exp);
				// Calendar milliseconds are divided down to whole epoch seconds for the query
				// parameters.
				params.add(startCal.getTimeInMillis() / 1000);
			}
			else if (allAfter) {
				query = String.format("(%s > ?)", exp);
				params.add(startCal.getTimeInMillis() / 1000);
			}
			else {
				query = String.format("(%s >= ? AND %s < ?)", exp, exp);
				params.add(startCal.getTimeInMillis() / 1000);
				params.add(endCal.getTimeInMillis() / 1000);
			}
			searchers.add(query);
		}

		// Mirrors the same bounds into the saved-search predicate; endCal is ignored there for the
		// > and < forms.
		addSmartSearchDateCriteria(allAfter, allBefore, startCal, endCal);
		trace.info(Debug.dump(params));
	}

	/**
	 * Example: "order:100-120" widens to 99 and 121, so "> 99 AND < 121" matches 100 to 120.
	 * "order:7" becomes 6 and 8, which matches only 7. ">50" and "<50" are not widened.
	 */
	private void
			parseOrderNumber(String searchWord, ArrayList<Object> params, ArrayList<String> searchers)
	{
		String[] orderWords = searchWord.split(":", 2);
		if (orderWords.length == 1) {
			return;
		}
		String orderWord = orderWords[1];

		boolean allAfter = false;
		boolean allBefore = false;
		if (orderWord.startsWith(">")) {
			allAfter = true;
			orderWord = orderWord.substring(1);
		}
		else if (orderWord.startsWith("<")) {
			allBefore = true;
			orderWord = orderWord.substring(1);
		}

		String[] rangeParts = orderWord.split("-", 2);
		long startOrderNum = getOrderNumber(rangeParts[0]);
		if (startOrderNum == -1) {
			return;
		}
		long endOrderNum;
		if (rangeParts.length == 2) {
			endOrderNum = getOrderNumber(rangeParts[1]);
			if (endOrderNum == -1) {
				return;
			}
		}
		else {
			endOrderNum = startOrderNum;
		}

		if (!allBefore && !allAfter) {
			// widen by one so the exclusive query bounds include both ends of the range
			endOrderNum += 1;
			startOrderNum -= 1;
		}

		OrderTableColumnValue c = OrderTableColumn.ORDER_NUMBER.getColumnValue();
		String exp = c.getDatabaseExpression();
		String query = null;

		if (allBefore) {
			query = String.format("(%s < ?)", exp);
			params.add(startOrderNum);
			addOrderNumberLTSearchCriteria(startOrderNum);
		}
		else if (allAfter) {
			query = String.format("(%s > ?)", exp);
			params.add(startOrderNum);
			addOrderNumberGTSearchCriteria(startOrderNum);
		}
		else {
			query = String.format("(%s > ? AND %s < ?)", exp, exp);
			params.add(startOrderNum);
			params.add(endOrderNum);
			// Undoes the widening, so the saved predicate carries the inclusive bounds that were
			// typed.
			addOrderNumberSearchCriteria(startOrderNum + 1, endOrderNum - 1);
		}

		searchers.add(query);
		trace.info(Debug.dump(params));
	}

	/**
	 * Returns -1 for any parse failure; callers treat -1 as invalid input.
	 */
	private long
			getOrderNumber(String number)
	{
		long ret = -1;
		try {
			ret = Long.parseLong(number);
		}
		catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * A line wider than W is split at the last space at or before its middle character. The first
	 * part is drawn at offsetTop, and the rest, which starts with that space, one line height plus
	 * one pixel lower, recursing as needed. Each line is centred at x = W/2 - width/2 and y = H/2
	 * + offsetTop.
	 */
	private static void
			printCenterAlign(GC gc, int W, int H, int offsetTop, String print)
	{
		Point titleSize = gc.stringExtent(print);
		int w = titleSize.x;

		if (w > W) {
			int len = print.length();
			len /= 2;
			while (len > 0) {
				if (print.charAt(len) == ' ') {
					break;
				}
				len--;
			}
			// no place to split: draw the text as it is
			if (len > 0) {
				printCenterAlign(gc, W, H, offsetTop, print.substring(0, len));
				printCenterAlign(gc, W, H, offsetTop + 1 + titleSize.y, print.substring(len));
				return;
			}
		}
		int pos = W / 2 - titleSize.x / 2;
		gc.drawText(print, pos, H / 2 + offsetTop, true);
	}

	/**
	 * The image matches the table's current size; the GC is disposed after drawing, and
	 * setOrdersTableBackgroundImage disposes the image when it is replaced.
	 */
	private Image
	createBackgroundImageForOrdersTable()
	{
		int W = ordersTable.getBounds().width;
		int H = ordersTable.getBounds().height;

		Image background = new Image(ordersTable.getDisplay(), W, H);

		String title = "Sorry, no matching results.";

		GC gc = new GC(background);
		printCenterAlign(gc, W, H, 0, title);
		gc.dispose();

		return background;
	}

	/**
	 * The word is escaped so that quotes and backslashes stay inside the quoted string of the
	 * predicate.
	 */
	private void addSmartSearchTextCriteria(@NotNull String text)
	{
		smartSearchAndSubpredicates.add("(ORDER MATCHES[cd] \""+escapeSpecialPredicateEditorChars(text)+"\" AND TRUEPREDICATE )");
	}

	/**
	 * Backslashes are doubled first; if quotes were escaped first, their new backslashes would be
	 * doubled too. Example: a"b becomes a\"b.
	 */
	private String escapeSpecialPredicateEditorChars(String text)
	{
		String rv = text.replace("\\", "\\\\");
		return rv.replace("\"", "\\\"");
	}

	/**
	 * Builds one OR list across the three date properties, for example "(P >= start) AND (P <
	 * end)" for each property in range mode.
	 */
	private void addSmartSearchDateCriteria(boolean allAfter, boolean allBefore, Calendar startCal, Calendar endCal)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < smartSearchDateCriteria.length; ++i) {
			if (allBefore) {
				sb.append("("+smartSearchDateCriteria[i].name()+" < "+predicateDate(startCal.getTime())+")");
			}
			else if (allAfter) {
				sb.append("("+smartSearchDateCriteria[i].name()+" > "+predicateDate(startCal.getTime())+")");
			}
			else {
				sb.append("("+smartSearchDateCriteria[i].name()+" >= "+predicateDate(startCal.getTime())+")");
				sb.append(" AND ");
				sb.append("("+smartSearchDateCriteria[i].name()+" < "+predicateDate(endCal.getTime())+")");
			}
			if (i < smartSearchDateCriteria.length - 1) {
				sb.append(" OR ");
			}
		}
		smartSearchAndSubpredicates.add("("+sb.toString()+")");
	}

	/**
	 * The local-midnight instant is written in UTC as ISO 8601 without milliseconds, wrapped as
	 * "DATE('...')" in double quotes.
	 */
	private String predicateDate(Date date)
	{
		DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
		return "\"DATE('"+dateTime.toString(fmt)+"')\"";
	}

	private void addOrderNumberLTSearchCriteria(long lessThan)
	{
		smartSearchAndSubpredicates.add("(ORDER_NUMBER < "+lessThan+")");
	}

	private void addOrderNumberGTSearchCriteria(long greaterThan)
	{
		smartSearchAndSubpredicates.add("(ORDER_NUMBER > "+greaterThan+")");
	}

	/**
	 * Inclusive bounds here correspond to the exclusive, widened bounds in the SQL query.
	 */
	private void addOrderNumberSearchCriteria(long min, long max)
	{
		smartSearchAndSubpredicates.add("( (ORDER_NUMBER >= "+min+") AND (ORDER_NUMBER <= "+max+") )");
	}
	
	/**
	 * Called once per getSearchSet; applySearch adds its criteria to whatever set this returns.
	 */
	public static interface
			SearchSetProvider
	{
		public OrderSearchSet
				getSearchSet();
	}
}
