package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

/**
 * Kinds of element that the extracter records.
 */
public enum ElementType{
    /** 文字 */
    CHARACTER,
    /** 線 */
    PATH,
    /** 画像 */
    IMAGE,
    /** シェーディング（グラデーション） */
    SHADING
}
