/*
 * Builds the SWT settings form for one account type by adding widgets to the settings group
 * supplied by the inherited account-settings view. createSettingsGroupContents runs its row
 * builders in a fixed order: inherited builders for the shared rows and local builders for sort
 * type, entry facility and PO zip code. Each local builder adds a right-aligned label followed by
 * its control. The three controls are kept in fields and exposed through getters, so a controller
 * can load values into them and read them back.
 */
package com.selsavio.express1.ui;

import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class Express1EndiciaAccountView extends Express1AccountSettingsView {
  /**
   * Assigned only by the create methods below, so these stay null until
   * createSettingsGroupContents has run.
   */
  private Combo sortTypeCombo;
  private Combo entryFacilityCombo;
  private SHintText poZipCodeField;

  public Express1EndiciaAccountView(Composite parent, int style, int customStyle){
    super(parent, style, customStyle);
  }

  @Override
  protected void createSettingsGroupContents(Group settingsGroup) {
    createAccountName(settingsGroup);

    createDefaultPackageType(settingsGroup);
    createDefaultSortType(settingsGroup);
    createDefaultEntryFacility(settingsGroup);
    createDefaultPoZipCode(settingsGroup);
    createDeliveryConfirmationByDefault(settingsGroup);

    createEnableTestModeCheckButton(settingsGroup);
    createUseTestEnvironmentCheckButton(settingsGroup);

    createDailyShipTime(settingsGroup);
  }

  /**
   * Label width and field width come from the inherited LABEL_WIDTH and FIELD_WIDTH, so every
   * label lines up with those in the inherited rows.
   */
  private void createDefaultPoZipCode(Group settingsGroup) {
    Label poZipCodeLabel = new Label(settingsGroup, SWT.NONE);
    poZipCodeLabel.setAlignment(SWT.RIGHT);
    poZipCodeLabel.setText("PO Zip Code:");
    GridData poZipCodeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    poZipCodeLabelData.widthHint = LABEL_WIDTH;
    poZipCodeLabel.setLayoutData(poZipCodeLabelData);

    poZipCodeField = new SHintText(settingsGroup, SWT.BORDER);
    // grabExcessHorizontal is true, so unlike the combos the text field may widen past FIELD_WIDTH
    // when the group is wider.
    GridData poZipCodeGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    poZipCodeGridData.widthHint = FIELD_WIDTH;
    poZipCodeField.setLayoutData(poZipCodeGridData);
  }

  private void createDefaultSortType(Group settingsGroup) {
    Label sortTypeLabel = new Label(settingsGroup, SWT.NONE);
    sortTypeLabel.setAlignment(SWT.RIGHT);
    sortTypeLabel.setText("Sort Type:");
    GridData sortTypeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    sortTypeLabelData.widthHint = LABEL_WIDTH;
    sortTypeLabel.setLayoutData(sortTypeLabelData);

    // Read-only, so the user can only pick one of the listed items and cannot type free text.
    sortTypeCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
    // These starting items are replaced by whatever the controller passes to setItems when it
    // fills in data.
    sortTypeCombo.setItems(new String[]{"Sort Type 1", "Sort Type 2"});
    sortTypeCombo.setVisibleItemCount(20);
    GridData sortTypeComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    sortTypeComboData.widthHint = READ_ONLY_COMBO_WIDTH;
    sortTypeCombo.setLayoutData(sortTypeComboData);
  }

  private void createDefaultEntryFacility(Group settingsGroup) {
    Label entryFacilityLabel = new Label(settingsGroup, SWT.NONE);
    entryFacilityLabel.setAlignment(SWT.RIGHT);
    entryFacilityLabel.setText("Entry Facility:");
    GridData entryFacilityLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    entryFacilityLabelData.widthHint = LABEL_WIDTH;
    entryFacilityLabel.setLayoutData(entryFacilityLabelData);

    entryFacilityCombo = new SwtCombo(settingsGroup, SWT.READ_ONLY);
    entryFacilityCombo.setItems(new String[]{"EntryFacility 1", "EntryFacility 2"});
    entryFacilityCombo.setVisibleItemCount(20);
    GridData entryFacilityComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    entryFacilityComboData.widthHint = READ_ONLY_COMBO_WIDTH;
    entryFacilityCombo.setLayoutData(entryFacilityComboData);
  }

  /**
   * Return the live widgets rather than their values, so the controller can set items, select
   * values and attach listeners directly.
   */
  public Combo getSortTypeCombo() {
    return sortTypeCombo;
  }

  public Combo getEntryFacilityCombo() {
    return entryFacilityCombo;
  }

  public SHintText getPoZipCodeField() {
    return poZipCodeField;
  }
}
