package com.selsavio.plugins.scripting.automation;

import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.notificationcenter.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds, changes and removes the saved searches kept in the settings. Every change posts
 * SmartSearchDidChangeNotification, with the search to show (or null after a removal).
 */
public class SmartSearchManager {

	public static final String SmartSearchDidChangeNotification = "SmartSearchDidChangeNotification";

	@NotNull private static final SmartSearchManager instance = new SmartSearchManager();

	private SmartSearchManager() {
	}

	@NotNull
	public static SmartSearchManager getInstance() {
		return instance;
	}

	@NotNull
	private static RS7Preferences preferences() {
		// The cast assumes the preferences instance is an RS7Preferences.
		return (RS7Preferences) RS7Preferences.getInstance();
	}

	@NotNull
	public synchronized List<SmartSearch> getSmartSearches() {
		return preferences().getSmartSearches();
	}

	/**
	 * The search with the given name (not its display name), or null.
	 */
	@Nullable
	public synchronized SmartSearch getSmartSearch(@Nullable String name) {
		for (SmartSearch s : getSmartSearches()) {
			// A null name never matches. Names compare ignoring case here and in
			// removeSmartSearch, but updateSmartSearch matches them exactly.
			if (s.getName().equalsIgnoreCase(name)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Adds the search and opens it in the editor.
	 */
	public synchronized void addSmartSearch(@NotNull SmartSearch smartSearch) {
		// The stored list is copied and set back whole, never changed in place.
		List<SmartSearch> searches = new ArrayList<>(getSmartSearches());
		searches.add(smartSearch);
		preferences().setSmartSearches(searches);
		post(new SmartSearchNotificationData(smartSearch.getName(), true));
	}

	/**
	 * Adds a copy of the named search, called "... copy", and opens it in the editor.
	 */
	public synchronized void duplicateSmartSearch(@NotNull String name) {
		SmartSearch original = getSmartSearch(name);
		if (original == null) {
			return;
		}
		// The copy gets a fresh UUID name, so it never replaces the original.
		addSmartSearch(new SmartSearch(original.getDisplayName() + " copy", original.getRawSearchText()));
	}

	/**
	 * Stores the changed name and predicate of a search and shows it.
	 */
	public synchronized void updateSmartSearch(@NotNull SmartSearch smartSearch) {
		List<SmartSearch> searches = new ArrayList<>(getSmartSearches());
		for (int i = 0; i < searches.size(); i++) {
			// A search not in the list is not added, but the notification is posted anyway.
			if (searches.get(i).getName().equals(smartSearch.getName())) {
				searches.set(i, smartSearch);
			}
		}
		preferences().setSmartSearches(searches);
		post(new SmartSearchNotificationData(smartSearch.getName(), false));
	}

	public synchronized void removeSmartSearch(@NotNull String name) {
		List<SmartSearch> searches = new ArrayList<>(getSmartSearches());
		// Runs backwards so a removal does not skip the next entry; every match is removed.
		for (int i = searches.size() - 1; i >= 0; i--) {
			if (searches.get(i).getName().equalsIgnoreCase(name)) {
				searches.remove(i);
			}
		}
		preferences().setSmartSearches(searches);
		// null tells listeners there is no search to show.
		post(null);
	}

	private void post(@Nullable SmartSearchNotificationData data) {
		NotificationCenter.defaultCenter().postNotification(SmartSearchDidChangeNotification, data);
	}
}
