/*
 * Lombok-generated value holder for one keyword hit in a PDF, made of its page number and x, y
 * coordinates.
 */
package cn.net.ixrenex.files.pdf.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * pdf关键词坐标
 * 
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KeyWordPosition {

	/** pdf页码 */
	private int pageNum;
	/** x坐标 */
	private float x;
	/** y坐标 */
	private float y;

	@Override
	public String toString() {
		return "PdfPosition [pageNum=" + pageNum + ", x=" + x + ", y=" + y + "]";
	}
	
}
