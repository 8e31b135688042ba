/*
 * Holds the fixed table of FedEx SmartPost hubs and turns it into JFace content proposals for a
 * text field. Each table entry is parsed by hub() from a single "number code name" string while
 * the class is being initialized. A malformed entry therefore throws AssertionError inside the
 * static initializer, which the JVM reports as ExceptionInInitializerError on first use of the
 * class. toContentProposals maps every hub, in table order, to a proposal that inserts only the
 * hub number but displays all three parts.
 */
package com.selsavio.fedex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.jetbrains.annotations.Nullable;

public class SmartPostHubId {
    public String number;
    public String code;
    public String description;

    public SmartPostHubId(String number, String code, String description) {
        this.number = number;
        this.code = code;
        this.description = description;
    }

    /**
     * Proposals are offered in this array's order; some names keep a trailing space, which hub()
     * keeps in the description.
     */
    public static final SmartPostHubId[] all = new SmartPostHubId[] {
        hub("5185 ALPA Allentown"),
        hub("5303 ATGA Atlanta"),
        hub("5281 CHNC Charlotte"),
        hub("5602 CIIL Chicago"),
        hub("5929 COCA Chino"),
        hub("5751 DLTX Dallas"),
        hub("5802 DNCO Denver"),
        hub("5481 DTMI Detroit"),
        hub("5087 EDNJ Edison"),
        hub("5431 GCOH Grove City"),
        hub("5771 HOTX Houston"),
        hub("5465 ININ Indianapolis"),
        hub("5648 KCKS Kansas City"),
        hub("5902 LACA Los Angeles"),
        hub("5254 MAWV Martinsburg "),
        hub("5379 METN Memphis"),
        hub("5552 MPMN Minneapolis "),
        hub("5531 NBWI New Berlin"),
        hub("5110 NENY Newburgh"),
        hub("5015 NOMA Northborough "),
        hub("5327 ORFL Orlando"),
        hub("5194 PHPA Philadelphia"),
        hub("5854 PHAZ Phoenix"),
        hub("5150 PTPA Pittsburgh"),
        hub("5958 SACA Sacramento"),
        hub("5843 SCUT Salt Lake City "),
        hub("5983 SEWA Seattle"),
        hub("5631 STMO St. Louis"),
    };

    public static SmartPostHubId hub(String numberCodeAndFullName) {
        // Traced on "5185 ALPA Allentown": group 1 is "5185", group 2 is "ALPA", and group 3 is
        // "Allentown". Because (.+) runs greedily to \z, trailing spaces stay in the description.
        Pattern pattern = Pattern.compile("(\\d+) (.\\w+) (.+)\\z");
        Matcher m = pattern.matcher(numberCodeAndFullName);
        if (m.find()) {
            return new SmartPostHubId(m.group(1), m.group(2), m.group(3));
        } else {
            throw new AssertionError("Hub data not recognized. Please check the hub list.");
        }
    }

    public static IContentProposal[] toContentProposals(SmartPostHubId[] hubs) {
        IContentProposal[] pp = new IContentProposal[hubs.length];
        for (int i = 0; i < hubs.length; i++) {
            pp[i] = hubs[i].toContentProposal();
        }
        return pp;
    }

    @Nullable
    public IContentProposal toContentProposal() {
        // The label joins the fields with single spaces, so "5185 ALPA Allentown" is rebuilt for
        // display, including any trailing space.
        String label = number + " " + code + " " + description;
        // Content is the number alone, so accepting the proposal puts only "5185" into the field;
        // no description text is supplied.
        return new ContentProposal(number, label, null);
    }
}
