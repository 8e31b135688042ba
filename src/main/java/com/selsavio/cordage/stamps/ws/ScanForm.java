package com.selsavio.cordage.stamps.ws;

import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsException;
import com.selsavio.cordage.stamps.StampsShipModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A SCAN form the Stamps.com web service made: its id and the address of its PDF, which is
 * downloaded through the module and saved in a forms folder.
 */
public class ScanForm {
	private static final Logger log = Logger.getLogger(ScanForm.class);

	/** The module the form is downloaded and saved through; set before download. */
	@Nullable
	public StampsShipModule module;

	@NotNull
	private final String id;
	@Nullable
	private final String url;
	@Nullable
	private byte[] content;

	public ScanForm(@NotNull String id, @Nullable String url) {
		this.id = id;
		this.url = url;
	}

	@NotNull
	public String getId() {
		return id;
	}

	@Nullable
	public String getUrl() {
		return url;
	}

	public boolean isDownloaded() {
		return content != null;
	}

	public void download() throws StampsException {
		// The address is checked before the module, so a form with no address throws
		// StampsException even when there is no module.
		if (url == null || url.isEmpty())
			throw new StampsException("SCAN Form " + id + " has no download address.");
		if (module == null)
			throw new IllegalStateException("No module to download SCAN Form " + id + " with.");
		try {
			// Content is only replaced when the download succeeds. After an IOException, any
			// earlier content stays.
			content = module.createHttpRequest().getWebBytes(url, null);
		} catch (IOException e) {
			log.error(e, e);
			throw new StampsException("SCAN Form " + id + " could not be downloaded: " + e.getMessage(), e);
		}
	}

	/**
	 * Saves the downloaded form; does nothing when it isn't downloaded.
	 */
	public void saveToFile() {
		if (content == null)
			return;
		File file = new File(getFilePathNameToSave());
		File folder = file.getParentFile();
		// A failed mkdirs is only logged. The write is still tried, and its IOException is logged
		// too, so this method never throws one.
		if (folder != null && !folder.exists() && !folder.mkdirs())
			log.error("Could not create folder " + folder);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.error(e, e);
		}
	}

	@NotNull
	public String getFileName() {
		// Characters outside letters, digits, '_' and '-' become '_'. Id "AB 12/3" gives "SCAN
		// Form AB_12_3.pdf".
		return "SCAN Form " + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf";
	}

	/**
	 * In the account's custom forms folder, or the module's "SCAN Forms" folder when it has none.
	 */
	@NotNull
	public String getFilePathNameToSave() {
		String folder = null;
		if (module != null) {
			StampsAccount account = module.getStampsAccount();
			folder = account.getEffectiveCustomFormsFolder();
			// With no custom folder, the form goes into a "SCAN Forms" subfolder of the module
			// folder.
			if (folder == null)
				folder = new File(module.getFolder(), "SCAN Forms").getPath();
		}
		if (folder == null)
			folder = System.getProperty("user.home");
		return new File(folder, getFileName()).getPath();
	}
}
