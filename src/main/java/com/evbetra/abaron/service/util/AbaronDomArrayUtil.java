/*
 * Rebuilds a DOM document into a new one, copying element and text nodes and turning runs of a
 * configured array element name into repeated elements named after the container that holds them.
 * doConvertArrayElement resets the removal map and calls convertDocument. convertDocument creates
 * the new document, walks the source tree with the recursive copyChildren, and then detaches the
 * container copies that copyChildren replaced. The converted document, the removal map and the
 * configured name are instance fields shared by these calls. So setArrayElementName and
 * setPlainXmlMode must be called before converting, and one instance must not convert two
 * documents at the same time.
 */
package com.evbetra.abaron.service.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ２次元以上の配列を表す単一要素名を持つXML構造のDocumentを
 * ２次元の配列を表す多重要素名を持つdom
 * Documentに変換するためのユーティリティクラス
 * 
 *
 */

public class AbaronDomArrayUtil {
	/** 変換されたdocument */
	private Document convertedDocument;
	
	/** 不要になった親要素を保存するMap */
	private Map removalParents = null;
	
	/** 変換対象の配列要素名 */
	private String arrayElementName = null;
	
	/** プレーンなxmlだけを生成するかのフラグ */
	private boolean plainXmlMode = false;
	
	/**
	 * 変換対象の配列要素を含むdocumentを受け取り、変換して返す。
	 * 
	 * @param document 配列要素を持つdocument
	 * @return 配列要素を変換したdocument
	 */
	public Document doConvertArrayElement(Document document){
		// A fresh map per call means entries from an earlier conversion, whose elements are
		// already detached, are not removed a second time.
		removalParents = new HashMap();
		convertDocument(document);
		
		//変換後のドキュメントを返す
		return convertedDocument;
	}
	
	
	/**
	 * Read on each conversion; when true, the converted root gets none of the library attributes.
	 */
	public void setPlainXmlMode(boolean plainXmlMode){
		this.plainXmlMode = plainXmlMode;
	}
	
	/**
	 * 配列をサポートしないdocumentを２次元配列をサポートするdocumentに
	 * 変換する。
	 * 
	 * @param document 変換前のdocument
	 */
	private void convertDocument(Document document){
		try{
			Element rootElement = document.getDocumentElement();
			// The new document has the source root's name and no namespace; attributes of the
			// source root are not copied.
			convertedDocument
						= DocumentBuilderFactory.newInstance().
									newDocumentBuilder().
									getDOMImplementation().
									createDocument("",rootElement.getNodeName(),null);
			Element convertedDocRootElement =convertedDocument.getDocumentElement();
			if(! plainXmlMode){
				convertedDocRootElement.setAttribute("library","Ajax Baron");
				convertedDocRootElement.setAttribute("version","0.9.8");
				convertedDocRootElement.setAttribute("copyright","copyright 2006-2010 J.Doe at vendor.example");
			}
			copyChildren(document.getDocumentElement(),convertedDocRootElement);

			// Removal waits until the whole walk is done, because copyChildren reads
			// toElem.getParentNode() for each later array element under the same container, and
			// detaching that copy early would leave the parent null. Each entry maps the replaced
			// container copy to the parent it was attached to.
			for(Iterator it = removalParents.keySet().iterator();it.hasNext();){
				Element removeableElem = (Element)it.next();
				Element parentElem = (Element)removalParents.get(removeableElem);
				parentElem.removeChild(removeableElem);
			}
		}catch(Exception ex){
			// The caller is told, instead of getting a null, partly built or earlier document.
			throw new IllegalStateException("Could not convert the document.", ex);
		}
	}

	
	/**
	 * 単一要素名で表される配列要素のもっとも上位の親要素のタグ名を取得する。
	 * 
	 * @param elem 下位の階層にあるelement
	 * @param arrayElementName 配列の要素名
	 * @return 配列の最上位の要素名
	 */
	private String getOutermostParentName(Element elem, String arrayElementName){
		// Climbs while the parent has the array name and returns the name of the first ancestor
		// that does not. For root/list/element/element with the name element, the inner element
		// steps up to the outer one, which then returns list.
		String parentName = null;
		if(elem.getParentNode().getNodeName().equals(arrayElementName) ){
			parentName = getOutermostParentName((Element)elem.getParentNode(),arrayElementName);
		} else {
			return elem.getParentNode().getNodeName();
		}
		return parentName;
	}
	
	/**
	 * documentに変数要素の子要素をコピーし、対象の要素を２次元配列の
	 * コードで置き換える。
	 * 
	 * @param fromElem コピー元になるelement
	 * @param toElem 変換後の値が代入されるelement
	 */	
	private void copyChildren(Element fromElem, Element toElem){
		// Only element and text children are copied; attributes, comments and other node types are
		// not carried over.
		NodeList nodeList = fromElem.getChildNodes();
		for(int i = 0;i < nodeList.getLength();i++){
			Node childNode = nodeList.item(i);
			if(childNode.getNodeType() == Node.ELEMENT_NODE){
				Element elem = (Element)childNode;
				String thisElementName = elem.getNodeName();
				Element targetElem;
				// If arrayElementName is null this test is false for every element, and the tree
				// is copied with its shape unchanged.
				if(thisElementName.equals(this.arrayElementName)){//配列要素名と一致したら
					String arrayDocElementName = getOutermostParentName(elem,this.arrayElementName);
					Element arrayElement = convertedDocument.createElement(arrayDocElementName);
					// An array element directly under a non-array container becomes a sibling of
					// that container's copy, named after it, and the copy is queued for removal.
					// So <list><element>a</element><element>b</element></list> becomes
					// <list>a</list><list>b</list>. The container must not be the root, since the
					// root copy's parent is the document and the cast to Element needs an element.
					if(! elem.getParentNode().getNodeName().equals(this.arrayElementName)){
						Element parentElement = (Element)toElem.getParentNode();
						parentElement.appendChild(arrayElement);
						
						// One entry per container, however many array elements it holds.
						if(removalParents.containsKey(toElem) == false){
							removalParents.put(toElem,parentElement);
						}
						targetElem = arrayElement;
					}else{
						// Nested array elements go inside the element made for their parent, so
						// <list><element><element>1</element><element>2</element></element></list>
						// becomes <list><list>1</list><list>2</list></list>.
						toElem.appendChild(arrayElement);
						targetElem = arrayElement;
					}
				} else {
					Element cloneToElem = convertedDocument.createElement(thisElementName);
					toElem.appendChild(cloneToElem);
					targetElem = cloneToElem;
				}
			copyChildren(elem,targetElem);
			} else if(childNode.getNodeType() == Node.TEXT_NODE){
				// Text, including whitespace between tags, is appended to the current target in
				// document order.
				toElem.appendChild(convertedDocument.createTextNode(childNode.getNodeValue()));
			}
		}

	}
	
	/**
	 * documentで配列要素を表す要素タグの包含名を割り当てる。
	 * 
	 * 例えば<code>setArrayElementName("element")</code>を行う
	 * と<element></element>という要素が２次元以上の配列を表す
	 * 要素と判別される。
	 * 
	 * @param arrayElementName	配列を表す要素のタグ名。
	 */

	public void setArrayElementName(String arrayElementName) {
		this.arrayElementName = arrayElementName;
	}
	
}
