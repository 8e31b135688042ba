/*
 * The right side of the order options sash: a custom tab view with Options, Rates and Shipping
 * Genie tabs. Each tab's composite is created with the tab item as its parent and then set as that
 * tab's content. The Options tab is selected at the end of construction. The two is-selected
 * checks test the type of the selected tab's content. A static helper builds a
 * label-plus-separator title row that other composites can use.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.CustomTabView;
import com.selsavio.util.gui.CustomTabView.CustomTabViewItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.Nullable;

public class OrderOptionsRightComposite extends Composite {

    /**
     * 100 pixels on Mac and 110 elsewhere. It is assigned in the instance initializer, which runs
     * before the constructor body.
     */
    private final int TAB_BUTTON_WIDTH;

    {
        final int DEFAULT_TAB_BUTTON_WIDTH = 110;
        if (CoreUtil.isMac()) {
	    	TAB_BUTTON_WIDTH = DEFAULT_TAB_BUTTON_WIDTH - 10;
	    } else {
	    	TAB_BUTTON_WIDTH = DEFAULT_TAB_BUTTON_WIDTH;
	    }
    }

	private final RatesComposite ratesComposite;

	private final IssuesView issuesView;
	private final CustomTabView ctv;
	private final OrderBoxOptionsComposite orderBoxOptionsComposite;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public OrderOptionsRightComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		// Keeps a 10-pixel gap on the right. The tab view itself is indented 3 pixels on the left.
		gridLayout_1.marginRight = 10;
		gridLayout_1.horizontalSpacing = 0;
		gridLayout_1.numColumns = 1;
		gridLayout_1.verticalSpacing = 3;
		gridLayout_1.marginHeight = 0;
		this.setLayout(gridLayout_1);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, false);
		this.setLayoutData(gd_composite);

		ctv = new CustomTabView(this, SWT.NONE);
		GridData gd_ctv = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_ctv.horizontalIndent = 3;
		ctv.setLayoutData(gd_ctv);
		
		ctv.getSegmentedControl().setSegmentEqualInSize(false);
		CustomTabViewItem orderOptionsTabItem = ctv.createTabItem("Options");
		orderBoxOptionsComposite = new OrderBoxOptionsComposite(orderOptionsTabItem, SWT.NONE);
		// The options content is top-aligned at its natural height, whereas the rates and Shipping
		// Genie content fill both directions.
		orderBoxOptionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		orderOptionsTabItem.setContent(orderBoxOptionsComposite);

		CustomTabViewItem ratesTabItem = ctv.createTabItem("Rates");
		ratesComposite = new RatesComposite(ratesTabItem, SWT.NONE);
		ratesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ratesTabItem.setContent(ratesComposite);

		CustomTabViewItem shippingGenieTabItem = ctv.createTabItem("Shipping Genie");
		issuesView = new IssuesView(shippingGenieTabItem, SWT.NONE);
		GridData shippingGenieGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		issuesView.setLayoutData(shippingGenieGridData);
		shippingGenieTabItem.setContent(issuesView);

		// Set the default selected tab to be the options composite
		ctv.selectTabItem(0);
	}


	/**
	 * Returns a two-column row with an 8-pixel top margin. The label has its natural width and a
	 * horizontal separator fills the rest. A null title yields an empty label. The wrapper carries
	 * GridData, so the parent must use a GridLayout.
	 */
	@SuppressWarnings("SameParameterValue")
	protected static Composite createTitleWithSeparator(Composite parent, @Nullable String title){
		Composite titleWrapper = new Composite(parent, SWT.NONE);
		GridLayout titleWrapperLayout = new GridLayout(2, false);
		titleWrapperLayout.marginHeight = 0;
		titleWrapperLayout.marginWidth = 0;
		titleWrapperLayout.verticalSpacing = 0;
		titleWrapperLayout.marginTop = 8;
		titleWrapper.setLayout(titleWrapperLayout);
		GridData titleWrapperGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		titleWrapper.setLayoutData(titleWrapperGridData);

		Label itemHeaderLabel = new Label(titleWrapper, SWT.NONE);
		itemHeaderLabel.setText(title != null ? title : "");
		Label separatorLabel = new Label(titleWrapper, SWT.SEPARATOR | SWT.HORIZONTAL);
		separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return titleWrapper;
	}

	/**
	 * Checks the content type rather than a tab index, so the answer holds even if the tab order
	 * changes. It returns false when no tab is selected.
	 */
	public boolean isRatesTabSelected() {
		return ( ctv.getSelectedItem() != null  && ctv.getSelectedItem().getContent() instanceof RatesComposite );
	}
	/**
	 * Same approach as isRatesTabSelected, but matching the options composite.
	 */
	public boolean isOptionsTabSelected() {
		return ( ctv.getSelectedItem() != null  && ctv.getSelectedItem().getContent() instanceof OrderBoxOptionsComposite );
	}

	public OrderBoxOptionsComposite getOrderBoxOptionsComposite() {
		return orderBoxOptionsComposite;
	}
	protected RatesComposite getRatesComposite() {
		return ratesComposite;
	}

	public IssuesView getIssuesView() {
		return issuesView;
	}

	public CustomTabView getCtv() {
		return ctv;
	}
}
