/*
 * Finds which ReadyCloud company this installation connects to. checkUserCompany runs a background
 * task that fetches the user's companies. With exactly one company, it stores that company's id
 * and name. With several, it opens the selection wizard page. With none, it stores 0. The fetched
 * JSON array is kept in the singleton. install turns it into combo items, and the Next listener
 * maps the chosen index back to the same array entry to store the company id. Either
 * checkUserCompany or setCompanies must have filled the array before install runs.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadyCloudCompanySelectDialogController extends ActivationWizardPageController {
    private static final Logger log = Logger.getLogger(ReadyCloudSignInDialogController.class);

    /**
     * Lazily created single instance, so the array fetched in checkUserCompany is the same one
     * install and the Next handler read.
     */
    private static ReadyCloudCompanySelectDialogController instance;

    private ReadyCloudCompanySelectDialog view;
    /**
     * Company JSON objects, each expected to have "id" and "name"; index i here matches combo item
     * i.
     */
    private JSONArray companies;


    private ReadyCloudCompanySelectDialogController(){}

    /**
     * Double-checked creation: the lock is taken only while the instance is still null.
     */
    public static ReadyCloudCompanySelectDialogController getInstance() {
        if (instance == null) {
            synchronized (ReadyCloudCompanySelectDialogController.class) {
                if (instance == null) {
                    instance = new ReadyCloudCompanySelectDialogController();
                }
            }
        }
        return instance;
    }

    @Override
    public Composite install(Composite parent) {
        view = new ReadyCloudCompanySelectDialog(parent, SWT.NONE);

        // companies must be non-null here, or length() throws.
        String[] companyNames = new String[companies.length()];
        for (int i = 0; i < companies.length(); i++) {
            try {
                JSONObject company = companies.getJSONObject(i);
                companyNames[i] = company.getString("name");
            } catch (JSONException ignored) { }
        }
        view.companyCombo.setItems(companyNames);
        // Preselects the first company, so pressing Select with no change picks index 0.
        view.companyCombo.select(0);


        wireEvents();
        return view;
    }

    private void wireEvents() {
        // Each install adds another Selection listener to the window's shared Next button.
        getParentController().getWindow().getNextButton().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleCompanySelection();
            }
        });
    }

    public void checkUserCompany() {
        final BackgroundTask getCompaniesTask = ReadyCloudAPI.getInstance().createGetCompaniesTask();
        getCompaniesTask.setOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                try {
                    // The task result is expected to be a JSONArray; any other type throws
                    // ClassCastException, which the catch below logs.
                    companies = (JSONArray)getCompaniesTask.getResult();
                    if (companies != null && companies.length() != 0) {
                        if (companies.length() == 1) {
                            JSONObject company = companies.getJSONObject(0);
                            // With exactly one company, no page is shown and its id is stored
                            // directly.
                            Preferences.getInstance().setValue(RegistryKey.READYCLOUD_USER_COMPANY_ID, company.getLong("id"));
                            ReadyCloudAPI.getInstance().setCompanyName(company.getString("name"));
                        } else {
                            // selection needed
                            ActivationWizardWindowController.openWizardWithPage(new ReadyCloudCompanySelectPage());
                        }
                    } else {
                        // no companies
                        Preferences.getInstance().setValue(RegistryKey.READYCLOUD_USER_COMPANY_ID, 0L);
                    }
                } catch (Exception ex) {
                    // On any failure the stored company id is left unchanged.
                    log.error("Failed to retrieve user company", ex);
                }
            }
        });
        getCompaniesTask.start();
        getCompaniesTask.finish();
    }

    /**
     * Stores the id of the company at the combo's selected index. An index of -1 (nothing
     * selected) or an entry without "id" throws JSONException, which is ignored, so nothing is
     * stored.
     */
    private void handleCompanySelection() {
        try {
            JSONObject company = companies.getJSONObject(view.companyCombo.getSelectionIndex());
            Preferences.getInstance().setValue(RegistryKey.READYCLOUD_USER_COMPANY_ID, company.getLong("id"));
        } catch (JSONException ignored) { }
    }

    /**
     * Lets a caller supply the companies array before install, instead of going through
     * checkUserCompany.
     */
    public void setCompanies(JSONArray companies) {
        this.companies = companies;
    }
}
