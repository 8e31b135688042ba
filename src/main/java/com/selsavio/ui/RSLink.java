/*
 * Shows text that contains simple anchor tags as plain text, with each link text underlined in
 * dark blue, and opens a link's target through Native.openURL when it is clicked. setText strips
 * the tags with toPlainTextWithHyperlinks. That method repeatedly calls findHyperlink, which
 * replaces the first remaining anchor with its inner text and records the text's offsets. The
 * recorded offsets drive the style ranges and also getHyperlinkAt, which the mouse-move and
 * mouse-up listeners use to pick a cursor or a target. Focus is handed back to the parent and
 * selections are collapsed, so the widget behaves like a label.
 */
package com.selsavio.ui;

import com.selsavio.util.Native;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class RSLink extends StyledText {
    /**
     * This is null until the first setText. getPlaintext and getHyperlinkAt read it.
     */
    private PlainTextWithHyperlinks plainText;
    /**
     * Both cursors are created once in onMouseMoveUpdateCursor and are then only swapped.
     */
    private Cursor handCursor;
    private Cursor arrowCursor;

    public RSLink(Composite parent, int style) {
        super(parent, style);

        wireEvents();
    }

    private void wireEvents() {
        addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event event) {
                suppressFocusHandler(event);
            }
        });

        // not selectable, not clickable.
        suppressSelection();

        onMouseMoveUpdateCursor();

        onMouseClickOpenLink();
    }

    public void suppressFocusHandler(Event event) {
        // The focus move is deferred with asyncExec, so it runs after the current focus-in event
        // has been handled.
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // hand the focus over to the parent composite
                getParent().forceFocus();
            }
        });
    }

    private void suppressSelection() {
        addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // collapse the selection to the caret side
                int offset = getCaretOffset();
                // event.x and event.y are the selection's start and end. The selection collapses
                // to an empty range at its start when the caret is there, and at its end
                // otherwise, so no text stays highlighted.
                if ( offset == event.x ){
                    setSelection(event.x, event.x);
                }
                else{
                    setSelection(event.y, event.y);
                }
            }
        });
    }

    private void onMouseClickOpenLink() {
        addMouseListener(new MouseListener() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseUp(MouseEvent event) {
                try {
                    // getOffsetAtLocation throws IllegalArgumentException when the point is over
                    // no character, and the catch below drops such clicks.
                    int textPostion = getOffsetAtLocation(new Point(event.x, event.y));
                    // Only styled text can be a link, and the offset lookup confirms there is a
                    // target before the URL is opened.
                    if (getStyleRangeAtOffset(textPostion) != null) {
                        String link = getHyperlinkAt(textPostion);
                        if (link != null) {
                            Native.openURL(link);
                        }
                    }
                } catch(IllegalArgumentException exception) {
                    // the location is not over any character
                }
            }
        });
    }

    private void onMouseMoveUpdateCursor() {
        handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
        arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);

        addMouseMoveListener(new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent event) {
                try {
                    int textPostion = getOffsetAtLocation(new Point(event.x, event.y));
                    // The hand cursor shows only over a styled range that has a link. Over a
                    // styled range without a link the cursor is left as it was.
                    if (getStyleRangeAtOffset(textPostion) != null) {
                        String link = getHyperlinkAt(textPostion);
                        if (link != null) {
                            setCursor(handCursor);
                        }
                    } else {
                        setCursor(arrowCursor);
                    }
                } catch(IllegalArgumentException exception) {
                    // the location is not over any character
                    setCursor(arrowCursor);
                }
            }
        });
    }

    @Override
    public void setText(String text) {
        // The tags must be stripped before the base text is set, so that the recorded link offsets
        // match the displayed text.
        plainText = toPlainTextWithHyperlinks(text);
        super.setText(plainText.stringWithPlainText);

        for (Hyperlink link : plainText.links) {
            StyleRange style = new StyleRange();
            // Each style covers exactly the link's visible text, from its recorded start for its
            // content length.
            style.start = link.start;
            style.length = link.content.length();
            style.foreground = getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
            style.underline = true;
            setStyleRange(style);
        }
    }

    public static class Hyperlink {
        /**
         * start and end are offsets in the plain text. end is start plus the content length, which
         * is one past the last character.
         */
        public int    start;
        public int    end;
        public String link;
        public String content;
    }

    public static class HyperlinkResult {
        public Hyperlink link;
        public String    stringWithPlainText;
        public boolean   found = false;
    }

    public static class PlainTextWithHyperlinks {
        public ArrayList<Hyperlink> links = new ArrayList<Hyperlink>();
        public String               stringWithPlainText;
    }

    // link should not support any further nesting of html tags.
    public static HyperlinkResult findHyperlink(String text) {
        // The href must be double-quoted, and the inner text must contain no double quote. For the
        // text see <a href="p">docs</a>, the match starts at 4, link is "p", content is "docs",
        // end is 8 and the result text is "see docs".
        Pattern p = Pattern.compile("<a\\s+href=\"([^\"]+)\"[^>]*>([^\"]+)</a>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher m = p.matcher(text);

        HyperlinkResult r = new HyperlinkResult();
        r.stringWithPlainText = text;
        if (m.find()){
            Hyperlink h = new Hyperlink();
            // The match begins at the '<', and the replacement puts the content in that same
            // place, so the match start is the content's offset in the new text.
            h.start = m.start();
            h.link = m.group(1);
            h.content = m.group(2);
            h.end = h.start + h.content.length();
            r.link = h;

            m.reset();
            // replaceFirst substitutes the same first match. quoteReplacement keeps any $ or
            // backslash in the content literal.
            r.stringWithPlainText = m.replaceFirst(Matcher.quoteReplacement(h.content));

            r.found = true;
        }

        return r;
    }

    public String getPlaintext() {
        return plainText.stringWithPlainText;
    }

    public static PlainTextWithHyperlinks toPlainTextWithHyperlinks(String hyperlinkedText) {
        PlainTextWithHyperlinks r = new PlainTextWithHyperlinks();

        HyperlinkResult one;
        // Each pass removes one anchor, and the loop ends on the first pass that finds none. A
        // later anchor is replaced at or after the earlier ones, which leaves their offsets valid.
        // Text without anchors comes back unchanged with an empty list.
        do {
            one = findHyperlink(hyperlinkedText);
            if (one.found) {
                r.links.add(one.link);
                hyperlinkedText = one.stringWithPlainText;
            }
        } while (one.found);

        r.stringWithPlainText = hyperlinkedText;

        return r;
    }

    @Nullable
    public String getHyperlinkAt(int textPostion) {
        for (Hyperlink link : plainText.links) {
            // The end offset is inclusive, so the position just past a link's last character also
            // counts. When ranges overlap, the earliest link in the list wins.
            if (link.start <= textPostion && textPostion <= link.end) {
                return link.link;
            }
        }

        return null;
    }
}
