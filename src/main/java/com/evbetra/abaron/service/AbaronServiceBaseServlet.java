/*
 * HTTP front end for a core engine that writes its response straight to the servlet output stream.
 * init creates the engine, passes this instance and the context to an initializer, runs
 * initializeCore, stores the ServletConfig in the context, and then calls the initialize hook. GET
 * re-decodes parameter values and forwards to POST through a request attribute. POST records the
 * current request per thread, stores the servlet's address on the first request, runs preProcess,
 * picks the content type from the processing mode and calls process. Checked exceptions from every
 * servlet entry point leave unwrapped through rethrow.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.base.AbaronCoreEngine;
import com.evbetra.abaron.service.base.AbaronServiceBase;
import com.evbetra.abaron.service.base.AbaronServiceBaseInitializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * By extending this class and overriding the initialize method, extra functionality can be added.
 */
public  class AbaronServiceBaseServlet extends HttpServlet implements AbaronServiceBase{
    
    //------- Private Member ----------------------------
    private AbaronCoreEngine coreEngine = null;
    private boolean initialized = false;
    /**
     * Map for each thread holding the request being served; getCurrentHttpServletRequest reads it
     * back.
     */
    private ThreadLocal threadParameters = new ThreadLocal();
    private ServletConfig servletConfig = null;
    private String serviceName;

    //------- Public Constructor ----------------------------
    public AbaronServiceBaseServlet() {
        super();
    }

    //------- Servlet Default Method ----------------------------
    /** サーブレットのGETメソッドです。
     * Servletの基本メソッドであるGETメソッドをオーバーライドします。<br>
     * パラメータをISO-8859-1からUTF-8へ変換し、POSTメソッドへ処理を渡します。
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // パラメータのデコード
            Map map = request.getParameterMap();
            Map modMap = new HashMap();
            Iterator iter = map.keySet().iterator();
            while(iter.hasNext()) {
                Object key = iter.next();
                String[] values = (String[]) map.get(key);
                if (values != null) {
                    for (int i=0; i < values.length; i++) {
                        String value = values[i];
                        // getBytes with ISO-8859-1 returns one byte per char, so a value read as
                        // Latin-1 is turned back into its raw bytes and decoded as UTF-8: bytes C3
                        // A9, seen as the two chars Ã©, become é. The request's own arrays are
                        // rewritten in place.
                        values[i] = new String( value.getBytes("ISO-8859-1"),"UTF-8");
                    }
                    modMap.put(key, values);
                }
            }
            request.setAttribute("getMethoParameterMap", modMap);

            doPost(request, response);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    /** サーブレットのPOSTメソッドです。
     * Servletの基本メソッドであるPOSTメソッドをオーバーライドします。<br>
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) {
        getThreadMap().put("currentservletrequest", request);
        ServletOutputStream sos;
        try {
            // The output stream is taken before the parameters are handled, so an IOException here
            // leaves unwrapped before any engine work.
            sos = response.getOutputStream();
        } catch (IOException e) {
            throw rethrow(e);
        }
        
        try {
            Map parameters = null;

            // GETで変換済みのパラメータがあればそちらを使用
            Map modMap = (Map) request.getAttribute("getMethoParameterMap");
            if(modMap == null)
                parameters = request.getParameterMap();
            else
                parameters = modMap;
            
            AbaronContext context = coreEngine.getAbaronContext();
            // Set once from the first request as Host + context path + servlet path. The context
            // is shared, so later requests keep the first request's host.
            if(context.getParameter("requesturipath") == null) {
                // 処理サーブレットのURLを取得
                String servletURL = getCurrentHttpServletRequest().getServletPath();
                context.setParameter("requesturipath",getCurrentHttpServletRequest().getHeader("Host")+getCurrentHttpServletRequest().getContextPath()+servletURL);
                context.setParameter("requestpath",servletURL);
            }

            coreEngine.preProcess(parameters);
            
            // XML result mode and XSD mode both get an XML type with UTF-8; every other mode gets
            // text/html with no charset.
            if( (coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML)
                || (coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_XSD)) {
                response.setContentType("text/xml;charset=UTF-8");
            } else {
                response.setContentType("text/html");
            }
            // The engine receives the raw output stream and writes the body itself.
            coreEngine.process(parameters, sos);

            } catch (Exception e) {
                // Left to the container, which answers with an error status.
                throw rethrow(e);
            }
        }

    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse res) {
        try {
            // Wrapping the inherited dispatch lets this signature drop the throws clause, while
            // ServletException and IOException still propagate as they are.
            super.service(req, res);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final void service(ServletRequest req, ServletResponse res) {
        try {
            super.service(req, res);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** サーブレットの初期化メソッドです。
     * Servletの基本メソッドであるInitメソッドをオーバーライドします。<br>
     * また、外部から初期化された場合には、別途 initializeBase()メソッドを直接呼び出す事で初期化を行います。
     * @param sc ServletConfig
     */
    @Override
    public final void init(ServletConfig sc) {
        try {
            // super.init keeps the config so that getServletConfig works in the base class.
            super.init(sc);
        } catch (Throwable e) {
            throw rethrow(e);
        }
        this.servletConfig = sc;

        initializeBase();
    }

    @Override
    public final void initializeBase() {
        // Runs once. initialized is set before the initialize hook, so a call to initializeBase
        // from inside the hook returns at once.
        if(!initialized) {
            coreEngine = new AbaronCoreEngine(this);
            AbaronContext context = coreEngine.getAbaronContext();
            
            AbaronServiceBaseInitializer initializer = new AbaronServiceBaseInitializer();
            initializer.setProperties(this, this.getClass(), context);

            AbaronLog.write(this, "Core engine initializing...", AbaronLog.FINEST);
            // Runs after the initializer has seen the context and before the servlet config is
            // stored in it.
            coreEngine.initializeCore();
            
            // サーブレット設定をコンテキストに格納
            context.setParameter("servletconfig", servletConfig);
            
            initialized = true;
            AbaronLog.write(this, this.getClass().getName()+" is now initialized.", AbaronLog.FINEST);
            
            initialize(context);
        }
    }
    
    private Map getThreadMap() {
        Map m = (Map) threadParameters.get();
        if(m == null) {
            m = new HashMap();
            threadParameters.set(m);
        }
        return m;
    }

    public final HttpServletRequest getCurrentHttpServletRequest() {
        return (HttpServletRequest) getThreadMap().get("currentservletrequest");
    }


    @Override
    public void initialize(AbaronContext context){
    }
    
    @Override
    public AbaronContext getAbaronContext(){
        return coreEngine.getAbaronContext();
    }
    
    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(String name) {
        serviceName = name;
    }

    // 検査例外をラップせずにそのまま再スローする
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased and T is inferred as RuntimeException, so the original
        // Throwable is thrown unchanged without a throws clause.
        throw (T) thrown;
    }
}
