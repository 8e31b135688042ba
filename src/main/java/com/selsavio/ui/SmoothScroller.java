/*
 * Pages the content of a ScrolledComposite automatically. It holds each screen for oneScreenDelay
 * ms, then moves the content up one pixel every pixelScrollDelay ms until a full visible height
 * has passed. After the last screen it moves the content back down by the recorded origin and
 * starts again. The active path is a small state machine whose states schedule Display timer
 * runnables; transitionTo runs leave on the old state, which cancels its pending timers, before
 * enter on the new one. Resize and move listeners keep the heights, origin and screen counts
 * current for the states to read.
 */
package com.selsavio.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class SmoothScroller {

    /**
     * Milliseconds between one-pixel steps; with 50, a 300-pixel screen takes about 15 seconds to
     * scroll.
     */
    private int pixelScrollDelay = 50;
    /**
     * Milliseconds each screen stays still before its scroll starts.
     */
    private int oneScreenDelay = 5000;
    /**
     * Cleared by finish; only the thread-based loops read it.
     */
    private boolean running = true;
    private ScrolledComposite scrolledComposite;
    private Thread rotateThread;
    private int scrolledCompositeHeight = 1;
    private int contentHeight = 1;
    /**
     * Vertical scroll origin as reported by the ScrolledComposite; ScrollToTheBeginning uses it as
     * the number of pixels to move back down.
     */
    private int originY;
    /**
     * One-based index of the screen the origin currently falls in, recomputed in updateScreens.
     */
    private int currentScreen = 1;
    private int screens = 1;
    private Display display;
    private State state;
    private Thread scrollingThread;
    /**
     * Set while a thread-based scroll runs; reset clears it so that loop stops early.
     */
    private boolean doScrolling;

    /**
     * Base state and also the idle state: finish and single-screen content switch to a bare State
     * so nothing is scheduled.
     */
    private class State {
        public void leave() {
        }

        public void enter() {
        }
    }

    /**
     * Leave must run first so the old state's timers are cancelled; enter may itself call
     * transitionTo, so transitions can nest inside one call.
     */
    private void transitionTo(State newState) {
        state.leave();
        state = newState;
        state.enter();
    }

    /**
     * Start state: posts a jump to the first screen and immediately moves on, to cycling when
     * there is more than one screen and to idle otherwise.
     */
    private class Initial extends State {
        @Override
        public void enter() {
            if (display.isDisposed()) {
                return;
            }
            // asyncExec queues the jump on the UI thread, so the transition below happens before
            // the content has actually moved.
            display.asyncExec(new Runnable() {
                public void run() {
                    showFirstScreen();
                }
            });
            if (screens > 1) {
                transitionTo(new ScrollToTheNextScreen());
            } else {
                transitionTo(new State());
            }
        }
    }

    /**
     * Waits oneScreenDelay ms, scrolls up by one visible height, then either continues with the
     * next screen or returns to the top.
     */
    private class ScrollToTheNextScreen extends State {

        /**
         * Kept as a field so leave can cancel the same runnable instance that enter scheduled; the
         * step count is read from scrolledCompositeHeight when the delay expires, not when the
         * state is entered.
         */
        @NotNull
        Runnable delayedScroll=new Runnable() {
            @Override
            public void run() {
                scrollUp =new Scroll(new Runnable() {
                    public void run() {
                        scrollOnePixelUp();
                    }
                }, scrolledCompositeHeight,new Runnable() {
                    public void run() {
                        end();
                    }
                });
                scrollUp.setTimer();
            }
        };
        private Scroll scrollUp;

        @Override
        public void enter() {
            if (display.isDisposed()) {
                return;
            }

            display.timerExec(oneScreenDelay, delayedScroll);
        }

        /**
         * currentScreen is refreshed by the content Move listener as each pixel step moves the
         * content, so after scrolling from screen 3 of 4 to screen 4 this picks
         * ScrollToTheBeginning.
         */
        public void end() {
            if(isCurrentScreenLast()){
                transitionTo(new ScrollToTheBeginning());
            }else{
                transitionTo(new ScrollToTheNextScreen());
            }
        }

        @Override
        public void leave() {
            if(display.isDisposed()) {
                return;
            }
            // A negative delay cancels the pending timer for this runnable, so leaving during the
            // pause or mid-scroll stops further movement.
            display.timerExec(-1, delayedScroll);
            if(scrollUp != null) scrollUp.cancel();
        }
    }

    /**
     * Runs scrollCallback once per timer tick for steps ticks, then runs onFinishCallback once.
     * With steps 3 the callback runs three times; with 0 or less it still runs once before
     * finishing, because the count is checked only after the decrement.
     */
    private class Scroll implements Runnable {

        private int steps;
        private Runnable scrollCallback;
        private Runnable onFinishCallback;

        public Scroll(Runnable scrollCallback, int steps, Runnable onFinishCallback) {
            this.scrollCallback = scrollCallback;
            this.onFinishCallback = onFinishCallback;
            this.steps = steps;
        }

        @Override
        public void run() {
            scrollCallback.run();
            steps--;
            if (steps > 0) {
                setTimer();
            } else {
                onFinishCallback.run();
            }
        }

        /**
         * Returns without scheduling once the display is disposed, which ends the chain without
         * running the finish callback.
         */
        public void setTimer() {
            if (display.isDisposed()) {
                return;
            }
            display.timerExec(pixelScrollDelay,this);
        }

        public void cancel() {
            if (display.isDisposed()) {
                return;
            }
            display.timerExec(-1,this);
        }
    }


    /**
     * Waits oneScreenDelay ms, moves the content down one pixel per tick for originY ticks to get
     * back to the top, then resumes cycling.
     */
    private class ScrollToTheBeginning extends State {
        private Scroll scrollDown;

        Runnable delayedScroll=new Runnable() {
            @Override
            public void run() {
                scrollDown.setTimer();
            }
        };

        @Override
        public void enter() {
            // Built before the disposed check so leave always has a Scroll to cancel; originY is
            // captured here, e.g. 900 after three 300-pixel screens, giving 900 down steps.
            scrollDown=new Scroll(new Runnable() {
                public void run() {
                    scrollOnePixelDown();
                }
            }, originY,new Runnable() {
               public void run() {
                    end();
               }
            });

            if (display.isDisposed()) {
                return;
            }
            display.timerExec(oneScreenDelay, delayedScroll);
        }

        /**
         * Goes straight to ScrollToTheNextScreen rather than Initial, so the first screen gets its
         * pause there without an extra jump.
         */
        protected void end() {
            transitionTo(new ScrollToTheNextScreen());
        }

        @Override
        public void leave() {
            if(display.isDisposed()) {
                return;
            }
            display.timerExec(-1, delayedScroll);
            if(scrollDown != null) scrollDown.cancel();
        }
    }

    /**
     * The composite must already have its content set, because listeners are added to
     * getContent(). Each measurement runs once here so the counts are valid before any listener
     * fires.
     */
    public SmoothScroller(ScrolledComposite scrolledComposite) {
        this.state = new State();
        this.scrolledComposite = scrolledComposite;
        this.display = scrolledComposite.getDisplay();
        updateScrolledCompositeHeight();
        scrolledComposite.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event e) {
                updateScrolledCompositeHeight();
            }
        });
        updateContentHeight();
        scrolledComposite.getContent().addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event e) {
                updateContentHeight();
            }
        });
        updateContentLocation();
        // Every content move, including those made by the pixel steps, refreshes originY and
        // currentScreen, which ScrollToTheNextScreen.end relies on.
        scrolledComposite.getContent().addListener(SWT.Move, new Listener() {
            @Override
            public void handleEvent(Event e) {
                updateContentLocation();
            }
        });
    }

    // screen count is the content height divided by the visible height, rounded up
    private void updateScreens() {
        screens = contentHeight / Math.max(scrolledCompositeHeight, 1);
        // For example, 1000 pixels of content in a 300-pixel view gives 3 with remainder 100, so 4
        // screens; Math.max keeps a zero height from dividing by zero.
        if (contentHeight % Math.max(scrolledCompositeHeight, 1) != 0) {
            screens++;
        }
        // Integer division picks the screen that contains the origin: origin 600 with height 300
        // gives screen 3, and origin 650 still gives 3.
        currentScreen = originY / Math.max(scrolledCompositeHeight, 1) + 1;
    }

    public void updateContentLocation() {
        originY = scrolledComposite.getOrigin().y;
        updateScreens();
    }

    public void updateContentHeight() {
        contentHeight = scrolledComposite.getContent().getBounds().height;
        updateScreens();
    }

    public void updateScrolledCompositeHeight() {
        scrolledCompositeHeight = scrolledComposite.getBounds().height;
        updateScreens();
    }


    /**
     * Public entry point: starts the state machine from Initial, replacing whatever state is
     * current.
     */
    public void rotateFoverer() {
        rotateForeverWithStates();
    }

    private void rotateForeverWithStates() {
        transitionTo(new Initial());
    }

    /**
     * Thread-based form of the same cycle: one background thread sleeps between screens and drives
     * each scroll through scrollOneScreenUpOrDown, posting widget changes to the UI thread.
     */
    private void rotateForeverWithThreads() {
        running = true;
        showFirstScreen();
        rotateThread = new Thread() {
            public void run() {
                while (running) {
                    try {
                        sleep(oneScreenDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!running) {
                        break;
                    }
                    boolean isOnlyOneScreen = screens == 1;
                    boolean isLastScreen = isCurrentScreenLast();
                    if (isOnlyOneScreen) {
                        if (display.isDisposed()) {
                            return;
                        }
                        display.asyncExec(new Runnable() {
                            public void run() {
                                showFirstScreen();
                            }
                        });
                    } else if (isLastScreen) {
                        // On the last screen it scrolls down by originY to reach the top;
                        // otherwise it scrolls up one visible height plus one pixel.
                        scrollOneScreenUpOrDown(false, originY);
                    } else {
                        scrollOneScreenUpOrDown(true, scrolledCompositeHeight + 1);
                    }
                }
            }
        };
        rotateThread.start();
    }

    /**
     * Runs the pixel steps on a new thread and joins it, so the caller blocks until the scroll
     * ends or running or doScrolling is cleared; each step is posted with asyncExec and spaced by
     * pixelScrollDelay.
     */
    private void scrollOneScreenUpOrDown(final boolean scrollUp, final int scrollLength) {
        scrollingThread = new Thread() {
            public void run() {
                doScrolling = true;
                int i = 0;
                while (i < scrollLength && running && doScrolling) {
                    i++;
                    if (display.isDisposed()) {
                        return;
                    }
                    display.asyncExec(new Runnable() {
                        public void run() {
                            if (scrollUp) {
                                scrollOnePixelUp();
                            } else {
                                scrollOnePixelDown();
                            }
                        }
                    });
                    try {
                        sleep(pixelScrollDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                doScrolling = false;
            }
        };
        scrollingThread.start();
        try {
            scrollingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void showBeforeFirstScreen() {
        if (scrolledComposite.isDisposed()) {
            return;
        }
        scrolledComposite.getContent().setLocation(0, scrolledCompositeHeight + 1);
    }

    private void showFirstScreen() {
        if (scrolledComposite.isDisposed()) {
            return;
        }
        scrolledComposite.getContent().setLocation(0, 0);
    }

    /**
     * Moves the content relative to where it is now, so repeated calls accumulate; x is always
     * forced to 0.
     */
    public void scrollOnePixelUp() {
        if (scrolledComposite.isDisposed()) {
            return;
        }
        scrolledComposite.getContent().setLocation(
                0,
                scrolledComposite.getContent().getLocation().y - 1);
    }

    public void scrollOnePixelDown() {
        if (scrolledComposite.isDisposed()) {
            return;
        }
        scrolledComposite.getContent().setLocation(
                0,
                scrolledComposite.getContent().getLocation().y + 1);
    }

    private boolean isCurrentScreenLast() {
        return currentScreen == screens;
    }

    /**
     * Stops both paths: clears running for the threads and switches to the idle state, whose
     * transition cancels the current state's timers.
     */
    public void finish() {
        running = false;
        transitionTo(new State());
    }

    /**
     * Jumps to the first screen synchronously and restarts from Initial, which also cancels the
     * current state's timers.
     */
    public void reset() {
        doScrolling = false;
        showFirstScreen();
        transitionTo(new Initial());
    }
}
