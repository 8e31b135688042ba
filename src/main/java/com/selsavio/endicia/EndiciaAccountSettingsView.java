/*
 * Builds an SWT composite with three stacked groups. The first holds account data (number, pass
 * phrase, balance), the second holds settings and defaults (alias, three read-only combos, PO zip,
 * checkboxes, daily ship time with a reset button), and the third is an empty Auto Buy group.
 * Widgets are protected fields so that the controller in the same package can fill them and listen
 * to them directly; the view itself attaches no listeners. The combo items set here are replaced
 * when the controller calls setItems, and the balance text changes only through
 * setAvailablePostage.
 */
package com.selsavio.endicia;

import com.selsavio.base.Application;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.inspector.DBTimeOfDayEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.RSText;
import org.eclipse.swt.widgets.Text;

public class EndiciaAccountSettingsView extends Composite {

   /**
    * Label column is 7 × 20 = 140 pixels and field column is 10 × 20 = 200 pixels. The + 0 does
    * not change either value.
    */
   private static final int LABEL_WIDTH = (int) (7 * 20f) + 0;
   private static final int FIELD_WIDTH = (int) (10 * 20f) + 0;

   /**
    * Extra width for read-only combos on the Mac (3); the value 1 used elsewhere does not enter
    * READ_ONLY_COMBO_WIDTH.
    */
   private static final int COMBO_ADJUSTMENT = CoreUtil.isMac() ? 3 : 1;

   /**
    * On the Mac the widths are COMBO_WIDTH 203 and READ_ONLY_COMBO_WIDTH 203 + 3 = 206; on other
    * platforms both are FIELD_WIDTH, which is 200.
    */
   protected static final int COMBO_WIDTH = CoreUtil.isMac() ? 203 : FIELD_WIDTH;
   protected static final int READ_ONLY_COMBO_WIDTH = CoreUtil.isMac() ? COMBO_WIDTH + COMBO_ADJUSTMENT : COMBO_WIDTH;

   /**
    * Final fields are all assigned in the constructor, so the controller can use them as soon as
    * the view exists.
    */
   protected final SHintText accountNumber;
   protected final SHintText passPhrase;
   protected final SHintText accountNameText;
   protected final SwtCombo packageTypeCombo;
   protected final SwtCombo sortTypeCombo;
   protected final SwtCombo entryFacilityCombo;
   protected final SHintText poZipCodeField;
   protected final Button deliveryConfirmationCheckButton;
   protected final Button hiddenPostageCheckButton;
   protected final DBTimeOfDayEditor dailyShipTimeEditor;
   protected final Button resetDailyShipTime;
   protected final Button testModeCheckButton;

   protected final Group autoBuyGroup;

   /**
    * Stays null unless Application.isDeveloper() was true during construction; callers must check
    * it.
    */
   protected Button testEnvironment;

   /**
    * Assigned only in createAvailablePostage, which is why setAvailablePostage checks it for null.
    */
   private Text availablePostageText;

   protected Button useExpress1ForPriorityMail;

   /**
    * Create the composite.
    */
   public EndiciaAccountSettingsView(Composite parent, int style) {
      super(parent, style);

      // A single column stacks the three groups vertically with no outer margin.
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      gridLayout.verticalSpacing = 10; // spacing between all group elements
      this.setLayout(gridLayout);

      // Create and attach Account group
      final Group accountDataGroup = new Group(this, SWT.NONE);
      accountDataGroup.setText("Account Data");
      accountDataGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      // Generate its layout
      GridLayout account_gl = new GridLayout(2, false);
      account_gl.marginHeight = 10;
      account_gl.marginWidth = 10;
      accountDataGroup.setLayout(account_gl);

      final Label accountNumberLabel = new Label(accountDataGroup, SWT.NONE);
      accountNumberLabel.setAlignment(SWT.RIGHT);
      final GridData accNumberLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      accNumberLabelData.widthHint = LABEL_WIDTH;
      accountNumberLabel.setLayoutData(accNumberLabelData);
      accountNumberLabel.setText("Account Number:");

      accountNumber = new SHintText(accountDataGroup, SWT.BORDER);
      final GridData accNumberTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      accNumberTextData.widthHint = FIELD_WIDTH;
      accountNumber.setLayoutData(accNumberTextData);

      final Label passPhraseLabel = new Label(accountDataGroup, SWT.NONE);
      passPhraseLabel.setAlignment(SWT.RIGHT);
      GridData passLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      passLabelData.widthHint = LABEL_WIDTH;
      passPhraseLabel.setLayoutData(passLabelData);
      passPhraseLabel.setText("Pass Phrase:");

      // The PASSWORD style masks the typed characters.
      passPhrase = new SHintText(accountDataGroup, SWT.PASSWORD | SWT.BORDER);
      GridData passTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      passTextData.widthHint = FIELD_WIDTH;
      passPhrase.setLayoutData(passTextData);

      // Adds the balance label and text as the third row of the account group.
      this.createAvailablePostage(accountDataGroup);

      // create and attach group of additional settings and defaults
      final Group settingsGroup = new Group(this, SWT.NONE);
      settingsGroup.setText("Settings and Defaults");
      settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      GridLayout settingsGroup_gl = new GridLayout(2, false);
      settingsGroup_gl.marginHeight = 10;
      settingsGroup_gl.marginWidth = 10;
      settingsGroup.setLayout(settingsGroup_gl);

      final Label accountNameLabel = new Label(settingsGroup, SWT.NONE);
      accountNameLabel.setAlignment(SWT.RIGHT);
      GridData accNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      accNameLabelData.widthHint = LABEL_WIDTH;
      accountNameLabel.setLayoutData(accNameLabelData);
      accountNameLabel.setText("Account alias:");

      this.accountNameText = new SHintText(settingsGroup, SWT.BORDER);
      GridData accNameTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      accNameTextData.widthHint = FIELD_WIDTH;
      accountNameText.setLayoutData(accNameTextData);

      final Label packageTypeLabel = new Label(settingsGroup, SWT.NONE);
      packageTypeLabel.setAlignment(SWT.RIGHT);
      packageTypeLabel.setText("Package Type:");
      GridData packageTypeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      packageTypeLabelData.widthHint = LABEL_WIDTH;
      packageTypeLabel.setLayoutData(packageTypeLabelData);

      // With READ_ONLY the user can only pick listed items; showing 20 visible items avoids
      // scrolling in short lists.
      this.packageTypeCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
      this.packageTypeCombo.setItems(new String[] { "Package Type 1", "Package Type 2" });
      this.packageTypeCombo.setVisibleItemCount(20);
      GridData packageTypeComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      packageTypeComboData.widthHint = READ_ONLY_COMBO_WIDTH;
      packageTypeCombo.setLayoutData(packageTypeComboData);

      final Label sortTypeLabel = new Label(settingsGroup, SWT.NONE);
      sortTypeLabel.setAlignment(SWT.RIGHT);
      sortTypeLabel.setText("Sort Type:");
      GridData sortTypeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      sortTypeLabelData.widthHint = LABEL_WIDTH;
      sortTypeLabel.setLayoutData(sortTypeLabelData);

      this.sortTypeCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
      this.sortTypeCombo.setItems(new String[] { "Sort Type 1", "Sort Type 2" });
      this.sortTypeCombo.setVisibleItemCount(20);
      GridData sortTypeComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      sortTypeComboData.widthHint = READ_ONLY_COMBO_WIDTH;
      this.sortTypeCombo.setLayoutData(sortTypeComboData);

      final Label entryFacilityLabel = new Label(settingsGroup, SWT.NONE);
      entryFacilityLabel.setAlignment(SWT.RIGHT);
      entryFacilityLabel.setText("Entry Facility:");
      GridData entryFacilityLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      entryFacilityLabelData.widthHint = LABEL_WIDTH;
      entryFacilityLabel.setLayoutData(entryFacilityLabelData);

      this.entryFacilityCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
      this.entryFacilityCombo.setItems(new String[] { "EntryFacility 1", "EntryFacility 2" });
      this.entryFacilityCombo.setVisibleItemCount(20);
      GridData entryFacilityComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      entryFacilityComboData.widthHint = READ_ONLY_COMBO_WIDTH;
      this.entryFacilityCombo.setLayoutData(entryFacilityComboData);

      final Label poZipCodeLabel = new Label(settingsGroup, SWT.NONE);
      poZipCodeLabel.setAlignment(SWT.RIGHT);
      poZipCodeLabel.setText("PO Zip Code:");
      GridData poZipCodeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      poZipCodeLabelData.widthHint = LABEL_WIDTH;
      poZipCodeLabel.setLayoutData(poZipCodeLabelData);

      this.poZipCodeField = new SHintText(settingsGroup, SWT.BORDER);
      GridData poZipCodeGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      poZipCodeGridData.widthHint = FIELD_WIDTH;
      this.poZipCodeField.setLayoutData(poZipCodeGridData);

      // empty label fills the label column
      new Label(settingsGroup, SWT.NONE);

      this.deliveryConfirmationCheckButton = new Button(settingsGroup, SWT.CHECK);
      this.deliveryConfirmationCheckButton.setText("Delivery Confirmation");

      new Label(settingsGroup, SWT.NONE);

      this.hiddenPostageCheckButton = new Button(settingsGroup, SWT.CHECK);
      this.hiddenPostageCheckButton.setText("Hidden Postage");

      new Label(settingsGroup, SWT.NONE);

      this.testModeCheckButton = new Button(settingsGroup, SWT.CHECK);
      this.testModeCheckButton.setText("Enable test mode");

      // The spacer label sits inside the same condition as the checkbox, so the grid stays aligned
      // whether or not the checkbox exists.
      if (Application.isDeveloper()) {
         new Label(settingsGroup, SWT.NONE);

         this.testEnvironment = new Button(settingsGroup, SWT.CHECK);
         this.testEnvironment.setText("Test/Sandbox Environment");
      }

      // empty label fills the label column
      new Label(settingsGroup, SWT.NONE);

      this.useExpress1ForPriorityMail = new Button(settingsGroup, SWT.CHECK);
      this.useExpress1ForPriorityMail.setText("Use Express 1 for Priority Mail and Priority Mail Express");

      final Label dailyShipTimeLabel = new Label(settingsGroup, SWT.NONE);
      dailyShipTimeLabel.setAlignment(SWT.RIGHT);
      GridData dailyTimeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      dailyTimeLabelData.widthHint = LABEL_WIDTH;
      dailyShipTimeLabel.setLayoutData(dailyTimeLabelData);
      dailyShipTimeLabel.setText("Daily Ship Time:");

      // A two-column inner composite puts the editor and the Reset button together in the single
      // field cell of the row.
      Composite dailyShipTimeWrapper = new Composite(settingsGroup, SWT.NONE);
      {
         final GridLayout gl = new GridLayout(2, false);
         gl.marginWidth = 0;
         gl.marginHeight = 0;
         dailyShipTimeWrapper.setLayout(gl);
         dailyShipTimeWrapper.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      }

      this.dailyShipTimeEditor = new DBTimeOfDayEditor(dailyShipTimeWrapper, SWT.BORDER | SWT.UP);
      this.dailyShipTimeEditor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

      this.resetDailyShipTime = new Button(dailyShipTimeWrapper, SWT.PUSH);
      this.resetDailyShipTime.setText("Reset");
      this.resetDailyShipTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

      // Auto Buy

      this.autoBuyGroup = new Group(this, SWT.NONE);
      this.autoBuyGroup.setText("Auto Buy Postage");
      this.autoBuyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      GridLayout autoBuyGroupLayout = new GridLayout(1, false);
      autoBuyGroupLayout.marginHeight = 10;
      autoBuyGroupLayout.marginWidth = 10;
      this.autoBuyGroup.setLayout(autoBuyGroupLayout);

   }

   /**
    * Adds a right-aligned label and a read-only balance text as one row of the given two-column
    * parent. The method is protected, so subclasses may lay out this row differently.
    */
   protected void createAvailablePostage(Composite parent) {
      Label meterLabel = new Label(parent, SWT.NONE);
      meterLabel.setAlignment(SWT.RIGHT);
      GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      gd.widthHint = LABEL_WIDTH;
      meterLabel.setLayoutData(gd);
      meterLabel.setText("Balance:"); //$NON-NLS-1$

      // An RSText is stored in a Text field. Its read-only, transparent, borderless style makes
      // the balance look like a label.
      this.availablePostageText = new RSText(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
      this.availablePostageText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
   }

   /**
    * Null is shown as empty text. The text has no width hint, so its size follows its content, and
    * the parent is laid out again so that a longer balance string is not clipped.
    */
   public void setAvailablePostage(String postage) {
      if (this.availablePostageText != null) {
         this.availablePostageText.setText(postage != null ? postage : ""); //$NON-NLS-1$
         this.availablePostageText.getParent().layout();
      }
   }
}
