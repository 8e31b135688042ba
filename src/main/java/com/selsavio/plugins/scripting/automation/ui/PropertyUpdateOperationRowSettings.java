/*
 * Builds the value side of a property-update row in the automation rule editor: a read-only
 * property combo and a "to" label, then a value editor picked from the property's class.
 * addPropertyControls maps the class to one of the add* builders. Each builder runs on the SWT
 * thread through SwtThread.syncExec, disposes the previous editor and unit combo with
 * removeWidget, creates a Text, Combo or DateTime (plus a unit combo for money, weight and length)
 * and lays the parent out again. The shared fields value and unitCombo are what getValue and
 * setValue read, with values carried as strings such as "12.5 USD", a combo item or a
 * standard-format date. Every edit calls saveChanges, which saves the whole rule.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.box.ReadOnlyBoxProperty;
import com.selsavio.orders.scripting.item.ReadOnlyItemProperty;
import com.selsavio.ui.automation.PredicateEditorBuilderImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row settings for an update-property operation; all widgets live in parentOperationRow, and the
 * parent of that row is laid out again after each editor swap.
 */
public class PropertyUpdateOperationRowSettings extends OperationRowSettings
{
    /**
     * Created in createContents and disposed only in removeSettings, so it survives every change
     * of value editor.
     */
    @NotNull
    protected Combo propertyCombo;
    /**
     * Current value editor: a Text, Combo or DateTime, or null until an add* method has run;
     * getValue and setValue branch on its runtime type.
     */
    @Nullable
    private Widget value;
    /**
     * Fixed "to" separator between property and value, disposed together with the property combo.
     */
    @NotNull
    protected Label toLabel;
    /**
     * Only addMoney, addWeight and addLength create this; the reference stays set after disposal,
     * so every reader checks isDisposed as well as null.
     */
    @Nullable
    protected Combo unitCombo;

    /**
     * Passes the row and nodeType straight to the base class; no widgets are built here.
     */
    public PropertyUpdateOperationRowSettings(@NotNull final OperationRowComposite parent, final String nodeType)
    {
        super(parent, nodeType);
    }

    /**
     * Builds only the property combo and the "to" label; the value editor comes later from
     * addPropertyControls or an add* call.
     */
    @Override
    protected void createContents()
    {
        // Read-only, so only listed properties can be picked.
        this.propertyCombo = new Combo(this.parentOperationRow, SWT.READ_ONLY);
        // No grab space, so the combo keeps its 120-pixel width hint instead of stretching.
        GridData propertyCombo_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        propertyCombo_gd.widthHint = 120;
        this.propertyCombo.setLayoutData(propertyCombo_gd);

        // On macOS the row gets a light grey background of RGB 235, 235, 235.
        if (CoreUtil.isMac())
        {
            parentOperationRow.setBackground(new Color(Display.getDefault(), 235, 235, 235));
        }

        this.toLabel = new Label(parentOperationRow, SWT.NONE);
        this.toLabel.setText("to");
        GridData toLabel_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        this.toLabel.setLayoutData(toLabel_gd);
    }

    @NotNull
    public Combo getPropertyCombo()
    {
        return propertyCombo;
    }

    /**
     * Disposes the value editor and any unit combo without clearing the fields; the builders
     * overwrite value, and unitCombo is guarded by isDisposed wherever it is read.
     */
    public void removeWidget()
    {
        if (this.value != null)
            this.value.dispose();

        // The isDisposed check lets this run again after an earlier removal, for example when one
        // editor replaces another twice in a row.
        if (unitCombo != null && !unitCombo.isDisposed())
            this.unitCombo.dispose();
    }

    /**
     * Default width of 160 pixels for list-valued properties.
     */
    public void addCombo(@NotNull final String[] items)
    {
        addCombo(items, 160);
    }

    /**
     * Replaces the value editor with a read-only combo filled with items, preselects the first,
     * then lays the parent out once more through layout().
     */
    public void addCombo(@NotNull final String[] items, final int width)
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                // Lays out after disposal so the remaining controls are repositioned before the
                // new combo is added.
                parentOperationRow.getParent().layout(true);
                value = new Combo(parentOperationRow, SWT.READ_ONLY);
                // Spans two columns, the space that the amount field and unit combo of money,
                // weight and length editors share, so rows line up whichever editor is shown.
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
                value_gd.widthHint = width;
                ((Combo)value).setLayoutData(value_gd);
                ((Combo)value).setItems(items);
                ((Combo)value).select(0);

                // The modify listener is attached only after select(0) and this layout, so the
                // initial selection does not trigger a save.
                parentOperationRow.getParent().layout(true);

                ((Combo)value).addModifyListener(new ModifyListener()
                                                 {
                                                     @Override
                                                     public void modifyText(final ModifyEvent event)
                                                     {
                                                         // Any change of selection saves the whole rule at
                                                         // once.
                                                         saveChanges();
                                                     }
                                                 }
                );
            }
        }
                      );
        // Extra layout outside the Runnable, skipped if the row or its parent has been disposed
        // meanwhile.
        layout();
    }

    /**
     * Returns the raw editor, null before any add* call; callers such as setPropertyValues cast it
     * and so must know which builder created it.
     */
    @NotNull
    public Widget getValueWidget()
    {
        return this.value;
    }

    /**
     * Booleans are edited as a 70-pixel combo, so getValue returns the string "true" or "false",
     * with "true" preselected.
     */
    public void addBoolean()
    {
        addCombo(new String[]{"true", "false"}, 70);
    }

    /**
     * Lays out the parent on the SWT thread only while neither the row nor its parent is disposed,
     * so it can run after the row has been removed without touching disposed widgets.
     */
    private void layout()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                if (!parentOperationRow.isDisposed() && !parentOperationRow.getParent().isDisposed())
                {
                    parentOperationRow.getParent().layout(true);
                    return;
                }
            }
        }
                      );
    }

    /**
     * Free-text editor, 150 pixels wide and two columns across, with no input filter; each
     * keystroke saves the rule.
     */
    public void addText()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();

                parentOperationRow.getParent().layout(true);

                value = new Text(parentOperationRow, SWT.BORDER);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
                value_gd.widthHint = 150;
                ((Text)value).setLayoutData(value_gd);
                ((Text)value).setVisible(true);

                ((Text)value).addModifyListener(new ModifyListener()
                                                {
                                                    @Override
                                                    public void modifyText(final ModifyEvent event)
                                                    {
                                                        saveChanges();
                                                    }

                                                }
                );
            }
        }
                      );
        layout();
    }

    /**
     * Numeric editor used for DBInt and Long properties; input passes through checkFloat, which
     * accepts whatever Float.parseFloat accepts, decimals included.
     */
    public void addNumber()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                parentOperationRow.getParent().layout(true);
                // SWT.RIGHT gives a right-aligned numeric field.
                value = new Text(parentOperationRow, SWT.BORDER | SWT.RIGHT);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
                value_gd.widthHint = 70;
                ((Text)value).setLayoutData(value_gd);

                ((Text)value).addVerifyListener(
                    new VerifyListener()
                    {
                        @Override
                        public void verifyText(final VerifyEvent e)
                        {
                            checkFloat(e);
                        }
                    }
                );

                ((Text)value).addModifyListener(new ModifyListener()
                                                {
                                                    @Override
                                                    public void modifyText(final ModifyEvent event)
                                                    {
                                                        saveChanges();
                                                    }
                                                }
                );
                // Final layout once both listeners are in place.
                parentOperationRow.getParent().layout(true);
            }
        }
                      );
        layout();
    }

    /**
     * Rebuilds the text the edit would produce, the old text with the range e.start to e.end
     * replaced by e.text, and vetoes the edit if Float.parseFloat rejects it. Typing "a" after
     * "12" gives "12a" and is refused, while "." gives "12." and is accepted. Since an empty
     * string does not parse, deleting the last character is refused, as is typing a lone "-" or
     * "." into an empty field.
     */
    private void checkFloat(@NotNull final VerifyEvent e)
    {
        Text text = (Text)e.getSource();
        String oldS = text.getText();
        // The candidate text is checked rather than the keystroke alone, so pastes and replaced
        // selections are judged as a whole.
        String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
        boolean isFloat = true;
        try
        {
            Float.parseFloat(newS);
        }
        catch (NumberFormatException ex)
        {
            isFloat = false;
        }
        if (!isFloat)
        {
            // Setting doit to false cancels the change and the field keeps its old text.
            e.doit = false;
        }
    }

    /**
     * Builds two controls, a 70-pixel amount field and a currency combo, one column each; both
     * save on change and getValue joins them as "amount currency".
     */
    public void addMoney()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                parentOperationRow.getParent().layout(true);
                value = new Text(parentOperationRow, SWT.BORDER | SWT.RIGHT);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                value_gd.widthHint = 70;
                ((Text)value).setLayoutData(value_gd);
                ((Text)value).setText("0.0");

                unitCombo = new Combo(parentOperationRow, SWT.READ_ONLY);
                GridData unit_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                unit_gd.widthHint = 70;
                unitCombo.setLayoutData(unit_gd);
                // Fixed currency list; setValue picks among these by exact name, so "12.5 GBP"
                // selects index 2.
                unitCombo.setItems(new String[] {"USD", "CAD", "GBP", "EUR"});
                unitCombo.select(0);

                ((Text)value).addVerifyListener(
                    new VerifyListener()
                    {
                        @Override
                        public void verifyText(final VerifyEvent e)
                        {
                            checkFloat(e);
                        }
                    }
                );

                ((Text)value).addModifyListener(new ModifyListener()
                                                {
                                                    @Override
                                                    public void modifyText(final ModifyEvent event)
                                                    {
                                                        saveChanges();
                                                    }
                                                }
                );

                unitCombo.addModifyListener(new ModifyListener()
                                            {
                                                @Override
                                                public void modifyText(final ModifyEvent event)
                                                {
                                                    saveChanges();
                                                }
                                            }
                );
            }
        }
                      );
        layout();
    }

    /**
     * Same two-control layout and listeners as addMoney, with weight units in place of currencies.
     */
    public void addWeight()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                parentOperationRow.getParent().layout(true);
                value = new Text(parentOperationRow, SWT.BORDER | SWT.RIGHT);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                value_gd.widthHint = 70;
                ((Text)value).setLayoutData(value_gd);
                ((Text)value).setText("0.0");

                unitCombo = new Combo(parentOperationRow, SWT.READ_ONLY);
                GridData unit_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                unit_gd.widthHint = 70;
                unitCombo.setLayoutData(unit_gd);
                // Only the visible weight unit names are offered; setValue with a unit outside
                // this list leaves the current selection.
                unitCombo.setItems(DBWeight.Unit.getVisibleWeightUnitsNames());
                unitCombo.select(0);

                ((Text)value).addVerifyListener(
                    new VerifyListener()
                    {
                        @Override
                        public void verifyText(final VerifyEvent e)
                        {
                            checkFloat(e);
                        }
                    }
                );

                ((Text)value).addModifyListener(new ModifyListener()
                                                {
                                                    @Override
                                                    public void modifyText(final ModifyEvent event)
                                                    {
                                                        saveChanges();
                                                    }
                                                }
                );

                unitCombo.addModifyListener(new ModifyListener()
                                            {
                                                @Override
                                                public void modifyText(final ModifyEvent event)
                                                {
                                                    saveChanges();
                                                }
                                            }
                );
            }
        }
                      );
        layout();
    }

    /**
     * Same two-control layout and listeners as addMoney, with length units from DBLength.
     */
    public void addLength()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                parentOperationRow.getParent().layout(true);
                value = new Text(parentOperationRow, SWT.BORDER | SWT.RIGHT);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                value_gd.widthHint = 70;
                ((Text)value).setLayoutData(value_gd);
                ((Text)value).setText("0.0");

                unitCombo = new Combo(parentOperationRow, SWT.READ_ONLY);
                GridData unit_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                unit_gd.widthHint = 70;
                unitCombo.setLayoutData(unit_gd);
                unitCombo.setItems(DBLength.Unit.getUnitsNames());
                unitCombo.select(0);

                ((Text)value).addVerifyListener(
                    new VerifyListener()
                    {
                        @Override
                        public void verifyText(final VerifyEvent e)
                        {
                            checkFloat(e);
                        }
                    }
                );

                ((Text)value).addModifyListener(new ModifyListener()
                                                {
                                                    @Override
                                                    public void modifyText(final ModifyEvent event)
                                                    {
                                                        saveChanges();
                                                    }
                                                }
                );

                unitCombo.addModifyListener(new ModifyListener()
                                            {
                                                @Override
                                                public void modifyText(final ModifyEvent event)
                                                {
                                                    saveChanges();
                                                }
                                            }
                );
            }
        }
                      );
        layout();
    }

    /**
     * Date picker in SWT.DATE style, 100 by 18 pixels across two columns; each selection saves the
     * rule, and getValue formats it through getDateStringFromDateTime.
     */
    public void addDate()
    {
        SwtThread.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidget();
                parentOperationRow.getParent().layout(true);
                value = new DateTime(parentOperationRow, SWT.BORDER | SWT.DATE);
                GridData value_gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
                value_gd.widthHint = 100;
                value_gd.heightHint = 18;
                ((DateTime)value).setLayoutData(value_gd);

                parentOperationRow.getParent().layout(true);

                ((DateTime)value).addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(final SelectionEvent e)
                    {
                        saveChanges();
                    }
                }
                );
            }
        }
                      );
        layout();
    }

    /**
     * Returns the value as the rule stores it: for a Text its text plus " unit" when a live unit
     * combo exists ("12.5" with "USD" gives "12.5 USD"), for a Combo the selected item, for a
     * DateTime a standard-format date string, and null otherwise.
     */
    @Nullable
    public Object getValue()
    {
        String units = "";

        if (unitCombo != null && !unitCombo.isDisposed())
        {
            // The leading space is the separator that setValue splits on.
            units = " " + unitCombo.getItems()[unitCombo.getSelectionIndex()];
        }

        if (value instanceof Text)
        {
            return String.format("%s%s", ((Text)value).getText(), units);
        }
        else if (value instanceof Combo)
        {
            // Needs a selected item, since getSelectionIndex is -1 without one; addCombo, setValue
            // and setPropertyValues each select an item whenever the list has any.
            return ((Combo)value).getItems()[((Combo)value).getSelectionIndex()];
        }
        else if (value instanceof DateTime)
        {
            return getDateStringFromDateTime((DateTime)value);
        }
        return null;
    }

    /**
     * Inverse of getValue. With a live unit combo and a space in the string, "12.5 USD" puts
     * "12.5" in the field and selects USD; without a space the whole string goes in and the unit
     * stays as it was. Combos match the full string or fall back to the first item, and dates are
     * parsed with CoreUtil.dateStandardFormat and copied field by field.
     */
    public void setValue(@NotNull final String widgetValue)
    {
        String valueToSet = widgetValue;

        if (unitCombo != null && !unitCombo.isDisposed())
        {
            String[] items = unitCombo.getItems();
            int index = 0;
            String unit = "";
            String vals[] = widgetValue.split(" ");

            if (vals.length > 1)
            {
                unit = vals[1];

                // No break, so if a unit name appeared twice the later index would win.
                for (String item : items)
                {
                    if (item.equals(unit))
                    {
                        unitCombo.select(index);
                    }
                    index++;
                }
                valueToSet = vals[0];
            }
        }

        if (value instanceof Text)
        {
            ((Text)value).setText(valueToSet);
        }
        else if (value instanceof Combo)
        {
            String[] items = ((Combo)value).getItems();
            for (int i = 0; i < items.length; i++)
            {
                // A combo editor never sits beside a live unit combo, because addCombo disposes it
                // first, so widgetValue here is still the unsplit string.
                if (items[i].equals(widgetValue))
                {
                    ((Combo)value).select(i);
                    return;
                }
            }
            ((Combo)value).select(0);
        }
        else if (value instanceof DateTime)
        {
            // Calendar months are zero-based like DateTime months, so MONTH passes through
            // unchanged.
            Date date = CoreUtil.dateStandardFormat(widgetValue);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            ((DateTime)value).setYear(calendar.get(Calendar.YEAR));
            ((DateTime)value).setMonth(calendar.get(Calendar.MONTH));
            ((DateTime)value).setDay(calendar.get(Calendar.DATE));
            ((DateTime)value).setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        }
    }

    /**
     * Copies day, month, year, hour and minute from the widget into a Calendar and formats the
     * result with CoreUtil.dateAsStringStandardFormat.
     */
    @NotNull
    protected String getDateStringFromDateTime(@NotNull final DateTime dateTime)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, so the seconds and milliseconds of the current moment from
        // getInstance do not leak into the result.
        calendar.clear();

        calendar.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
        calendar.set(Calendar.MONTH, dateTime.getMonth());
        calendar.set(Calendar.YEAR, dateTime.getYear());
        calendar.set(Calendar.HOUR_OF_DAY, dateTime.getHours());
        calendar.set(Calendar.MINUTE, dateTime.getMinutes());
        calendar.set(Calendar.MONTH, dateTime.getMonth());
        calendar.set(Calendar.YEAR, dateTime.getYear());

        return CoreUtil.dateAsStringStandardFormat(calendar.getTime());
    }

    /**
     * Picks an editor by exact equals on getPropertyClass, so subclasses do not match and an
     * unlisted class leaves the current editor in place. DBInt and Long both get the numeric
     * field, String and DBString the text field, DBBoolean and Boolean the true/false combo.
     */
    public void addPropertyControls(@NotNull final ScriptingProperty property)
    {
        if (property.getPropertyClass().equals(List.class))
        {
            List<String> values = null;
            // Read-only box and item properties supply their own value lists; any other List
            // property asks PredicateEditorBuilderImpl.
            if (property instanceof ReadOnlyBoxProperty)
            {
                values = ReadOnlyBoxProperty.allAvailableValuesForReadyOnlyStringProperty(property);
            }
            else if (property instanceof ReadOnlyItemProperty)
            {
                values = ReadOnlyItemProperty.allAvailableValuesForReadyOnlyStringProperty(property);
            }
            else
            {
                values = PredicateEditorBuilderImpl.allAvailableValuesForReadOnlyStringProperty(property);
            }

            // The combo shows the values in list order with the first one preselected.
            addCombo(values.toArray(new String[values.size()]));
        }
        else if (property.getPropertyClass().equals(DBLength.class))
        {
            addLength();
        }
        else if (property.getPropertyClass().equals(DBInt.class))
        {
            addNumber();
        }
        else if (property.getPropertyClass().equals(String.class) || property.getPropertyClass().equals(DBString.class))
        {
            addText();
        }
        else if (property.getPropertyClass().equals(Long.class))
        {
            addNumber();
        }
        else if (property.getPropertyClass().equals(Date.class))
        {
            addDate();
        }
        else if (property.getPropertyClass().equals(DBMoney.class))
        {
            addMoney();
        }
        else if (property.getPropertyClass().equals(DBWeight.class))
        {
            addWeight();
        }
        else if (property.getPropertyClass().equals(DBBoolean.class) || property.getPropertyClass().equals(Boolean.class))
        {
            addBoolean();
        }
    }

    /**
     * Disposes the value and unit widgets first, then the fixed controls, leaving none of this
     * row's widgets behind.
     */
    @Override
    public void removeSettings()
    {
        removeWidget();
        propertyCombo.dispose();
        toLabel.dispose();
    }

    /**
     * Every listener ends here; there is no batching, so each keystroke or selection causes a full
     * save through the controller singleton.
     */
    private void saveChanges()
    {
        CreateAutomationRuleShellController.getInstance().saveRule();
    }

    /**
     * Swaps the items of the value combo but keeps the previous choice when its text is still
     * present. With items A and B and B selected, new items B and C keep B; new items C and D
     * select C through setValue's fallback. The value widget must be a Combo for the cast.
     */
    protected void setPropertyValues(@NotNull final String[] items)
    {
        Combo combo = (Combo)getValueWidget();
        String currentItems[] = combo.getItems();

        String previousSelection = null;
        int selectionIndex = combo.getSelectionIndex();

        // Guards against -1 (nothing selected) and against an index past the end of the old list.
        if (selectionIndex >= 0 && currentItems.length > 0 && currentItems.length > selectionIndex)
        {
            previousSelection = currentItems[combo.getSelectionIndex()];

        }
        combo.setItems(items);
        if (previousSelection != null)
        {
            setValue(previousSelection);
        }
        else
        {
            combo.select(0);
        }
    }
}
