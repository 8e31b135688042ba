package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.ui.PNGAnimation;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Label that shows error, success or progress feedback.
 */
public class FeedbackLabel extends Composite {
	/**
	 * These style bits are combined with the SWT style passed to the constructor. Only ICON_ONLY
	 * or only TEXT_ONLY limits the label to that part; both or neither shows both.
	 */
	public static final int ICON_ONLY = 4;
	public static final int TEXT_ONLY = 8;
	public static final int LINK_TEXT = 16;

	public enum FeedbackStatus {
		NONE, IN_PROGRESS, SUCCESS, ERROR
	};

	@NotNull private FeedbackStatus currentStatus = FeedbackStatus.NONE;
	@NotNull private String currentMessage = "";
	
	private Label iconLabel;
	private Control messageControl;
	private boolean showIcon = true;
	private boolean showText = true;
	private int textWidthHint = -1;
	/**
	 * With Integer.MAX_VALUE the text is, in effect, never cut to an ellipsis.
	 */
	private int tooltipMinUseLimit = Integer.MAX_VALUE;
	private PNGAnimation animatedImage;
	private Image progressFrameImage;
	private int progressFrame = 0;
	private final Runnable progressTimer = new Runnable() {
		public void run() {
			doProgressAnimation();
		}
	};
	
	/**
	 * Create new FeedbackLabel.
	 * 
	 * @param parent
	 * @param style
	 */
	public FeedbackLabel(Composite parent, int style) {
		this(parent, style, -1);
	}

	/**
	 * Create new FeedbackLabel with fixed text width.
	 * 
	 * @param parent
	 * @param style
	 * @param textWidthHint Width of the text label.
	 */
	public FeedbackLabel(Composite parent, int style, int textWidthHint) {
		super(parent, style);
		boolean hasIconStyle = (ICON_ONLY & style) == ICON_ONLY;
		boolean hasTextStyle = (TEXT_ONLY & style) == TEXT_ONLY;
		if (hasIconStyle && !hasTextStyle) showText = false;
		else if (!hasIconStyle && hasTextStyle) showIcon = false;
		if (showIcon) {
			animatedImage = new PNGAnimation("/com/selsavio/images/16x16 Spinner Transparent.png");
		}
		this.textWidthHint = textWidthHint;
		createContents();
	}

	/**
	 * Create new FeedbackLabel whose text gets shortened and shown as a tooltip 
	 * when it exceeds a given limit.
	 * 
	 * @param parent
	 * @param style
	 * @param textWidthHint Width of the text label.
	 * @param tooltipMinUseLimit Limit above which the text will get cut and shown as tooltip.
	 */
	public FeedbackLabel(Composite parent, int style, int textWidthHint, int tooltipMinUseLimit) {
		this(parent, style, textWidthHint);
		this.tooltipMinUseLimit = tooltipMinUseLimit;
	}

	/**
	 * Sets feedback image, have no text.
	 * 
	 * @param feedbackStatus
	 */
	public void setFeedback(@NotNull FeedbackStatus feedbackStatus) {
		setFeedback(feedbackStatus, null);
	}

	/**
	 * Sets text under status NONE.
	 * 
	 * @param message
	 */
	public void setFeedback(String message) {
		setFeedback(FeedbackStatus.NONE, message);
	}

	/**
	 * Sets feedback image and text. A null message is treated as empty text.
	 * 
	 * @param feedbackStatus
	 * @param message
	 */
	public void setFeedback(@NotNull FeedbackStatus feedbackStatus, @Nullable String message) {
		message = message != null ? message : "";

		// An unchanged status and message returns early, which also keeps a running progress
		// animation from being restarted.
		if (currentStatus == feedbackStatus && currentMessage.equals(message)) return;
		FeedbackStatus oldStatus = currentStatus;
		// The status is stored before getIcon, because doProgressAnimation runs only while the
		// current status is IN_PROGRESS.
		currentStatus = feedbackStatus;
		boolean changed = false;
		if (showIcon && !oldStatus.equals(feedbackStatus)) {
			iconLabel.setImage(getIcon(feedbackStatus));
			changed = true;
		}
		// The color is updated only when the text changes, so a status change with the same
		// message keeps the old color.
		if (showText && !currentMessage.equals(message)) {
			currentMessage = message;
			setMessageText(currentMessage);
			messageControl.setForeground(getMessageColor(feedbackStatus));
			changed = true;
		}
		// The parent is laid out too, since the icon or text size can change this label's
		// preferred size.
		if (changed) getParent().layout(true, true);
	}

	/**
	 * Add selection listener to the hyperlink.
	 * @param action
	 */
	public void addLinkHandler(Listener action) {
		if (messageControl instanceof Link) {
			messageControl.addListener(SWT.Selection, action);
		}
	}

	// ====================
	// Private Methods
	// ====================

	private void createContents() {
		GridLayout gl = new GridLayout(showIcon && showText ? 2 : 1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
		if (showIcon) {
			iconLabel = new Label(this, SWT.NONE);
			GridData iconLayoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
			iconLayoutData.minimumWidth = 16;
			iconLabel.setLayoutData(iconLayoutData);
		}
		if (showText) {
			boolean wrapText = (SWT.WRAP & getStyle()) == SWT.WRAP;
			messageControl = createMessageControl(wrapText ? SWT.WRAP : SWT.NONE);
			GridData messageGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			if (textWidthHint > 0) messageGridData.widthHint = textWidthHint;
			messageControl.setLayoutData(messageGridData);
			// reduce the font size, slightly
			FontData fontData = messageControl.getFont().getFontData()[0];
			// One point smaller than the control's default font; only the first FontData entry is
			// used.
			Font smallerFont = Fonts.fontWithName(fontData.getName(), fontData.getHeight() - 1, false, false);
			messageControl.setFont(smallerFont);
		}
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				doDispose();
	}});
	}

	protected void doDispose() {
		if (isDisposed()) {
			return;
		}
		// The frame image is created here rather than taken from a shared source, so this label
		// disposes it.
		if (progressFrameImage != null) {
			progressFrameImage.dispose();
		}
	}

	private @NotNull Control createMessageControl(int style) {
		if ((LINK_TEXT & getStyle()) == LINK_TEXT) {
			return new Link(this, style);
		} else {
			return new Label(this, style);
		}
	}

	private void setMessageText(@NotNull String messageText) {
		GC gc = new GC(messageControl);
		
		String displayMsg = messageText;
		if (StringUtils.isNotEmpty(messageText)) {
			// When the text is cut, the full text is set as tooltip. A tooltip set for an earlier
			// long message is not cleared when a short one follows.
			String shortenedMsg = SGuiUtil.getTextWithEllipsis(gc, messageText, tooltipMinUseLimit);
			if (shortenedMsg.length() < messageText.length()) {
				// the text got shortened, show the full text as tooltip
				displayMsg = shortenedMsg;
				messageControl.setToolTipText(messageText);
			}
		}
		gc.dispose();
		if (messageControl instanceof Label) {
			((Label) messageControl).setText(displayMsg);
		} else if (messageControl instanceof Link) {
			((Link) messageControl).setText(displayMsg);
		}
	}

	private @Nullable Color getMessageColor(@NotNull FeedbackStatus status) {
		switch (status) {
		case ERROR:
			return Colors.getInstance().colorWithHexString("c75353");
		case SUCCESS:
			return Colors.getInstance().colorWithHexString("74b942");
		default:
			return getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		}
	}

	private @Nullable Image getIcon(@NotNull FeedbackStatus status) {
		switch (status) {
		case ERROR:
			return Images.imageWithName("/com/selsavio/images/icons/error-icon-16x16.png");
		case SUCCESS:
			return Images.imageWithName("/com/selsavio/images/icons/success-icon-16x16.png");
		case IN_PROGRESS:
			doProgressAnimation();
			return progressFrameImage;
		default:
			// NONE, no image
			return null;
		}
	}
	
	private void doProgressAnimation() {
		// The timer loop stops itself once the widget is disposed or the status leaves
		// IN_PROGRESS; a pending frame timer is cancelled first so only one loop runs.
		SwtThread.getDisplay().timerExec(-1, progressTimer);
		if (isDisposed() || !FeedbackStatus.IN_PROGRESS.equals(currentStatus)){			
			return;
		}
		
		if (progressFrameImage != null){
			progressFrameImage.dispose();
		}
		progressFrameImage = new Image(SwtThread.getDisplay(), animatedImage.getFrame(progressFrame).getImageData());
		iconLabel.setImage(progressFrameImage);
		iconLabel.redraw();

		// The frame index wraps to 0 after the last frame.
		progressFrame = (progressFrame == animatedImage.getFrameNumbers() - 1) ? 0 : progressFrame + 1;
		
		// The frame delay is multiplied by 10, treating it as hundredths of a second for
		// timerExec's milliseconds; a delay of 5 waits 50 ms.
		SwtThread.getDisplay().timerExec(animatedImage.getFrame(progressFrame).getDelay() * 10, progressTimer);
	}
}
