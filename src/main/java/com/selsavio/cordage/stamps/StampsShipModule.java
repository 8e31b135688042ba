package com.selsavio.cordage.stamps;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.OrderAddressValidator;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.stamps.ws.StampsAddress;
import com.selsavio.cordage.stamps.ws.StampsWebservice;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.stamps.StampsShipModulePluginUI;
import com.selsavio.stamps.StampsShipModuleUIProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module that buys USPS postage and prints labels through a Stamps.com account; it also
 * makes SCAN forms and buys postage for the account.
 */
public class StampsShipModule extends ShippingModule {

	@NotNull
	public static final String SHIP_NAME = "Stamps.com";

	/**
	 * The package types offered. The account's default package type is sent as the rate's package
	 * type.
	 */
	@NotNull
	private static final String[] DOMESTIC_PACKAGE_TYPES = { "Package", "Thick Envelope", "Large Envelope or Flat",
			"Letter", "Postcard", "Flat Rate Envelope", "Legal Flat Rate Envelope", "Padded Flat Rate Envelope",
			"Small Flat Rate Box", "Flat Rate Box", "Large Flat Rate Box", "Regional Rate Box A",
			"Regional Rate Box B", "Large Package", "Oversized Package" };

	/** Package types USPS doesn't take abroad. */
	@NotNull
	private static final List<String> DOMESTIC_ONLY_PACKAGE_TYPES = Arrays.asList("Postcard",
			"Regional Rate Box A", "Regional Rate Box B", "Oversized Package");

	/**
	 * Purchase amounts in dollars.
	 */
	@NotNull
	private static final String[] POSTAGE_PURCHASE_AMOUNTS = { "10", "20", "50", "100", "200", "500", "1000" };

	/**
	 * Static, so every module instance shares one account type.
	 */
	@Nullable
	private static AccountType accountType;

	@NotNull
	public String getName() {
		return "Stamps.com Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints USPS postage labels through a Stamps.com account.";
	}

	@NotNull
	public String getShipName() {
		return SHIP_NAME;
	}

	@NotNull
	public String getDebugName() {
		return "Stamps.com Shipping Module " + getVersion();
	}

	/**
	 * The Stamps.com account type, made once by the factory the application gave.
	 */
	@Override
	public AccountType getAccountType() {
		// The field is static, so the lock is the class. If no factory is set yet the call throws
		// and the type stays null, so a later call tries again.
		synchronized (StampsShipModule.class) {
			if (accountType == null)
				accountType = StampsAccountTypeFactoryProvider.getInstance().getStampsAccountTypeFactory()
						.makeAccountType(SHIP_NAME, "/com/selsavio/images/icons/stamp-24.png",
								"/com/selsavio/images/icons/Stamp30.png");
			return accountType;
		}
	}

	@Override
	public boolean hasAccount() {
		return true;
	}

	@Override
	@NotNull
	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new StampsAccount(configuration, this);
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		return StampsShipType.allTypes;
	}

	/**
	 * Domestic services for domestic orders, international ones for the others.
	 */
	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		// Each service is offered only on its own side, domestic or international.
		boolean international = CoreOrderService.isInternational(o);
		List<ShipType> types = new ArrayList<ShipType>();
		for (StampsShipType t : StampsShipType.allTypes)
			if (t.isInternational() == international)
				types.add(t);
		return types.toArray(new ShipType[types.size()]);
	}

	/**
	 * Makes the HTTP requests the module downloads with.
	 */
	public HttpRequest createHttpRequest() {
		return new HttpRequest();
	}

	/**
	 * A web service client for the account.
	 *
	 * @param cubic whether the request is for cubic pricing
	 */
	@NotNull
	public StampsWebservice getStampsWebServiceInstance(boolean cubic, @NotNull StampsAccount account) {
		// The account's testing setting turns cubic pricing on for every client made for it.
		return new StampsWebservice(cubic || account.isUSeCubicPricingTestingIntegrationId(),
				account.isTestEnvironment(), account.getUsername(), account.getPassword());
	}

	/**
	 * A web service client with no account, for registering one.
	 */
	@NotNull
	public StampsWebservice getStampsWebServiceInstance(boolean cubic, boolean testEnvironment) {
		// No credentials are given, so only calls that need no account can work.
		return new StampsWebservice(cubic, testEnvironment, null, null);
	}

	/**
	 * @return the module's active account; an empty one when the module has no Stamps.com account
	 */
	@NotNull
	public StampsAccount getStampsAccount() {
		Account account = getActiveAccount();
		if (account instanceof StampsAccount)
			return (StampsAccount) account;
		// A new empty account on every call. It isn't configured, and changes to it aren't kept.
		return new StampsAccount(this);
	}

	public boolean hasScanFormSupport() {
		return true;
	}

	/**
	 * The box's own confirmation when it has one, else delivery confirmation when the account asks
	 * for it on every package.
	 */
	@NotNull
	public DeliveryConfirmationType getDeliveryConfirmation(@NotNull OrderBox box) {
		DeliveryConfirmationType type = box.getShipOptions().getConfirmationType();
		// Null and NOT_SET both fall back to the account setting.
		if (type != null && type != DeliveryConfirmationType.NOT_SET)
			return type;
		Account account = CoreOrderService.getShippingAccount(box.getOrder());
		StampsAccount stampsAccount = account instanceof StampsAccount ? (StampsAccount) account : getStampsAccount();
		return stampsAccount.isDeliveryConfirmation() ? DeliveryConfirmationType.NO_SIGNATURE_REQUIRED
				: DeliveryConfirmationType.NOT_SET;
	}

	@NotNull
	public String[] getPackageTypes() {
		// A copy, so callers can't change the shared array.
		return DOMESTIC_PACKAGE_TYPES.clone();
	}

	/**
	 * The package types for an order: international orders can't use the domestic-only ones.
	 */
	@NotNull
	public String[] getPackageTypes(@Nullable Order order) {
		// A null order gets the full list.
		if (order == null || !CoreOrderService.isInternational(order))
			return getPackageTypes();
		List<String> types = new ArrayList<String>();
		for (String type : DOMESTIC_PACKAGE_TYPES)
			if (!DOMESTIC_ONLY_PACKAGE_TYPES.contains(type))
				types.add(type);
		return types.toArray(new String[types.size()]);
	}

	@NotNull
	public String[] getPostagePurchaseAmounts() {
		return POSTAGE_PURCHASE_AMOUNTS.clone();
	}

	/**
	 * Fetches the account's balance and meter number from the web service.
	 */
	@NotNull
	public DBMoney getPostageBalance(@NotNull ShipperPostageAccount account) throws StampsException {
		// Only Stamps.com accounts are taken; any other account fails the cast.
		StampsAccount stampsAccount = (StampsAccount) account;
		StampsWebservice.AccountInfo info;
		try {
			// A failure puts the account in the error state before it is passed on.
			info = getStampsWebServiceInstance(false, stampsAccount).getAccountInfo();
		} catch (StampsException e) {
			stampsAccount.setError(e.getMessage());
			throw e;
		}
		stampsAccount.setAccountInfo(info.meterNumber, info.availablePostage, info.controlTotal);
		return info.availablePostage;
	}

	/**
	 * Buys postage for the account; the balance is fetched first, as the purchase needs the
	 * account's control total.
	 */
	@NotNull
	public StampsWebservice.PurchaseResult purchasePostage(@NotNull ShipperPostageAccount account, @NotNull DBMoney amount)
			throws StampsException {
		StampsAccount stampsAccount = (StampsAccount) account;
		// Refreshes the control total the purchase needs. If this fetch fails, nothing is bought.
		getPostageBalance(stampsAccount);
		StampsWebservice.PurchaseResult result = getStampsWebServiceInstance(false, stampsAccount)
				.purchasePostage(amount, stampsAccount.getControlTotal());
		// A refusal without a reason doesn't throw, so callers have to check isSuccessful.
		if (!result.isSuccessful && result.rejectionReason != null)
			throw new StampsException(result.rejectionReason);
		// The balance changes only when the reply carries one.
		if (result.availablePostage.isSet())
			stampsAccount.setAvailablePostage(result.availablePostage);
		return result;
	}

	@NotNull
	@Override
	public ShippingModuleQueueBuilder getQueueBuilder() {
		// The queue buys each box's label through buyLabel.
		return getBoxShipQueue(this::buyLabel);
	}

	@Override
	public boolean initialize() {
		pluginUI = new StampsShipModulePluginUI(this);
		shippingModuleUIProvider = new StampsShipModuleUIProvider(this);
		return super.initialize();
	}

	/**
	 * Buys the box's label with the order's Stamps.com account: the label is rated and bought; the
	 * box gets its tracking number, transaction id and the address of its label image.
	 *
	 * @throws IncompleteDataException the order lacks a Stamps.com service, an address or a weight,
	 * or there is no configured account
	 * @throws StampsException Stamps.com refused the label or couldn't be reached
	 */
	public void buyLabel(@NotNull OrderBox box) throws IncompleteDataException, StampsException {
		Order order = box.getOrder();
		StampsShipType type = StampsShipType.of(CoreOrderService.getModulesShipType(order));
		// The checks run in this order, so the user sees the first missing item only.
		if (type == null)
			throw new IncompleteDataException("Choose a " + getShipName() + " service as the order's Ship Type.");
		OrderAddress from = order.getEffectiveFromAddress();
		if (from == null)
			throw new IncompleteDataException("Missing From address.");
		OrderAddress to = order.getShippingAddress();
		if (to == null)
			throw new IncompleteDataException("Missing Shipping address.");
		DBWeight weight = CoreOrderBoxService.getEffectiveWeight(box);
		// A zero weight counts as missing.
		if (!weight.isSet() || weight.isZero())
			throw new IncompleteDataException("Missing package weight.");
		Account shippingAccount = CoreOrderService.getShippingAccount(order);
		StampsAccount account = shippingAccount instanceof StampsAccount ? (StampsAccount) shippingAccount : getStampsAccount();
		// An empty fallback account is never configured, so this check rejects it.
		if (!account.isConfigured())
			throw new IncompleteDataException("No " + getShipName() + " account is set up. Use the Settings menu to add one.");

		StampsAddress fromAddress = StampsAddress.fromOrderAddress(from);
		StampsAddress toAddress = StampsAddress.fromOrderAddress(to);
		StampsWebservice.RateRequest rate = new StampsWebservice.RateRequest();
		rate.fromZipCode = fromAddress.zipCode;
		rate.toZipCode = toAddress.zipCode;
		ISOCountry country = ISOCountry.guess(toAddress.country);
		// The two-letter code when the country is recognized, else the text as entered.
		rate.toCountry = country != null ? country.getAlpha2Code() : toAddress.country;
		rate.serviceType = type.getServiceCode();
		rate.packageType = account.getEffectiveDefaultPackageType();
		// Ounces rounded up to a tenth: 16.04 oz is sent as "16.1", 1 lb as "16.0".
		rate.weightOz = weight.getValue(DBWeight.Unit.OZ).setScale(1, RoundingMode.UP).toPlainString();
		// Today's date in the machine's time zone. A new formatter is made each call because
		// SimpleDateFormat isn't thread safe.
		rate.shipDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// One add-on per confirmation type. Signature and indirect signature share a code; NOT_SET
		// adds none.
		switch (getDeliveryConfirmation(box)) {
			case NO_SIGNATURE_REQUIRED:
				rate.addOns.add("US-A-DC");
				break;
			case SIGNATURE_REQUIRED:
			case INDIRECT_SIGNATURE_REQUIRED:
				rate.addOns.add("US-A-SC");
				break;
			case ADULT_SIGNATURE_REQUIRED:
				rate.addOns.add("US-A-ASR");
				break;
			default:
				break;
		}

		// APO/FPO addresses need customs forms too, even though they count as domestic.
		StampsWebservice.Customs customs = CoreOrderService.isInternational(order) || to.isAPOFPO() ? customs(box) : null;

		StampsWebservice service = getStampsWebServiceInstance(type.isCubic(), account);
		// The rate is fetched first, and its amount goes into the purchase.
		String amount = service.getRateAmount(rate);
		// A new random id on every call, so a repeated attempt is a new request.
		StampsWebservice.Indicium indicium = service.createIndicium(UUID.randomUUID().toString(), rate, amount,
				fromAddress, toAddress, customs, account.isHiddenPostage(), account.isTestMode(), "ImageDpi300");
		// The box is changed only after the label is bought; if the purchase throws, the box keeps
		// its old values.
		box.setTrackingNumber(DBString.of(indicium.trackingNumber));
		StampsOrderBox stampsBox = new StampsOrderBox(box);
		stampsBox.setTransactionId(indicium.stampsTxId);
		stampsBox.setLabelUrl(indicium.url);
		// A label bought in test mode marks the whole order as test.
		if (account.isTestMode())
			order.setTestMode(true);
	}

	/**
	 * The customs declaration of the box: the order's content type and a line for each item.
	 *
	 * @throws IncompleteDataException an item lacks a description
	 */
	@NotNull
	private StampsWebservice.Customs customs(@NotNull OrderBox box) throws IncompleteDataException {
		StampsWebservice.Customs customs = new StampsWebservice.Customs();
		String contentType = CoreOrderService.getEffectiveContentType(box.getOrder()).toString().trim();
		// An exact, case-sensitive match: "gift" is sent as "Other" with description "gift".
		if (Arrays.asList(StampsOrder.CONTENT_TYPES).contains(contentType)) {
			customs.contentType = contentType;
		} else {
			customs.contentType = "Other";
			// An empty content type is sent as "Other" with no description.
			customs.otherDescription = contentType.isEmpty() ? null : contentType;
		}
		for (OrderItem item : box.getItems()) {
			String description = item.getEffectiveDescription().toString().trim();
			if (description.isEmpty())
				throw new IncompleteDataException("Items shipped with a customs form need a description.");
			// Quantities below 1 count as 1.
			int quantity = Math.max(item.getQuantity().intValue(1), 1);
			StampsWebservice.CustomsLine line = new StampsWebservice.CustomsLine();
			line.description = description;
			line.quantity = String.valueOf(quantity);
			DBMoney price = item.getEffectiveUnitPrice();
			// Unit price times quantity, rounded half up to cents: 3 × 2.335 gives 7.005, sent as
			// "7.01". A missing price gives "0.00".
			line.value = (price.isSet() ? price.getAmount().getValue() : BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity))
					.setScale(2, RoundingMode.HALF_UP).toPlainString();
			DBWeight weight = item.getTotalEffectiveWeight();
			// Total weight of the line, rounded up to a tenth of an ounce. A missing weight gives
			// "0.0".
			line.weightOz = (weight.isSet() ? weight.getValue(DBWeight.Unit.OZ) : BigDecimal.ZERO)
					.setScale(1, RoundingMode.UP).toPlainString();
			String origin = item.getOriginCountryCode().toString().trim();
			// A blank origin is declared as US.
			line.countryOfOrigin = origin.isEmpty() ? "US" : origin;
			customs.lines.add(line);
		}
		return customs;
	}

	/**
	 * The image of the label bought for the box.
	 *
	 * @throws IncompleteDataException no label was bought for the box
	 * @throws IllegalStateException the label image can't be downloaded or read
	 */
	@Override
	@NotNull
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		String url = new StampsOrderBox(box).getLabelUrl();
		if (url == null)
			throw new IncompleteDataException("No " + getShipName() + " label was bought for this package.");
		try {
			// The image is downloaded again on every call. ImageIO.read gives null for data it
			// can't decode.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(createHttpRequest().getWebBytes(url, null)));
			if (image == null)
				throw new IllegalStateException(getShipName() + " sent a label image that can't be read.");
			return new UnformattedImage(image);
		} catch (IOException e) {
			throw new IllegalStateException("The " + getShipName() + " label could not be downloaded: " + e.getMessage(), e);
		}
	}

	/**
	 * Cancels the labels of the order's boxes, so their postage is refunded.
	 *
	 * @throws IllegalStateException Stamps.com refused or couldn't be reached
	 */
	@Override
	public void voidImpl(@NotNull Order order) {
		Account shippingAccount = CoreOrderService.getShippingAccount(order);
		StampsAccount account = shippingAccount instanceof StampsAccount ? (StampsAccount) shippingAccount : getStampsAccount();
		StampsWebservice service = getStampsWebServiceInstance(false, account);
		for (OrderBox box : order.getBoxes()) {
			StampsOrderBox stampsBox = new StampsOrderBox(box);
			String transactionId = stampsBox.getTransactionId();
			// Boxes without a label are skipped.
			if (transactionId == null || transactionId.isEmpty())
				continue;
			try {
				// The first failure stops the loop. Boxes cancelled before it already have their
				// label address cleared; the later ones are untouched.
				service.cancelIndicium(transactionId);
			} catch (StampsException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			// Clearing the address makes makeLabel refuse the box. The transaction id is kept.
			stampsBox.setLabelUrl(null);
		}
	}

	/**
	 * Checks addresses with the address cleansing of the order's Stamps.com account.
	 */
	@Override
	@NotNull
	public OrderAddressValidator createOrderAddressValidator(@NotNull Order order, boolean bypassUpdate) {
		return new StampsOrderAddressValidator(this, order, bypassUpdate);
	}

	@NotNull
	public StampsTrackingInformationProvider getTrackingInformationProvider() {
		// A new provider on every call.
		return new StampsTrackingInformationProvider(this);
	}

	@Override
	public boolean hasTrackingWindow() {
		return true;
	}
}
