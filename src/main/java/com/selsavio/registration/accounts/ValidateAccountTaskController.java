/*
 * Runs a ValidateAccount task in the background and reports progress, success or failure on a
 * FeedbackLabel. When built with an AccountCreateController, it disables that controller's buttons
 * during the run and enables them again afterwards. withDelayer makes each validate call go
 * through a CallDelayer instead of starting at once. On success, an optional callback runs through
 * SwtThread.asyncExec.
 */
package com.selsavio.registration.accounts;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.util.gui.FeedbackLabel;

import org.jetbrains.annotations.NotNull;

public class ValidateAccountTaskController {

  private AccountCreateController createController;
  private CallDelayer validateDelayer;
  private ValidateAccount validateTask;
  private FeedbackLabel feedbackLabel;
  private Runnable validateSuccessfulCallback;

  public ValidateAccountTaskController(FeedbackLabel feedbackLabel) {
    this.feedbackLabel = feedbackLabel;
  }

  /**
   * Uses the feedback label from the create controller's view, so the controller must already have
   * its view.
   */
  public ValidateAccountTaskController(@NotNull AccountCreateController createController) {
    this.createController = createController;
    this.feedbackLabel = createController.view.getFeedbackLabel();
  }

  public ValidateAccountTaskController withDelayer() {
    // Each validate call then only calls callSoon on the delayer, and the delayer runs
    // doActualValidate through SwtThread.asyncRunnable. The numbers 300 and 1500 are passed
    // straight to CallDelayer.
    validateDelayer = new CallDelayer("ValidateAccountTaskController", SwtThread.asyncRunnable(new Runnable() {
      @Override
      public void run() {
        doActualValidate();
      }
    }), 300, 1500);
    return this;
  }

  private void doActualValidate() {
    beforeValidate();
    // Without a delayer, this runs on whatever thread called validate.
    feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, validateTask.getName());
    // The done method is set before the task is started, so a task that finishes quickly still
    // reaches handleResults.
    validateTask.done = new DoneMethod() {
      public void done() {
        handleResults();
      }
    };
    validateTask.asBackgroundTask().start();

  }

  private void beforeValidate() {
    if (createController != null) {
      SwtThread.asyncExec(new Runnable() {
        @Override
        public void run() {
          createController.enableButtons(false);
        }
      });
    }
  }

  public void handleResults() {
    Boolean success = (Boolean) validateTask.getResult();
    // A missing result counts as a failure.
    if (success == null) {
      success = false;
    }
    if (success) {
      SwtThread.asyncExec(new Runnable() {
        public void run() {
          feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.SUCCESS, "Validation successful.");
        }
      });
    } else {
      SwtThread.asyncExec(new Runnable() {
        public void run() {
          // validateTask is read when the runnable runs, so a later validate call may already have
          // replaced it with a new task.
          feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "Validation failed. " + validateTask.getErrorMessage());
        }
      });
    }
    if (createController != null) {
      SwtThread.asyncExec(new Runnable() {
        public void run() {
          createController.enableButtons(true);
        }
      });
    }

    // The callback runs only on success. It stays set until the two-argument validate replaces it,
    // so later validate(task) calls reuse it.
    if (success && validateSuccessfulCallback != null) {
      SwtThread.asyncExec(new Runnable() {
        public void run() {
          validateSuccessfulCallback.run();
        }
      });
    }
  }

  public void validate(ValidateAccount validateTask) {
    // Only the most recent task is kept, and a delayed run validates whichever task is current
    // when it fires.
    this.validateTask = validateTask;
    if (validateDelayer != null) {
      validateDelayer.callSoon();
    } else {
      doActualValidate();
    }
  }

  public void validate(ValidateAccount validateTask, Runnable validateSuccessfulCallback) {
    this.validateSuccessfulCallback = validateSuccessfulCallback;
    this.validate(validateTask);
  }

}
