/*
 * Offers the same fixed array of proposals for every query; the field contents and cursor position
 * are ignored and nothing is filtered.
 */
package com.selsavio.ui;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

public class ContentProposalProvider implements IContentProposalProvider
{
	public ContentProposalProvider( IContentProposal[] proposals )
	{
		this.proposals = proposals;
	}

	private IContentProposal[] proposals;
	
	@Override
	public IContentProposal[] getProposals( String contents, int position )
	{
		return proposals;
	}

}
