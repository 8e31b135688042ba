/*
 * Wizard page that pairs each destination field in one group with a column header from the chosen
 * source. The constructor expands the fields into Link rows, one per allowed repeat; prepare loads
 * each row's header from the ImportMap and, once getView has built the view, binds the rows to the
 * table with LinkEditingSupport on the second column; next writes the rows back and previous does
 * the same, so edits survive moving in either direction. Rows naming a header absent from the
 * source's columns are drawn in the error colour.
 */
package com.selsavio.mapwizard;

import com.selsavio.cordage.mapwizard.ImportMap;
import com.selsavio.cordage.mapwizard.LinkDestination;
import com.selsavio.ui.Colors;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkPageController extends SwtWizardPage {
    private static Logger log = Logger.getLogger(LinkPageController.class);
    private final LinkDestination[] mappingFields;
    private final String title;
    private LinkPageComposite view;
    @NotNull
    private final ArrayList<Link> links;
    private LinkEditingSupport linkEditingSupport;

    /**
     * One table row: a destination, its zero-based repeat index and the chosen header, null when
     * nothing is imported.
     */
    public class Link {
        private LinkDestination destinationLink;
        @Nullable
        private String sourceHeader;
        private final int repeat;

        public Link(LinkDestination destination, int repeat) {
            this.destinationLink = destination;
            this.sourceHeader = null;
            this.repeat = repeat;
        }

        public LinkDestination getDestinationLink() {
            return destinationLink;
        }

        public void setDestinationLink(LinkDestination destinationLink) {
            this.destinationLink = destinationLink;
        }

        @Nullable
        public String getSourceHeader() {
            return sourceHeader;
        }

        public void setSourceHeader(String sourceHeader) {
            this.sourceHeader = sourceHeader;
        }
        
        @Override
        @NotNull
        public String toString() {
            // Repeat 0 shows the bare destination label; repeat 2 shows it followed by " #3".
            return this.destinationLink.toString() + (this.repeat > 0? " #" + (1+this.repeat) : "");
        }
    }
    
    public class LinkLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        @Nullable
        public Image getColumnImage(Object element, int col) {
            return null;
        }
        
        @Override
        @Nullable
        public String getColumnText(Object element, int col) {
            Link l = (Link) element;
            
            switch(col) {
                case 0: return l.toString();
                // Every column past the first shows the header, or the don't-import text when none
                // is set.
                default: return (l.sourceHeader != null)? l.sourceHeader : LinkEditingSupport.NONE_CHOICE;
            }
            
        }

    }

    public LinkPageController(MappingWizard wizard, LinkDestination[] fields, String title) {
        super(wizard);
        this.mappingFields = fields;
        this.title = title;

        links = new ArrayList<LinkPageController.Link>();

        // one link per destination and repeat level, up to each destination's allowed repeats
        int repeatLevel = 0;
        boolean moreRepeat = false;

        // E.g. field A allowing 1 and B allowing 3 give A, B at level 1, B at 2, B at 3, i.e. rows
        // A, B, B #2, B #3; a field allowing 0 gets no row, and rows stay grouped by level, so
        // repeats come in ascending order.
        do {
            repeatLevel++;
            moreRepeat = false;

            for (LinkDestination old : this.mappingFields) {

                if (old.getRepeatsAllowed() > repeatLevel)
                    moreRepeat = true;
                else if (old.getRepeatsAllowed() < repeatLevel)
                    continue;

                links.add(new Link(old, repeatLevel - 1));
            }
        } while (moreRepeat);

    }

    @Override
    protected void prepare() {

        ImportMap mappingModel = ((MappingWizard) wizard).getMappingModel();
        // fill links from mapping

        for (Link link : links) {
            // Repeatable destinations read the header stored for this repeat index, others their
            // single link.
            if (link.destinationLink.isRepeatable())
                link.sourceHeader = mappingModel.getRepeatLink(link.destinationLink, link.repeat);
            else
                link.sourceHeader = mappingModel.getLink(link.destinationLink);
        }

        if (view != null) {

            String[] headers = mappingModel.getColumnNames();
            view.getTableViewer().setContentProvider(new ArrayContentProvider());
            view.getTableViewer().setLabelProvider(new LinkLabelProvider());
            // A new editing support replaces the previous one on each prepare, with the headers as
            // choices.
            linkEditingSupport = new LinkEditingSupport(view.getTableViewer(), 1, headers);
            this.view.getSourceViewerColumn().setEditingSupport(linkEditingSupport);

            view.getTableViewer().setInput(links);

            ArrayList<String> choices = new ArrayList<String>(Arrays.asList(headers));
            choices.add(LinkEditingSupport.NONE_CHOICE);
            LinkPageController.markTableCell(view.getTableViewer(), choices);
        }

    }

    @Override
    protected void next() {
        // Commits any edit still open in the dropdown before the rows are read.
        if (linkEditingSupport != null)
            linkEditingSupport.deactivate();

        // transfer data from links to mapping
        ImportMap mappingModel = ((MappingWizard) wizard).getMappingModel();
        // Clears each repeatable destination's stored entries first, so the second loop rebuilds
        // them from the rows in repeat order, including null headers.
        for (Link link : links) {
            if (link.destinationLink.isRepeatable())
                mappingModel.clearRepeatLink(link.destinationLink);
        }

        for (Link link : links) {
            if (link.destinationLink.isRepeatable())
                mappingModel.addRepeatLink(link.destinationLink, link.sourceHeader);
            else
                mappingModel.define(link.destinationLink, link.sourceHeader);
        }
    }

    @Override
    protected void previous() {
        // Going back saves the page's rows just as going forward does.
        next();
    }

    @Override
    public Composite getView(Composite parent) {
        view = new LinkPageComposite(parent, SWT.NONE);
        return view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Rows whose header is set but not in choices get the error colour; rows with no header always
     * get the normal one. Each item's data must be a Link.
     */
    public static void markTableCell(@NotNull TableViewer tabelView, @NotNull List<String> choices) {
        TableItem[] items = tabelView.getTable().getItems();
        for (TableItem item : items) {
            Link link = (Link) item.getData();
            if ((link.sourceHeader != null) && !choices.contains(link.sourceHeader))
                item.setForeground(Colors.getInstance().FIELD_LABEL_ERROR);
            else
                item.setForeground(Colors.getInstance().FIELD_LABEL_NORMAL);
        }
    }
}
