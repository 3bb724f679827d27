/*
 * Finds each place a keyword occurs on one PDF page by matching the characters PDFBox's text
 * stripper emits against a sliding window. getKeywordPositionList limits extraction to that page
 * and runs getText, which calls processTextPosition for every character. The window and hit list
 * live in the instance, so a second call appends the same hits again.
 */
package cn.net.ixrenex.files.pdf.search;

import cn.net.ixrenex.files.pdf.entity.KeyWordPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfBoxKeyWordSearch extends PDFTextStripper {

	private PDDocument document = null;

	/** 需要查找的关键字 */
	private StringBuffer keyword;

	private StringBuffer movingWords = new StringBuffer();

	/** 页码 */
	private int pageNum = 1;
	
	private final List<KeyWordPosition> textList = new ArrayList<KeyWordPosition>();
	
	/**
	 * 构造器
	 */
	private PdfBoxKeyWordSearch() {
		// Position sorting feeds characters in reading order rather than content-stream order, so
		// the window sees text as it appears on the page.
		super.setSortByPosition(true);
	}

	/**
	 * 构造器
	 * @param document pdf文件对象
	 * @param keyword 需要查找的关键字
	 * @param pageNum 页码
	 */
	public PdfBoxKeyWordSearch(PDDocument document, StringBuffer keyword,int pageNum) {
		this();
		this.document = document;
		// Whitespace is removed because processTextPosition drops whitespace characters, so a
		// keyword with spaces could never match.
		this.keyword = new StringBuffer(keyword.toString().replaceAll("\\s", ""));
		this.pageNum = pageNum;
	}

	/**
	 * 获取pdf中关键字位置
	 * @return 关键字位置
	 * @throws IOException IO异常
	 */
	public List<KeyWordPosition> getKeywordPositionList() throws IOException {
		this.setStartPage(pageNum);
		this.setEndPage(pageNum);
		this.getText(document);
		return this.textList;
	}

	/**
	 * 逐字符匹配关键字，记录命中位置
	 * @param text 文本坐标信息
	 */
	@Override
	protected void processTextPosition(TextPosition text) {
		String textStr = text.toString();

		if (textStr.matches("\\s")) {
			return;
		}
		movingWords.append(textStr);
		int lenM = movingWords.length();
		int lenK = keyword.length();
		// 只在长度达到后进行比较 和 截取
		if (lenM >= lenK) {   
			// 只有超过关键字时才进行截取
			if (lenM > lenK) {
				// Keeps only the last lenK characters. For keyword "ab" and input "x","a","b", the
				// window becomes "xab", is trimmed to "ab", and matches.
				movingWords = new StringBuffer(movingWords.substring(lenM - lenK));
			}

			if (keyword.toString().contentEquals(movingWords)) {
				// The hit is recorded at the keyword's last character, with y flipped to count up
				// from the page bottom.
				KeyWordPosition keyWordPosition = new KeyWordPosition(pageNum,text.getX(),text.getPageHeight() - text.getY());
				textList.add(keyWordPosition);
			}
		}
	}

}
