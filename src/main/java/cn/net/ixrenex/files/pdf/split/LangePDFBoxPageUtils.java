/*
 * Adds an image to the right edge of one PDF page as a rubber-stamp annotation, sized for the
 * slices of a split seal. pageInsertSplitImage picks a rectangle from the page size and
 * picTargetLens, then passes it to the static handler set in the static block. The handler wraps
 * the image in a form XObject, whose content stream drawXObject writes, and attaches that form as
 * the stamp's normal appearance.
 */
package cn.net.ixrenex.files.pdf.split;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * 
 * pdf分页工具
 * 
 * 
 */
public class LangePDFBoxPageUtils {
	

	/*
	 * 在pdf指定页右侧插入拆分后的印章图片
	 */
	public static void pageInsertSplitImage(byte[] bytes, PDDocument doc, int i, int[] picTargetLens) throws IOException {
		// i is a zero-based page index, and picTargetLens must hold at least three values:
		// first-page width, slice width and slice height.
		PDPage page = doc.getPage(i);
		// 首页图片宽度
		int width = picTargetLens[0];
		// 拆分后宽度
		int widthChild = picTargetLens[1];
		// 拆分后高度
		int heightChild = picTargetLens[2];

		PDRectangle pdRectangle = page.getMediaBox();
		float pageHeight = pdRectangle.getHeight();
		float pageWidth = pdRectangle.getWidth();

		float x = 0F;
		float y = 0F;
		float w = 0F;
		float h = 0F;
		// Page 0 takes the full first width flush right, the last page sits 30 units in from the
		// edge, and middle pages sit flush right. A one-page document takes the page-0 branch.
		if (i == 0) {
			x = pageWidth - width;
			// The slice is vertically centred, e.g. page height 842 and slice height 200 give y =
			// 321.
			y = (pageHeight - heightChild) / 2;
			w = width;
			h = heightChild;
		} else if (i == doc.getNumberOfPages() - 1) {
			x = pageWidth - widthChild - 30F;
			y = (pageHeight - heightChild) / 2;
			w = widthChild;
			h = heightChild;
		} else {
			x = pageWidth - widthChild;
			y = (pageHeight - heightChild) / 2;
			w = widthChild;
			h = heightChild;
		}

		// The handler treats y as measured from the top and flips it. A centred y flips to itself:
		// 842 - (321 + 200) = 321.
		pageInsertImage.handle(doc, i, bytes, x, y, w, h);
	}

	/**
	 * Locale.US keeps "." as the decimal separator that content-stream numbers need, and grouping
	 * is turned off below, since "1,191" is no number there. drawXObject is synchronized because
	 * NumberFormat is not thread-safe.
	 */
	private static final NumberFormat formatDecimal = NumberFormat.getNumberInstance(Locale.US);

	private static NetcaPDFBoxPageInsertImageHandle pageInsertImage;

	/**
	 * Writes "q w 0 0 h x y cm /name Do Q", which scales the unit-square image to the rectangle at
	 * x, y and restores the graphics state afterwards.
	 */
	private static synchronized void drawXObject(PDImageXObject xobject, PDResources resources, OutputStream output, float x, float y, float width, float height)
			throws IOException {
		// obtain the name the image was given
		COSName xObjectId = resources.add(xobject);
		// draw the image
		appendRawCommands(output, "q\n");
		appendRawCommands(output, formatDecimal.format(width));
		appendRawCommands(output, " ");
		appendRawCommands(output, formatDecimal.format(0L));
		appendRawCommands(output, " ");
		appendRawCommands(output, formatDecimal.format(0L));
		appendRawCommands(output, " ");
		appendRawCommands(output, formatDecimal.format(height));
		appendRawCommands(output, " ");
		appendRawCommands(output, formatDecimal.format(x));
		appendRawCommands(output, " ");
		appendRawCommands(output, formatDecimal.format(y));
		appendRawCommands(output, " ");
		appendRawCommands(output, "cm\n");
		appendRawCommands(output, " ");
		appendRawCommands(output, "/");
		appendRawCommands(output, xObjectId.getName());
		appendRawCommands(output, " ");
		appendRawCommands(output, "Do\n");
		appendRawCommands(output, " ");
		appendRawCommands(output, "Q\n");
	}

	private static void appendRawCommands(OutputStream os, String commands) throws IOException {
		// ISO-8859-1 writes each ASCII operator character as a single byte.
		os.write(commands.getBytes("ISO-8859-1"));
	}

	public static interface NetcaPDFBoxPageInsertImageHandle {
		void handle(PDDocument doc, int pageIndex, byte[] bytes, float x, float y, float width, float height) throws IOException;
	}

	public static class CustomizePDFBoxPageInsertImageHandle implements NetcaPDFBoxPageInsertImageHandle {

		@Override
		public void handle(PDDocument document, int pageIndex, byte[] bytes, float x, float y, float width, float height) throws IOException {

			PDPage page = document.getPage(pageIndex);

			PDRectangle mediaboxPDRectangle = page.getMediaBox();

			// Converts the top-based y into PDF's bottom-origin coordinates.
			y = mediaboxPDRectangle.getHeight() - (y + height);

			List<PDAnnotation> annotations = page.getAnnotations();

			PDAnnotationRubberCustomStamp rubberStamp = new PDAnnotationRubberCustomStamp();

			rubberStamp.setRectangle(mediaboxPDRectangle);
			
			rubberStamp.setPrinted(true);

			PDImageXObject ximage = PDImageXObject.createFromByteArray(document, bytes, "sign_pic");

			PDRectangle rect = new PDRectangle();
			rect.setLowerLeftX(x);
			rect.setLowerLeftY(y);
			rect.setUpperRightX(x + width);
			rect.setUpperRightY(y + height);

			PDFormXObject form = new PDFormXObject(document);
			form.setResources(new PDResources());
			// The bounding box uses the same page coordinates the image is drawn in, so the image
			// falls inside it rather than being clipped.
			form.setBBox(rect);
			form.setFormType(1);

			try (OutputStream output = form.getStream().createOutputStream();) {
				drawXObject(ximage, form.getResources(), output, x, y, width, height);
			}

			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());

			PDAppearanceDictionary appearance = new PDAppearanceDictionary(new COSDictionary());

			appearance.setNormalAppearance(appearanceStream);

			rubberStamp.setAppearance(appearance);

			// This replaces the media-box rectangle set earlier, so the annotation covers only the
			// image.
			rubberStamp.setRectangle(rect);

			annotations.add(rubberStamp);
		}

	}

	static {
		pageInsertImage = new CustomizePDFBoxPageInsertImageHandle();
		// This runs at class initialisation, before drawXObject can format any number.
		formatDecimal.setGroupingUsed(false);

	}

}
