/*
 * Represents one matched address as a proposal: the label is the full value of the chosen field,
 * the content is only the part past the caret, and the description is the whole address as a
 * paragraph.
 */
package com.selsavio.ui.createorder;

import com.selsavio.orders.OrderAddress;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.jetbrains.annotations.NotNull;

class AddressProposal implements IContentProposal {
    private int position;
    private OrderAddress address;
    private AddressContentProposalProvider.SourceField source;
    
    public AddressProposal (AddressContentProposalProvider.SourceField source, OrderAddress match, int position) {
        this.address = match;
        this.position = position;
        this.source = source;
    }
    
    /**
     * With the value "Martin" and position 3 this returns "tin", and the cursor goes to 6. A
     * position above the value's length makes substring throw.
     */
    public String getContent () {
        return address.get (source.property).toString ().substring (position);
    }
    public int getCursorPosition () {
        return address.get (source.property).toString ().length ();
    }
    @NotNull
    public String getDescription () {
        return address.toParagraphString ();
    }
    public String getLabel () {
        return address.get (source.property).toString ();
    }
    
    public OrderAddress getAddress () {
        return this.address;
    }
}
