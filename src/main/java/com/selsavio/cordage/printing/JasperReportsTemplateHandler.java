package com.selsavio.cordage.printing;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.ApplicationProvider;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the forms orders can be printed with: the folders holding a compiled report in the
 * program's forms folder and in the custom forms folder of the library folder (where a form
 * replaces a program form of the same name).
 */
public class JasperReportsTemplateHandler {

	private static final String FORMS_FOLDER = "forms";

	@NotNull
	private static final JasperReportsTemplateHandler instance = new JasperReportsTemplateHandler();

	private JasperReportsTemplateHandler() {
	}

	@NotNull
	public static JasperReportsTemplateHandler getInstance() {
		return instance;
	}

	@NotNull
	private Map<String, JasperForm> findForms() {
		// The folders are scanned again on every call, so forms added or removed show up without a
		// restart.
		Map<String, JasperForm> forms = new LinkedHashMap<String, JasperForm>();
		addForms(forms, new File(ApplicationProvider.getInstance().getApplication().getPath(), FORMS_FOLDER));
		// The custom folder is read after the program's folder, so a custom form with the same
		// folder name replaces the program form's entry.
		addForms(forms, new File(Application.getSharedApplication().getCustomFormsFolder()));
		return forms;
	}

	private static void addForms(@NotNull Map<String, JasperForm> forms, @NotNull File folder) {
		// listFiles gives null for a missing or unreadable folder. Such a folder adds no forms.
		File[] dirs = folder.listFiles();
		if (dirs == null) {
			return;
		}
		Arrays.sort(dirs);
		for (File dir : dirs) {
			if (dir.isDirectory()) {
				JasperForm form = new JasperForm(dir.getName(), dir.getAbsolutePath());
				// Only folders that hold a compiled report count as forms.
				if (form.getReportFile() != null) {
					forms.put(form.getName(), form);
				}
			}
		}
	}

	/**
	 * The names of the forms, in alphabetical order.
	 */
	@NotNull
	public String[] getAvailableForms() {
		String[] names = findForms().keySet().toArray(new String[0]);
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * The form with the given name, or null.
	 */
	@Nullable
	public JasperForm getForm(@Nullable String name) {
		return name == null ? null : findForms().get(name);
	}
}
