/*
 * Paints a 1-pixel-wide background image whose bottom STATUS_HEIGHT rows form a status band. It
 * re-renders the image whenever the shell is shown, resized, activated, deactivated, or gains or
 * loses focus. Each trigger funnels into implementBackground, which skips disposed or empty
 * shells, picks the Mac or Windows painter and does nothing on other platforms. The painters build
 * a fresh image sized to the current client-area height, so every resize needs a repaint. The last
 * installed image is kept in oldBackgroundImage and disposed only after its replacement is set.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class StatusBarShell extends Shell
{
    /**
     * Image currently installed as the background, owned by this shell and disposed when a newer
     * one replaces it; null until the first paint on Mac or Windows.
     */
    @Nullable
    Image oldBackgroundImage = null;
    /**
     * Height in pixels of the status band, measured up from the bottom of the client area; both
     * painters start their lines at client height minus this value.
     */
    public static int STATUS_HEIGHT = 29;
    
    /**
     * Launch the application.
     * @param args
     */
    public static void main(String[] args)
    {
        try
        {
            Display display = Display.getDefault();
            StatusBarShell shell = new StatusBarShell(display, SWT.SHELL_TRIM);
            shell.open();
            shell.layout();
            // Standalone event loop that dispatches events until the shell is disposed, sleeping
            // whenever the queue is empty.
            while (!shell.isDisposed())
            {
                if (!display.readAndDispatch())
                {
                    display.sleep();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Create the shell.
     * @param display
     */
    public StatusBarShell(Display display, int style)
    {
        super(display, style);
        createContents();
    }
    
    /**
     * Create the shell.
     * @param parent
     */
    public StatusBarShell(Shell parent, int style)
    {
        super(parent, style);
        createContents();
    }
    
    /**
     * Create contents of the window.
     */
    protected void createContents()
    {
        setText("SWT Application");
        setSize(500, 375);
        // Lets child controls without their own background show the shell's background image, so
        // the status band shows through them.
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 20;
        setLayout(gridLayout);
        // Activation changes the Mac palette and a resize changes the image height, so each of
        // these events triggers a full repaint of the background.
        addListener(SWT.Activate, new Listener()
        {
            public void handleEvent(Event e)
            {
                implementBackground();
            }
        });
        addListener(SWT.Deactivate, new Listener()
        {
            public void handleEvent(Event e)
            {
                handleDeactivate();
            }
        });
        addListener(SWT.FocusIn, new Listener()
        {
            public void handleEvent(Event e)
            {
                implementBackground();
            }
        });
        addListener(SWT.FocusOut, new Listener()
        {
            public void handleEvent(Event e)
            {
                implementBackground();
            }
        });
        addListener(SWT.Resize, new Listener()
        {
            public void handleEvent(Event e)
            {
                implementBackground();
            }
        });
        
    }

    @Override
    protected void checkSubclass()
    {
        //to allow subclassing
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Painted before the shell becomes visible so the first frame already has the band
            // instead of a plain background.
            implementBackground();
        }
        super.setVisible(visible);
    }
    
    private void handleDeactivate()
    {
        // redraw now and once more after pending events have been handled
        implementBackground();
        SwtThread.asyncExec(new Runnable()
        {
            public void run()
            {
                implementBackground();
            }
        });
    }
    
    /**
     * Central repaint; it bails out during shutdown, on a disposed shell, or when either client
     * dimension is 0, because the painters cannot build a zero-size image.
     */
    private void implementBackground()
    {
        if (isDisposed() || Application.inShutDownState())
        {
            return;
        }
        if (getClientArea().width == 0 || getClientArea().height == 0)
        {
            return;
        }
        Image newImage = null;
        if (CoreUtil.isMac())
        {
            newImage = getBackgroundMac();
        }
        else if (CoreUtil.isWindows())
        {
            newImage = getBackgroundWindows();
        }
        else
        {
            // On other platforms no image is installed, and any earlier image is left untouched.
            return;
        }
        // The old image is disposed only after the new one is installed, so the shell never holds
        // a freed image at any point.
        setBackgroundImage(newImage);
        if (oldBackgroundImage != null)
        {
            oldBackgroundImage.dispose();
        }
        oldBackgroundImage = newImage;
    }
    
    /**
     * Chooses four colours from two tables, keyed on whether this shell is the active one and on
     * Native.isLeopardOrSnow, then draws a two-line divider above a vertical gradient.
     */
    private Image getBackgroundMac()
    {
        Color dividerLine;
        Color dividerLineBright;
        Color topGrey;
        Color bottomGrey;
        // The active state decides the palette, which is why deactivation repaints again once
        // pending events have run and the active shell has changed.
        if (getDisplay().getActiveShell() == this)
        {
            if (!Native.isLeopardOrSnow())
            {
                dividerLine = new Color(getDisplay(), 102, 102, 102);
                dividerLineBright = new Color(getDisplay(), 195, 195, 195);
                topGrey = new Color(getDisplay(), 189, 189, 189);
                bottomGrey = new Color(getDisplay(), 150, 150, 150);
            }
            else
            {
                dividerLineBright = new Color(getDisplay(), 224, 224, 224);
                topGrey = new Color(getDisplay(), 191, 191, 191);
                bottomGrey = new Color(getDisplay(), 151, 150, 151);
                dividerLine = new Color(getDisplay(), 64, 64, 64);
            }
        }
        else
        {
            if (!Native.isLeopardOrSnow())
            {
                dividerLine = new Color(getDisplay(), 160, 160, 160);
                dividerLineBright = new Color(getDisplay(), 232, 232, 232);
                topGrey = new Color(getDisplay(), 226, 226, 226);
                bottomGrey = new Color(getDisplay(), 207, 207, 207);
            }
            else
            {
                dividerLineBright = new Color(getDisplay(), 224, 224, 224);
                topGrey = new Color(getDisplay(), 229, 229, 229);
                bottomGrey = new Color(getDisplay(), 207, 207, 207);
                dividerLine = new Color(getDisplay(), 135, 135, 135);
            }
        }
        
        // Never hit from implementBackground, which returns early on the same condition; it only
        // matters for other callers.
        Rectangle rect = getClientArea();
        if (rect.width == 0 || rect.height == 0)
        {
            throw new IllegalStateException("Can't implement background in 0 size shell.");
        }
        // One pixel wide because a background image is tiled across the shell; the height must
        // match the client area so the band sits at the bottom.
        Image newImage = new Image(getDisplay(), 1, rect.height);
        GC gc = new GC(newImage);
        gc.setBackground(Colors.getInstance().SHELL_BACKGROUND);
        gc.fillRectangle(0, 0, 1, rect.height);
        // For a client height of 300, top = 271: divider lines fall on rows 271 and 272, and the
        // gradient fills rows 273 to 299 (27 rows).
        int top = rect.height - STATUS_HEIGHT;
        
        gc.setForeground(dividerLine);
        gc.drawLine(0, top, 1, top);
        gc.setForeground(dividerLineBright);
        gc.drawLine(0, top + 1, 1, top + 1);
        gc.setForeground(topGrey);
        gc.setBackground(bottomGrey);
        gc.fillGradientRectangle(0, top + 2, 1, STATUS_HEIGHT - 2, true);
        // The GC and the four colours are created here and released once drawing ends; the shared
        // shell background colour is not created here and is left alone.
        gc.dispose();
        topGrey.dispose();
        bottomGrey.dispose();
        dividerLine.dispose();
        dividerLineBright.dispose();
        return newImage;
    }
    
    /**
     * Uses the same geometry as the Mac painter but one fixed palette and no gradient: four
     * single-pixel lines from the band's top row, with the rest of the band left in the shell
     * background colour.
     */
    private Image getBackgroundWindows()
    {
        Color firstGrey = new Color(getDisplay(), 151, 150, 151);
        Color secondGrey = new Color(getDisplay(), 192, 191, 182);
        Color thirdGrey = new Color(getDisplay(), 215, 212, 197);
        Color fourthGrey = new Color(getDisplay(), 232, 229, 212);
        
        Rectangle rect = getClientArea();
        if (rect.width == 0 || rect.height == 0)
        {
            throw new IllegalStateException("Can't implement background in 0 size shell.");
        }
        Image newImage = new Image(getDisplay(), 1, rect.height);
        GC gc = new GC(newImage);
        gc.setBackground(Colors.getInstance().SHELL_BACKGROUND);
        gc.fillRectangle(0, 0, 1, rect.height);
        // With a client height of 300, the lines fall on rows 271 to 274, and rows 275 to 299 keep
        // the fill colour.
        int top = rect.height - STATUS_HEIGHT;
        
        gc.setForeground(firstGrey);
        gc.drawLine(0, top, 1, top);
        gc.setForeground(secondGrey);
        gc.drawLine(0, top + 1, 1, top + 1);
        gc.setForeground(thirdGrey);
        gc.drawLine(0, top + 2, 1, top + 2);
        gc.setForeground(fourthGrey);
        gc.drawLine(0, top + 3, 1, top + 3);
        
        gc.dispose();
        firstGrey.dispose();
        secondGrey.dispose();
        thirdGrey.dispose();
        fourthGrey.dispose();
        return newImage;
    }
}
