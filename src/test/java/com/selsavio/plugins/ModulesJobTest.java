/*
 * A module jar is built with only a manifest whose Main-Class names the nested SampleModule. It is
 * installed by path, checked in PluginManager, listed in the plugins window and uninstalled, after
 * which its jar file must be gone. The other tests read the Shipping menu's items and check that
 * Endicia's temporary account settings leave its account list alone. Widget reads run on the SWT
 * thread and return their text through atomic references.
 */
package com.selsavio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.registration.accounts.Account;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.selsavio.ui.plugins.PluginsController;
import com.selsavio.ui.plugins.PluginsShell;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manage Modules: a module file installed, listed and uninstalled; the modules' menus and
 * settings.
 */
public class ModulesJobTest {

	/** The module of the module file the test installs. */
	public static class SampleModule extends Plugin {
		@Override
		public String getName() {
			// This name is what install returns and what the plugins window lists.
			return "Sample Module";
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void aModuleFileIsInstalledListedAndUninstalled() throws Exception {
		// A fresh temporary folder holds the file, named with the .rsmod extension.
		File file = new File(Files.createTempDirectory("rsmod").toFile(), "Sample.rsmod");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SampleModule.class.getName());
		// The jar has no entries beyond its manifest; the module class it names is the nested
		// SampleModule.
		new JarOutputStream(new FileOutputStream(file), manifest).close();

		assertEquals("Sample Module", PluginManager.install(file.getPath()));
		// The installed module's id is its class name.
		Plugin installed = PluginManager.getPluginById(SampleModule.class.getName());
		assertNotNull(installed);
		assertTrue(PluginManager.getAllPlugins().contains(installed));
		assertTrue(PluginManager.canUninstall(installed));

		final AtomicReference<String> listed = new AtomicReference<String>("");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// The window is shown only long enough to read its table, found as a PluginsShell
				// among the main shell's child shells, then hidden again.
				PluginsController.getInstance().setVisible(true);
				for (Shell shell : MainFrame.getShell().getShells())
					if (shell instanceof PluginsShell)
						listed.set(rows(shell));
				PluginsController.getInstance().setVisible(false);
			}
		});
		assertTrue(listed.get(), listed.get().contains("Sample Module;"));

		// The jar's path is taken before uninstalling, so the check afterwards can see that the
		// file was deleted.
		String installedFile = installed.getMetaPlugin().getJarFile();
		PluginManager.uninstall(installed);
		assertNull(PluginManager.getPluginById(SampleModule.class.getName()));
		assertFalse(new File(installedFile).exists());
	}

	/**
	 * Walks the control tree depth-first and joins the first column of every table row, each
	 * followed by ";".
	 */
	private static String rows(Control control) {
		String rows = "";
		if (control instanceof Table)
			for (TableItem item : ((Table) control).getItems())
				rows += item.getText(0) + ";";
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				rows += rows(child);
		return rows;
	}

	@Test
	public void shippingModulesHaveTheirMenuItems() {
		final AtomicReference<String> items = new AtomicReference<String>("");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// The "&" in "&Shipping" marks the menu's mnemonic letter in SWT text.
				for (MenuItem top : MainFrame.getShell().getMenuBar().getItems())
					if (top.getText().equals("&Shipping"))
						for (MenuItem item : top.getMenu().getItems())
							items.set(items.get() + item.getText() + ";");
			}
		});
		assertTrue(items.get(), items.get().contains("Endicia"));
	}

	@Test
	public void aModuleWideValueSetWithoutAccountsMakesNoAccount() {
		EndiciaShipModule endicia = (EndiciaShipModule) PluginManager.getPluginById("Endicia Shipping Module V1");
		int accounts = endicia.getAccounts().size();
		// Storing temporary settings must not add an account, and the account ID must read back as
		// given.
		endicia.storeTemporaryAccountSettings(new EndiciaShipModule.EndiciaTempAccountSettings("1234", "generated", "chosen"));
		assertEquals(accounts, endicia.getAccounts().size());
		assertEquals("1234", endicia.getTemporaryAccountSettings().accountId);

		// Creating an empty account raises the count by one; removing it at the end restores the
		// count the test started with.
		Account account = endicia.createEmptyAccount();
		assertEquals(accounts + 1, endicia.getAccounts().size());
		endicia.storeTemporaryAccountSettings(null);
		assertNull(endicia.getTemporaryAccountSettings());
		endicia.removeAccount(account);
		assertEquals(accounts, endicia.getAccounts().size());
	}
}
