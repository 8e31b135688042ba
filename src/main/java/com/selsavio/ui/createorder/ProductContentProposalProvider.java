/*
 * Supplies autocomplete entries for part numbers. getProposals asks ItemDataList for every code
 * that starts with the typed text and wraps each code in a ProductProposal. Each proposal looks up
 * its item data when it is created, so the popup can show weight, price and description. A failed
 * code search is logged and yields no proposals. A failed item lookup is logged and leaves that
 * proposal without a description.
 */
package com.selsavio.ui.createorder;

import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.ItemDataList;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.jetbrains.annotations.Nullable;

public class ProductContentProposalProvider implements IContentProposalProvider {
    private static Logger log = Logger.getLogger(ProductContentProposalProvider.class);

    private class ProductProposal implements IContentProposal {
        private String code;

        @Nullable
        private PartNumberData data;

        /**
         * Each code triggers its own getData call while the proposal array is built, so a search
         * matching 50 codes makes 50 lookups.
         */
        public ProductProposal(String code) {
            this.code = code;
            try {
                data = ItemDataList.getInstance().getData(code);
            }
            catch (Exception e) {
                log.error(e, e);
            }

        }

        @Override
        public String getContent() {
            return code;
        }

        @Override
        public int getCursorPosition() {
            // After the proposal is accepted, the caret goes to the end of the code, for example
            // to position 5 for "AB-12".
            return code.length();
        }

        @Override
        public String getDescription() {
            if (data == null) {
                return null;
            }

            // Weight is always shown in pounds to two decimals, whatever the user's unit
            // preference. Each missing value prints "N/A".
            return String.format("Unit Weight: %s LBS\nUnit Price: %s\nDescription: %s",
                    data.getWeight().toStringWithDecimals(DBWeight.Unit.LBS, 2, "N/A"),
                    data.getPrice().toString("N/A"),
                    data.getDescription().toString("N/A"));
        }

        @Override
        public String getLabel() {
            return code;
        }
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        ArrayList<String> codes;
        try {
            codes = ItemDataList.getInstance().getCodesStartingWith(contents);
        }
        catch (SQLException e) {
            log.error(e, e);
            return new IContentProposal[0];
        }

        IContentProposal[] r = new IContentProposal[codes.size()];
        int i = 0;
        for (String code : codes) {
            r[i++] = new ProductProposal(code);
        }

        return r;
    }
}
