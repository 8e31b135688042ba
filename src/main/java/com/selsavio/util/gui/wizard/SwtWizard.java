/*
 * An abstract multi-page SWT dialog. A left pane lists the step titles, rendered into its
 * background image with the current step in bold, and a content area shows the current page's view
 * above Go Back / Continue buttons. setVisible(true) builds the widgets, takes the pages from the
 * subclass and shows page 0. setPage notifies the outgoing page, walks past pages that ask to be
 * skipped, installs the new view and redraws the step list. On the last page the button reads
 * Finish and consults finishWizard. Closing the window asks the current page's cancel() first, and
 * hiding disposes every widget and then runs onClose.
 */
package com.selsavio.util.gui.wizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Fonts;
import com.selsavio.util.DpiLabelUtil;
import com.selsavio.util.Native;
import com.selsavio.util.SAttributedString;
import com.selsavio.util.SImageUtil;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.inplace.InPlaceViewController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"MethodNamesDifferingOnlyByCase"})
public abstract class SwtWizard {
    // Base window title; setPage appends the current page title in parentheses.
    private final String title;
    // May be null from the constructor; initWidgets then uses the display's active shell, which is
    // also the shell the dialog is centered on.
    private Shell parent;
    @Nullable private Composite stepList;
    @Nullable private Shell shell;
    private SwtWizardPage[] pages;
    // Parallel to pages and filled by getTitles each time the wizard is shown.
    @Nullable private String[] pageTitles = null;

    // Applied to the shell on every show, so a subclass must change it before setVisible(true).
    @NotNull protected Point SIZE = new Point(540, 380);
    
    @Nullable private Button prevButton;
    @Nullable private Button nextButton;

    protected int currentPage = 0;
    @Nullable private Composite content;

    // Derived font created in initWidgets; it is disposed by dispose.
    private Font stepListFont;

    // Owned by the wizard: each page change replaces it and disposes the previous image.
    @Nullable private Image stepListImage;

    // Only affects the enabled state of the buttons in refresh.
    private boolean navigationEnabled = true;

    @Nullable private Runnable onFinish = null;
    @Nullable private Runnable onClose = null;

    @Nullable private InPlaceViewController inplaceController;

    public SwtWizard(String title, boolean modal) {
    	this(title, modal, null);
    }

    protected SwtWizard(String title, boolean modal, Shell parent) {
        this.title = title;
        this.parent = parent;
    }
    
	// The early return only applies once a shell exists. Hiding a wizard that was never shown
	// still reaches the else branch, where dispose does nothing but onClose still runs.
	public void setVisible(boolean visibility) {
        if (shell != null && (visibility == shell.isVisible())) {
            return;
        }
        if (visibility) {
            initWidgets();
            shell.setSize(SIZE);
            SGuiUtil.centerShellRelative(shell, parent);

            // Must exist before setPage, which hands it the new page view.
            inplaceController = new InPlaceViewController(content);

            // Routes the window's close box through cancelPressed so the current page can veto
            // closing.
            shell.addListener(SWT.Close, new Listener() {
                public void handleEvent(@NotNull Event e) {
                    cancelPressed(e);
                }
            });

            pages = getPages();
            if (pages.length == 0) {
                throw new IllegalStateException("No pages in wizard.");
            }
            for (int i = 0; i < pages.length; i++) {
                if (pages[i] == null) {
                    throw new IllegalArgumentException("Page " + i + " is null.");
                }
            }
            // getTitles reads the pages array, so it has to follow the assignment above.
            pageTitles = getTitles();
            // Starting from 0 makes setPage(0) call neither next() nor previous(). It also enters
            // page 0 with forward false, so a skipped first page leads to enterPage(-1) and an
            // AssertionError.
            currentPage = 0;
            setPage(0);

            shell.setVisible(true);
        } else {
            this.dispose();
            if (onClose != null) {
                onClose.run();
            }
        }
    }
	
	public void open() {
		setVisible(true);
        // Waits on the shell just created, which is disposed by finishing, cancelling or close().
        SwtThread.blockUntilDisposed(shell);
	}
   
    private void initWidgets()
    {
        if (this.parent == null) {
            this.parent = SwtThread.getDisplay().getActiveShell();
        }
		// Three columns: step list, vertical separator and content. The separator below and the
		// button row each span all three.
		this.shell = new Shell(this.parent, SWT.DIALOG_TRIM);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
        shell.setText(title);
        // Common icon for product
        shell.setImage(SGuiUtil.getIconForShell());
		{
			this.stepList = new Composite(shell, SWT.NONE);
			GridData gd_stepList = new GridData(SWT.LEFT, SWT.FILL, false, false);
			gd_stepList.widthHint = 160;
			stepList.setLayoutData(gd_stepList);
			GridLayout stepLayout = new GridLayout(1, true);
			stepLayout.marginHeight = Native.V_MARGIN;
			stepLayout.marginWidth = Native.H_MARGIN / 2;
            stepList.setLayout(stepLayout);

			stepListImage = SImageUtil.readSWTImageFromJar("/com/selsavio/images/wizards/ReadyShipper-Installer_No_Logo.png");
			stepList.setBackgroundImage(stepListImage);
		    // Lets child widgets paint over the step list's background image instead of their own
		    // background.
		    stepList.setBackgroundMode(SWT.INHERIT_DEFAULT);

		    // No text is set on this widget here; the step titles are drawn into the background
		    // image by setPage.
		    StyledText stepListLabel = new StyledText(stepList, SWT.MULTI | SWT.WRAP);
			stepListLabel.setFont(SWTResourceManager.getFont("Helvetica", Fonts.SMALL_SIZE, SWT.NORMAL));

            stepListLabel.setAlignment(SWT.LEFT);
            stepListLabel.setEditable(false);
            stepListLabel.setCaret(null);
            GridData stepData = new GridData(GridData.FILL, SWT.CENTER, true, true);
            stepListLabel.setLayoutData(stepData);
			// A new Font object, which is why dispose must free stepListFont.
			stepListFont = SGuiUtil.deriveScaledFont(stepListLabel.getFont(), 2);
			stepListLabel.setFont(stepListFont);
		}
		{
			final Label label = new Label(shell, SWT.SEPARATOR);
			GridData gd_label = new GridData(SWT.LEFT, SWT.FILL, false, false);
			label.setLayoutData(gd_label);
		}
		{
			content = new Composite(shell, SWT.NONE);
            // FillLayout makes whichever page view the controller installs fill the area.
            content.setLayout(new FillLayout());
            content.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		}
		{
			final Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData gd_separator = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
			separator.setLayoutData(gd_separator);
		}
		{
			Composite buttonRow = new Composite(shell, SWT.NONE);
			final GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.marginWidth = 7;
			gridLayout_1.marginHeight = 7;
			gridLayout_1.numColumns = 2;
			buttonRow.setLayout(gridLayout_1);
            buttonRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
            {
                prevButton = new Button(buttonRow, SWT.PUSH);
                GridData gd_prevButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
                gd_prevButton.widthHint = 90;
                prevButton.setLayoutData(gd_prevButton);
                prevButton.setText("Go Back");
                prevButton.addSelectionListener(new SelectionAdapter() {
                    @Override
					public void widgetSelected(SelectionEvent e) {
                        backPressed();
                    }
                });
			}
            {
                nextButton = new Button(buttonRow, SWT.PUSH);
                // Pressing Enter triggers Continue or Finish.
                shell.setDefaultButton(nextButton);
                GridData gd_nextButton = new GridData(SWT.CENTER, SWT.CENTER, false, false);
                gd_nextButton.widthHint = 90;
                nextButton.setLayoutData(gd_nextButton);
                nextButton.setText("Continue");
                nextButton.addSelectionListener(new SelectionAdapter() {
                    @Override
					public void widgetSelected(SelectionEvent e) {
                        nextPressed();
                    }
                });
			}
		}
    }

    // Guarded by shell, so a second call does nothing; the font, shell and image are each freed
    // once.
    public void dispose() {
        if (shell != null) {
            stepListFont.dispose();
            shell.dispose();
            shell = null;
            if (stepListImage != null) {
                stepListImage.dispose();
                stepListImage = null;
            }
        }
    }

    // Recurses in the travel direction until it finds a page that is not skipped. Example with
    // pages 0..3 and page 2 skipped: forward to 2 calls enterPage(3), so page 3 becomes current;
    // back from 3 to 2 lands on 1. Running past either end throws.
    protected void enterPage(int pageNumber, boolean forward) {
        if (pageNumber > getPages().length - 1 || pageNumber < 0) {
            throw new AssertionError("Invalid page number " + pageNumber + ". Check that you correctly configured skipped pages. Make sure that at least first and last page is not skipped.");
        }
        SwtWizardPage page = getPages()[pageNumber];
        if (page.shouldBeSkipped()) {
            enterPage(forward ? pageNumber + 1 : pageNumber - 1, forward);
        } else {
            currentPage = pageNumber;
        }
    }

    // The outgoing page's next() or previous() runs while currentPage still points at it.
    protected final void setPage(int pageNumber) {
        if (pageNumber > currentPage) {
            pages[currentPage].next();
        } else if (pageNumber < currentPage) {
            pages[currentPage].previous();
        }

        // The direction is computed before enterPage changes currentPage.
        enterPage(pageNumber, pageNumber > currentPage);

        // getView is called on every visit, with content as the parent.
        Composite topComposite = pages[currentPage].getView(content);
        pages[currentPage].prepare();
        refresh();
        shell.setText(title + " (" + pageTitles[currentPage] + ")");

        // Builds one line per title and marks the current line, newline included. With titles "A"
        // and "Bc" and current page 1, stepText is "A\nBc\n", startBold is 2 and endBold is 5.
        String stepText = "";
        int startBold = 0, endBold = 0;
        for (int p = 0; p < pageTitles.length; p++) {
			if (p == currentPage) startBold = stepText.length();
            stepText += pageTitles[p] + "\n";
			if (p == currentPage) endBold = stepText.length();
        }

        // The old image is disposed only after the composite points at its replacement.
        Image oldStepListImage = stepListImage;
        stepListImage = getEditedBackgroundImage(stepText, startBold, endBold);
        stepList.setBackgroundImage(stepListImage);
        if (oldStepListImage != null) {
            oldStepListImage.dispose();
        }
        stepList.redraw();
        stepList.update();
        inplaceController.setView(topComposite);
        // Lays out all descendants so the newly installed view is sized.
        shell.layout(true, true);
    }

    private void backPressed() {
        goToPreviousPage();
    }

    // Public entry point that navigationEnabled does not block; the flag only disables the
    // buttons.
    public void goToPreviousPage() {
        if (currentPage > 0) {
            setPage(currentPage - 1);
        }
    }

    private void nextPressed() {
        // Ignores a click that arrives after the shell has gone.
        if (shell == null || shell.isDisposed()) return;
        goToNextPage();
    }

    public void goToNextPage() {
        // Checked again here because goToNextPage is public and may be called while the button is
        // disabled.
        if (!pages[currentPage].isNextAllowed()) return;
        if (currentPage < pages.length - 1) {
            setPage(currentPage + 1);
        } else {
            // setPage is not used on the last page, so next() is called directly. If finishWizard
            // returns false the wizard stays open on this page.
            pages[currentPage].next();
            if (finishWizard()) {
                // Hiding runs onClose before onFinish.
                this.setVisible(false);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }
    }

    private void cancelPressed(@NotNull Event e) {
        // When this returns false, setting doit to false stops SWT from closing the shell.
        if (pages[currentPage].cancel()) {
            this.setVisible(false);
        } else {
            e.doit = false;
        }
    }

    protected final int getCurrentPageIndex() {
        return currentPage;
    }

    public SwtWizardPage getCurrentPage() {
        return pages[currentPage];
    }

    protected abstract SwtWizardPage[] getPages();

    // A null page title defaults to a 1-based step number, so the third page becomes "Step 3".
    @NotNull
    private String[] getTitles() {
        String[] titles = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            titles[i] = "Step " + (i + 1);
            if (pages[i].getTitle() != null) titles[i] = pages[i].getTitle();
        }
        return titles;
    }

    public void setNavigationEnabled(boolean enabled) {
        // An unchanged value skips the refresh.
        if (navigationEnabled == enabled) return;
        navigationEnabled = enabled;
        refresh();
    }

    protected abstract boolean finishWizard();

    // Pages call this after their state changes, so the Next button follows isNextAllowed.
    public void pageChanged(SwtWizardPage page) {
        refresh();
    }

    // The next button reads Finish only on the last index: with 3 pages, currentPage 2 shows
    // Finish.
    public void refresh() {
        if (!nextButton.isDisposed()) {
            nextButton.setText(currentPage < pages.length - 1 ? "Continue" : "Finish");
            nextButton.setEnabled(navigationEnabled && pages[currentPage].isNextAllowed());
        }
        if (!prevButton.isDisposed()) {
            prevButton.setEnabled(currentPage > 0 && navigationEnabled);
        }
    }

    // Hides and disposes without asking the current page's cancel().
    public void close() {
        setVisible(false);
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Nullable
    public Runnable getOnFinish() {
        return onFinish;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @Nullable
    public Runnable getOnClose() {
        return onClose;
    }

    // Reloads a fresh copy of the background each time so earlier titles are not drawn over. A
    // read failure is rethrown as an AssertionError with the IOException as its cause.
    @NotNull
	private Image getEditedBackgroundImage(final String stepText, final int startBold, final int endBold)
	{
		BufferedImage background;
		try
		{
	        background = SImageUtil.readImageFromJar("/com/selsavio/images/wizards/ReadyShipper-Installer_No_Logo.png");
		}
		catch (IOException e)
		{
			AssertionError ae = new AssertionError();
			ae.initCause(e);
			throw ae;
		}
		Graphics2D g2 = background.createGraphics();

		// A 13-point font on each platform; the bold range is derived from it.
		java.awt.Font font = (CoreUtil.isMac() ? new java.awt.Font("Helvetica Neue", java.awt.Font.PLAIN, 13) : new java.awt.Font("Arial", java.awt.Font.PLAIN, 13));
		
		int x      = Native.H_MARGIN / 2 + 1;
		int width  = background.getWidth() - Native.H_MARGIN / 2 + 1;

        DpiLabelUtil labelUtil = new DpiLabelUtil( 75, 1, 1);
        SAttributedString formattedText = new SAttributedString(stepText);
        formattedText.addAttribute(TextAttribute.FONT, font);
        // The second FONT attribute overrides the first on the current title's characters.
        formattedText.addAttribute(TextAttribute.FONT, font.deriveFont(java.awt.Font.BOLD), startBold, endBold);

        DpiLabelUtil.setStandardTextRenderingHints(g2);
        // Measures the wrapped height within width so the block can be centered vertically.
        java.awt.Point textSize = labelUtil.measureText(formattedText, g2, width);

		// Draw "shadow"
        g2.setColor(Color.WHITE);
		// A white copy one pixel lower than the black text below acts as its shadow.
		labelUtil.drawTextInArea(formattedText, g2, new Rectangle(x, background.getHeight() / 2 - textSize.y / 2 + 1, width, textSize.y));
		g2.setColor(Color.BLACK);

        // Draw text
        labelUtil.drawTextInArea(formattedText, g2, new Rectangle(x, background.getHeight() / 2 - textSize.y / 2, width, textSize.y));

		// The caller owns the returned SWT image and must dispose it.
		return SImageUtil.getSwtImage(background);
	}
}
