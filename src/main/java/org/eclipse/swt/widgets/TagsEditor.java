/*
 * Provides an SWT tag editor: a bordered composite holding one horizontally scrolling row in which
 * each tag is a push button showing a delete image and its text, followed by an input control.
 * Tags live in an ordered, duplicate-free list kept in step with those buttons. Each successful
 * add and every remove call sends a Selection event to listeners registered through
 * addSelectionListener. With no allowed-tag list the input is a text field whose Enter key or
 * focus loss adds its text. With a non-empty list it is an Add... button whose popup menu offers
 * the allowed tags not yet chosen. After each change of children the content is re-measured and
 * scrolled to its end.
 */
package org.eclipse.swt.widgets;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.tmp.Images;
import org.jetbrains.annotations.Nullable;

public class TagsEditor extends Composite {
    private static final Logger log = Logger.getLogger(TagsEditor.class);

    /**
     * Tags in insertion order; addTag rejects duplicates, so each text matches exactly one button
     * in tagButtonsContainer, which removeTag relies on.
     */
    private List<String> tags = new ArrayList<String>();
    private final Composite tagButtonsContainer;

    /**
     * Once setAllowedTags has run, exactly one of addTagTextWrapper and addTagButton is non-null;
     * before that only the text wrapper exists.
     */
    private Composite addTagTextWrapper;
    private Button addTagButton;

    /**
     * Null or empty means free-text mode; otherwise showAddTagMenu offers these entries minus the
     * current tags each time it opens.
     */
    private List<String> allowedTags;

    ScrolledComposite scrolledComposite;
    private Composite content;

    /**
     * Create the composite.
     *
     * @param parent the parent composite
     */
    public TagsEditor(Composite parent) {
        super(parent, SWT.BORDER);
        final GridLayout mainLayout = new GridLayout(1, true);
        mainLayout.marginWidth = 0;
        mainLayout.marginHeight = 0;
        setLayout(mainLayout);

        // Scrolling is horizontal only. The row never wraps, and computeSize caps the widget's
        // width, so a long row scrolls instead of widening the parent.
        scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        final GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        scrolledComposite.setLayoutData(gridData);

        content = new Composite(scrolledComposite, SWT.NONE);

        scrolledComposite.setContent(content);


        final RowLayout contentLayout = new RowLayout();
        content.setLayout(contentLayout);
        contentLayout.marginLeft = 0;
        contentLayout.marginRight = 0;
        contentLayout.marginTop = 0;
        contentLayout.marginBottom = 0;
        contentLayout.spacing = 0;
        contentLayout.center = true;
        // With wrap off, the tag container and the input share one line. The input is created
        // after tagButtonsContainer, so it always sits to the right of the tags.
        contentLayout.wrap = false;

        tagButtonsContainer = new Composite(content, SWT.NONE);
        final RowLayout tagButtonsContainerLayout = new RowLayout();
        tagButtonsContainerLayout.marginTop = 0;
        tagButtonsContainerLayout.marginBottom = 0;
        tagButtonsContainerLayout.spacing = 0;
        tagButtonsContainerLayout.marginLeft = 0;
        tagButtonsContainerLayout.marginRight = 0;
        tagButtonsContainer.setLayout(tagButtonsContainerLayout);

        // The editor starts in free-text mode until setAllowedTags says otherwise.
        ensureAddTagTextCreated();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point superSize = super.computeSize(wHint, hHint, changed);
        Point contentSize = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Height follows the content's preferred height plus the border on both sides; for
        // example, 25 px of content and a 1 px border give 27.
        superSize.y = contentSize.y + 2 * getBorderWidth();
        // Width is capped at 75 px, so any wider space comes only from the parent's layout data,
        // and the scrolled row fills it.
        superSize.x = Math.min(75, superSize.x);
        return superSize;
    }

    @Override
    int setBounds(int x, int y, int width, int height, boolean move, boolean resize) {
        // The override has package access, which the language allows only because this class
        // shares the superclass's package. After every move or resize it re-scrolls, because a new
        // width changes which part of the row fits.
        int result = super.setBounds(x, y, width, height, move, resize);
        scrollContentToEnd();
        return result;
    }

    private void scrollContentToEnd() {
        // Asking for the largest origin lets the scrolled composite limit it to the farthest
        // reachable position, which keeps the input at the right end in view.
        scrolledComposite.setOrigin(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private void updateContentSize() {
        // All descendants are laid out first, so newly added or disposed buttons count before
        // measuring.
        layout(true, true);

        Point contentSize = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The content gets its preferred size, and the same size becomes the minimum, so a row
        // wider than the viewport gets a scroll bar rather than being squeezed.
        content.setSize(contentSize);
        scrolledComposite.setMinSize(contentSize);

        scrollContentToEnd();
    }

    private void ensureAddTagTextCreated() {
        // A second call while the wrapper exists does nothing, so switching to free-text mode
        // again keeps a single field.
        if (addTagTextWrapper != null) return;

        addTagTextWrapper = new Composite(content, SWT.NONE);
        final GridLayout wrapperLayout = new GridLayout(1, false);
        wrapperLayout.marginHeight = 1;
        wrapperLayout.marginWidth = 1;
        addTagTextWrapper.setLayout(wrapperLayout);

        final Text addTagText = new Text(addTagTextWrapper, SWT.BORDER);
        final GridData gridData1 = new GridData();
        gridData1.widthHint = 50;
        gridData1.heightHint = 15;
        addTagText.setLayoutData(gridData1);

        addTagText.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    // Cancelling the Return traversal keeps Enter inside the field, so it does not
                    // also press a shell default button such as the one in the demo.
                    event.doit = false;
                    if (StringUtils.isNotBlank(addTagText.getText())) {
                        addTagFromText(addTagText);
                    }
                }
            }
        });

        addTagText.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Blank text is ignored on focus loss, as it is on Enter.
                if (StringUtils.isNotBlank(addTagText.getText().trim())) {
                    addTagFromText(addTagText);
                }
            }
        });

        updateContentSize();
    }

    private void addTagFromText(Text addTagText) {
        // The raw text is used, so surrounding spaces make a distinct tag. The field is cleared
        // even when addTag drops the text as a duplicate.
        final String newTag = addTagText.getText();
        addTag(newTag);
        addTagText.setText("");
    }

    /**
     * Replaces the whole list. Existing buttons are disposed, then each new tag goes through
     * addTag, so duplicates in newTags collapse and one Selection event is sent per tag actually
     * added. Null leaves the editor empty.
     */
    public void setTags(@Nullable List<String> newTags) {
        tags.clear();
        for (Control tagButton : tagButtonsContainer.getChildren()) {
            tagButton.dispose();
        }

        if (newTags == null) return;

        for (String tag : newTags) {
            addTag(tag);
        }
    }

    private void addTag(String tag) {
        if (tags.contains(tag)) return;

        tags.add(tag);

        createTagButton(tag);
        sendSelectionEvent(SWT.Selection);
    }

    private void createTagButton(final String tag) {
        // Each button captures its own tag string, so a click removes exactly that text.
        Button tagButton = new Button(tagButtonsContainer, SWT.PUSH);
        final RowData rowData = new RowData();
        // This is the same 23 px height the Add... button uses.
        rowData.height = 23;
        tagButton.setLayoutData(rowData);
        tagButton.setImage(Images.imageWithName("/com/selsavio/images/icons/x.png"));
        tagButton.setText(tag);
        tagButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeTag(tag);
            }
        });

        updateContentSize();
    }

    /**
     * Removes the list entry and the first button whose text equals the tag; since tags are
     * unique, there is at most one such button. A Selection event is sent even when the tag was
     * not present.
     */
    public void removeTag(String tag) {
        tags.remove(tag);
        for (Control c : tagButtonsContainer.getChildren()) {
            // Only createTagButton adds children to this container, so every child is a Button.
            Button tagButton = (Button) c;
            if (tagButton.getText().equals(tag)) {
                tagButton.dispose();
                updateContentSize();
                break;
            }
        }

        sendSelectionEvent(SWT.Selection);
    }

    public void setAllowedTags(List<String> allowedTags) {
        // The list is held by reference, not copied, and is read again whenever the menu opens.
        this.allowedTags = allowedTags;

        if (CollectionUtils.isEmpty(allowedTags)) {
            switchToNonRestrictedMode();
        } else {
            switchToRestrictedMode(allowedTags);
        }
    }

    private void switchToNonRestrictedMode() {
        if (addTagButton != null) {
            addTagButton.dispose();
            addTagButton = null;
        }

        ensureAddTagTextCreated();
    }

    private void switchToRestrictedMode(List<String> allowedTags) {
        // The text field is disposed before the button is created, so the button takes its place
        // at the end of the row.
        if (addTagTextWrapper != null) {
            addTagTextWrapper.dispose();
            addTagTextWrapper = null;
        }
        ensureAddTagButtonCreated();

        // subtract returns a new collection, so removeTag can shrink tags during the loop; for
        // example, tags [foo, zed] with allowed [foo, bar] removes only zed.
        final Collection<String> tagsToRemove = CollectionUtils.subtract(tags, allowedTags);
        for (String tag : tagsToRemove) {
            removeTag(tag);
        }
    }

    private void ensureAddTagButtonCreated() {
        if (addTagButton != null) return;

        addTagButton = new Button(content, SWT.PUSH);
        final RowData rowData1 = new RowData();
        rowData1.height = 23;
        addTagButton.setLayoutData(rowData1);
        addTagButton.setText("Add...");
        addTagButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAddTagMenu();
            }
        });
        updateContentSize();
    }

    private void showAddTagMenu() {
        Menu menu = new Menu(getShell(), SWT.POP_UP);

        // This is a fresh copy minus the chosen tags. For example, allowed [foo, bar, one] with
        // tags [foo] offers bar and one, and an empty result gives an empty menu.
        List<String> availableTags = Lists.newArrayList(allowedTags);
        availableTags.removeAll(tags);
        for (String allowedTag : availableTags) {
            final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
            menuItem.setText(allowedTag);
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MenuItem menuItem = (MenuItem) e.getSource();
                    addTag(menuItem.getText());
                    // After a choice is added, the menu is disposed.
                    menu.dispose();
                }
            });
        }

        // Button bounds are relative to its parent. For a button at x 120 with height 23, the
        // point under its bottom-left corner is (120, 23), which is mapped from the parent to
        // display coordinates for the popup.
        final Rectangle addButtonBounds = addTagButton.getBounds();
        final Point menuPosition = new Point(addButtonBounds.x, addButtonBounds.y + addButtonBounds.height);
        menu.setLocation(getShell().getDisplay().map(addTagButton.getParent(), null, menuPosition));
        menu.setVisible(true);
    }

    /**
     * The demo builds a free-text editor and one restricted to six tags with three preselected.
     * The shell's default button relabels itself to foo when pressed, which shows whether Enter in
     * a tag field reaches it.
     */
    public static void main(String[] args) {
        try {
            Display display = Display.getDefault();
            final Shell shell = new Shell(display);
            shell.setText("TagsEditor demo");
            shell.setSize(300, 420);

            shell.setLayout(new GridLayout(1, true));


            TagsEditor editor = new TagsEditor(shell);
            editor.setTags(ImmutableList.of("foo", "bar", "baz"));
            final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            editor.setLayoutData(gridData);

            editor = new TagsEditor(shell);
            editor.setTags(ImmutableList.of("foo", "bar", "baz"));
            editor.setAllowedTags(ImmutableList.of("foo", "bar", "baz", "one", "two", "three"));
            final GridData gridData1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
            editor.setLayoutData(gridData1);

            final Button defaultButton = new Button(shell, SWT.PUSH);
            defaultButton.setText("Default");
            defaultButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    defaultButton.setText("foo");
                }
            });

            shell.setDefaultButton(defaultButton);

            shell.open();
            shell.pack();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) display.sleep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getTags() {
        // Returns an immutable snapshot, so callers cannot change the editor's list, and later
        // edits do not show in the returned copy.
        return ImmutableList.copyOf(tags);
    }

    public void addSelectionListener(SelectionListener listener) {
        // checkWidget throws when the widget is disposed or the call comes from a non-UI thread.
        checkWidget();
        if (listener == null) error (SWT.ERROR_NULL_ARGUMENT);
        TypedListener typedListener = new TypedListener (listener);
        // One typed listener is registered for both Selection and DefaultSelection, though this
        // class itself only sends Selection.
        addListener (SWT.Selection,typedListener);
        addListener (SWT.DefaultSelection,typedListener);
    }
}
