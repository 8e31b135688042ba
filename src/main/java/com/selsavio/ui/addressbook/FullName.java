/*
 * Splits a free-form full name into a first and a last name. The constructor trims and collapses
 * whitespace, splits on whitespace, and passes the pieces down through fourParts, threeParts and
 * twoParts. These steps strip a leading salutation, drop a middle Jr/Sr-style token, and join
 * surplus words into the last name until two parts remain.
 */
package com.selsavio.ui.addressbook;

public class FullName {

    private String fullName;
    private String firstName;
    private String lastName;

    public FullName(String fullName) {
        this.fullName = fullName;
        parse();
    }

    private void parse() {
        normalizeWhitespace();
        String parts[] = fullName.split("\\s");
        // A single word becomes the last name with an empty first name. Empty input gives empty
        // first and last names.
        if (parts.length == 1)
            twoParts("", parts[0]);
        if (parts.length == 2)
            twoParts(parts[0], parts[1]);
        else if (parts.length == 3)
            threeParts(parts[0], parts[1], parts[2]);
        else if (parts.length == 4)
            fourParts(parts[0], parts[1], parts[2], parts[3]);
        else if (parts.length > 4) {
            String part4 = parts[3];
            for (int i = 4; i < parts.length; i++)
                part4 += " " + parts[i];
            fourParts(parts[0], parts[1], parts[2], part4);
        }
    }

    private void fourParts(String part1, String part2, String part3, String part4) {
        if (isSalutation(part1))
            threeParts(part2, part3, part4);
        else
            threeParts(part1, part2, part3 + " " + part4);
    }

    private void threeParts(String part1, String part2, String part3) {
        if (isSalutation(part1))
            twoParts(part2, part3);
        else if (jrOrSr(part2))
            twoParts(part1, part3);
        else
            twoParts(part1, part2 + " " + part3);
    }

    private boolean jrOrSr(String string) {
        return "Jr.".equalsIgnoreCase(string)
                || "Sr.".equalsIgnoreCase(string)
                || "J.".equalsIgnoreCase(string)
                || "Jr".equalsIgnoreCase(string)
                || "Sr".equalsIgnoreCase(string)
                || "J".equalsIgnoreCase(string);
    }

    private void twoParts(String part1, String part2) {
        if (isSalutation(part1))
            twoParts("", part2);
        else {
            firstName = part1;
            lastName = part2;
        }
    }

    private boolean isSalutation(String string) {
        return "Mr.".equalsIgnoreCase(string)
                || "Ms.".equalsIgnoreCase(string)
                || "Mrs.".equalsIgnoreCase(string)
                || "Dr.".equalsIgnoreCase(string)
                || "Mr".equalsIgnoreCase(string)
                || "Ms".equalsIgnoreCase(string)
                || "Mrs".equalsIgnoreCase(string)
                || "Dr".equalsIgnoreCase(string);
    }

    private void normalizeWhitespace() {
        fullName = fullName.trim();
        fullName = fullName.replaceAll("\\s\\s+", " ");
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
