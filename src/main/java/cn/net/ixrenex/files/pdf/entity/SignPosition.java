/*
 * Value holder for where a seal image goes on a PDF page: page, base point, per-axis offsets,
 * image size and two flags. Callers read the placed point through getRealX and getRealY.
 */
package cn.net.ixrenex.files.pdf.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * pdf签章位置
 * 
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class SignPosition {

	/** 页码 */
	private int pageNum;

	/** x轴偏移量 */
	private float offsetX = 0;

	/** y轴偏移量 */
	private float offsetY = 0;

	/** x轴坐标 */
	private float x;
	/** y轴坐标 */
	private float y;

	/** 图片宽度 */
	private int width;

	/** 图片高度 */
	private int height;

	/** 是否拆分印章图片 */
	private boolean split = false;

	private boolean splitIsImages = true;
	
	/**
	 * The placed point is the base coordinate plus its offset, e.g. x 100 with offsetX -20 gives
	 * 80. The offsets start at 0, so an unset offset leaves x as is.
	 */
	public float getRealX() {
		return x+offsetX;
	}
	
	public float getRealY() {
		return y+offsetY;
	}

}
