/*
 * Supplies autocomplete proposals for one address field. Once at least three characters are typed,
 * it queries stored order addresses whose chosen column starts with the text and drops those the
 * peer's filter treats as incomplete. Each remaining address is wrapped in an AddressProposal that
 * carries the caret position. A database error is logged along with the failing query and yields
 * an empty list instead of propagating.
 */
package com.selsavio.ui.createorder;

import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressPeer;
import com.selsavio.orders.SearchSet;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.jetbrains.annotations.Nullable;

public class AddressContentProposalProvider implements IContentProposalProvider {
    private static Logger log = Logger.getLogger (AddressContentProposalProvider.class);
    
    /**
     * Each constant maps a choice to the OrderAddress property name. That name is used here to
     * look up the column and in AddressProposal to read the value.
     */
    public enum SourceField {
        COMPANY     ("company"),
        FIRST_NAME  ("nameFirst"),
        LAST_NAME   ("nameLast");
        
        String property;
        SourceField (String property) {
            this.property = property;
        }
    }
    
    private SourceField source;
    
    public AddressContentProposalProvider (SourceField source) {
        this.source = source;
    }

    public IContentProposal[] getProposals (@Nullable String contents, int position) {
        // Null input, or input shorter than three characters, returns an empty array before any
        // query runs.
        if (contents == null || contents.length () < 3)
            return new IContentProposal[0];
        SearchSet addressFinder = new SearchSet (OrderAddressPeer.getInstance ().getTableName (), "1");
        ArrayList<Object> params = new ArrayList<> ();
        // Typing "Mar" gives the pattern "Mar%", so only values beginning with the typed text
        // match.
        params.add (contents + '%');
        addressFinder.addHorizontalAndSet (OrderAddressPeer.getInstance ().getColumnIdentifier (source.property) + " LIKE ?", params);
        OrderAddress [] matches = null;
        try {
            matches = OrderAddressPeer.getInstance ().loadDistinctAddresses (addressFinder);
        } catch (SQLException e) {
            log.error (e, e);
            log.error ("Failed SearchSet: " + addressFinder.getQuery ("SELECT *"));
            return new IContentProposal[0];
        }
        matches = OrderAddressPeer.getInstance ().filterIncompleteAddresses (matches);
        
        IContentProposal [] proposals = new IContentProposal [matches.length];
        int index = 0;
        for (OrderAddress match : matches)
            proposals [index ++] = new AddressProposal (source, match, position);
        
        return proposals;
    }
}
