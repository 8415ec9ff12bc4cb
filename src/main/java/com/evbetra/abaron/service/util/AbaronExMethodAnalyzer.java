/*
 * Inspects a service class by reflection when constructed and keeps what is needed to call it.
 * That includes its single public one-argument doExecute method, that argument's type and accepted
 * setters, the return type, the exception class it may throw, and the property names and
 * descriptions of the input type. The constructor runs analyzeDoExecuteMethod, which finds
 * doExecute and then fills the other fields through findSetterMethods, checkReturnType,
 * buildPropertyDescriptions and buildPropertyNameList. Any broken rule ends construction with
 * AbaronGeneralException, and after that the fields are only read through getters.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronGeneralException;
import com.evbetra.abaron.service.AbaronUserException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * サービスとして登録されるクラスのメソッドを解析するアナライザ
 *
 */

public class AbaronExMethodAnalyzer {
	/** サービスとして登録されるクラスのクラスオブジェクト */
	private Class serviceClass=null;
	
	/** doExecuteメソッドのMethodオブジェクト */
	private Method doExecuteMethod=null;
	
	/** サービスのExecuteMethodの引数のクラス型 */
	private Class inputType=null;
	
	/** サービスのExecuteMethodの返り値のクラス型 */
	private Class outputType=null;
	
	/** 入力用の構造体クラスの値を設定するMethod(setterメソッド)の配列 */
	private Method[] setterMethods=null;
	
	/** 入力用の構造体クラスの値を取得するMethod(getterメソッド)の配列 */
	private Method[] getterMethods=null;
	
	/** メソッド解析のユーティリティ */
	private AbaronMethodUtil methodUtil = null;
	
	/** ユーザーが定義したExceptionのクラスオブジェクト */
	private Class userExceptionClass;
	
	/** プロパティの説明のmap */
	private Map propertyDescriptions = null;
	
	/** プロパティのリスト */
	private List propertyNameList = null;
	
	/**
	 * コンストラクタ。そのクラスに定義されているdoExecuteメソッドの内容
	 * を調べ、各種定義の内容を読むことでサービスの実行を可能にする。
	 * 
	 * @param targetClass 処理対象クラスのクラスオブジェクト
	 * 
	 * @throws AbaronGeneralException doExecuteの定義がない、
	 * 								  また、JavaBeansの仕様を満たさない入力データクラスがある、
	 * 								 出力用のデータ型が仕様を満たさないなどの場合に投げられる。
	 */

	AbaronExMethodAnalyzer(Class targetClass)throws AbaronGeneralException{
		this.methodUtil = new AbaronMethodUtil();
		
		// serviceClass must be set before the analysis, because checkReturnType uses it in its
		// messages.
		this.serviceClass = targetClass;
		
		analyzeDoExecuteMethod(targetClass);//doExecuteメソッドの定義を読む。
	}
	
	/**
	 * doExecuteメソッドを解析し、そのメソッド定義を読み取る。
	 * 
	 * @param targetClass 処理対象のクラスのクラスオブジェクト。
	 */
	private void analyzeDoExecuteMethod(Class targetClass)
										throws AbaronGeneralException{
		AbaronLog.write(this,targetClass.getName() + "Start analyzing doExecuteMethod",AbaronLog.FINEST);
		Method foundMethod = null;
		// getMethods returns public methods, inherited ones included, so a doExecute declared in a
		// superclass also counts.
		Method[] methodList = targetClass.getMethods();//クラスの定義されているメソッドを取得
		int doExecuteCounter = 0;
		
		for(int i = 0;i < methodList.length;i++){
			Method methodElem = methodList[i];

			Class[] paramTypes = methodElem.getParameterTypes();
			
			/*
			 * doExecuteメソッドの定義がある、かつ、入力パラメータのサイズがひとつ
			 * というのが必須条件。
			 */
			if(methodElem.getName().equals("doExecute") & paramTypes.length == 1 ){
				// Counting every match instead of stopping at the first means several one-argument
				// doExecute overloads are reported as an error below.
				foundMethod = methodElem;//問題がなければdoExcuteメソッドに代入する
				doExecuteCounter++;//カウンターを増やす
			}
		}		
		
		//doExecuteメソッドが複数ある場合はexceptionを投げる。
		if( doExecuteCounter > 1){
			throw new AbaronGeneralException("The class '"
					+ targetClass.getName()
					+ "' has multiple doExecute methods."
					+ "Only one doExecute method is required.");
		}
		
		//doExecuteメソッドがひとつもない場合もexceptionを投げる
		if( doExecuteCounter == 0){
			throw new AbaronGeneralException("The class '"
							+ targetClass.getName()
							+ "' has no doExecute method.");
		}
		
		// From here on foundMethod is non-null, because the counter is exactly 1.
		Class[] paramClasses = foundMethod.getParameterTypes();
		// Both types come from the single match. A primitive parameter type reaches
		// findSetterMethods, finds no setters and throws there.
		this.outputType = foundMethod.getReturnType();
		this.inputType = paramClasses[0];

		//各種定義の取得
		this.setterMethods = findSetterMethods(inputType);

		// Setter problems are reported before return-type problems because of this order.
		checkReturnType(outputType);
		this.doExecuteMethod = foundMethod;
		this.propertyDescriptions = buildPropertyDescriptions(inputType);
		this.propertyNameList = buildPropertyNameList(inputType);
		
		//thrownExceptionsを調べ、ユーザー定義の例外を見つける。
		Class[] exceptionClasses = foundMethod.getExceptionTypes();
		// More than one declared exception is rejected. With none declared, AbaronUserException
		// itself is used.
		if(exceptionClasses != null && exceptionClasses.length > 1){
			StringBuffer buf = new StringBuffer("");
			for(int i = 0;i < exceptionClasses.length;i++){
				buf.append(exceptionClasses[i].getName() + " ");
			}
			throw new AbaronGeneralException("Multiple exceptions are defined in the class '" + targetClass.getName() + "'"
					 + ". Only one exception can define in the class'" + targetClass.getName() + "'.");
		}else if(exceptionClasses != null && exceptionClasses.length > 0 ){//ユーザー定義のexceptionが見つかった場合
			// getSuperclass looks one level up only, so an exception extending a subclass of
			// AbaronUserException is refused.
			if(exceptionClasses[0].getSuperclass() != AbaronUserException.class){
				throw new AbaronGeneralException("The exception class '"
								+ exceptionClasses[0].getName() 
								+ "' that is thrown by '"
								+ targetClass.getName() + "#doExecute' has to be a subclass of the "
								+ "class'" + AbaronUserException.class.getName() + "'."	);		
			} else {//ユーザー定義のexception
				userExceptionClass = exceptionClasses[0];
			}			
		} else {//ユーザー定義のexceptionなしの場合
			userExceptionClass =AbaronUserException.class;
		}
		AbaronLog.write(this,"Finish analyzing '" + targetClass.getName() + "#doExecute method.",AbaronLog.FINEST);
	}
	
	/**
	 * setterメソッド（defaultコンストラクタを持つクラスのsetxxxメソッド）
	 * のリストを返す。
	 * 
	 * @param targetClass 処理対象のクラス
	 * @return クライアントからのデータ入力を受け付けるsetterメソッドのリスト
	 */
	private Method[]  findSetterMethods(Class targetClass)throws AbaronGeneralException{
		Method[] methods = targetClass.getMethods();
		// A setter counts only when a no-argument getter gives the same field name. Both names
		// pass through getFieldNameFromMethod, so they are compared in the same configured case.
		List getterList = new ArrayList();
		List setterMethodList = new ArrayList();
		List setterFieldNameList = new ArrayList();

		//getterを抽出する
		for(int i = 0;i < methods.length;i++){
			Method methodElem = methods[i];
			String methodName = methodElem.getName();
			Class[] parameterTypes = methodElem.getParameterTypes();

			// Object.getClass matches here too and adds the name class.
			if(methodName.startsWith("get") & parameterTypes.length == 0){//getterが見つかったら、、、
				String fieldName = methodUtil.getFieldNameFromMethod(methodName);
				getterList.add(fieldName);//getterのメソッド名をリストに追加する。
			}
		}

		//単純なsetterのみをぬきだす
		for(int i = 0;i < methods.length;i++){
			Method methodElem = methods[i];
			String methodName = methodElem.getName();
			Class[] parameterTypes = methodElem.getParameterTypes();

			// Examples: setName(String) with getName is kept, and setIds(int[]) with getIds is
			// kept because int is supported. setTags(java.util.List) with getTags throws. A setter
			// with no matching getter is skipped whatever its type.
			if(methodName.startsWith("set") & parameterTypes.length == 1 ){//setterを発見したら
				String fieldName = methodUtil.getFieldNameFromMethod(methodName);//setterメソッドから対象フィールド名を取る
				
				final Class firstParamClass = parameterTypes[0];
				if(methodUtil.checkClassType(firstParamClass)){//サポートしている型かチェックする
					if(getterList.contains(fieldName)){
						setterMethodList.add(methodElem);
						setterFieldNameList.add(fieldName);
					}
				} else if(getterList.contains(fieldName)){//配列かチェックする。
					if(firstParamClass.isArray()){
						if(methodUtil.checkClassType(firstParamClass.getComponentType())){//配列のクラスがサポートしている型かどうかをチェックする。
							setterMethodList.add(methodElem);
							setterFieldNameList.add(fieldName);
						}else{
							//配列だけど、不正なクラスを持っている場合はexceptionを返す。
							throw new AbaronGeneralException("The property '"
								+ fieldName
								+ " (" 
								+ firstParamClass.getComponentType().getName() + "[])"
								+ "' of the input data class '"
								+ targetClass.getName() 
								+ "' isn't allowed. Use primitive type and it's wrapper class or "
								+ "java.lang.String or array type of those types.");
						}
					} else{//配列以外の不正な型
						throw new AbaronGeneralException("The property '"
								+ fieldName
								+ " (" 
								+ firstParamClass.getName() + " )"
								+ "' of the input data class '"
								+ targetClass.getName() 
								+ " isn't allowed. Use primitive type and it's wrapper class or "
								+ "java.lang.String or array type of those types.");
					}
				}
			}
		}//for
		
		//setterメソッドのサイズが０の場合は、JavaBeansの仕様に満たないので例外を作成する。
		
		if(setterMethodList.size() == 0){
			throw new AbaronGeneralException("The class '"
					+ targetClass.getName() 
					+ "' that is the input parameter of doExecute method isn't compliant "
					+ "with fundamental JavaBeans specification. The input parameter must "
					+"be compliant with fundamental JavaBeans specification.");

		}
		
		// The list is not empty here, so toArray with a one-slot array returns an exactly sized
		// array with no trailing null.
		return (Method[])setterMethodList.toArray(new Method[1]);
	}

	
	
	/**
	 * プロパティの説明のmapを作成する
	 * 
	 * @param targetClass 検索対象のクラス
	 * @return プロパティの説明のマップ
	 */
	private Map buildPropertyDescriptions(Class targetClass){
		Method[] methods = targetClass.getMethods();
		Map descriptions = new HashMap();
		
		try{
			for(int i = 0;i < methods.length;i++ ){
				Method methodElem = methods[i];
				String methodName = methodElem.getName();
				
				// A new input instance is created on every pass, for every method, so the input
				// type needs a public no-argument constructor. If creation or an about method
				// throws, the trace is printed and the descriptions gathered so far are returned.
				Object targetObject = targetClass.newInstance();
				
				//aboutメソッドを抽出する
				if(methodName.startsWith("about") & methodElem.getParameterTypes().length == 0 ){
					Object descriptionObject = methodElem.invoke(targetObject);
					if(descriptionObject != null && descriptionObject.getClass().isArray() == false ){
						if(descriptionObject.getClass() == String.class){
							String fieldName = methodUtil.getFieldNameFromAboutMethod(methodName);
							descriptions.put(fieldName,descriptionObject);
						}
					}
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return descriptions;


	}

	
	/**
	 * プロパティのリストを取得する。
	 * @param targetClass 解析対象のクラスオブジェクト
	 * @return　プロパティのリスト
	 */
	private List buildPropertyNameList(Class targetClass){
		Method[] methods = targetClass.getMethods();
		List nameList = new ArrayList();
		try{			
			for(int i = 0;i < methods.length;i++ ){
				Method methodElem = methods[i];
				String methodName = methodElem.getName();				
				// Every public no-argument getXxx method is listed, including getClass, in
				// getMethods order, which Java does not fix.
				if(methodName.startsWith("get") & methodElem.getParameterTypes().length == 0 ){					
					String fieldName = methodUtil.getFieldNameFromMethod(methodName);
					nameList.add(fieldName);
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return nameList;
	}
	
	/**
	 * doExecuteメソッドの返り値をチェックする。
	 * 返り値がなかったり、arrayだった場合は例外が投げられる。
	 * 
	 * @param outputClass 処理対象となるdoExecuteメソッドが返す型
	 */
	
	private void checkReturnType(Class outputClass)throws AbaronGeneralException{
		String methodName = "doExecute";
		
		// Only arrays and void are refused; any other return type, primitives included, passes.
		if(outputClass.isArray()){
			throw new AbaronGeneralException("An array type '"
					+ outputClass.getComponentType().getName() 
					+ "[]' of the return value of '" 
					+ serviceClass.getName()
					+ "#" + methodName + "' is incorrect."
					+ " The return type of it must not be an arrayed type.");
		}
		
		if(outputClass == void.class){//戻り値の型がvoidならばexceptionを投げる。
			throw new AbaronGeneralException(serviceClass.getName()
					+ "#" + methodName + " has no return value."
					+ "(It was defined 'void'.)");
		}
	}
	
	/**
	 * setterメソッドの配列を返す
	 * 
	 * @return Methodオブジェクトの配列
	 */
	Method[] getSetterMethods(){
		return this.setterMethods;
	}
	
	/**
	 * getterメソッドの配列を返す
	 * 
	 * @return Methodオブジェクトの配列
	 */
	Method[] getGetterMethods(){
		return this.getterMethods;
	}
	
	/**
	 * 入力用のクラスのClassオブジェクトを返す。
	 * 
	 * @return 入力用クラスのClassオブジェクト
	 */
	Class getInputType(){
		return inputType;
	}
	
	/**
	 * 出力用クラスのClassオブジェクトを返す。
	 * @return 出力用クラスのClassオブジェクト
	 */
	Class getOutputType(){
		return outputType;
	}
	
	/**
	 * doExecuteメソッドのMethodオブジェクトを返す。
	 * @return doExecuteメソッドのMethodオブジェクト。
	 */
	Method getDoExecuteMethod(){
		return doExecuteMethod;
	}

	/**
	 * ユーザー定義のエクセプションを表すClassオブジェクトを返す。
	 * 
	 * @return ユーザー定義のエクセプションを表すClassオブジェクト
	 */
	public Class getUserExceptionClass() {
		// Set on every path that finishes construction, so it is not null once the object exists.
		return userExceptionClass;
	}
	
	/**
	 * プロパティの説明のマップ
	 */
	public Map getPropertyDescriptions() {
		return propertyDescriptions;
	}

	public List getPropertyNameList() {
		return propertyNameList;
	}

} //class
