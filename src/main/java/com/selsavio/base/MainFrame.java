/*
 * Singleton controller for the main application window. The constructor creates the shell
 * synchronously on the SWT thread unless the application is headless, in which case shell stays
 * null. initFrame needs that shell: it sets icon, title and a FormLayout, hooks close handling,
 * and attaches the header, two status bars, side bar and page area to one another. initView hands
 * the shell to the controller and starts the header message thread. Close requests are vetoed and
 * passed on to Application.maybeQuit.
 */
package com.selsavio.base;

import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.KeyHandler;
import com.selsavio.ui.ActivityStatusBarController;
import com.selsavio.ui.HeaderComposite;
import com.selsavio.ui.HeaderCompositeController;
import com.selsavio.ui.OrderStatusBarController;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.SMainMenu;
import com.selsavio.ui.SideBarComposite;
import com.selsavio.ui.SplashWindow;
import com.selsavio.ui.StatusBarComposite;
import com.selsavio.ui.StatusBarShell;
import com.selsavio.ui.TrayIcon;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class MainFrame extends ShellController {

  private static Logger log = Logger.getLogger(MainFrame.class);

  private static MainFrame instance;

  public static final Point DEFAULT_SIZE = new Point(900, 720);
  public static final Point MIN_SIZE = new Point(900, 600);

  public static final int LEFT_PANE_WIDTH = 210;

  private Shell shell;
  private Image icon;

  private HeaderComposite header;

  private OrderStatusBarController orderStatusBarController;

  private PageComposite pages;

  protected MainFrame() {
    super("Main Window");
    if (Application.isHeadless()) {
      return;
    }

    // syncExec blocks until the shell exists, so the field is set by the time getInstance returns.
    SwtThread.syncExec(new Runnable() {
      public void run() {
        shell = new StatusBarShell(getDisplay(), SWT.SHELL_TRIM);
      }
    });
  }

  /**
   * Synchronized so concurrent first calls create only one frame.
   */
  public static synchronized MainFrame getInstance() {
    if (instance == null) {
      instance = new MainFrame();
    }
    return instance;
  }

  private void doShellChange() {
    shell.getBounds();
  }
  /**
   * Initializes the frame shell.
   */
  protected void initFrame() {
    SplashWindow.setTaskDescription("Initializing UI...");

    // ui init is essentially the construction of this frame. So, do it first...
    shell.setImage(SGuiUtil.getIconForShell());

    // set title bar information
    shell.setText("ReadyShipper " + KeyHandler.getInstance().getKey().program.editionName);

    // set frame layout
    FormLayout layout = new FormLayout();
    layout.marginWidth = 0;
    layout.spacing = 0;
    shell.setLayout(layout);

    // ask to quit when the display gets a close event
    SwtThread.getDisplay().addListener(SWT.Close, new Listener() {

      public void handleEvent(@NotNull Event event) {
        maybeQuit(event);
      }
    });

    shell.addListener(SWT.Move, new Listener() {

      public void handleEvent(Event e) {
        doShellChange();
      }

    });

    shell.addListener(SWT.Move, new Listener() {

      public void handleEvent(Event e) {
        doShellChange();
      }

    });

    // set the menu in the main frame
    new SMainMenu(shell);

    // Header composite
    header = new HeaderComposite(shell);
    new HeaderCompositeController(header);
    FormData headerData = new FormData();
    // The header spans the full width at the top and is fixed at 70 pixels high.
    headerData.height = 70;
    headerData.top = new FormAttachment(0, 0);
    headerData.left = new FormAttachment(0, 0);
    headerData.right = new FormAttachment(100, 0);
    header.setLayoutData(headerData);

    ActivityStatusBarController activityStatusBarController = new ActivityStatusBarController();
    StatusBarComposite activityStatusBarView = activityStatusBarController.getView(shell, SWT.NONE);
    FormData activityStatusData = new FormData();
    activityStatusData.height = StatusBarShell.STATUS_HEIGHT;
    activityStatusData.bottom = new FormAttachment(100, 0);
    activityStatusData.left = new FormAttachment(0, 0);
    // The activity status bar sits bottom-left at a fixed 280-pixel width.
    activityStatusData.width = 280;
    activityStatusBarView.setLayoutData(activityStatusData);

    // Main (Center Pane) for the shell
    pages = new PageComposite(shell);

    orderStatusBarController = new OrderStatusBarController();
    StatusBarComposite orderStatusBar = orderStatusBarController.getView(shell, SWT.NONE);
    FormData statusBarData = new FormData();
    statusBarData.height = StatusBarShell.STATUS_HEIGHT;
    statusBarData.bottom = new FormAttachment(100, 0);
    // Attaching left to the activity bar places the order status bar just right of it, stretching
    // to the shell's right edge.
    statusBarData.left = new FormAttachment(activityStatusBarView);
    statusBarData.right = new FormAttachment(100, 0);
    orderStatusBar.setLayoutData(statusBarData);

    Composite leftPane = SideBarComposite.getInstance();
    FormData leftPaneData = new FormData();
    leftPaneData.top = new FormAttachment(header);
    leftPaneData.left = new FormAttachment(0, 0);
    // Only on Windows is the side bar pinned to LEFT_PANE_WIDTH; elsewhere no right edge is set,
    // so FormLayout uses its preferred width.
    if (CoreUtil.isWindows()) {
      leftPaneData.right = new FormAttachment(0, LEFT_PANE_WIDTH);
    }
    leftPaneData.bottom = new FormAttachment(orderStatusBar);
    leftPane.setLayoutData(leftPaneData);

    // The page area takes everything right of the side bar, between the header and the order
    // status bar.
    FormData pageData = new FormData();
    pageData.top = new FormAttachment(header);
    pageData.left = new FormAttachment(leftPane);
    pageData.right = new FormAttachment(100);
    pageData.bottom = new FormAttachment(orderStatusBar);
    pages.setLayoutData(pageData);


    // The tray icon is created only on Windows and Linux.
    if (CoreUtil.isWindows() || Native.isLinux()) {
      TrayIcon.getInstance();
    }

    SplashWindow.progress();
  }

  public static OrderStatusBarController getStatusBar() {
    // Static accessors go through getInstance, so calling one first creates the frame.
    return MainFrame.getInstance().orderStatusBarController;
  }

  public static Display getDisplay() {
    return SwtThread.getDisplay();
  }

  public static Shell getShell() {
    return getInstance().shell;
  }


  public void redraw() {
    // Skips redrawing during shutdown or once the shell is disposed, when SWT calls on it would
    // throw.
    if (Application.inShutDownState() || shell.isDisposed()) {
      return;
    }
    this.shell.redraw();
  }

  public void maybeQuit(@NotNull Event event) {
    // Vetoing the close keeps the window open, and Application.maybeQuit decides whether to quit.
    event.doit = false;
    Application.maybeQuit(null);
  }

  /**
   * Switch the page composite to the given page.
   *
   * @param newPage the page to switch to.
   */
  protected static void switchPage(PageComposite.Page newPage) {
    PageComposite.setPageView(newPage);
  }



  public static void showSettings() {
    switchPage(PageComposite.Page.SETTINGS_OPTIONS);
  }

  public static void showSettingShipFromAddress() {
    switchPage(PageComposite.Page.SETTINGS_SHIP_FROM_ADDRESS);
  }



  /**
   * Sets shell dimensions to the default size, capped at the display bounds,
   * and makes sure the window isn't somewhere offscreen.
   */
  public void setDefaultViewBounds() {
    // The size is DEFAULT_SIZE clipped to the display. The position starts at (100, 100) and is
    // pulled back so the window plus 380 pixels to its right fits the primary monitor with a
    // 5-pixel margin. y is kept at least 22 on Mac and 5 elsewhere. For a 1280x800 monitor, the
    // size is 900x720, x = 1280 - 900 - 380 - 5 = -5, raised to 0, and y = 800 - 720 - 5 = 75.
    Rectangle maxBounds = shell.getDisplay().getBounds();
    shell.setSize(Math.min(DEFAULT_SIZE.x, maxBounds.width), Math.min(DEFAULT_SIZE.y, maxBounds.height));
    shell.setMinimumSize(MIN_SIZE);
    Rectangle screenBounds = SwtThread.getDisplay().getPrimaryMonitor().getBounds();
    int x = 100;
    int y = 100;
    if (x + shell.getSize().x + 380 > screenBounds.width) {
      x = screenBounds.width - shell.getSize().x - 380 - 5;
    }
    if (y + shell.getSize().y > screenBounds.height) {
      y = screenBounds.height - shell.getSize().y - 5;
    }
    x = Math.max(0, x);
    y = Math.max((CoreUtil.isMac() ? 22 : 5), y);

    shell.setLocation(x, y);
  }

  @Override protected void destroyView() {
    header.finish();
  }

  @Override protected void initView() {
    setView(shell);
    // Starts the header message thread once the shell is the controller's view.
    HeaderMessages.getInstance().startRunning();
  }


  public void handleClose(Event e) {
    // Routed to maybeQuit, which cancels the event instead of letting the window close.
    maybeQuit(e);
  }

  public void restore() {
    setVisible(true);
  }

  public boolean isClosable() {
    return false;
  }

  public PageComposite getPageComposite() {
    return pages;
  }
}
