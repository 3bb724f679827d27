/*
 * Carries one seal image with its position, size, page number and a skip flag; it holds data only,
 * with no logic.
 */
package cn.net.ixrenex.files.pdf.entity;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all fields.
 */
@Data
public class CalculateSealInfo {

    /**
     * 印章的图片
     */
    private byte[] imageBytes;

    /**
     * 印章的X坐标
     */
    private float x;

    /**
     * 印章的Y坐标
     */
    private float y;

    /**
     * 印章的宽度
     */
    private float width;

    /**
     * 印章的高度
     */
    private float height;

    /**
     * 这是第几页的印章
     */
    private int pageIndex;

    /**
     * 忽略这个章
     */
    private boolean ignoreImage;


}
