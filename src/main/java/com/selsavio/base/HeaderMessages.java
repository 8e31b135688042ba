package com.selsavio.base;

import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.util.MemoryEfficientLinkedBlockingQueue;
import com.selsavio.registration.KeyHandler;
import com.selsavio.ui.HeaderComposite;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Singleton that shows queued header messages one at a time on its own thread, each for 60
 * seconds.
 */
public class HeaderMessages implements Runnable {

  private static HeaderMessages instance;

  /**
   * Messages waiting to be displayed in the header.
   */
  @NotNull private MemoryEfficientLinkedBlockingQueue<String> messageQueue = new MemoryEfficientLinkedBlockingQueue<String>();

  private boolean isRunning = true;
  private boolean isDisplaying = false;

  @Nullable private String currentMessage = null;

  /**
   * Show the current message in the header composite.
   */
  public void fadeInMessage() {
    HeaderComposite.setMessage(currentMessage);
  }

  /**
   * Clear the message that is set for the header composite.
   */
  public void fadeOutMessage() {
    HeaderComposite.setMessage("");
  }


  /**
   * Get the singleton instance of HeaderMessages, or create one and return it if one does not exist.
   * @return singleton instance of HeaderMessages, never null.
   */
  public static synchronized HeaderMessages getInstance() {
    if (instance == null) {
      instance = new HeaderMessages();
    }
    return instance;
  }

  private HeaderMessages() {

  }

  public boolean isDisplaying() {
    return isDisplaying;
  }

  public synchronized void add(@Nullable String message) {
    // Null, empty and already queued messages are ignored.
    if (message != null && !message.equals("") && !messageQueue.contains(message)) {
      messageQueue.offer(message);
    }
  }

  public void loadMessagesFromKeyInfoSetToTheQueue() {
    KeyInfoSet messageSet = KeyHandler.getInstance().getKeyInfoSet("MESSAGES");
    if (messageSet != null) {
      String message = messageSet.get("instance message");
      add(message);
    }

  }

  public void run() {
    Thread.currentThread().setName(getClass().getSimpleName());
    // load any messages from the app key
    loadMessagesFromKeyInfoSetToTheQueue();
    // With nothing queued at start the thread ends at once; messages added later are not shown
    // until startRunning is called again.
    if (messageQueue.size() == 0) return;

    // start at the beginning of the queue and display each message for one minute.
    while (isRunning) {
      isDisplaying = false;
      currentMessage = messageQueue.poll();
      // An empty queue ends the loop and clears isRunning, so later runs also stop after the first
      // message unless isRunning is reset.
      if (currentMessage == null) {
        isRunning = false;
        return;
      } else {
        fadeInMessage();
        isDisplaying = true;
        // Sixty one-second sleeps; interruptions are ignored, so stopRunning takes effect only
        // after the current message finishes.
        for (int count = 60; count > 0; count--) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
        }
        fadeOutMessage();
      }

    }
  }

  /**
   * Start a new background thread to display messages from the message queue, each for 60 seconds.
   */
  public void startRunning() {
    new Thread(getInstance()).start();
  }

  /**
   * Stop the running background thread.
   */
  public void stopRunning() {
    isRunning = false;
  }

}
