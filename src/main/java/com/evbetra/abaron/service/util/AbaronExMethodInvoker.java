/*
 * Builds the argument for a service's doExecute from request parameters and calls it by
 * reflection. Thrown exceptions become either a returned AbaronUserException or a thrown
 * AbaronGeneralException. Construction runs AbaronExMethodAnalyzer on the service's runtime class
 * and stores its findings in the service's AbaronContext under fixed keys. Each
 * invokeDoExcecuteMethod call creates a new input object, matches request keys to setter field
 * names by the configured case, converts the strings with convertValue or convertArray, sets them
 * and then calls doExecute.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.AbaronGeneralException;
import com.evbetra.abaron.service.AbaronUserException;
import com.evbetra.abaron.service.base.AbaronServiceBase;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * サービスのdoExecuteメソッドを解析し、実行するクラス
 *
 */

public class AbaronExMethodInvoker {
	/** メソッドの解析を担当するクラス */
	private AbaronExMethodAnalyzer methodAnalyzer = null;
	
	/** サービスの実装クラスのベースクラス */
	private AbaronServiceBase serviceBase = null;
	
	/** メソッド関連のユーティリティ */
	private AbaronMethodUtil methodUtil = null;
	
	/** コンテキスト */
	private AbaronContext context = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param serviceBase サービスの実装クラスのベースとなるクラス
	 */
	public AbaronExMethodInvoker(AbaronServiceBase serviceBase)throws AbaronGeneralException{
		// initialize reads serviceBase, so the field is assigned first.
		this.serviceBase = serviceBase;
		initialize();
	}
	
	/**
	 * 初期化する。ExMethodAnalyzerオブジェクトを作成して、コンテキストに定義を渡す。
	 */
	private void initialize()throws AbaronGeneralException{
		//コンテキストを取得する
		context = serviceBase.getAbaronContext();
		methodUtil = new AbaronMethodUtil();
		
		//メソッドアナライザを作成する。
		methodAnalyzer = new AbaronExMethodAnalyzer(serviceBase.getClass());
		//各種定義を取得する。
		Method[] setterMethods = methodAnalyzer.getSetterMethods();
		Map propertyDescriptions = methodAnalyzer.getPropertyDescriptions();
		Class outputClass = methodAnalyzer.getOutputType();
		
		
		Class userExceptionClass = methodAnalyzer.getUserExceptionClass();
		List propertyNameList = methodAnalyzer.getPropertyNameList();
		
		//コンテキストにわたす。
		context.setParameter("userexceptionclass",userExceptionClass);
		// Other code reads these definitions from the context by these key names.
		context.setParameter("inputmethodlist",setterMethods);
		context.setParameter("inputpropertydescs",propertyDescriptions);
		context.setParameter("outputclass",outputClass);
		context.setParameter("inputpropertylist",propertyNameList);
		
	}
	
	/**
	 * doExecuteメソッドを呼び出すため、引数のインスタンスを構築し、
	 * doExecuteメソッドを呼び出す。
	 * 
	 * @param requestParams クライアントからリクエストとして受け取ったパラメータ
	 * @return doExecuteメソッドの戻り値
	 * @throws AbaronGeneralException	フレームワークの動作に異常をきたす場合に送出される。
	 * */
	public Object invokeDoExcecuteMethod(Map requestParams)throws AbaronGeneralException{
		Object doExecuteInput = null;
		Object result = null;

		try{
			Method methods[] = methodAnalyzer.getSetterMethods();//setterメソッドを探す

			
			//doExecuteメソッドの実行に必要な、引数を作成する。
			doExecuteInput = methodAnalyzer.getInputType().newInstance();
			
			// Keys go through the same case rule as setter field names so lookups line up; with
			// lower case configured, userId and UserId both become userid, and the one iterated
			// later wins. Each value must be a String[], or the cast throws and the catch-all
			// turns it into AbaronGeneralException.
			Map requestParamsCorrected = new HashMap();
			
			//リクエストのキーを補正しておく。
			for(Iterator it = requestParams.keySet().iterator();it.hasNext();){
				String key = (String)it.next();
				String[] value = (String[])requestParams.get(key);
				requestParamsCorrected.put(methodUtil.getCorrectFieldName(key),value);
			}
			this.setInputProperties(doExecuteInput,requestParamsCorrected,methods);//doExecuteメソッドの引数に値をセットする。
			//実行する。
			result =  methodAnalyzer.getDoExecuteMethod().invoke(this.serviceBase,new Object[]{doExecuteInput});

		}catch(AbaronGeneralException gex){
			// Rethrown unchanged so the catch-all below does not wrap it again.
			throw gex;
		}catch(AbaronUserException uex){
			// A user exception from setInputProperties is returned rather than thrown, so callers
			// must check whether the result is an AbaronUserException.
			result = uex;
		}catch(InvocationTargetException iex){
			// An Error thrown by doExecute is a general failure, like other framework errors.
			if(!(iex.getTargetException() instanceof Exception)){
				throw new AbaronGeneralException("Error occured while processing doExecute method.",iex);
			}
			Exception targetException = (Exception)iex.getTargetException();
			// Only an exact class match counts as the service's own exception; a subclass of the
			// declared class falls to the branch below.
			if(targetException.getClass() == methodAnalyzer.getUserExceptionClass()){//ユーザーが投げたエラーだったら
				result = targetException;
			}else{
				// If the parameter holds any value other than false, such as true, the caller gets
				// a bare Internal Error and the trace is printed. If it is unset or false, the
				// original exception is wrapped.
				String enabled = (String)context.getParameter("abaron.service.localerror.disabled");
				if( enabled != null && !enabled.equals("false")){//localerrordisableが設定されている場合
					AbaronUserException userException=new AbaronUserException();
					userException.setErrorType("Internal Error");
					result = userException;
					targetException.printStackTrace();// Exceptionもここで表示
				}else{//localerrordisableがない場合はset
					result = new AbaronUserException(targetException);
				}
			}
		}catch(Exception ex){
			// Covers creating the input object, for example when no public no-argument constructor
			// exists, and failures of reflective access.
			throw new AbaronGeneralException("Error occured while processing doExecute method.",ex);
		}
		return result;
	}

	/**
	 * doExecuteメソッドの引数(doExecuteInput)に対して、
	 * methods(setterメソッド群)に定義されているセッターを使用して、
	 * 値をセットする。
	 * 
	 * @param doExecuteInput doExecuteメソッドの引数
	 * @param requestParams リクエストで受け取ったパラメータ
	 * @param methods doExecuteInputのsetterメソッド群
	 * @throws AbaronGeneralException パラメータの値が不正な場合に投げられる。
	 * 
	 */
	private void    setInputProperties(Object doExecuteInput,Map requestParams,Method[] methods)
										throws AbaronGeneralException,AbaronUserException{
		Object converted = null;
		try{
			for(int i = 0;i < methods.length;i++){
				
				Method method = methods[i];
				Class parameterClazz = method.getParameterTypes()[0];
				String methodName = method.getName();
				
				String[] inputValues = (String[])requestParams.get(this.methodUtil.getFieldNameFromMethod(methodName));
				
				// A property whose key is absent keeps the value the input object's constructor
				// gave it.
				if(inputValues != null){
					
					if( parameterClazz.isArray()){
						converted = convertArray(inputValues,parameterClazz);
					}else{
						// A scalar setter uses only the first value; any extra values under that
						// key are ignored.
						converted = convertValue(inputValues[0],parameterClazz);
					}
					AbaronLog.write(this,"Setting the property value '" + converted
							+ "' by the method '"
							+ method.getName()
							+ "' in the object '" + doExecuteInput + "'"
							,AbaronLog.DEBUG );
					// Reflection unboxes Integer, Float and Double for primitive setter
					// parameters.
					method.invoke(doExecuteInput,new Object[]{converted});
				}
			}
		}catch(NumberFormatException nfex){
			// The meaning is inverted: unset or "false" sends number errors back to the caller;
			// otherwise the caller gets "Internal Error", as for other exceptions.
			String enabled = (String)context.getParameter("abaron.service.localerror.disabled");
			if( enabled == null || enabled.equals("false")){
				throw new AbaronUserException(nfex);
			}else{
				nfex.printStackTrace();//errordisableプロパティが設定済みの場合は表示するだけ
				AbaronUserException userException=new AbaronUserException();
				userException.setErrorType("Internal Error");
				throw userException;
			}
		}catch(IllegalArgumentException iaex){
			// NumberFormatException extends IllegalArgumentException, so its catch must come first
			// to be handled on its own.
			throw new AbaronGeneralException("Parameter value is incorrect.", iaex);
		}catch(Exception ex){
			// Other failures, such as a setter throwing, are printed and the method returns
			// normally, so doExecute runs with the properties set before the failure.
			ex.printStackTrace();
		}
	}
	
	/**
	 * 引数の文字列を各クラス型の値に変換して、
	 * Objectとして返す。
	 * 
	 * @param value　変換する値
	 * @param type クラスのクラスオブジェクト
	 * @return 変換された値を示すObject
	 */
	private Object  convertValue(String value,Class type){
		Object converted = null;
		// Example: 12 for int gives Integer 12, while 1.5 or an empty string for int throws
		// NumberFormatException. A type outside the supported ones gives null.
		if(type == int.class || type == Integer.class){
			converted = Integer.valueOf(value);
		}else if(type == float.class || type == Float.class){
			converted = Float.valueOf(value);
		}else if(type == double.class || type == Double.class){
			converted = Double.valueOf(value);
		}else if(type == String.class){
			converted = value;
		}
		return converted;
	}
	
	/**
	 * 引数の文字列配列を、各クラス型のJavaの配列に変換して、Objectとして返す。
	 * 
	 * @param values　文字列の配列
	 * @param clazz クラスの配列のクラスオブジェクト
	 * @return 変換された値を示すObject
	 */
	private Object  convertArray(String[] values,Class clazz){
		Class ctype = clazz.getComponentType();
		Object converted = null;
		int size = values.length;
		// Primitive components need their own typed arrays, since an Object[] cannot hold them;
		// values 1 and 2 for int[] give int[]{1,2}.
		if(ctype.isPrimitive()){//基本型の変換
			if(ctype == int.class){//int型のとき
				int[] intArray = new int[size];
				for(int i = 0;i < size;i++) intArray[i] = Integer.parseInt(values[i]);
				converted = intArray;
			}
			if(ctype == float.class){//float型のとき
				float[] floatArray = new float[size];
				for(int i = 0;i < size;i++)				floatArray[i] = Float.parseFloat(values[i]);
				converted = floatArray;				
			}
			if(ctype == double.class){//double型のとき
				double[] doubleArray = new double[size];
				for(int i = 0;i < size;i++)				doubleArray[i] = Double.parseDouble(values[i]);
				converted = doubleArray;	
			}
		}else{
			List convertedArray = new ArrayList();
			for(int i = 0;i < size;i++)	convertedArray.add(convertValue(values[i],ctype));
			// Array.newInstance gives toArray a zero-length array of the component type, so the
			// result is, for example, Integer[] rather than Object[].
			converted = convertedArray.toArray((Object[])Array.newInstance(ctype,0));
		}		
		return converted;
	}

	/**
	 * methodAnalyzerを返す。
	 * @return methodAnalyzer
	 */
	
	public AbaronExMethodAnalyzer getExMethodAnalyzer(){
		return methodAnalyzer;
	}
}
