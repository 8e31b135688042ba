/*
 * Builds an SWT panel for picking one auto-import configuration from a read-only combo and showing
 * that configuration's own view below it. The constructor adds up to three rows to a one-column
 * grid: an optional checkbox row, the label-and-combo row, and a holder group that takes the
 * remaining space. setConfigurations must run before openSelectedConfiguration, because the name
 * lookup walks the stored list. Each open replaces the single pane inside the holder, and
 * createInShell wraps the panel in a window that is packed but not opened.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.AutoImportConfigurationView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class AutoImportConfigurationsView extends Composite {
    private Label configurationLabel;
    private Combo configurationCombo;
    /**
     * Created during construction. Its FillLayout stretches the single configuration pane inside
     * it over the whole group.
     */
    @Nullable
    private Composite configurationHolder = null;
    private List<AutoImportConfiguration> configurations;
    /**
     * The pane currently shown in the holder, or null before the first open.
     */
    private AutoImportConfigurationView configurationPane;
    /**
     * Stays null when the view is built without the checkbox row, so callers check it before
     * wiring a listener.
     */
    private Button enableAutoImport;
    private final boolean useAutoImportLine;

    public AutoImportConfigurationsView(Composite parent, int style, boolean useAutoImportLine) {
        super(parent, style);
        this.useAutoImportLine = useAutoImportLine;
        createContents();
    }

    private void createContents() {
        GridLayout gl = new GridLayout();
        gl.marginWidth = 15;
        gl.marginHeight = 15;
        gl.numColumns = 1;
        setLayout(gl);

        if (useAutoImportLine) {
            createEnableAutoImportLine();
        }
        createConfigurationLine();
        createConfigurationHolder();
    }

    private void createEnableAutoImportLine() {
        Group line = new Group(this, SWT.NONE);
        GridLayout l = new GridLayout();
        l.marginHeight = 5;
        l.marginWidth = 10;
        l.numColumns = 2;
        line.setLayout(l);
        GridData line_gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        line.setLayoutData(line_gd);

        enableAutoImport = new Button(line, SWT.CHECK);
        enableAutoImport.setText("Enable Auto Import");
        enableAutoImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
    }

    private void createConfigurationHolder() {
        configurationHolder = new Group(this, SWT.NONE);
        GridData configurationHolder_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        configurationHolder.setLayoutData(configurationHolder_gd);
        configurationHolder.setLayout(new FillLayout());
    }

    private void createConfigurationLine() {
        Composite line = new Composite(this, SWT.NONE);
        GridLayout l = new GridLayout();
        l.marginHeight = 0;
        l.marginWidth = 0;
        l.numColumns = 2;
        line.setLayout(l);
        GridData line_gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        line.setLayoutData(line_gd);

        configurationLabel = new Label(line, SWT.NONE);
        configurationLabel.setText("Configuration:");
        configurationLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        configurationCombo = new Combo(line, SWT.READ_ONLY);
        // These starting items are replaced by the configuration names as soon as
        // setConfigurations runs.
        configurationCombo.setItems(new String[]{"PayPal", "eBay", "Directory/FTP/ODBC"});
        configurationCombo.setVisibleItemCount(20);
        configurationCombo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    }

    public static AutoImportConfigurationsView createInShell(Shell parent) {
        // The shell is packed before any configuration pane exists and is not opened here; the
        // controller packs it again and opens it after adding content.
        Shell sh = new Shell(parent, SWT.CLOSE | SWT.TITLE);
        sh.setLayout(new FillLayout());
        sh.setText("Auto Import");
        AutoImportConfigurationsView v = new AutoImportConfigurationsView(sh, SWT.NONE, true);
        sh.pack();
        return v;
    }

    public void setConfigurations(List<AutoImportConfiguration> configurations) {
        this.configurations = configurations;
        ArrayList<String> names = new ArrayList<String>();
        // Names keep the list's order, so combo index i matches configurations.get(i).
        for (AutoImportConfiguration c : configurations) {
            names.add(c.getName());
        }
        configurationCombo.setItems(names.toArray(new String[0]));
    }

    public Combo getConfigurationCombo() {
        return configurationCombo;
    }

    public void openSelectedConfiguration() {
        // Disposing the old pane first keeps exactly one child in the FillLayout holder; otherwise
        // each selection would add another pane and FillLayout would split the space among them.
        // layout(true, true) then resizes all descendants so the new pane shows.
        if (configurationPane != null) {
            configurationPane.dispose();
            configurationPane = null;
        }
        AutoImportConfiguration selected = getSelectedConfiguration();
        configurationPane = new AutoImportConfigurationView(configurationHolder, SWT.NONE, selected);
        layout(true, true);
    }

    private AutoImportConfiguration getSelectedConfiguration() {
        return getConfigurationByName(getConfigurationCombo().getText());
    }

    private AutoImportConfiguration getConfigurationByName(String text) {
        // The combo text must match a name exactly, including case. With duplicate names the first
        // in list order wins, and an unmatched or empty selection yields null, which is passed on
        // to the new pane as is.
        for (AutoImportConfiguration each : configurations) {
            if (text.equals(each.getName())) {
                return each;
            }
        }
        return null;
    }

    public Button getEnableAutoImport() {
        return enableAutoImport;
    }

    public static void main(String[] args) {
        Display display = Display.getDefault();
        AutoImportConfigurationsView v = createInShell(null);
        Shell sh = v.getShell();
        while (!sh.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

}
