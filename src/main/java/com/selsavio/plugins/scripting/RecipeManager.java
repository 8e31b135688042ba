/*
 * Keeps the in-memory list of recipes and mirrors it to files in a recipe folder under the
 * writable data folder. Adding or removing a recipe initializes or deinitializes it and posts
 * RecipeListDidChangeNotification. Saving writes the file and then re-adds the recipe, and
 * deleting unregisters it before removing the file. Lookups by name depend on Recipe equality, and
 * a per-name flag kept in preferences records whether a recipe runs automatically.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class RecipeManager {
	public static final String RecipeListDidChangeNotification = "RecipeListDidChangeNotification";

	private static Logger log = Logger.getLogger(RecipeManager.class);
	private static RecipeManager global;
	
	private static final String RECIPE_DIR_NAME = "Recipies";
	
	private final ArrayList<Recipe> localRecipes = new ArrayList<Recipe>();
	
	private RecipeManager() { }
	
	public static synchronized RecipeManager getInstance() {
		if (global == null) {
			global = new RecipeManager();
		}
		return global;
	}
	
	public String getRecipePath() {
		return Native.getWriteableDataFolder() + File.separator + RECIPE_DIR_NAME;
	}
	
	protected File getOrCreateRecipeFolder() {
		File dir = new File(getRecipePath());
		CoreUtil.getOrCreateDirectory(dir);
		return dir;
	}
	
	/**
	 * Built from the recipe's own file name, so the path follows what getFileName returns at the
	 * moment of the call; the folder is also created if needed.
	 */
	public File getRecipePath(Recipe aRecipe) {
		final String fullName = getOrCreateRecipeFolder() + "/" + aRecipe.getFileName();
		return new File(fullName);
	}
	
	public void loadRecipes() {
		File mapFolder = getOrCreateRecipeFolder();
		if (!(mapFolder.exists() && mapFolder.isDirectory())) {
			log.error("Missing recipes folder.");
		}
		File[] mapFiles = mapFolder.listFiles();
		// A file that throws while loading is logged and skipped, and loading goes on; a null from
		// loadRecipe is skipped without a log entry.
		for (File candidateFile : mapFiles) {
			try {
				Recipe newRecipe = Recipe.loadRecipe(candidateFile);
				if (newRecipe != null) {
					addRecipe(newRecipe);
				}
			} catch (IOException e) {
				log.error("Unable to load map " + candidateFile, e);
			}
		}
	}
	
	public Recipe[] getRecipes() {
		// Returns a copy, so callers can iterate while the list changes.
		Recipe[] r = new Recipe[localRecipes.size()];
		for (int i = 0; i < localRecipes.size(); i++) {
			r[i] = localRecipes.get(i);
		}
		return r;
	}
	
	public void addRecipe(Recipe aRecipe) {
		final int i = localRecipes.indexOf(aRecipe);
		// An equal recipe already listed is removed and deinitialized first, so adding again
		// replaces it instead of duplicating it; re-adding the same object deinitializes it and
		// then initializes it again.
		if (i != -1) {
			localRecipes.remove(i).deinitialize();
		}
		localRecipes.add(aRecipe);
		aRecipe.initialize();
		notifyRecipeListDidChange();
	}
	
	public boolean removeRecipe(Recipe aRecipe) {
		boolean r = localRecipes.remove(aRecipe);
		if (r) {
			aRecipe.deinitialize();
			notifyRecipeListDidChange();
		}
		return r;
	}
	
	private void notifyRecipeListDidChange() {
		NotificationCenter.defaultCenter().postNotification(RecipeListDidChangeNotification, this);
	}
	
	public void saveRecipe(Recipe aRecipe) throws IOException {
		Recipe.saveRecipe(aRecipe, getRecipePath(aRecipe));
		addRecipe(aRecipe);
	}
	
	public boolean deleteRecipe(Recipe aRecipe) {
		// The file is deleted only for a recipe that was listed.
		if (removeRecipe(aRecipe)) {
			getRecipePath(aRecipe).delete();
			return true;
		}
		return false;
	}
	
	public @Nullable Recipe recipeWithName(String name) {
		// Searches for a probe recipe built from the name, so a stored recipe is found only when
		// Recipe.equals accepts that probe as equal.
		final int i = localRecipes.indexOf(new Recipe(name, ""));
		if (i == -1) return null;
		return localRecipes.get(i);
	}
	
	public boolean containsRecipeWithName(String name) {
		return localRecipes.contains(new Recipe(name, ""));
	}
	
	public boolean installRecipe(String fileName) throws IOException {
		Recipe newRecipe = Recipe.loadRecipe(new File(fileName));
		if (newRecipe != null) {
			Recipe oldRecipe = recipeWithName(newRecipe.getName());
			// A listed recipe of the same name loses both its entry and its file before the new
			// one is saved into the folder.
			if (oldRecipe != null) {
				deleteRecipe(oldRecipe);
			}
			saveRecipe(newRecipe);
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized boolean isAutomatic(Recipe aRecipe) {
		final HashMap<String, Boolean> recipesAutomatic = (HashMap<String, Boolean>) Preferences.get(RegistryKey.RECIPES_AUTOMATIC);
		final String name = aRecipe.getName().toLowerCase();
		// Names are lowercased and a missing entry means automatic: with no entry for "Tag" the
		// result is true, while "tag" mapped to false gives false.
		return !recipesAutomatic.containsKey(name) || recipesAutomatic.get(name);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void setAutomatic(Recipe aRecipe, boolean automatic) {
		final HashMap<String, Boolean> recipesAutomatic = (HashMap<String, Boolean>) Preferences.get(RegistryKey.RECIPES_AUTOMATIC);
		final String name = aRecipe.getName().toLowerCase();
		recipesAutomatic.put(name, automatic);
		Preferences.put(RegistryKey.RECIPES_AUTOMATIC, recipesAutomatic);
	}
}
