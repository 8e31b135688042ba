package com.selsavio.util;

import com.google.common.collect.Maps;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.BeanSerializer;
import org.apache.axis.server.AxisServer;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.AttributesImpl;

public class SUtility {
	public static Logger log = Logger.getLogger(SUtility.class);
	public static Logger trace = Logger.getLogger("trace");
	public static Logger timing = Logger.getLogger("timing");
	@NotNull private static long[] ts = new long[15];
	private static int tcount = 0;
	public static int SET_INTERSECTION = 0;
	public static int SET_FIRST_MINUS_INTERSECTION = 1;
	public static int SET_UNION = 2;
	@NotNull public static HashMap<String,String> CCREGEX = new HashMap<String,String>(){{
		put("Visa","^4[0-9]{12}(?:[0-9]{3})?$");
		put("Mastercard","^5[1-5][0-9]{14}$");
		put("American Express","^3[47][0-9]{13}$");
		put("Discover","^6(?:011|5[0-9]{2})[0-9]{12}$");
		put("Diners Club","^3(?:0[0-5]|[68][0-9])[0-9]{11}$");
		put("JCB","^(?:2131|1800|35\\d{3})\\d{11}$");
	}};

	/**
	 * this method moves file by coping it and deleting the original
	 * @throws RuntimeException
	 */
	public static boolean moveFile(@NotNull File sourceFile, @NotNull File destinationFile){
	  OutputStream out;
		InputStream in;
	  // A missing source throws, while a destination that cannot be opened returns false; callers
	  // must handle both.
	  try {
			in = new FileInputStream(sourceFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	  try {
			out = new FileOutputStream(destinationFile);
		} catch (FileNotFoundException e) {
			SUtility.trace.error("Unable to create destination file: " + e.getMessage());
			return false;
		}
	  try {
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
			  out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
	  } catch (IOException e) {
		 throw new RuntimeException("Error during copying of file: " + e.getMessage()); 
	  }
		// The destination is checked before the source is deleted, so a failed copy never loses
		// the original.
		if (!(new File(destinationFile.getAbsolutePath())).exists()) {
			SUtility.trace.error("File " + sourceFile + " was not copied");
			return false;
		}
    if (!(new File(sourceFile.getAbsolutePath())).delete()) {
			SUtility.trace.error("File " + sourceFile + " was not deleted");
			return false;
		}
		return true;
	}

	@NotNull public static DBString[] nameSplit(@NotNull DBString in)
	{
		DBString[] result = new DBString[2];
		result[0]=DBString.of();
		result[1]=DBString.of();
		if (!in.isSet()) return result;
		// Splits on single spaces: every word but the last becomes the first part, and the last
		// word becomes the second. "Ann Marie Lee" gives ["Ann Marie", "Lee"]; a single word
		// leaves the first part unset.
		String[] str = in.toString().trim().split(" ");
		if (str.length==0||str[0].equals("")) return result;
		String first="";
		for (int i=0;i<str.length-1;i++) first+=str[i]+(i<str.length-2?" ":"");
		if (!first.equals("")) result[0]=DBString.of(first);
		result[1]=DBString.of(str[str.length-1]);
		return result;
	}

	public static int stringFind(@NotNull String string, @NotNull String[] comparees)
	{
		for (int i = 0; i < comparees.length; i++) {
			if (string.equalsIgnoreCase(comparees[i]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Break up text into a number of lines
	 * Supports wrapping on white space
	 * 
	 * @param message Message to wrap
	 * @param width Maximum with of any one line
	 * 
	 * @return the formatted message
	 */
	public static String wordWrap(@NotNull String message,int width)
	{
		StringBuilder result = new StringBuilder();
		
		while(message.length() > 0){
			String thisLine;
			
			int breakPos = message.indexOf('\n');
			if (breakPos == -1) {
				thisLine = message;
				message = "";
			} else {
				thisLine = message.substring(0,breakPos);
				message = message.substring(breakPos+1);
			}
			// Take this line and split it into many shorter lines
			while(thisLine.length()  > width) {
				boolean foundSpace = false;
				// Look for a whitespace character to break the line on
				for(int p = width; p > 0; p--) {
					if(thisLine.charAt(p) == ' '||thisLine.charAt(p)=='\t') {
						result.append(thisLine.subSequence(0, p)).append("\n");
						thisLine = thisLine.substring(p+1);
						foundSpace = true;
						break;
					}
				}
				// If there's no whitespace in the line, take the whole thing
				if (!foundSpace) break;
			}
			result.append(thisLine).append("\n");
		}
		
		if (result.length() == 0) return "";
		// Cut of last newline
		return result.substring(0,result.length()-1);
	}
	
	@NotNull public static String[] toString(@NotNull List<?> values) {
		String[] r = new String[values.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = values.get(i).toString();
		}
		return r;
	}

	@Nullable public static Long toLong(@Nullable Object obj) {
		if (obj==null) return null;
		if (obj instanceof Long) return (Long)obj;
		// Any type other than Long or Integer throws ClassCastException.
		return (long)(Integer)obj;
	}

	@NotNull public static int[] toInt(@NotNull ArrayList<Integer> arrayList) {
		int[] r = new int[arrayList.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = arrayList.get(i);
		}
		return r;
	}
	
	@Nullable public static String[] join(@Nullable String[] a, @Nullable String[] b) {
		// When one side is null or empty, the other array itself is returned, not a new array.
		if (a==null||a.length==0) return b;
		if (b==null||b.length==0) return a;
		String[] al=new String[a.length+b.length];
		System.arraycopy(a,0,al,0,a.length);
		System.arraycopy(b,0,al,a.length,b.length);
		return al;
	}

	@NotNull
	public static String joinNonEmpty(@NotNull Iterable<String> strings, String delimiter) {

		Collection<String> joinedStrings = new LinkedList<String>();

		for (String str : strings) {
			if (str != null && !str.isEmpty()) {
				joinedStrings.add(str);
			}
		}
		return CoreUtil.join(joinedStrings, delimiter);
	}

	@NotNull public static String join(@NotNull Object[] strings, String delimiter) {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		for (Object s : strings) {
			if (!first) buffer.append(delimiter);
			if (s==null) buffer.append("null");
			else buffer.append(s.toString());
			first=false;
		}
		return buffer.toString();
	}
	
	@NotNull public static Integer[] toIntegerArray(@NotNull int[] inArray)
	{
	 Integer[] r = new Integer[inArray.length];
	 for (int i=0;i<inArray.length;i++)
	 	r[i]=inArray[i];
	 return r;
	}
	
	@NotNull public static int[] toIntArray(@NotNull Integer[] inArray)
	{
		int[] r = new int[inArray.length];
		for (int i=0;i<inArray.length;i++)
			r[i]=inArray[i];
		return r;
	}
	
	@NotNull public static long[] toLongArray(@NotNull Long[] inArray)
	{
		long[] r = new long[inArray.length];
		for (int i=0;i<inArray.length;i++)
			r[i]=inArray[i];
		return r;
	}

	@NotNull public static Long[] toLongArray(@NotNull long[] inArray) {
		Long[] r = new Long[inArray.length];
		for (int i=0;i<inArray.length;i++)
			r[i]=inArray[i];
		return r;
	}

	// Takes set difference of arrays a - b
	@NotNull public static long[] arrayDiff(@NotNull long[] a, @NotNull long[] b)
	{
		// Works on a sorted copy so the caller's b keeps its order; binarySearch needs the sort.
		// Duplicates in a are kept.
		long[] sortedB=new long[b.length];
		System.arraycopy(b,0,sortedB,0,b.length);
		Arrays.sort(sortedB);
		ArrayList<Long> r = new ArrayList<Long>();
		for (long entry : a) {
		  if (Arrays.binarySearch(sortedB, entry) < 0) 
		  	r.add(entry);
		}
		return CoreUtil.toLong(r);
	}
	
	public static Object matchOrDefaultByString(@NotNull Object[] choices, String needle, Object def)
	{
		for (Object choice : choices) {
		  if (choice.toString().equalsIgnoreCase(needle)) {
		  	 return choice;
		  }
		}
		return def;
	}
	
	public static void deleteDir(@NotNull File dir) throws IOException
	{
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (String aChildren : children) {
	            deleteDir(new File(dir, aChildren));
	        }
	    }

	    if (!dir.delete()) {
	        throw new IOException("Could not delete "+dir.getAbsolutePath()+".");
	    }    
	}
	
	@NotNull public static String dateAsString(@NotNull String pattern, @NotNull DateTime value) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
		return formatter.print(value.getMillis());
	}
	
	public static String endOfDayAsString(String format, Date value) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		
		return CoreUtil.dateAsString(format,calendar.getTime());
	}
		 
	public static String startOfDayAsString(@NotNull String format, @NotNull Date value) {
		 
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		return CoreUtil.dateAsString(format, calendar.getTime());
	 }

	@NotNull public static String startOfDayAsString(@NotNull String format, @NotNull DateTime value) {
		return dateAsString(format, value.withTime(0, 0, 0, 0));
	}

	/**
	 * Search for key in map, find matching values.
	 * Can match e.g. zip code to state, if there's a map with zipcode range to state.
	 *
	 * @param <V> type of map value
	 * @param string needle
	 * @param m The map to search in
	 * @return The value that matched the search string or null if none
	 */
	@Nullable public static<V> V getMatchingValue(@Nullable String string, @NotNull Map<String, V> m) {
		if (string ==null) return null;
		for (Map.Entry<String,V> entry : m.entrySet()) {
			// Returns the first key found inside string; with a HashMap the order, and so the
			// winner among several matching keys, is not fixed.
			if (string.contains(entry.getKey())) return entry.getValue();
		}
		return null;
	}

	/**
	 * Applies SET_INTERSECTION, SET_FIRST_MINUS_INTERSECTION or SET_UNION to A and B.
	 *
	 *  Leaves A,B sorted.  Best sorted - unique.
	 */
	@NotNull public static long[] applySetTheory(@NotNull long[] A, @NotNull long[] B, int result)
	{
		// Both inputs are sorted in place, so callers see A and B reordered afterwards; the merge
		// below relies on this ascending order.
		Arrays.sort(A);
		Arrays.sort(B);
		
		// Only 0, 1 and 2 name an operation; 3 passes this check but matches none of them, so the
		// merge adds nothing and the result is empty.
		if (result<0||result>=4) return new long[]{};
		
		ArrayList<Long> tmp = new ArrayList<Long>();
		
		int i=0;
		int j=0;
		while (i<A.length&&j<B.length)
		{
			// Equal values use up one element from each side, so a value repeated in A and B is
			// matched pairwise rather than collapsed.
			if (A[i]==B[j])
			{
				if (result ==SET_INTERSECTION || result ==SET_UNION) tmp.add(A[i]);
				i++;
				j++;
			} else if (A[i]>B[j])
			{
				if (result ==SET_UNION) tmp.add(B[j]);
				j++;
			} else if (A[i]<B[j])
			{
				if (result ==SET_FIRST_MINUS_INTERSECTION || result ==SET_UNION) tmp.add(A[i]);
				i++;
			}			
		}
		// Whatever is left in A is larger than everything in B, so it belongs to A minus B and to
		// the union.
		while ((result ==SET_FIRST_MINUS_INTERSECTION || result ==SET_UNION) && i<A.length) {
			tmp.add(A[i]);
			i++;
		}
		while (result ==SET_UNION && j<B.length) {
			tmp.add(B[j]);
			j++;
		}

	  long[] C = new long[tmp.size()];

		for (i=0;i<tmp.size();i++)
		{
			C[i]=tmp.get(i);
		}
		return C;
	}

	@NotNull public static String containsAnyWordRegex(String[] words) {
		return ".*("+StringUtils.join(words, "|")+").*";
	}
	
	/**
	 * Search for a method name in an object's methods, up to 10 class levels deep.
	 * 
	 * @param object Object to search method in
	 * @param searchMethod Name of method to search for
	 * @return True if a method with that name (ignoring case) was found.
	 */
	public static boolean containsMethod(@NotNull Object object, String searchMethod) {
		Class<?> c = object.getClass();
		int level=0;
		// The climb stops after 10 classes, so methods declared further up the hierarchy are not
		// found.
		while (c!=null && level<10) {
			Method[] methods = c.getDeclaredMethods();
		  for (Method method : methods) {
		    if (method.getName().equalsIgnoreCase(searchMethod)) return true;
		  }
		  c =c.getSuperclass();
			level++;
		}
		return false;
	}

	public static void deleteFile(@NotNull File fileToDelete) {
		// On failure the file is made writable, and after a 2 second wait deletion is retried; if
		// that also fails, it is deleted on JVM exit. No error is reported.
		System.gc();
		if (!fileToDelete.delete()) {
			try {
				fileToDelete.setWritable(true);
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				/* nothing on purpose */
			}
			if (!fileToDelete.delete()) {
				fileToDelete.deleteOnExit();
			}
		}
	}

	@NotNull public static JSONObject jsonObjectWithKeyValues(@NotNull Object... arguments) throws JSONException {
		JSONObject r = new JSONObject();
		// Keys sit at even positions and must be Strings, or the cast throws ClassCastException.
		if (arguments.length % 2 != 0)
			throw new IllegalArgumentException("arguments should be in the form of <String>, <Value> pairs");

		for (int i = 0; i < arguments.length; i+=2) {
			String key = (String)arguments[i];
			Object value = arguments[i + 1];

			r.put(key, value);
		}
		return r;
	}

	public static String jsonStringWithKeyValues(Object... arguments) throws JSONException {
		return jsonToString(jsonObjectWithKeyValues(arguments));
	}

	public static String jsonStringWithKeyValuesNF(Object... arguments) {
		try {
			return jsonStringWithKeyValues(arguments);
		} catch (JSONException e) {
			AssertionError ae = new AssertionError("jsonStringWithKeyValuesNF exception");
			ae.initCause(e);
			throw ae;
		}
	}

	public static String jsonToString(@NotNull JSONObject anObject) throws JSONException {
		// toString(0) still breaks lines between members; this joins them into one line with ", "
		// separators.
		return anObject.toString(0).replace(",\n",", ").replace("\n","");
	}

	// Gets sub array from start to end inclusive, clamped to the array bounds
	@NotNull public static long[] subArray(int start, int end, @NotNull long[] arr) {
		int len = arr.length;
		start=Math.max(start,0);
		// Bounds are clamped: start -2 and end 10 on a length-5 array return all 5 elements. After
		// clamping, start must not exceed end+1, or the array size is negative.
		end=Math.min(end,len-1);
		long[] ret = new long[end-start+1];
		System.arraycopy(arr, start, ret, 0, end+1-start);
		return ret;
	}

	@NotNull public static String subStackTrace(@NotNull Throwable t, int skip, int n) {
		StackTraceElement[] stackTrace = t.getStackTrace();
		StringBuilder builder = new StringBuilder();
		builder.append(t.getClass().getName());

		if (skip>0) {
			builder.append("\n    <").append(skip).append(" omitted...>");
		}

		// skip+n must not exceed the stack depth, or indexing throws.
		for (int i=skip;i<skip+n;i++) {
			builder.append("\n    at ").append(stackTrace[i].toString());
		}

		if (skip+n < stackTrace.length) builder.append("...");
		builder.append("\n");
		return builder.toString();
	}

	/**
	 *
	 * @param at most of calculation
	 * @param from most recent time
	 * @return time in a non weirdly approximated format
	 */
	@NotNull public static String getTimeAgo(DateTime at, DateTime from) {
		Period period = new Period(at, from);
		boolean isApproximate=false;
		int largestUnit=-1;
		// Keeps only the largest non-zero field and zeroes the rest. For example, 1 hour 20
		// minutes becomes "about 1 hour ago".
		for (int i=0;i<period.getFieldTypes().length;i++) {
			if (period.getValue(i)!=0) {
				if (largestUnit==-1) {
					largestUnit=i;
				} else {
					isApproximate=true;
					period = period.withField(period.getFieldType(i),0);
				}
			}
		}
		String tv = getPreciseTimeAgo(period);
		return isApproximate?"about " +tv:tv;
	}

	/**
	 *
	 * @param from most recent time
	 * @param till most of calculation
	 * @return time in a non weirdly approximated format
	 */
	@NotNull public static String getTimeIn(DateTime from, DateTime till) {
		Period period = new Period(from, till);
		boolean isApproximate=false;
		int largestUnit=-1;
		// Same reduction as getTimeAgo. The "in " prefix is added only when smaller fields were
		// dropped, so an exact period comes back bare.
		for (int i=0;i<period.getFieldTypes().length;i++) {
			if (period.getValue(i)!=0) {
				if (largestUnit==-1) {
					largestUnit=i;
				} else {
					isApproximate=true;
					period = period.withField(period.getFieldType(i),0);
				}
			}
		}
		String tv = getPreciseTimeString(period);
		return isApproximate?"in " +tv:tv;
	}

	// Precise formatter, far better than (PeriodFormatterBuilder().appendDuration())
	@NotNull public static String getPreciseTimeString(Period period) {

		PeriodFormatter formatter = new PeriodFormatterBuilder()
				.appendSeconds().appendSuffix(" second", " seconds").appendSeparator(", ")
				.appendMinutes().appendSuffix(" minute", " minutes").appendSeparator(", ")
				.appendHours().appendSuffix(" hour", " hours").appendSeparator(", ")
				.appendDays().appendSuffix(" day", " days").appendSeparator(", ")
				.appendWeeks().appendSuffix(" week", " weeks").appendSeparator(", ")
				.appendMonths().appendSuffix(" month", " months").appendSeparator(", ")
				.appendYears().appendSuffix(" year", " years")
				.printZeroRarelyFirst()
				.toFormatter();
		return formatter.print(period);
	}

	// add "ago" to precise time stamp
	@NotNull public static String getPreciseTimeAgo(Period period) {

		return getPreciseTimeString(period) + " ago";
	}

	/**
	 *
	 * @param cardNumber card number
	 * @return credit card issuer, or an empty string if none matches
	 */
	public static String getCreditCardType(@Nullable String cardNumber) {
		if (cardNumber==null||cardNumber.length()==0) return "";
		// The card number must be digits only, with no spaces or dashes. HashMap order decides
		// which issuer is tried first.
		for (String cardName : CCREGEX.keySet()) {
			if (Pattern.matches(CCREGEX.get(cardName), cardNumber)) {
				return cardName;
			}
		}
		return "";
	}

	public static String serializeAxisToXml(@NotNull Serializable obj, @NotNull TypeDesc typeDesc, boolean removeNamespaces, boolean prettyPrint) throws IOException {
	    StringWriter outStr = new StringWriter();

	    QName qname = typeDesc.getXmlType();
	    String lname = qname.getLocalPart();
	    // A leading '>' in the local name is stripped so the root element gets a plain name.
	    if (lname.startsWith(">") && lname.length()>1) lname=lname.substring(1);
	    qname = removeNamespaces ? new QName(lname) : new QName(qname.getNamespaceURI(), lname);

	    AxisServer server = new AxisServer();

  	  BeanSerializer ser = new BeanSerializer(obj.getClass(), qname, typeDesc);
	    SerializationContext ctx = new SerializationContext(outStr, new MessageContext(server));
	    ctx.setSendDecl(false);
	    ctx.setDoMultiRefs(false);
	    ctx.setPretty(prettyPrint);

	    ser.serialize(qname, new AttributesImpl(), obj, ctx);

	    String xml = outStr.toString();
	    if (removeNamespaces)
	    	xml = xml.replaceAll(" xmlns[:=].*?\".*?\"", "").replaceAll(" xsi:type=\".*?\"","");

			return xml;
	}

	/**
	 *
	 * @param uri uri to get parameter names/values from
	 * @return Hashmap with param names as keys and param values as values
	 */
	@NotNull public static Map<String,String> getQueryParams(@NotNull URI uri) {
    List<NameValuePair> queryParams =
        URLEncodedUtils.parse(uri, "UTF-8");
    HashMap<String,String> r = Maps.newHashMapWithExpectedSize(queryParams.size());
    for (NameValuePair param : queryParams) {
			// A repeated parameter name keeps only its last value.
			r.put(param.getName(), param.getValue());
    }
    return r;
	}

	/**
	 * Breaks a time interval into pieces of minutes minutes each.
	 *
	 * @param start final time (work backwards) of interval
	 * @param end initial time of interval
	 * @param minutes Intervals are made by working back minutes at a time
	 * @return List of Cal[] Cal[o] from, cal[1] to in correct order
	 */
	@NotNull public static List<Calendar[]> splitTimeToIntervals(@NotNull Calendar start, @NotNull Calendar end, int minutes) {
		List<Calendar[]> intervals = new ArrayList<Calendar[]>();

		Calendar cal = Calendar.getInstance();
		cal.setTime(start.getTime());
		// Works back from start toward end and lists the newest interval first. With start 10:00,
		// end 9:15 and 30 minutes the result is [9:30,10:00] then [9:00,9:30], so the last piece
		// can reach past end. minutes must be positive, or the loop never ends.
		while (cal.getTimeInMillis()>end.getTimeInMillis()) {
			Calendar[] interval=new Calendar[2];

			// to
			Calendar to = Calendar.getInstance();
			to.setTime(cal.getTime());
			interval[1]=to;

			// from
			cal.add(Calendar.MINUTE, -minutes);
			Calendar from = Calendar.getInstance();
			from.setTime(cal.getTime());
			interval[0]=from;

			intervals.add(interval);
		}

		return intervals;
	}

	/**
	 * Breaks a time interval into pieces of minutes minutes each.
	 *
	 * @param start final (latest) time of interval
	 * @param end initial time of interval
	 * @param minutes Intervals are made by working back minutes at a time
	 * @return List of DateTime[] with cal[0] from, cal[1] to
	 */
	@NotNull public static List<DateTime[]> splitTimeToIntervals(@NotNull DateTime start, @NotNull DateTime end, int minutes) {
		List<DateTime[]> intervals = new ArrayList<DateTime[]>();

		DateTime dateTime = new DateTime(start.getMillis());
		// Same walk as the Calendar version: newest interval first, and the last "from" may fall
		// before end; minutes must be positive.
		while (dateTime.isAfter(end)) {
			DateTime[] interval=new DateTime[2];

			// to
			DateTime to = new DateTime(dateTime.getMillis());
			interval[1]=to;

			// from
			dateTime = dateTime.minusMinutes(minutes);
			DateTime from = new DateTime(dateTime.getMillis());
			interval[0]=from;

			intervals.add(interval);
		}

		return intervals;
	}

	public static DateTime reduceDateToYearIfNeeded(DateTime dateTime, int maxYear)
	{
		// The year is read in the JVM's default time zone, so the cut-off can differ by zone near
		// New Year.
		Calendar date = Calendar.getInstance(); // local time zone
		date.setTimeInMillis(dateTime.getMillis());
		int year;
		if ((year=date.get(Calendar.YEAR))>maxYear)
		{
			date.set(Calendar.YEAR,maxYear);
			return dateTime.withMillis(date.getTimeInMillis());
		} else return dateTime;
	}

	public static Date reduceDateToYearIfNeeded(Date date, int maxYear)
	{
		DateTime dateTime = new DateTime(date.getTime());
		DateTime reduced = reduceDateToYearIfNeeded(dateTime, maxYear);
		return new Date(reduced.getMillis());
	}
}
