/*
 * Keeps the program's license key and the per-module limits that come with it, shared through a
 * lazily created instance. The key is read once from a file in the preferences folder, then
 * checked against the key service, which returns the server's copy of the key, the customer
 * account and the services list. A second request returns the key-info sets and the disallowed
 * modules, from which the restricted-module list is rebuilt. Callers then ask whether a plugin or
 * module is restricted, and read the customer id, name and services. Test mode fills in a fake key
 * and account and blocks all file writes.
 */
package com.selsavio.registration;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.Version;
import com.selsavio.cordage.config.CoreKeyHandler;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.MetaPlugin;
import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.registration.truekey.Key;
import com.selsavio.cordage.registration.truekey.Program;
import com.selsavio.cordage.registration.truekey.Service;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.registration.truekey.UserAccount;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.xml.MissingRootException;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.cordage.xml.XMLResponseSubDocument;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.express1optin.Express1Optin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class checks to see if a valid key is in storage and if so it returns it
 */
public class KeyHandler extends CoreKeyHandler {
	/**
	 * A limit on one module, matched by name without regard to case. A disallowed module from the
	 * server is a license block; a module outside the key's edition is an edition block.
	 */
	public class ModuleRestriction {
		@NotNull
		public String name;
		public boolean isLicenseBlock;
		public boolean isEditionBlock;

		public ModuleRestriction(@NotNull String name) {
			this.name = name;
		}

		/**
		 * Fluent setter, so a restriction can be built and tagged in one expression.
		 */
		@NotNull
		public ModuleRestriction initAsLicenseBlock() {
			isLicenseBlock = true;
			return this;
		}

		@NotNull
		public ModuleRestriction initAsEditionBlock() {
			isEditionBlock = true;
			return this;
		}
	}


	/**
	 * Immutable result of a key check. The exception is set only when the key service could not be
	 * reached, which lets callers tell a network failure from a rejected key.
	 */
	public static class KeyStatus {
		public final String message;
		public final boolean isTrueKey;
		public final Exception exception;

		private KeyStatus(boolean isTrueKey, String message, Exception exception) {
			this.message = message;
			this.isTrueKey = isTrueKey;
			this.exception = exception;
		}

		private KeyStatus(boolean isTrueKey, String message) {
			this(isTrueKey, message, null);
		}

		private KeyStatus(boolean isTrueKey) {
			this(isTrueKey, "");
		}
	}

	private static Logger log = Logger.getLogger(KeyHandler.class);
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * This is the notification name posted when a TrueKey is activated.
	 */
	public static final String KeyDidActivateNotification = "KeyDidActivateNotification";
	/**
	 * One shared status instance, returned in offline mode so that no network call is made.
	 */
	private static final KeyStatus KEY_STATUS_OK = new KeyStatus(true);


	/**
	 * One line of text holding the raw key string, written by saveKey and read back by loadKey.
	 */
	private static final String KEY_FILE = Application.getPreferencesFolder() + "/license.dat";

	@Nullable
	private static KeyHandler instance = null;

	@NotNull
	private final TrueKeyService trueKeyService;
	private UserAccount customerAccount;
	private Collection<Service> services;
	private final ArrayList<ModuleRestriction> restrictedModules = new ArrayList<ModuleRestriction>();
	private final HashMap<String, KeyInfoSet> keyInfoSets = new HashMap<String, KeyInfoSet>();

	/**
	 * Set once the file has been read, or once test mode has started, so the disk is read at most
	 * once per instance.
	 */
	boolean triedToLoadFromDisk = false;

	private boolean isTestMode = false;

	public KeyHandler() {
		trueKeyService = new TrueKeyService();
	}

	/**
	 * Get the singleton instance of this class.
	 *
	 * @return a KeyHandler instance
	 */
	@NotNull public static KeyHandler getInstance() {
		KeyHandler k = instance;
		if(k == null) {
			synchronized(KeyHandler.class) {
				if(k == null) {
					k = instance = new KeyHandler();
				}
			}
		}
		return k;
	}

	@SuppressWarnings({"NullableProblems"})
	public static void setInstance(KeyHandler keyHandler) {
		instance = keyHandler;
	}

	/**
	 * Sets up this class as if a valid key had been loaded for unit testing.
	 */
	public void initTestMode() {
		initTestMode(46);
	}

	/**
	 * Sets up this class as if a valid key had been loaded for unit testing.
	 *
	 * @param customerNumber the identifying number for the customer account for test mode.
	 */
	public void initTestMode(int customerNumber) {
		// Setting triedToLoadFromDisk stops a later getKey or verifyKey from replacing the fake
		// key with the file's contents, and isTestMode stops saveKey from writing the fake key to
		// disk.
		isTestMode = true;
		triedToLoadFromDisk = true;

		key = new Key(customerNumber, customerNumber, "<TEST_LICENSE_KEY>", new Date(), new Program("pro", "Pro", "A1", "ReadyShipper", Version.buildVersion), "", 1);

		OrderAddress testAddress = new OrderAddress();
		testAddress.setNameFirst(DBString.of("test"));
		testAddress.setNameLast(DBString.of("test"));

		customerAccount = new UserAccount(customerNumber, testAddress);
	}

	/**
	 * Returns a failing status without any network call when no key could be loaded.
	 */
	@NotNull public KeyStatus verifyKey() {
		checkLoadKeyFromDisk();

		if(key == null) {
			return new KeyStatus(false, "Key is null!");
		}

		return checkKeyStatus();
	}

	private void checkLoadKeyFromDisk() {
		if(!triedToLoadFromDisk) {
			loadKey();
			triedToLoadFromDisk = true;
		}
	}

	@NotNull
	public KeyStatus activate(String k) {
		if(!isValid(k)) {
			return new KeyStatus(false, "Invalid key.");
		}
		key = new Key(k);
		saveKey();

		KeyStatus keyStatus = checkKeyStatus();
		if(keyStatus.isTrueKey) {
			NotificationCenter.defaultCenter().postNotification(KeyDidActivateNotification, null);
		}
		return keyStatus;
	}

	/**
	 * A developer build gets its key rewritten with the program and edition that interpretKeyReply
	 * accepts. Any failure is turned into a status and not thrown: an IOException gives the
	 * connection message with the exception attached, and anything else gives "Invalid key.". In
	 * both cases isTrueKey is true only in a developer build.
	 */
	@NotNull
	protected KeyStatus checkKeyStatus() {
		if(Application.isDeveloper()) {
			key = key.withProgram(new Program("pro", "Pro", "A1", "ReadyShipper", Version.buildVersion));
		}

		if(Application.isOfflineMode()) {
			return KEY_STATUS_OK;
		}

		try {
			trace.info("Attempting to connect to TrueKey server and get list of keys...");

			KeyStatus keyStatus = interpretKeyReply(trueKeyService.getKeys());

			if(keyStatus.isTrueKey) {
				// A positive user id is needed to look up the account; otherwise the exception
				// below falls through to the catch and becomes an "Invalid key." status.
				if(key.userId > 0) {
					customerAccount = trueKeyService.getUserAccount(key.accountLink);
					services = trueKeyService.getServices(key);

					checkServices(customerAccount);

					trace.debug("Customer number: " + customerAccount.id);
				} else {
					throw new RuntimeException("Malformed key info.");
				}
			}
			return keyStatus;
		} catch(Exception e) {
			log.error(e, e);
			if(e instanceof IOException) {
				return new KeyStatus(Application.isDeveloper(), "Please check your internet connection and try again.", e);
			} else {
				return new KeyStatus(Application.isDeveloper(), "Invalid key.");
			}
		}
	}

	/**
	 * The loop does not break, so if several returned keys match, the last one wins. The matched
	 * server copy replaces the local key and is saved. Expiry is checked before the program test,
	 * so an expired key reports "Key has expired." even when its status is 1. A key that is
	 * current and has the right program and edition is a true key only when its status is exactly
	 * 1.
	 */
	@NotNull
	private KeyStatus interpretKeyReply(@NotNull Collection<Key> keys) throws IOException {
		Key thisKey = null;
		for(Key k : keys) {
			if(key.keyEquals(k.key)) {
				thisKey = k;
			}
		}

		if(thisKey == null) {
			return new KeyStatus(false, "Invalid key.");
		}
		key = thisKey;
		saveKey();

		KeyStatus keyStatus = new KeyStatus(key.status == 1);

		if(new Date().after(key.expirationDate)) {
			return new KeyStatus(false, "Key has expired.");
		} else if("ReadyShipper".equalsIgnoreCase(key.program.programName) && "Pro".equalsIgnoreCase(key.program.editionName)) {
			return keyStatus;
		} else {
			return new KeyStatus(false, "Key is not for ReadyShipper Pro.");
		}
	}

	/**
	 * Posts the key string to the key-info URL. A failed request only logs and returns, which
	 * leaves the restrictions and key-info sets from any earlier reply in place. A reply that
	 * cannot be parsed is logged together with its raw text.
	 */
	private void checkServices(UserAccount customerAccount) throws IOException {
		HttpRequest checkRequest = new HttpRequest();

		Map<String, String> data = CoreUtil.map(new Object[]{"key", key.key}, String.class, String.class);
		String response;
		try {
			trace.info("Connecting to key server.");
			response = checkRequest.post(TrueKeyService.getKeyInfoURL(), data);
		} catch(IOException e) {
			log.error(e, e);
			return;
		}

		try {
			interpretServicesReply(new XMLResponseDocument(response), customerAccount);
		} catch(Exception e) {
			log.error(e, e);
			trace.warn("Key Server said: " + response);
		}
	}

	/**
	 * Builds the restriction list in three steps: license blocks from the disallowed list, then
	 * edition blocks for the express edition, then one more block when the account is locked,
	 * unless this is a developer build. A name can appear twice. getModuleRestriction returns the
	 * first match, so a license block, which is added earlier, wins over an edition block with the
	 * same name.
	 */
	private void makeRestrictedModulesList(@NotNull XMLResponseDocument doc, @Nullable UserAccount customerAccount) throws MissingRootException {
		doc.setRoot("keyinfo");

		DBString[] disallowed = doc.getList("disallowed_modules/module");
		for(DBString disDB: disallowed) {
			// Unset entries in the list are skipped. Two specific module names also switch off the
			// matching unlimited opt-in flag.
			if(disDB.isSet()) {
				restrictedModules.add(new ModuleRestriction(disDB.toString()).initAsLicenseBlock());

				if(disDB.toString().equals("Unlimited Stamps.com Priority V1")) {
					Express1Optin.getInstance().setStampsUnlimitedEnabled(false);
				} else if(disDB.toString().equals("Unlimited Endicia Priority V1")) {
					Express1Optin.getInstance().setEndiciaUnlimitedEnabled(false);
				}

			}
		}

		// Modules not available in the Express edition
		if(getKey().program.isExpressEdition()) {
			restrictedModules.add(new ModuleRestriction("FedEx API Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("FedEx SmartPost Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("UPS OnLine Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("Stamps.com Shipping Module 1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("Dazzle Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("Mail Innovations Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("WorldShip 9+ Shipping Module V1").initAsEditionBlock());
			restrictedModules.add(new ModuleRestriction("Address Validation V1").initAsEditionBlock());
		}

		// Locked out of UPS
		if(!Application.isDeveloper() && customerAccount != null && customerAccount.upsLocked) {
			restrictedModules.add(new ModuleRestriction("FedEx API Shipping Module V1").initAsEditionBlock());
		}

	}

	/**
	 * Restrictions are rebuilt from scratch on each reply. Key-info sets are cleared only in test
	 * mode, so in normal use a set from an earlier reply stays until a set with the same name
	 * replaces it. A set with an empty name is skipped.
	 */
	protected void interpretServicesReply(@NotNull XMLResponseDocument doc, UserAccount customerAccount) throws MissingRootException {
		doc.setRoot("keyinfo");
		restrictedModules.clear();
		if(isTestMode) {
			keyInfoSets.clear();
		}
		XMLResponseSubDocument[] customModuleDatas = doc.getSubList("keyinfo/set");
		for(XMLResponseSubDocument sub: customModuleDatas) {
			KeyInfoSet keyInfoSet = new KeyInfoSet();
			DBString moduleName = sub.getOne("name");
			if(!moduleName.isEmpty()) {
				DBString[] names = sub.getAttributeList("field/@name");
				for(DBString name: names) {
					// Looks up each field by its name attribute. A field with no value is stored
					// as an empty string.
					DBString field = sub.getOne("field[@name='" + name + "']");
					keyInfoSet.put(name.toString(), field.toString(""));
				}
				keyInfoSets.put(moduleName.toString(), keyInfoSet);
			}
		}
		makeRestrictedModulesList(doc, customerAccount);

		if(trace.isDebugEnabled()) {
			trace.debug(Debug.dump(keyInfoSets));
		}
	}

	private static final byte obfuscateKey = (byte) 0xa9;

	/**
	 * XORs each byte with the one-byte constant into a new array of the same length; running the
	 * output through again gives back the input.
	 */
	@NotNull
	private static byte[] obfuscate(@NotNull byte[] bytes) {
		byte[] out = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			System.out.println("In: " + bytes[i] + " Out: " + (byte) (bytes[i] ^ obfuscateKey));
			out[i] = (byte) (bytes[i] ^ obfuscateKey);
		}
		return out;
	}

	/**
	 * Leaves the current key unchanged when the file is missing or cannot be read; both cases are
	 * only logged.
	 */
	private void loadKey() {
		FileInputStream fin;
		try {
			fin = new FileInputStream(KEY_FILE);
		} catch(FileNotFoundException e) {
			log.error(e, e);
			return;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

		try {
			// Only the first line is used, which matches the single line plus newline that saveKey
			// writes.
			key = new Key(reader.readLine());
			reader.close();
			fin.close();

		} catch(Exception e) {
			log.error(e, e);
			return;
		}
	}

	/**
	 * Overwrites the file with the current key string; failures are logged and otherwise ignored.
	 */
	private void saveKey() {
		if(key == null || isTestMode) {
			return;
		}

		FileOutputStream fout;
		try {
			fout = new FileOutputStream(KEY_FILE);
		} catch(FileNotFoundException e) {
			log.error(e, e);
			return;
		}

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout));

		try {
			writer.write(key.key + '\n');
			writer.close();
			fout.close();
		} catch(Exception e) {
			log.error(e, e);
			return;
		}
	}


	public static boolean isValid(String key) {
		return new Key(key).isValid();
	}

	/**
	 * The key is set to the empty key, not null. triedToLoadFromDisk is not cleared, so later
	 * calls do not reload the file. If the file cannot be deleted now, deletion is scheduled for
	 * JVM exit.
	 */
	public void resetKey() {
		key = Key.EMPTY_KEY;

		try {
			File keyFile = new File(KEY_FILE);
			if(!keyFile.delete()) {
				keyFile.deleteOnExit();
			}
		} catch(Exception e) {
			log.error(e, e);
		}
	}

	public KeyInfoSet getKeyInfoSet(String name) {
		return keyInfoSets.get(name);
	}

	@NotNull
	public Key getKey() {
		checkLoadKeyFromDisk();

		return key;
	}

	/**
	 * -1 means no account has been loaded yet.
	 */
	public int getCustomerId() {
		return customerAccount != null ? customerAccount.id : -1;
	}

	/**
	 * Returns an empty string, not null, when no account or address is present. A missing first or
	 * last name becomes blank, so the result can start or end with a space.
	 */
	@Nullable
	public String getCustomerName() {
		if(customerAccount == null || customerAccount.address == null) {
			return "";
		}

		return customerAccount.address.getNameFirst().toString("") + ' ' + customerAccount.address.getNameLast().toString("");
	}

	/**
	 * Callers get a read-only view, or an empty list before any services have been fetched.
	 */
	public Collection<Service> getServices() {
		if(services != null) {
			return Collections.unmodifiableCollection(services);
		} else {
			return Collections.emptyList();
		}
	}

	@Nullable
	public ModuleRestriction getModuleRestriction(@NotNull MetaPlugin pl) {
		return getModuleRestriction(pl.getInstance().getDebugName());
	}


	private ModuleRestriction getModuleRestriction(@NotNull String moduleName) {
		for(ModuleRestriction restriction: restrictedModules) {
			if(restriction.name.equalsIgnoreCase(moduleName)) {
				return restriction;
			}
		}
		return null;
	}

	public boolean isModuleRestricted(@NotNull String moduleName) {
		return getModuleRestriction(moduleName) != null;
	}

	public boolean hasModuleRestrictions() {
		return !restrictedModules.isEmpty();
	}

	@Override public boolean isUpsLocked() {
		return customerAccount != null && customerAccount.upsLocked;
	}

	/**
	 * Command-line helper: decodes the first argument from Base64, passes the bytes to bogoDecrypt
	 * and prints the result as a string.
	 */
	public static void main(String[] args) {
		byte[] data = Base64.base64Decode(args[0]);
		String unencrypted = new String(bogoDecrypt(data));
		System.out.println(unencrypted);
	}
}
