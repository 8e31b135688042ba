package com.selsavio.cordage.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;

import net.sf.jasperreports.engine.JasperReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The form chosen in the settings with its loaded report. The loaded report is kept until
 * another form is chosen.
 */
public class JasperReportsJob {

	@NotNull
	public final JasperForm form;
	@NotNull
	public final JasperReport jasperReport;

	@Nullable
	private static JasperReportsJob shared;

	private JasperReportsJob(@NotNull JasperForm form, @NotNull JasperReport jasperReport) {
		this.form = form;
		this.jasperReport = jasperReport;
	}

	/**
	 * The job of the form chosen in the settings.
	 *
	 * @throws UnknownFormException the chosen form can't be found or read
	 */
	@NotNull
	public static synchronized JasperReportsJob sharedJasperReport() throws UnknownFormException {
		String style = (String) Preferences.get(RegistryKey.SETTINGS_FORM_STYLE);
		// The loaded report is reused only while the chosen form's name stays the same. With no
		// form chosen, style is null, getForm returns null, and this method throws.
		if (shared != null && shared.form.getName().equals(style)) {
			return shared;
		}
		JasperForm form = JasperReportsTemplateHandler.getInstance().getForm(style);
		if (form == null) {
			throw new UnknownFormException("The form '" + style + "' was not found.");
		}
		// The report is loaded before shared is replaced. If loading fails, the previous job stays
		// cached.
		shared = new JasperReportsJob(form, form.loadReport());
		return shared;
	}
}
