/*
 * Owns one tray item, created lazily with the shell icon and a fixed tooltip, and shows
 * short-lived balloon messages on it. showTrayBalloon prints instead in test mode and shows
 * nothing on Mac. Otherwise it queues work through SwtThread.asyncExec that builds a balloon,
 * stores it in the static tip, and schedules fadeOutTrayBalloon to dispose it.
 */
package com.selsavio.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SGuiUtil;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrayIcon
{
    public static boolean testMode = false;
    /**
     * Delay in milliseconds passed to timerExec before the current balloon is disposed.
     */
    private static final int TOOLTIP_FADEOUT_TIME = 2000;
    
    private static Logger log = Logger.getLogger(TrayIcon.class);
    
    /**
     * Created on the first getInstance call; synchronization keeps concurrent first calls from
     * making two tray items.
     */
    private static TrayIcon instance;
    
    @NotNull
    private final TrayItem tray;
    
    private TrayIcon()
    {
        Tray systemTray = MainFrame.getDisplay().getSystemTray();
        tray = new TrayItem(systemTray, SWT.NONE);
        tray.setImage(SGuiUtil.getIconForShell());
        tray.setToolTipText("ReadyShipper");
    }
    
    public static synchronized TrayIcon getInstance()
    {
        if (instance == null)
        {
            instance = new TrayIcon();
        }
        return instance;
    }
    
    /**
     * Most recent balloon, shared by every call and cleared when faded out.
     */
    @Nullable
    private static ToolTip tip;
    
    public static void showTrayBalloon(final String title, final String message, 
            final int iconFlag, @Nullable final Runnable action)
    {
        if (testMode)
        {
            System.out.println(String.format(
                    "Tray Ballon with title: %s message: %s", title, message));
            return;
        }
        
        if (CoreUtil.isMac())
        {
            return;
        }
        SwtThread.asyncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    // iconFlag is OR-ed into the balloon style, so callers pass an SWT icon style
                    // bit; any exception while building is logged and swallowed.
                    tip = new ToolTip(MainFrame.getShell(), SWT.BALLOON | iconFlag);
                    getInstance().tray.setToolTip(tip);
                    tip.setText(title);
                    tip.setMessage(message);
                    tip.setAutoHide(true);
                    if (action != null)
                    {
                        tip.addListener(SWT.Selection, new Listener()
                        {
                            public void handleEvent(Event event)
                            {
                                action.run();
                            }
                        });
                    }
                    tip.setVisible(true);
                }
                catch (Exception e)
                {
                    log.error(e, e);
                }
                // Scheduled outside the try, so the fade-out timer is set even when building the
                // balloon failed.
                SwtThread.getDisplay().timerExec(TOOLTIP_FADEOUT_TIME, new Runnable()
                {
                    public void run()
                    {
                        getInstance().fadeOutTrayBalloon();
                    }
                });
            }
        });
    }
    
    private void fadeOutTrayBalloon()
    {
        // Null when no balloon was built or an earlier fade-out already ran; the dispose check
        // covers a tip already disposed along with its parent shell.
        if (tip == null)
        {
            return;
        }
        if (!tip.isDisposed())
        {
            tip.dispose();
        }
        tip = null; 
    }
}
