/*
 * Opens a sign-up web page in a resizable browser shell and watches which addresses the page
 * loads. When the browser reaches the sign-up confirmation address, it does one of two things. It
 * may run a background task that fetches the new customer's account ID and passphrase and then
 * calls an optional finish callback. Otherwise it closes the shell after two seconds. Callers
 * should register the callback before the confirmation page loads and read the new username and
 * password from inside it.
 */
package com.selsavio.express1.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.express1.ws.CustomerService;
import com.selsavio.cordage.express1.ws.CustomerWebSignup;
import com.selsavio.cordage.express1.ws.Environment;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.util.gui.CompositeWithBrowser;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.apache.log4j.Logger;
import org.datacontract.schemas._2004._07.ExpressOne_Services.CustomerCredentials;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignupWindowController {
  private final static Logger trace = Logger.getLogger("trace");
  private final static Logger log = Logger.getLogger(SignupWindowController.class);

  /**
   * location holds the last address reported by the browser. newUsername and newPassword are
   * written only by the credentials task and stay null if that task fails or never runs.
   */
  private final @NotNull CustomerWebSignup customerWebSignup;
  private CompositeWithBrowser browser;
  private String location;
  private boolean firstPageLoaded;
  private final String browserWindowTitle;
  private Environment environment;
  private final boolean tryToGetCredentials;
  private Runnable onFinishCallback;
  private String newUsername;
  private String newPassword;

  /**
   * Defaults to fetching credentials after sign-up.
   */
  public SignupWindowController(String windowTitle, Environment environment) {
    this(windowTitle, environment, true);
  }

  public SignupWindowController(String windowTitle, Environment environment, boolean tryToGetCredentials){
    this.browserWindowTitle = windowTitle;
    this.environment = environment;
    this.tryToGetCredentials = tryToGetCredentials;
    customerWebSignup = new CustomerWebSignup(environment);
  }

  public void open(Shell parentShell) {
    createWindow(parentShell);
    wireEvents();
    // Cleared after the listeners are attached, so the first location change after open triggers
    // the one-time focus step.
    firstPageLoaded = false;
  }

  private void createWindow(@Nullable Shell parentShell) {
    int style = SWT.RESIZE | SWT.CLOSE | SWT.TITLE;
    // Falls back to the main frame's shell when no parent is given.
    browser = CompositeWithBrowser.openInShell(parentShell != null ? parentShell : MainFrame.getShell(), style, false, true);
    browser.setStatusText(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Loading page...");
    browser.getBrowser().setJavascriptEnabled(true);
    browser.getShell().setSize(800, 600);
    browser.getShell().setText(browserWindowTitle);
    browser.getBrowser().setUrl(customerWebSignup.generateSignUpUrl());

    SGuiUtil.centerShellRelative(browser.getShell(), null);

    browser.getShell().open();
  }


  private void wireEvents() {
    browser.getBrowser().addProgressListener(new ProgressListener() {
      @Override
      public void changed(ProgressEvent event) {
      }

      @Override
      public void completed(ProgressEvent event) {
        // Logs the full page HTML at debug level on the trace logger each time a load completes.
        String html = browser.getBrowser().getText();
        trace.debug("Page " + location + " loaded: " + html);
      }
    });

    browser.getBrowser().addLocationListener(new LocationListener() {
      @Override
      public void changing(LocationEvent event) {
      }

      @Override
      public void changed(@NotNull LocationEvent event) {
        location = event.location;
        trace.info("Opened " + location);

        // Runs only once per open call, moving keyboard focus into the new browser window after
        // the first page arrives.
        if (!firstPageLoaded) {
          firstPageLoaded = true;
          browser.getBrowser().setFocus();
          browser.getShell().setFocus();
        }

        // Every location change is tested, so a confirmation address loaded twice would start the
        // credential fetch or the delayed close twice.
        if (customerWebSignup.isSignupConfirmationUrl(location)) {
          trace.debug("Sign-up confirm URL detected...");

          if (tryToGetCredentials) {
            tryToGetCustomerCredentials();
          } else {
            // On this path the shell closes after 2000 ms and onFinishCallback is not called.
            browser.getDisplay().timerExec(2000, new Runnable() {
              @Override
              public void run() {
                closeBrowserShell();
              }
            });
          }
        }
      }
    });
  }

  /**
   * Non-static inner class, so call() writes the outer controller's newUsername and newPassword
   * fields directly.
   */
  class TryToGetCustomerCredentials extends Task {
    public TryToGetCustomerCredentials() {
      super("Customer credentials load");
    }

    @Override
    public @NotNull String getWorkTask() {
      return "Getting customer credentials...";
    }

    @Override
    public Object call() throws Exception {
      try {
        CustomerService customerWs = new CustomerService(environment);
        CustomerCredentials credentials = customerWs.getCustomerCredentials();
        newUsername = credentials.getAccountID();
        newPassword = credentials.getPassPhrase();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
      return null;
    }
  }

  private void tryToGetCustomerCredentials() {
    BackgroundTask bt = new TryToGetCustomerCredentials().asBackgroundTask();
    // The callback runs whether or not the fetch succeeded, so it must check getNewUsername and
    // getNewPassword for null.
    bt.done = new DoneMethod() {
      @Override
      public void done() {
        if (onFinishCallback != null)
          onFinishCallback.run();
      }
    };

    TaskProgressDialog.execute(bt, true);
  }

  public CompositeWithBrowser getBrowser() {
    return browser;
  }

  /**
   * Checks for null and disposal first, so it is a no-op before open or after the user has already
   * closed the window.
   */
  public void closeBrowserShell() {
    if (browser != null
        && !browser.isDisposed()
        && browser.getShell() != null
        && !browser.getShell().isDisposed()
        ) {
      browser.getShell().close();
    }
  }

  public void setOnFinishCallback(Runnable callback) {
    onFinishCallback = callback;
  }

  public String getNewUsername() {
    return newUsername;
  }

  public String getNewPassword() {
    return newPassword;
  }
}
