/*
 * Keeps a hint text field and an account's "name" property in two-way sync. Construction first
 * pushes the model into the field and then registers the listeners. Field edits go to setName,
 * changes to the "name" property come back into the field, and disposing the field removes the
 * property listener from the account. Two flags stop the echo: while one direction is being
 * applied, the handler for the other direction returns at once, so setText does not call setName
 * again and setName does not reset the text.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.SHintText;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class AccountAliasViewController {

    private Account account;

    private SHintText aliasField;

    /**
     * Kept in a field so unwireEvents can remove the very same listener instance it registered.
     */
    private PropertyChangeListener nameListener;

    /**
     * True only while updateViewFromModel runs; handleModify checks it so the Modify event fired
     * by setText is not written back to the account.
     */
    private boolean updateFromModel;
    /**
     * True only while handleModify writes to the account, so the "name" change this causes does
     * not overwrite the text the user is typing.
     */
    private boolean updateModelFromView;

    public AccountAliasViewController(Account account, SHintText aliasField) {
        this.account = account;
        this.aliasField = aliasField;

        updateViewFromModel();
        wireEvents();
    }

    public void wireEvents() {
        aliasField.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleModify();
            }
        });

        nameListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateViewFromModel();
            }
        };
        account.addPropertyChangeListener("name", nameListener);

        aliasField.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                unwireEvents();
            }
        });
    }

    private void unwireEvents() {
        account.removePropertyChangeListener("name", nameListener);
    }

    public void updateViewFromModel() {
        if (updateModelFromView) {
            return;
        }
        updateFromModel = true;

        aliasField.setHint(account.getDefaultName());
        // A null name is shown as empty text, with the account's default name set as the hint on
        // the line above.
        aliasField.setText(DBString.of(account.getName()).toString(""));

        updateFromModel = false;
    }


    public void handleModify() {
        if (updateFromModel) {
            return;
        }
        updateModelFromView = true;

        account.setName(aliasField.getText());

        updateModelFromView = false;
    }

}
