/*
 * Binds the general settings page to stored preferences in both directions. The view is built
 * lazily, once, by getView. initView fills the widgets from Preferences and only then attaches
 * listeners that write each edit straight back, so filling does not trigger saves. In the other
 * direction, the constructor subscribes to two notifications: a change of the order-number key
 * refreshes just that field, and a settings reload reruns every update method. Both are queued
 * through SwtThread.asyncExec. Several combos map selection index to enum ordinal, so their item
 * order must follow the enum's values().
 */
package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.ReferenceDefaultContent;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.ContentType;
import com.selsavio.orders.DeclaredValueOption;
import com.selsavio.orders.GeneralDescriptionOption;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.util.gui.SGuiUtil;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.TransformerUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsGeneralController {
	/**
	 * Length units offered in the length combo, in display order; the combo's selection index
	 * indexes this same array when saving, so the array order fixes the mapping (index 2 saves M).
	 */
	private final DBLength.Unit[] visibleLengthUnits = {DBLength.Unit.IN, DBLength.Unit.CM, DBLength.Unit.M, DBLength.Unit.FT, DBLength.Unit.MM};
	
	/**
	 * Null until getView first runs; refreshUI and updateCreateOrderNumber return early while it
	 * is null or disposed, and the other update methods rely on that check.
	 */
	private @Nullable SettingsGeneralComposite view = null;
	
	public SettingsGeneralController() {
		// Observers are registered by method name; doPreferenceChanged and handleSettingsReload
		// carry @CallbackTarget and stay registered until dispose removes this observer.
		NotificationCenter.defaultCenter().addObserver(this, "doPreferenceChanged", "PreferenceDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);
	}
	
	/**
	 * Builds the view on the first call only; later calls return the same composite and ignore the
	 * parent passed in.
	 */
	public Composite getView(Composite parent){
		if(this.view == null){
			initView(parent);
		}
		return this.view;
	}
	
	private void initView(Composite parent) {
		this.view = new SettingsGeneralComposite(parent, SWT.NONE);
		this.view.createOrderPrefix.setText((String)Preferences.getInstance().getValue(RegistryKey.CREATE_ORDER_PREFIX));
		
		initReferenceDefault(view.referenceDefaultCombo, RegistryKey.SETTINGS_REFERENCE_DEFAULT);
		initReferenceDefault(view.reference2DefaultCombo, RegistryKey.SETTINGS_REFERENCE_2_DEFAULT);
		
		ReferenceDefaultContent reference2Default = (ReferenceDefaultContent)Preferences.getInstance().getValue(RegistryKey.SETTINGS_REFERENCE_2_DEFAULT);
		view.reference2DefaultCombo.select(reference2Default.ordinal());
		
		// Items come from values() in declaration order so that select(ordinal) here and
		// values()[selectionIndex] in the listener address the same entry.
		view.boxDescriptionOptionCombo.setItems(CoreUtil.toString(GeneralDescriptionOption.values()));
		view.boxDescriptionOptionCombo.select(Preferences.getInstance().getBoxDescriptionFillingOption().ordinal());
		
		view.declaredValueFillingOptionCombo.setItems(CoreUtil.toString(DeclaredValueOption.values()));
		view.declaredValueFillingOptionCombo.select(Preferences.getInstance().getDeclaredValueFillingOption().ordinal());
		
		view.boxWeightText.setText("" + Preferences.getInstance().getValue(RegistryKey.OPTIONS_BOX_WEIGHT));
		view.boxWeightCheck.setSelection((Boolean)Preferences.getInstance().getValue(RegistryKey.OPTIONS_ADD_BOX_WEIGHT));

		
		// Maps each visible weight unit to its display name by invoking getDisplayName
		// reflectively; the listener later indexes getVisibleWeightUnits() by selection, so both
		// calls must return units in the same order.
		Collection weightUnits = CollectionUtils.collect(Arrays.asList(DBWeight.Unit.getVisibleWeightUnits()), TransformerUtils.invokerTransformer("getDisplayName"));
		this.view.weightUnitCombo.setItems(((String[])weightUnits.toArray(new String[weightUnits.size()])));
		SGuiUtil.select(this.view.weightUnitCombo, Preferences.getInstance().getWeightUnits().getDisplayName());
		
		Collection lengthUnits = CollectionUtils.collect(Arrays.asList(this.visibleLengthUnits), TransformerUtils.invokerTransformer("getDisplayName"));
		this.view.lengthUnitCombo.setItems(((String[])lengthUnits.toArray(new String[lengthUnits.size()])));
		SGuiUtil.select(this.view.lengthUnitCombo, Preferences.getInstance().getLengthUnits().getDisplayName());
		
		this.view.importAsResidental.setSelection(Preferences.getInstance().isImportAsResidentalByDefault());
		this.view.autoFillToPhone.setSelection(Preferences.getInstance().isAutoFillPhoneNumber());
		this.view.showZipAutocorrections.setSelection(Preferences.getInstance().isShowAutomaticZipCodeCorrections());
		
		this.view.defaultContentType.setItems(CoreUtil.toString(ContentType.all.toArray()));
		this.view.defaultContentType.setText(Preferences.getInstance().getDefaultContentType().toString(""));
		
		// A blank entry is inserted at index 0 so no default carrier can be chosen; the saved
		// carrier is then selected by its text.
		this.view.shipViaCombo.setItems(CoreShipHandler.getAvailableShipSystems());
		this.view.shipViaCombo.add("", 0);
		this.view.shipViaCombo.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA).toString());
		// The saved ship type is placed in the text before loadShipTypeCombo runs, because that
		// method reads it to decide whether it survives against the carrier's type list.
		this.view.shipTypeCombo.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE).toString());
		
		// These run before initAutoSave, so the texts they set are not written back to
		// preferences.
		loadShipTypeCombo();
		updateCreateOrderNumber();
		initAutoSave();
	}
	
	/**
	 * Fills a reference combo from ReferenceDefaultContent.values() and selects the stored value
	 * by ordinal; saveReference reverses this by indexing values() with the current selection.
	 */
	private void initReferenceDefault(Combo combo, RegistryKey preference) {
		combo.setItems(CoreUtil.toString(ReferenceDefaultContent.values()));
		ReferenceDefaultContent referenceDefault = (ReferenceDefaultContent)Preferences.getInstance().getValue(preference);
		combo.select(referenceDefault.ordinal());
	}
	
	private void saveReference(Combo combo, RegistryKey preference) {
		ReferenceDefaultContent referenceDefault = ReferenceDefaultContent.values()[combo.getSelectionIndex()];
		Preferences.getInstance().setValue(preference, referenceDefault);
	}
	
	/**
	 * Re-selects the stored value without rebuilding the items; used on settings reload.
	 */
	private void updateReference(Combo combo, RegistryKey preference) {
		ReferenceDefaultContent referenceDefault = (ReferenceDefaultContent)Preferences.getInstance().getValue(preference);
		combo.select(referenceDefault.ordinal());
	}
	
	/**
	 * Installs one listener per widget; each writes the widget's current value to its preference
	 * key on every modification or selection, with no separate save step.
	 */
	private void initAutoSave() {
		this.view.referenceDefaultCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				saveReference(view.referenceDefaultCombo, RegistryKey.SETTINGS_REFERENCE_DEFAULT);
			}
		});
		
		this.view.reference2DefaultCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				saveReference(view.reference2DefaultCombo, RegistryKey.SETTINGS_REFERENCE_2_DEFAULT);
			}
		});
		
		this.view.boxDescriptionOptionCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Preferences.getInstance().setBoxDescriptionFillingOption(GeneralDescriptionOption.values()[view.boxDescriptionOptionCombo.getSelectionIndex()]);
			}
		});
		
		this.view.declaredValueFillingOptionCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Preferences.getInstance().setDeclaredValueFillingOption(DeclaredValueOption.values()[view.declaredValueFillingOptionCombo.getSelectionIndex()]);
			}
		});
		
		this.view.boxWeightText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Unparsable text is saved as 0 because getAddBoxWeightValue falls back to 0f.
				Preferences.getInstance().setValue(RegistryKey.OPTIONS_BOX_WEIGHT, getAddBoxWeightValue());
			}
		});
		
		this.view.boxWeightCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Preferences.getInstance().setValue(RegistryKey.OPTIONS_ADD_BOX_WEIGHT, view.boxWeightCheck.getSelection());
			};
		});
		
		this.view.weightUnitCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// Stores the enum constant's name(), not the display name shown in the combo.
				Preferences.getInstance().setValue(RegistryKey.WEIGHT_UNITS, DBWeight.Unit.getVisibleWeightUnits()[view.weightUnitCombo.getSelectionIndex()].name());
			}
		});
		
		this.view.lengthUnitCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Preferences.getInstance().setValue(RegistryKey.LENGTH_UNITS, visibleLengthUnits[view.lengthUnitCombo.getSelectionIndex()].name());
			}
		});
		
		this.view.importAsResidental.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Preferences.getInstance().setImportAsResidentalByDefault(view.importAsResidental.getSelection());
			};
		});
		
		this.view.autoFillToPhone.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Preferences.getInstance().setAutoFillPhoneNumber(view.autoFillToPhone.getSelection());
			};
		});
		
		this.view.showZipAutocorrections.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Preferences.getInstance().setShowAutomaticZipCodeCorrections(view.showZipAutocorrections.getSelection());
			};
		});
		
		this.view.defaultContentType.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Preferences.getInstance().setDefaultContentType(DBString.of(view.defaultContentType.getText()));
			}
		});
		
		this.view.createOrderNumber.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// Text that does not parse as a long is saved as 0.
				Preferences.put(RegistryKey.CREATE_ORDER_NUMBER, getCreateOrderNumberValue());
			}
		});
		
		this.view.createOrderPrefix.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Preferences.put(RegistryKey.CREATE_ORDER_PREFIX, view.createOrderPrefix.getText());
			}
		});
		
		this.view.shipViaCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// Ship types are reloaded for the new carrier before the carrier is saved, which
				// clears the ship-type text when the new carrier does not offer that type.
				loadShipTypeCombo();
				String shipVia = view.shipViaCombo.getText();
				if (shipVia != null) {
					Preferences.put(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA, shipVia);
				}
			}
		});
		
		this.view.shipTypeCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				String shipType = view.shipTypeCombo.getText();
				Preferences.put(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE, shipType);
			}
		});
	}
	
	/**
	 * Parses the order-number field; empty or non-numeric text, or a number outside the long
	 * range, yields 0.
	 */
	private long getCreateOrderNumberValue() {
		long createOrderNumberValue;
		try {
			createOrderNumberValue = Long.parseLong(view.createOrderNumber.getText());
		}catch(NumberFormatException e){
			createOrderNumberValue = 0;
		}
		return createOrderNumberValue;
	}
	
	/**
	 * Parses the box-weight field, returning 0 when the text is empty or not a float; for example
	 * "2.5" gives 2.5f and "2,5" gives 0.
	 */
	private float getAddBoxWeightValue() {
		float r = 0f;
		try {
			r = Float.parseFloat(view.boxWeightText.getText());
		}catch(NumberFormatException e){
		}
		return r;
	}
	
	@CallbackTarget
	public void doPreferenceChanged(@NotNull Notification notification) {
		// Compares the notification object by identity against the key, so only a change of the
		// order number reacts here and other preference changes are ignored.
		if(notification.getObject() == RegistryKey.CREATE_ORDER_NUMBER) {
			doCreateOrderNumberChanged();
		}
	}
	
	private void doCreateOrderNumberChanged() {
		// The widget update is queued through SwtThread.asyncExec instead of running inside the
		// notification callback.
		SwtThread.asyncExec(new Runnable(){
			public void run() {
				updateCreateOrderNumber();
			}
		});
	}
	
	private void updateCreateOrderNumber() {
		if (this.view == null || this.view.isDisposed()) {
			return;
		}
		
		if (this.view.createOrderNumber == null || this.view.createOrderNumber.isDisposed()) {
			return;
		}
		
		// Expects the stored value to be a Long.
		long newValue = ((Long) Preferences.get(RegistryKey.CREATE_ORDER_NUMBER)).longValue();
		// Skips the update when the field already parses to the stored number, for example text
		// "0042" against stored 42. This keeps the user's own formatting and typing, and the
		// field's listener does not write the same value back.
		if (getCreateOrderNumberValue() == newValue) {
			return;
		}
		
		this.view.createOrderNumber.setText(Long.valueOf(newValue).toString());
	}
	
	private void updateCreateOrderPrefix() {
		// Each update method below relies on refreshUI having checked the view; it only guards the
		// single widget it sets from the stored preference.
		assert this.view != null;
		if (this.view.createOrderPrefix == null || this.view.createOrderPrefix.isDisposed()) {
			return;
		}
		
		this.view.createOrderPrefix.setText( (String) Preferences.get(RegistryKey.CREATE_ORDER_PREFIX) );
	}
	
	private void updateWeightUnits() {
		assert this.view != null;
		if (this.view.weightUnitCombo == null || this.view.weightUnitCombo.isDisposed()) {
			return;
		}
		
		SGuiUtil.select(this.view.weightUnitCombo, Preferences.getInstance().getWeightUnits().getDisplayName());
	}
	
	private void updateLengthUnits() {
		assert this.view != null;
		if (this.view.lengthUnitCombo == null || this.view.lengthUnitCombo.isDisposed()) {
			return;
		}
		
		SGuiUtil.select(this.view.lengthUnitCombo, Preferences.getInstance().getLengthUnits().getDisplayName());
	}
	
	private void updateAddBoxCheck() {
		assert this.view != null;
		if (this.view.boxWeightCheck == null || this.view.boxWeightCheck.isDisposed()) {
			return;
		}
		
		this.view.boxWeightCheck.setSelection((Boolean) Preferences.getInstance().getValue(RegistryKey.OPTIONS_ADD_BOX_WEIGHT));
	}
	
	private void updateBoxWeight() {
		assert this.view != null;
		if (this.view.boxWeightText == null || this.view.boxWeightText.isDisposed()) {
			return;
		}
		
		this.view.boxWeightText.setText(Preferences.getInstance().getValue(RegistryKey.OPTIONS_BOX_WEIGHT).toString());
	}
	
	private void updateImportAsResidentialCheck() {
		assert this.view != null;
		if (this.view.importAsResidental == null || this.view.importAsResidental.isDisposed()) {
			return;
		}
		
		this.view.importAsResidental.setSelection(Preferences.getInstance().isImportAsResidentalByDefault());
	}
	
	private void updateAutoFillPhoneNumberCheck() {
		assert this.view != null;
		if (this.view.autoFillToPhone == null || this.view.autoFillToPhone.isDisposed()) {
			return;
		}
		
		this.view.autoFillToPhone.setSelection(Preferences.getInstance().isAutoFillPhoneNumber());
	}

	
	private void updateShowAutomaticZipCorrectionsCheck() {
		assert this.view != null;
		if (this.view.showZipAutocorrections == null || this.view.showZipAutocorrections.isDisposed()) {
			return;
		}
		
		this.view.showZipAutocorrections.setSelection(Preferences.getInstance().isShowAutomaticZipCodeCorrections());
	}
	
	private void updateBoxDescription() {
		assert this.view != null;
		if (this.view.boxDescriptionOptionCombo == null || this.view.boxDescriptionOptionCombo.isDisposed()) {
			return;
		}
		
		this.view.boxDescriptionOptionCombo.select(Preferences.getInstance().getBoxDescriptionFillingOption().ordinal());
	}
	
	private void updateContentType() {
		assert this.view != null;
		if (this.view.defaultContentType == null || this.view.defaultContentType.isDisposed()) {
			return;
		}
		
		this.view.defaultContentType.setText(Preferences.getInstance().getDefaultContentType().toString(""));
	}
	
	private void updateShipViaCombo() {
		assert this.view != null;
		if (this.view.shipViaCombo == null || this.view.shipViaCombo.isDisposed()) {
			return;
		}
		
		// The ship type is set before the carrier because setting the carrier fires its listener,
		// which calls loadShipTypeCombo and reads the ship-type text to decide whether to keep it.
		this.view.shipTypeCombo.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE).toString());
		this.view.shipViaCombo.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA).toString());
	}
	
	private void updateShipTypeCombo() {
		assert this.view != null;
		if (this.view.shipTypeCombo == null || this.view.shipTypeCombo.isDisposed()) {
			return;
		}
		
		this.view.shipTypeCombo.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE).toString());
		// Rebuilds the type list for the current carrier, keeping the text just set only if that
		// carrier offers it.
		loadShipTypeCombo();
	}
	
	private void updateDeclaredValueCombo() {
		assert this.view != null;
		if (this.view.declaredValueFillingOptionCombo == null || this.view.declaredValueFillingOptionCombo.isDisposed()) {
			return;
		}
		
		this.view.declaredValueFillingOptionCombo.select(Preferences.getInstance().getDeclaredValueFillingOption().ordinal());
	}
	
	/**
	 * Shows the settings page, then focuses a widget chosen by the link's prefix; each prefix is
	 * checked separately, and a link matching none only shows the page.
	 */
	public void handleLink(String link) {
		MainFrame.showSettings();
		if(link.startsWith("createordernumber")) {
			view.createOrderNumber.setFocus();
		}
		
		if(link.startsWith("reference1")) {
			view.referenceDefaultCombo.setFocus();
		}
		
		if(link.startsWith("reference2")) {
			view.reference2DefaultCombo.setFocus();
		}
	}
	
	/**
	 * Rebuilds the ship-type items for the carrier named in the ship-via text. The current ship
	 * type is kept only if it appears among them, compared ignoring case; otherwise the text is
	 * cleared. For example, a carrier with no primary module yields the single item "<Unknown>",
	 * so any other type becomes empty.
	 */
	public void loadShipTypeCombo() {
		String shipVia = view.shipViaCombo.getText();
		// Read before setItems so that the kept value can be reapplied afterwards.
		String shipType = view.shipTypeCombo.getText();
		if(shipVia != null){
			ShippingModule shipper = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia));
			String shipTypes[];
			if (shipper == null) {
				shipTypes = new String[] {"<Unknown>"};
			}else{
				shipTypes = CoreUtil.toString(shipper.getAllShipTypes());
			}
			boolean hasShipType = false;
			for (String sT : shipTypes) {
				if (sT.equalsIgnoreCase(shipType)) {
					hasShipType = true;
				}
			}
			if (!hasShipType) {
				shipType="";
			}
			view.shipTypeCombo.setItems(shipTypes);
		}
		view.shipTypeCombo.setText(shipType);
	}
	
	@CallbackTarget
	public void handleSettingsReload() {
		// Queued the same way as doCreateOrderNumberChanged, so the full refresh runs through
		// SwtThread.asyncExec rather than inside the notification.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				refreshUI();
			}
		});
	}
	
	private void refreshUI() {
		// The whole refresh is skipped when the view was never built or has been disposed.
		if (this.view == null || this.view.isDisposed() == true) {
			return;
		}
		updateCreateOrderNumber();
		updateCreateOrderPrefix();
		updateWeightUnits();
		updateLengthUnits();
		updateAddBoxCheck();
		updateBoxWeight();
		updateImportAsResidentialCheck();
		updateAutoFillPhoneNumberCheck();
		updateShowAutomaticZipCorrectionsCheck();
		updateReference(view.referenceDefaultCombo, RegistryKey.SETTINGS_REFERENCE_DEFAULT);
		updateReference(view.reference2DefaultCombo, RegistryKey.SETTINGS_REFERENCE_2_DEFAULT);
		updateBoxDescription();
		updateContentType();
		// Carrier before ship type, so the ship-type list is rebuilt for the carrier just
		// restored.
		updateShipViaCombo();
		updateShipTypeCombo();
		updateDeclaredValueCombo();
	}
	
	/**
	 * Removes the observer registrations made in the constructor; after this, neither callback is
	 * delivered to this controller.
	 */
	public void dispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.dispose();
		super.finalize();
	}
}
