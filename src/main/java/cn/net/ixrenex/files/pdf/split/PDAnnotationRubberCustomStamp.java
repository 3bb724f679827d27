package cn.net.ixrenex.files.pdf.split;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;

/**
 * 
 * 自定义图章注释
 * 
 * A rubber-stamp annotation (subtype Stamp) that shows the appearance given to it by
 * CustomizePDFBoxPageInsertImageHandle, one strip of a split seal.
 * 
 */
public class PDAnnotationRubberCustomStamp extends PDAnnotationRubberStamp {

}
