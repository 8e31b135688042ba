package com.selsavio.registration.activationwizard;

import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.Nullable;

/**
 * Model of a single page in the Wizard.
 * 
 * Override the following methods to control the UI for a page
 * <ul>
 * <li>Navigation buttons 	<code>has/get{Left|Middle}Button...(), hasNextButtonVisible(), getCustomNextButtonName()</code></li>
 * <li>Next Transition Task 	<code>getNextPageTransitionTask(), getNextPageTransitionTaskExceptionHandler()</code></li>
 * </ul>
 *
 */
public class ActivationWizardPage {
	
	/**
	 * Default shell style: modal to the application, with title bar, close box and border.
	 */
	private final static int STYLE = SWT.APPLICATION_MODAL |
									 SWT.TITLE |
									 SWT.CLOSE |
									 SWT.BORDER;
	
	// references to main images used in the wizard
	private static final String[] defaultHeadlineImages = {
		"/com/selsavio/images/wizards/setup-header-left.png",
		"/com/selsavio/images/wizards/setup-header-middle.png",
		"/com/selsavio/images/wizards/setup-header-right.png"
	};
	
	/**
	 * This method is saying if the page have or not the left button visible.
	 * <i>Return false by default</i>
	 * 
	 * @see #getLeftButtonName
	 * 
	 * @return true/false
	 */
	public boolean hasLeftButtonVisible() { return false; }
	/**
	 * Empty by default; only used when hasLeftButtonVisible returns true.
	 */
	public String getLeftButtonName() { return ""; }
	
	/**
	 * This method is saying if the page have or not the middle button visible.
	 * <i>Return false by default</i>
	 * 
	 * @see #getMiddleButtonName
	 * 
	 * @return true/false
	 */
	public boolean hasMiddleButtonVisible() { return false; }
	public String getMiddleButtonName() { return ""; }
	
	/**
	 * Returns a boolean telling whether the user can go to the next page.
	 * 
	 * @return true/false
	 */
	public boolean isPageComplete() { return isNextPageEnabled(); }
	
	/**
	 * Returns a boolean telling whether the next button should be visible.
	 * 
	 * @return true/false
	 */
	public boolean hasNextButtonVisible() { return true; }
	
	/**
	 * This method is saying if the page have or not the next button enabled.
	 * <i>Return false by default</i>
	 * 
	 * @see #getCustomNextButtonName
	 * 
	 * @return true/false
	 */
	public boolean isNextPageEnabled() { return false; }
	
	/**
	 * Returns a boolean telling whether the user can go to the next page using a transition.
	 * <i>Returns true by default</i>
	 * 
	 * @see #getNextPageTransitionTask
	 * @see #getNextPageTransitionTaskExceptionHandler
	 * 
	 * @return true/false
	 */
	public boolean canShowNextPage() { return true; }
	
	/**
	 * Gets the page to be shown after this page.
	 * 
	 * @return The page to be shown after this page.
	 */
	public @Nullable ActivationWizardPage getNextPage() { return null; }
	
	/**
	 * Get the button name to be used to transit to next page.
	 * 
	 * @return The button name to be used to transit to next page.
	 */
	public String getCustomNextButtonName() { return "Next"; }
	
	/**
	 * If page has to do some work to be able to transit to 
	 * the next page it can set it here.
	 * 
	 * <i>Returns null by default.</i>
	 * 
	 * @see #canShowNextPage
	 * 
	 * @return The task to be performed - by default returns null for default page
	 */
	public Task getNextPageTransitionTask() { return null; }
	
	/**
	 * Provide specific Exception handler for {@link #getNextPageTransitionTask getNextPageTransitionTask()} method.
	 * 
	 * <i>Returns null by default.</i>
	 * 
	 * @see #getNextPageTransitionTask
	 * 
	 * @return The exception handler for the transition task
	 */
	public ExceptionHandler getNextPageTransitionTaskExceptionHandler() { return null; }
	
	/**
	 * Exactly three paths (left, middle, right) are needed for the window to draw a headline; the
	 * shared array is returned, so callers must not modify it.
	 */
	public String[] getHeadlineImagePaths() { return defaultHeadlineImages; }
	
	/**
	 * An empty message draws no headline text.
	 */
	public String getHeadlineMessage() { return ""; }
	
	/**
	 * Returns a boolean telling whether the wizard should have menu
	 * @return  true/false
	 */
	public boolean isWithMenu() { return true; }
	
	/**
	 * Returns the style to be used for the shell
	 */
	public int getStyle() { return STYLE; }
	
}
