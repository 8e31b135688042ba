/*
 * Wraps a Python recipe script as an order action: loadRecipe parses a JSON document of type,
 * version, name, description, code, priority and trigger names into a Recipe, and serializeRecipe
 * and saveRecipe write the same shape back. The name, code, description and priority setters post
 * RecipeDidChangeNotification only when the value actually changes. To run, perform builds a
 * Jython interpreter with prepareInterpreter, then calls performNow for each order id, which locks
 * the order while performOnOrder calls the script's ORDER_FUNCTION; the interpreter is torn down
 * afterwards. The interpreter field is the state these calls share, and trigger runs the same path
 * automatically when the recipe is enabled and subscribed.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.base.Application;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.ISearchSet;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.contrib.LoggingOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * <p>
 * The wrapper for Recipes.
 * </p>
 * <p>
 * Recipes are defined using Python scripts that expose a particular interface.
 * </p>
 * 
 */
public class Recipe extends OrderAction {

	/**
	 * Posted with this recipe as its object whenever a setter changes a value;
	 * RecipeDialogController observes it to rebuild its table.
	 */
	public static final String RecipeDidChangeNotification = "RecipeDidChangeNotification";

	private static Logger log = Logger.getLogger(Recipe.class);
	/**
	 * Receives the script's printed output and the per-order execution messages.
	 */
	private static Logger trace = Logger.getLogger("trace");
	private static final String READYSHIPPER_RECIPE_TYPE = "ReadyShipper Recipe";

	/**
	 * Loads a new recipe from a recipe script file.
	 * 
	 * @throws IOException
	 *             if there is any file access problem or file format problem.
	 */
	@NotNull
	public static Recipe loadRecipe(@NotNull File file) throws IOException {
		// Reads the whole file into a string before parsing it; read errors propagate as
		// IOException.
		return loadRecipe(CoreUtil.readStringFromFile(file.getAbsolutePath()));
	}

	/**
	 * Parses a new recipe from its string representation.
	 * 
	 * @throws IOException
	 *             if there is any format problem.
	 */
	@NotNull
	public static Recipe loadRecipe(String inp) throws IOException {
		try {
			// Bad JSON or a missing required key (type, version, name, code, description) throws
			// JSONException, which the catch below turns into IOException "Syntax error." with the
			// cause attached.
			JSONObject json = new JSONObject(inp);
			if (!READYSHIPPER_RECIPE_TYPE.equalsIgnoreCase(json.getString("type"))) {
				throw new IOException("Not a ReadyShipper Recipe.");
			}
			// Only version 1 or lower is accepted; serializeRecipe always writes 1.
			if (json.getLong("version") > 1) {
				throw new IOException("Unknown file Recipe version.");
			}

			Recipe recipe = new Recipe();
			// The fresh recipe's fields start as "", so each non-empty value set here also posts a
			// change notification.
			recipe.setName(json.getString("name"));
			recipe.setCode(json.getString("code"));
			recipe.setDescription(json.getString("description"));
			// A missing priority falls back to 2048, the same default the constructor uses.
			recipe.setPriority(json.optLong("priority", 2048L));
			// Triggers are optional; without the array the bitmask stays 0 and trigger never fires
			// this recipe.
			JSONArray triggerArray = json.optJSONArray("triggers");
			if (triggerArray != null) {
				ArrayList<AutomationTrigger> newTriggers = new ArrayList<AutomationTrigger>();
				for (int index = 0; index < triggerArray.length(); index++) {
					String triggerName = triggerArray.getString(index);
					try {
						// Unknown names are logged and dropped rather than failing the load, e.g.
						// ["A","X"] where only A is a constant yields just A.
						newTriggers.add(AutomationTrigger.valueOf(triggerName));
					} catch (IllegalArgumentException e) {
						log.error("Skipping unknown recipe trigger " + triggerName);
					}
				}
				recipe.setTriggers(newTriggers);
			}
			return recipe;
		} catch (JSONException e) {
			IOException io = new IOException("Syntax error.");
			io.initCause(e);
			throw io;
		}
	}

	/**
	 * Helper method to save a recipe into a specified file.
	 * 
	 * @param recipePath
	 *            the target File.
	 * @throws IOException
	 */
	public static void saveRecipe(@NotNull Recipe aRecipe, File recipePath) throws IOException {
		CoreUtil.writeFile(recipePath, serializeRecipe(aRecipe).getBytes("UTF-8"));
	}

	/**
	 * Serializes un Recipe to its string representation.
	 * 
	 * @param aRecipe
	 *            the recipe to serialize.
	 * @throws IOException
	 */
	public static String serializeRecipe(@NotNull Recipe aRecipe) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", READYSHIPPER_RECIPE_TYPE);
			json.put("version", 1L);
			json.put("name", aRecipe.getName());
			json.put("description", aRecipe.getDescription());
			json.put("code", aRecipe.getCode());
			json.put("priority", aRecipe.getPriority());
			JSONArray ar = new JSONArray();
			for (AutomationTrigger aTrigger : aRecipe.getTriggers()) {
				ar.put(aTrigger.name());
			}
			json.put("triggers", ar);
			// Indented two spaces, with the keys loadRecipe reads back.
			String output = json.toString(2);
			return output;
		} catch (JSONException e) {
			// A JSONException is treated as impossible here, so it surfaces as an AssertionError
			// instead of the declared IOException.
			AssertionError ae = new AssertionError("Unable to serialize recipe.");
			ae.initCause(e);
			throw ae;
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Read from a class resource once when the class initializes, then executed before every
	 * recipe's own code in prepareInterpreter.
	 */
	public static final String RECIPE_INIT = CoreUtil.readStringFromJar(Recipe.class, "recipe_init.py");

	@Nullable
	protected String name;
	@Nullable
	protected String description;
	@Nullable
	protected String code;
	protected long priority;

	/**
	 * OR of the bitmask of each selected AutomationTrigger.
	 */
	protected int triggers;

	/**
	 * Set only between prepareInterpreter and destroyInterpreter; performOnOrder depends on it.
	 */
	@Nullable
	protected PythonInterpreter interpreter;

	/**
	 * Empty constructor for a new Recipe.
	 */
	public Recipe() {
		this("", "");
	}

	/**
	 * Creates an recipe with the specified name and code.
	 */
	public Recipe(String name, String code) {
		this.name = name;
		this.code = code;
		// Same default priority that loadRecipe applies when the key is absent.
		this.priority = 2048L;
		this.description = "";
		this.triggers = 0;
	}

	public void setCode(@Nullable String someCode) {
		// Null is normalized to "", so this setter never stores null and the equality check below
		// compares two strings.
		if (someCode == null) {
			someCode = "";
		}
		// Setting an equal value posts no notification.
		if (this.code.equals(someCode)) {
			return;
		}
		this.code = someCode;
		notifyRecipeDidChange();
	}

	private void notifyRecipeDidChange() {
		NotificationCenter.defaultCenter().postNotification(RecipeDidChangeNotification,
				this);
	}

	@Nullable
	public String getCode() {
		return this.code;
	}

	public void setName(@Nullable String aName) {
		if (aName == null) {
			aName = "";
		}
		if (this.name.equals(aName)) {
			return;
		}
		this.name = aName;
		notifyRecipeDidChange();
	}

	public long getPriority() {
		return this.priority;
	}

	public void setPriority(long newPriority) {
		if (newPriority == priority) {
			return;
		}
		this.priority = newPriority;
		notifyRecipeDidChange();
	}

	public String getName() {
		return this.name;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selsavio.cordage.plugins.automation.OrderAction#getOrderMenuName()
	 */
	@Override
	@Nullable
	public String getOrderMenuName() {
		return "Apply Recipe: " + getName();
	}

	public void setDescription(@Nullable String aDescription) {
		if (aDescription == null) {
			aDescription = "";
		}
		if (this.description.equals(aDescription)) {
			return;
		}
		this.description = aDescription;
		notifyRecipeDidChange();
	}

	@Nullable
	public String getDescription() {
		return this.description;
	}

	public int getTriggersBitmask() {
		return this.triggers;
	}

	/**
	 * Stores the raw bits as-is and, unlike the other setters, posts no change notification.
	 */
	public void setTriggersBitmask(int triggers) {
		this.triggers = triggers;
	}

	@NotNull
	public ArrayList<AutomationTrigger> getTriggers() {
		// Decodes the bitmask: a constant is included when it shares any bit with triggers, in
		// enum declaration order; e.g. triggers 3 with constants of bitmask 1 and 2 returns both.
		ArrayList<AutomationTrigger> r = new ArrayList<AutomationTrigger>();
		for (AutomationTrigger candidate : AutomationTrigger.values()) {
			if ((candidate.bitmask & triggers) != 0) {
				r.add(candidate);
			}
		}
		return r;
	}

	public void setTriggers(@NotNull ArrayList<AutomationTrigger> someTriggers) {
		// Resets before OR-ing, so an empty list gives 0 and duplicates have no extra effect; no
		// notification is posted.
		this.triggers = 0;
		for (AutomationTrigger trigger : someTriggers) {
			triggers |= trigger.bitmask;
		}
	}

	/**
	 * Registers this recipe as an order action. Undoes what {@link #deinitialize()} did.
	 */
	public void initialize() {
		AutomationManager.getInstance().registerOrderAction(this);
	}

	/**
	 * <p>
	 * Unregisters this recipe as an order action.
	 * </p>
	 */
	public void deinitialize() {
		AutomationManager.getInstance().unregisterOrderAction(this);
	}

	public boolean canPerform() {
		return true;
	}

	@NotNull
	public ISearchSet getCanPerformSearchSet() {
		return OrderBuffer.SEARCH_SET_NOT_SHIPPED_NOT_TO_SHIP;
	}

	public void perform(@NotNull long[] ids) {
		// Script stdout and stderr go through this writer into the trace logger at INFO, with
		// autoflush on.
		PrintWriter pw = new PrintWriter(new PrintStream(new LoggingOutputStream(trace,
				Level.INFO), true));
		try {
			// If the script fails to run or lacks ORDER_FUNCTION, the error is logged and the
			// batch ends before any order is touched.
			prepareInterpreter(pw);
		} catch (Exception e) {
			log.error(e);
			return;
		}

		try {
			OrderBuffer buffer = OrderBuffer.getInstance();
			// One interpreter serves every id, so module-level script state carries over between
			// orders within a batch.
			for (long id : ids) {
				Order order = buffer.getOrderByPK(id);
				try {
					performNow(order);
				} catch (Exception e) {
					// A failing order is logged and the remaining ids are still processed.
					log.error(e);
				}
			}
		} finally {
			// Runs in finally so the interpreter is cleaned up even if an order lookup throws.
			destroyInterpreter();
		}
		pw.close();
	}

	public boolean performNow(@Nullable Order order) {
		OrderBuffer buffer = OrderBuffer.getInstance();
		// A null order is skipped and still reports true.
		if (order == null) {
			return true;
		}
		// Works on the instance returned by getAndLockOrder; the lock is released in finally even
		// when the script throws, and the exception then reaches perform.
		order = buffer.getAndLockOrder(order);
		try {
			performOnOrder(order);
		} finally {
			buffer.releaseOrderLock(order);
		}
		return true;
	}

	public boolean getFinished() {
		return false;
	}

	public long getTotalWork() {
		return 0;
	}

	public long getWorkDone() {
		return 0;
	}

	public boolean isAutomatic() {
		// The automatic flag lives in RecipeManager, not in this object, and is not serialized.
		return RecipeManager.getInstance().isAutomatic(this);
	}

	public boolean perform() {
		return false;
	}

	public void setAutomatic(boolean enabled) {
		RecipeManager.getInstance().setAutomatic(this, enabled);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the name only, consistent with equals: two recipes with the same name are equal
		// whatever their code, which ArrayUtils.indexOf in the dialog controller relies on.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Recipe other = (Recipe) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	public void prepareInterpreter(@Nullable Writer outStream) {
		this.interpreter = new PythonInterpreter();

		if (outStream != null) {
			// With a null writer the interpreter keeps its default streams.
			interpreter.setOut(outStream);
			interpreter.setErr(outStream);
		}

		// Defines PLATFORM before the init script and recipe code run, so both can read the
		// application version, OS and recipe name; the name sits inside a triple-quoted Python
		// string.
		interpreter.exec(String.format(
				"PLATFORM = {"
						+ "  'readyshipper_version': '%s',"
						+ "  'os': '%s', "
						+ "  'recipe_name': '''%s''', "
						+ "  'version': %d,"
						+ "};",
				Application.getVersionString(),
				Native.getOs(),
				getName().replaceAll("'''", "\\'''"),
				Application.getSharedApplication().getNumericVersion()));
		// Init script first, then recipe code, so the recipe can use and override what the init
		// script defines.
		interpreter.exec(RECIPE_INIT);
		interpreter.exec(code);
		PyObject function = interpreter.get("ORDER_FUNCTION");
		// The script must bind ORDER_FUNCTION at top level; otherwise this throws, and perform
		// logs it.
		if (function == null) {
			throw new IllegalStateException("Recipe does not expose an ORDER_FUNCTION variable.");
		}
	}

	public void destroyInterpreter() {
		interpreter.cleanup();
		// Cleared so a later performOnOrder fails fast with IllegalStateException.
		interpreter = null;
	}

	public void performOnOrder(@NotNull Order o) {
		if (interpreter == null) {
			throw new IllegalStateException("interpreter not ready.");
		}
		// The order is passed through the __order__ global and the function is called by name;
		// each call overwrites the previous binding.
		interpreter.set("__order__", o);
		trace.info(String.format("Executing Recipe %s on %s (%s)...", name, o, o.hashCode()));
		interpreter.exec("ORDER_FUNCTION(__order__)");
	}

	@NotNull
	public String getFileName() {
		// The .rsrec extension matches the filter used by the import dialog.
		return CoreUtil.alphaNumeritate(getName()) + ".rsrec";
	}

	public void trigger(@NotNull AutomationTrigger triggerPoint, @NotNull long[] ids) {
		// Runs only when RecipeManager marks the recipe automatic, canPerform holds (always here)
		// and the trigger's bit is set.
		if (isAutomatic() && canPerform() && getTriggers().contains(triggerPoint)) {
			trace.debug("Recipe " + this + " triggered " + triggerPoint.description);
			perform(ids);
		}
	}

	public long getActionPriority() {
		// The action priority is the stored recipe priority, 2048 by default.
		return priority;
	}

	@Nullable
	public String toString() {
		return "Recipe " + getName();
	}
}
