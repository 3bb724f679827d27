package cn.net.ixrenex.files.pdf.entity;

import lombok.Data;

/**
 * 印章尺寸
 * 
 * The size of the whole seal on the page, in PDF units, before it is split across the pages.
 */
@Data
public class SealSize {

	/** 印章宽度 */
	private int width;

	/** 印章高度 */
	private int height;

}
