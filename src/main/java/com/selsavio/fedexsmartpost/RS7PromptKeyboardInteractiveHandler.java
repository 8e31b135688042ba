/*
 * Answers an SFTP keyboard-interactive prompt by showing a dialog with the server's instruction,
 * prompts and echo flags, and returns the user's answers. The dialog runs as a synchronous task on
 * the background thread provider, and the answers come back through a field.
 */
package com.selsavio.fedexsmartpost;

import com.selsavio.cordage.fedexsmartpost.sftp.PromptKeyboardInteractiveHandler;
import com.selsavio.cordage.util.BackgroundThreadProvider;
import com.selsavio.plugins.modules.fedexsmartpost.sftp.KeyboardInteractiveAuthDialog;

public class RS7PromptKeyboardInteractiveHandler extends PromptKeyboardInteractiveHandler {
    /**
     * Holds the answers from the most recent dialog and starts as an empty array rather than null.
     */
    private String[] lastKeyboardInteractiveResult = new String[0];

    public String[] promptKeyboardInteractive(final String destination, final String name, final String instruction, final String[] prompt, final boolean[] echo) {
        BackgroundThreadProvider.getInstance().getBackgroundThread().syncTaskExec(new Runnable() {
            public void run() {
                KeyboardInteractiveAuthDialog dialog = new KeyboardInteractiveAuthDialog(null, destination, instruction, prompt, echo);
                lastKeyboardInteractiveResult = dialog.openAndGetResults();
            }
        });

        return lastKeyboardInteractiveResult;
    }
}
