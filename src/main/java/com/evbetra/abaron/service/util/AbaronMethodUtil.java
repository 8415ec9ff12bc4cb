/*
 * Provides reflection helpers that turn accessor method names and request keys into field names
 * under the configured XML element case, and that test whether a class is a supported value type.
 * Every name conversion ends in applyElementCase, so names from methods and from requests are
 * compared in the same case.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.service.AbaronConfig;

/**
 *サービスのメソッドを処理するときに使用するユーティリティメソッド
 *
 */

public class AbaronMethodUtil {

	/**
	 * クライアントから送られたフィールド名を正しい名称に変換する。
	 * 
	 * 設定されている要素名・フィールド名の大文字小文字の
	 * ケースに変換する。
	 * 
	 * @param fieldNameCamelCase フィールドのcamelcaseのフィールド名
	 * @return 正しい名称及び大きさのフィールド名前
	 */
	public String getCorrectFieldName(String fieldNameCamelCase){
		return applyElementCase(fieldNameCamelCase);
	}
	
	/**
	 * メソッド名から、メソッドに対応するフィールド名を得る。
	 * また、得られるフィールド名はclient用に補正された名前になっている。
	 * 
	 * たとえば、入力引数のsetxxxx()からもRequestParameternameを、
	 * 出力用のgetxxxx()メソッドからもResponseParameterNameを取得できる。
	 * 
	 * @param methodName メソッド名
	 * @return フィールド名
	 */
	public String getFieldNameFromMethod(String methodName){
		String fieldName = "";
		// methodName must be longer than three characters; for a method named just get, the array
		// is empty and indexing it throws ArrayIndexOutOfBoundsException. Example: setUserId gives
		// userId, then USERID if upper case is configured.
		char[] nameRemovedPrefix = methodName.substring(3,methodName.length()).toCharArray();
		
		//先頭文字をlowercaseにする。
		nameRemovedPrefix[0] = Character.toLowerCase(nameRemovedPrefix[0]);
		
		//XMLタグに適用する大文字小文字の設定が合った場合は、それを適用する。
		fieldName = new String(nameRemovedPrefix);
		return applyElementCase(fieldName);
	}
	

	
	/**
	 * aboutメソッド名から、メソッドに対応するフィールド名を得る。
	 * また、得られるフィールド名はclient用に補正された名前になっている。
	 * 
	 * @param methodName メソッド名
	 * @return フィールド名
	 */
	public String getFieldNameFromAboutMethod(String methodName){
		String fieldName = "";
		
		// The five-character prefix is about, so aboutUserId gives userId.
		char[] nameRemovedPrefix = methodName.substring(5,methodName.length()).toCharArray();
		//先頭文字をlowercaseにする。
		nameRemovedPrefix[0] = Character.toLowerCase(nameRemovedPrefix[0]);
		
		//XMLタグに適用する大文字小文字の設定が合った場合は、それを適用する。
		fieldName = new String(nameRemovedPrefix);
		return applyElementCase(fieldName);
	}
	
	/**
	 * 引数のクラスがフレームワークでサポートしている
	 * 型かどうかを判断する。
	 * 
	 * @param clazz　クライアントから来た値のクラス
	 * @return サポートしている型ならtrue
	 */
	public boolean checkClassType(Class clazz){
		boolean retb = false;
		Class[] classes = new Class[]
		                            {
				int.class,Integer.class,
				float.class,Float.class,
				double.class,Double.class,				
				String.class
			};
		
		// Comparison is by identity, so long.class, Integer[] or any other class is not supported;
		// the caller checks arrays through their component type.
		for(int i = 0;i < classes.length;i++){
			retb = (clazz == classes[i]);
			if(retb) return retb;
		}
		return retb;
	}

	public boolean isrestrictedClassType(Class clazz){
		boolean retb = false;
		Class[] classes = new Class[]
		                            {
				StackTraceElement.class
			};

		for(int i = 0;i < classes.length;i++){
			// For a non-array class getComponentType is null, so only the first comparison can
			// match; StackTraceElement and StackTraceElement[] both return true.
			retb = clazz == classes[i] || clazz.getComponentType()==classes[i];
			if(retb) return retb;
		}
		return retb;
	}	
	
	/**
	 * フィールド名を設定に従って大文字小文字の変換をする
	 * 
	 * @param name　大文字小文字変換対象のフィールド名
	 * @return 大文字小文字を変換したフィールド名
	 */
	private String applyElementCase(String name){
		String retString = name;
		// The setting is read on every call, and any value other than the normal and lower
		// settings upper-cases the name.
		if(AbaronConfig.getXmlElementCase() != AbaronConstants.XML_ELEMENT_CASE_TO_NORMAL){//0は変換なし
			if(AbaronConfig.getXmlElementCase() == AbaronConstants.XML_ELEMENT_CASE_TO_LOWER){//小文字の設定が有効の場合
				retString = name.toLowerCase();
			} else { //大文字に変換する
				retString = name.toUpperCase();				
			}
		}
		return retString;
	}
	
	
	/**
	 * パッケージ名をlocal名にする
	 * 
	 * @param fqpn パッケージ付きクラス名
	 * @return パッケージ名を外したlocal名
	 */
	public String getPackageLocalName(String fqpn){
		
		String[] names = null;
		String localName = null;
		// Example: a.b.Foo gives Foo; a name with no dot, or whose first dot is at index 0, is
		// returned unchanged.
		if(fqpn.indexOf(".")> 0){
			names = fqpn.split("\\.");
			localName = names[names.length - 1];
		} else {
			localName = fqpn;
		}
		return localName;
	}
}
