/*
 * HTTP front end for a gateway engine. Parameters go to the engine's preProcess and then,
 * depending on the processing mode, either through doExecute or straight to process, and the
 * returned string becomes the response body. GET re-decodes values as UTF-8 and hands them to POST
 * in a request attribute. The current request is kept per thread, and the engine's context records
 * the servlet's address on the first request.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.service.base.AbaronGatewayBase;
import com.evbetra.abaron.service.base.AbaronGatewayEngine;
import com.evbetra.abaron.service.base.AbaronGwServiceBaseInitializer;

import java.io.BufferedWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbaronGatewayBaseServlet extends HttpServlet implements AbaronGatewayBase
{
    private boolean initialized = false;
    /**
     * Holds one map per thread for each servlet instance; the map keeps the request under the key
     * currentservletrequest.
     */
    private ThreadLocal threadParameters = new ThreadLocal();
    private String serviceName;
    
    private AbaronGatewayEngine gatewayEngine;
    
		public AbaronGatewayBaseServlet() {
			super();
			gatewayEngine = new AbaronGatewayEngine();
    }

    /**
     * @param req
     * @param res
     */
    protected final void doGet(HttpServletRequest req, HttpServletResponse res)  {
        try {
            // -------------------- Parameter Decode Start --------------------
            Map map = req.getParameterMap();
            Map m = new HashMap();
            Iterator iter = map.keySet().iterator();
            while(iter.hasNext()) {
                Object key = iter.next();
                String[] value = (String[]) map.get(key);
                if (value != null) {
                    for (int i=0; i < value.length; i++) {
                        // If the container read the bytes as ISO-8859-1, getBytes gives back one
                        // byte per char, and those bytes are read again as UTF-8: bytes C3 A9
                        // arrive as the two chars Ã© and become é. The arrays are changed in
                        // place.
                        value[i] = new String( value[i].getBytes("ISO-8859-1"), "UTF-8");
                    }
                    m.put(key, value);
                }
            }
            // doPost reads this attribute and uses it instead of the raw parameter map.
            req.setAttribute("getMethoParameterMap", m);
            // -------------------- Parameter Decode End --------------------        

            doPost(req, res);
        }
        catch(Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * @param req
     * @param res
     */
    protected final void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        Map parameters;
        BufferedWriter bw;
        String responseString;

        getThreadMap().put("currentservletrequest", req);
        Map m = (Map) req.getAttribute("getMethoParameterMap");
        if(m == null) {
            parameters = req.getParameterMap();
        } else {
            parameters = m;
        }
        
        AbaronContext context = gatewayEngine.getAbaronContext();
        // Filled only on the first request, as Host header + context path + servlet path: Host
        // localhost:8080, context /app and servlet /gw give localhost:8080/app/gw. Later requests
        // keep that value.
        if (context.getParameter("requesturipath") == null)
        {
            // 処理サーブレットのURLを取得
            String servletURL = getCurrentHttpServletRequest().getServletPath();
            context.setParameter("requesturipath", getCurrentHttpServletRequest().getHeader("Host") + getCurrentHttpServletRequest().getContextPath() + servletURL);
            context.setParameter("requestpath", servletURL);
        }
        
        
        try {
            gatewayEngine.preProcess(parameters);
            
            // preProcess runs before the mode is read. XML result mode goes through the
            // overridable doExecute with a shallow copy of the parameters; any other mode goes
            // straight to the engine.
            if(gatewayEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML){
                // サービス起動モード
                res.setContentType("text/xml;charset=UTF-8");
                responseString = doExecute(cloneMap(parameters));
            }else{
                res.setContentType("text/html;charset=Shift-JIS");
                responseString = gatewayEngine.process(parameters);
            }
            
            // The content type is set before getWriter so that the writer uses the charset it
            // names.
            bw = new BufferedWriter(res.getWriter());
            bw.write(responseString);
            bw.flush();
        }
        catch(Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Shallow copy: keys and value objects, such as the String arrays, are shared with the source
     * map.
     */
    public Map cloneMap(Map old)  {
        Map result = new HashMap();
        
        Iterator it = old.keySet().iterator();
        while(it.hasNext()){
            Object key = it.next();
            result.put(key, old.get(key));
        }

        return result;
    }
    
    @Override
    public String doExecute(Map form){
        return gatewayEngine.process(form);
    }

    /** サーブレットの初期化メソッドです。
     * @param sc ServletConfig
     */
    @Override
    public final void init(ServletConfig sc) {
        initializeBase();
    }

    @Override
    public final void initializeBase()
    {
        // Repeated init or initializeBase calls return here. The flag is set only after initialize
        // returns, so an exception during setup leaves it false.
        if (initialized)
            return;
        
        AbaronContext context = gatewayEngine.getAbaronContext();

        AbaronGwServiceBaseInitializer initializer = new AbaronGwServiceBaseInitializer();
        initializer.setProperties(this, this.getClass(), context);
        initialize(context);
        initialized = true;
    }
    
    @Override
    public void initialize(AbaronContext context){
    }

    public final HttpServletRequest getCurrentHttpServletRequest(){
        return ((HttpServletRequest) getThreadMap().get("currentservletrequest"));
    }

    
    private Map getThreadMap()
    {
        Map m = (Map) threadParameters.get();
        if(m == null)
        {
            m = new HashMap();
            threadParameters.set(m);
        }
        return m;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(String name) {
        serviceName = name;
    }

    @Override
    public AbaronContext getAbaronContext(){
        return gatewayEngine.getAbaronContext();
    }
    @Override
    public String getTargetUrl(){
        return (String)gatewayEngine.getAbaronContext().getParameter("abaron.gateway.targeturl");
    }

    // 検査例外をラップせずにそのまま再スローする
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original Throwable, checked or not, leaves unchanged. Callers write throw rethrow(e) so
        // the compiler sees that path end.
        throw (T) thrown;
    }
    
}
