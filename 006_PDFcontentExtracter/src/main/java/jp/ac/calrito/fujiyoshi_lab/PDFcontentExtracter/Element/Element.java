/*
 * Abstract base for every extracted page element: each subclass passes its ElementType once to the
 * constructor, and getElemntType returns that fixed value.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

/**
 * 要素(PathElement,CharacterData,Image,Shading)の基底クラス。
 */
public abstract class Element {

    private ElementType elementType;

    public Element(ElementType elementType) {
        this.elementType = elementType;
    }
    
    public ElementType getElemntType() {
        return elementType;
    }       
}
