/*
 * Builds the SWT content of the order-restore prompt: a centered question, a clock icon, a
 * read-only time-period combo, and a hidden group with start and end date pickers plus a feedback
 * label. The widgets are exposed as protected fields so a controller in the same package can
 * attach listeners and read their values; this class adds no listeners of its own. The date group
 * appears only through setDateSelectionGroupVisible, which keeps the group's visibility and its
 * layout exclusion in step.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudRestoreDialog extends Composite {
	@NotNull
	protected final DateTime dtStartDate;
	protected final DateTime dtEndDate;
	protected final Combo periodSelector;
	protected final Group dateSelectionGroup;
	protected final FeedbackLabel feedbackLabel;
	
	public ReadyCloudRestoreDialog(Composite parent, int style) {
		super(parent, style);
		
		GridLayout grid = new GridLayout(1, false);
		grid.verticalSpacing = 10;
		grid.marginHeight = Native.V_MARGIN;
		grid.marginWidth = Native.H_MARGIN + 10;
		setLayout(grid);
		
		// Add introductory text
		Label messageLabel = new Label(this, SWT.WRAP);
		messageLabel.setAlignment(SWT.CENTER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width hint caps the label's preferred width at 430 pixels, so the wrapped text
		// breaks into several lines instead of widening the whole composite.
		data.widthHint = 430;
		messageLabel.setLayoutData(data);
		messageLabel.setText("You have orders backed up in ReadyCloud. Would you like to restore your order history and ReadyShipper settings from backup?");
		
		// Add clock icon graphic
		Label clockIconLabel = new Label(this, SWT.NONE);
		data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.verticalIndent = 10;
		clockIconLabel.setLayoutData(data);
		clockIconLabel.setImage(Images.imageWithName("/com/selsavio/images/wizards/clock-icon.png"));
		
		// Add time period selection options
		Composite timePeriodWrapper = new Composite(this, SWT.NONE);
		timePeriodWrapper.setLayout(new GridLayout(2, false));
		data = new GridData(SWT.CENTER, SWT.FILL, false, false);
		data.verticalIndent = 10;
		timePeriodWrapper.setLayoutData(data);
		
		// Add label for time period selection box
		Label timePeriodLbl = new Label(timePeriodWrapper, SWT.NONE);
		timePeriodLbl.setAlignment(SWT.RIGHT);
		timePeriodLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		timePeriodLbl.setText("Time period:");
				
		// Add time period selection box
		periodSelector = new Combo(timePeriodWrapper, SWT.READ_ONLY);
		// Item order is relied on elsewhere: the controller treats index 4 as "Custom..." and maps
		// 0 to 3 onto fixed ranges, so any reordering here must be mirrored there.
		periodSelector.setItems(new String[]{"All Orders", "Last 1 Month", "Last 3 Months", "Last Year", "Custom..."});
		periodSelector.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Index 2 preselects "Last 3 Months", which is also the range the controller falls back to
		// for an unknown index.
		periodSelector.select(2);
						
		// Add group to hold start date and end date selection box
		dateSelectionGroup = new Group(this, SWT.NONE);
		// The group starts hidden and excluded from the grid, so it takes no space until
		// "Custom..." is chosen; hiding it without exclude would leave an empty gap, and exclude
		// alone would still draw it.
		dateSelectionGroup.setVisible(false);
		GridData dateSelectionGroupData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dateSelectionGroupData.exclude = true;
		dateSelectionGroup.setLayoutData(dateSelectionGroupData);
				
		// Four columns hold label, picker, label and picker on the first row.
		GridLayout dateSelectionLayout = new GridLayout(4, false);
		dateSelectionLayout.marginTop = 10;
		dateSelectionLayout.marginWidth = 10;
		dateSelectionGroup.setLayout(dateSelectionLayout);
		dateSelectionGroup.setText("Date Selection");
		
		// Add label for 'Start date'
		Label lblStartDate = new Label(dateSelectionGroup, SWT.NONE);
		lblStartDate.setAlignment(SWT.RIGHT);
		lblStartDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblStartDate.setText("Start date:");
		
		// Add start date picker selection box
		dtStartDate = new DateTime(dateSelectionGroup, SWT.BORDER);
		GridData startData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		startData.verticalIndent = CoreUtil.isMac() ? 3 : 0; 
		dtStartDate.setLayoutData(startData);
		
		// Add label for 'End date'		
		Label lblEndDate = new Label(dateSelectionGroup, SWT.NONE);
		lblEndDate.setAlignment(SWT.RIGHT);
		GridData endDataData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		endDataData.horizontalIndent = 5;
		lblEndDate.setLayoutData(endDataData);
		lblEndDate.setText("End date:");
		
		// Add end date picker selection box
		dtEndDate = new DateTime(dateSelectionGroup, SWT.BORDER);
		GridData endData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		endData.verticalIndent = CoreUtil.isMac() ? 3 : 0;
		dtEndDate.setLayoutData(endData);
		// This empty placeholder fills the first column of the second row, so the feedback label
		// spans the remaining three columns and lines up under the start picker.
		new Label(dateSelectionGroup, SWT.NONE);
		
		// Add feedback label
		feedbackLabel = new FeedbackLabel(dateSelectionGroup, SWT.NONE);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
	}
	
	/**
	 * Both the visible flag and the exclude flag must flip together, and the parent layout call is
	 * what makes the grid grant or reclaim the group's space; the enclosing window is not resized
	 * here, so the caller has to do that.
	 */
	protected void setDateSelectionGroupVisible(boolean visible) {
		dateSelectionGroup.setVisible(visible);
		((GridData)dateSelectionGroup.getLayoutData()).exclude = !visible;
		dateSelectionGroup.getParent().layout();
	}
}
