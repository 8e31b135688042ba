/*
 * Builds HTML e-mail bodies whose images travel inside the message. Each image is embedded in the
 * supplied HtmlEmail, and its src becomes a cid: reference to that embedded part.
 */
package com.selsavio.email;

import com.selsavio.util.gui.styledtext.EmbeddedImage;
import com.selsavio.util.gui.styledtext.HtmlWithImagesBuilder;

import java.io.File;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.jetbrains.annotations.NotNull;

public class HtmlWithImagesBuilderForHtmlEmail extends HtmlWithImagesBuilder {
	private HtmlEmail htmlEmail;

	public HtmlWithImagesBuilderForHtmlEmail(String text, List<EmbeddedImage> images, boolean includeTracking, HtmlEmail htmlEmail) {
		super(text, includeTracking, images);
		this.htmlEmail = htmlEmail;
	}

	@NotNull
	@Override
	protected String prepareAndGetImageSrc(EmbeddedImage img) {
		// Only the base name is used, so imgs/logo.png becomes logo.png. The MIME type is looked
		// up from that name's extension in the default type map.
		String fileSimpleName = new File(img.filename).getName();
		ByteArrayDataSource ds = new ByteArrayDataSource(img.data, MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileSimpleName));
		try {
			// embed returns the content id of the attached part, so the img src becomes cid:<id>.
			// Any EmailException is rethrown unchecked as an AssertionError.
			String cid = htmlEmail.embed(ds, fileSimpleName);
			return "cid:" + cid + "";
		} catch (EmailException e) {
			throw new AssertionError(e);
		}
	}
}
