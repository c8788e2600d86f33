/*
 * Keeps three ordered lists of pluggable logic: web filter logic, config-bean change logic and
 * context-ready logic. Each do method runs its list's entries in the order they were registered.
 * Entries are added and removed through the overloaded register and unregister methods, and the
 * overload is chosen by the argument's static type. All filter entries share one response, and
 * once any of them sets status 403 the entries after it are skipped. The clear method empties all
 * three lists, status logs each list's size and class names, and a version string that starts
 * empty is stored alongside.
 */
package com.jaltenia.security.patch.qvd.logic;

import com.jaltenia.security.patch.qvd.IQvdConfigBeanLogic;
import com.jaltenia.security.patch.qvd.IQvdContextReadyLogic;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * @description:QVD组件逻辑管理器
 */
public class QvdLogicManager {
    private static final Logger logger= LoggerFactory.getLogger(QvdLogicManager.class);

    /**
     * 版本号
     */
    private String securityPatchVersion = "";

    /**
     * Web过滤器逻辑方法集合
     */
    private List<IQvdFilterLogic> qvdFilterLogics = new ArrayList<>();

    /**
     * 配置Bean变更逻辑方法集合；
     */
    private List<IQvdConfigBeanLogic> qvdConfigBeanLogics = new ArrayList<>();

    /**
     * 容器就绪逻辑方法集合
     */
    private List<IQvdContextReadyLogic> qvdContextReadyLogics = new ArrayList<>();


    /**
     * 执行QVD的Web过滤逻辑
     * @param request
     * @param response
     * @param chain
     * @throws ServletException
     * @throws IOException
     */
    public void doQvdFilterLogic(HttpServletRequest request,HttpServletResponse response,FilterChain chain) throws ServletException, IOException {
        // The lists are created with the object and never reassigned here, so an empty list has
        // the same effect as a failed check: nothing runs. The manager never calls chain.doFilter
        // itself, so whether the request goes on is left to the registered logic.
        if (null != this.qvdFilterLogics && 0 < this.qvdFilterLogics.size()){
            for (IQvdFilterLogic qvdFilterLogic : this.qvdFilterLogics){
                // The status is checked before each entry runs, not after, so the entry that sets
                // 403 still finishes. For example, with three entries where the second sets 403,
                // the first two run and the third is skipped. If the response is already 403 on
                // entry, none of them run.
                if (HttpServletResponse.SC_FORBIDDEN == response.getStatus()){
                    // 响应已被置为403时，不再执行后续的过滤逻辑
                    break;
                }
                // An exception from any entry propagates to the caller, and the remaining entries
                // do not run.
                qvdFilterLogic.doQvdLogic(request, response, chain);
            }
        }
    }


    /**
     * 执行QVD的配置Bean更改逻辑
     * @param applicationContext
     */
    public void doQvdConfigBeanLogic(ApplicationContext applicationContext){
        if (null != this.qvdConfigBeanLogics && 0 < this.qvdConfigBeanLogics.size()){
            for (IQvdConfigBeanLogic qvdConfigBeanLogic : this.qvdConfigBeanLogics){
                // Every entry gets the same context in registration order, and the first exception
                // ends the loop.
                qvdConfigBeanLogic.changeConfig(applicationContext);
            }
        }
    }

    /**
     * 执行QVD的容器就绪逻辑
     * @param applicationContext
     */
    public void doQvdContextReadyLogic(ApplicationContext applicationContext){
        if (null != this.qvdContextReadyLogics && 0 < this.qvdContextReadyLogics.size()){
            for (IQvdContextReadyLogic qvdContextReadyLogic : this.qvdContextReadyLogics){
                // Same order and failure rule as the config-bean loop: the first exception stops
                // the rest.
                qvdContextReadyLogic.executeLogic(applicationContext);
            }
        }
    }

    /**
     * 注册QVD的Web过滤逻辑
     * @param qvdFilterLogic
     */
    public void register(IQvdFilterLogic qvdFilterLogic){
        // Duplicates are not rejected, so an instance registered twice runs twice per call.
        this.qvdFilterLogics.add(qvdFilterLogic);
    }

    /**
     * 注册QVD的配置Bean更改逻辑
     * @param qvdConfigBeanLogic
     */
    public void register(IQvdConfigBeanLogic qvdConfigBeanLogic){
        this.qvdConfigBeanLogics.add(qvdConfigBeanLogic);
    }

    /**
     * 注册QVD的容器就绪逻辑
     * @param qvdContextReadyLogic
     */
    public void register(IQvdContextReadyLogic qvdContextReadyLogic){
        this.qvdContextReadyLogics.add(qvdContextReadyLogic);
    }

    /**
     * 注销QVD的Web过滤逻辑
     * @param qvdFilterLogic
     */
    public void unregister(IQvdFilterLogic qvdFilterLogic){
        // List.remove(Object) drops only the first equal entry. A doubly registered instance needs
        // two calls, and removing an absent entry changes nothing.
        this.qvdFilterLogics.remove(qvdFilterLogic);
    }

    /**
     * 注销QVD的配置Bean更改逻辑
     * @param qvdConfigBeanLogic
     */
    public void unregister(IQvdConfigBeanLogic qvdConfigBeanLogic){
        this.qvdConfigBeanLogics.remove(qvdConfigBeanLogic);
    }

    /**
     * 注销QVD的容器就绪逻辑
     * @param qvdContextReadyLogic
     */
    public void unregister(IQvdContextReadyLogic qvdContextReadyLogic){
        this.qvdContextReadyLogics.remove(qvdContextReadyLogic);
    }

    /**
     * 清空QVD逻辑集合
     */
    public void clear(){
        // Only the three lists are emptied; securityPatchVersion keeps its value.
        this.qvdFilterLogics.clear();
        this.qvdConfigBeanLogics.clear();
        this.qvdContextReadyLogics.clear();
    }

    /**
     * 输出QVD逻辑管理器状态
     */
    public void status(){
        // The count is logged first, then one line per class in run order.
        logger.info("【QVD逻辑管理器】已加载的【web过滤器逻辑】个数====>{}",this.qvdFilterLogics.size());
        for (IQvdFilterLogic iQvdFilterLogic :this.qvdFilterLogics){
            logger.info("【QVD逻辑管理器】已加载的【web过滤器逻辑】类====>{}",iQvdFilterLogic.getClass().getName());
        }
        logger.info("【QVD逻辑管理器】已加载的【配置bean更改逻辑】个数====>{}",this.qvdConfigBeanLogics.size());
        for (IQvdConfigBeanLogic iQvdConfigBeanLogic :this.qvdConfigBeanLogics){
            logger.info("【QVD逻辑管理器】已加载的【配置bean更改逻辑】类====>{}",iQvdConfigBeanLogic.getClass().getName());
        }
        logger.info("【QVD逻辑管理器】已加载的【容器就绪逻辑】个数====>{}",this.qvdContextReadyLogics.size());
        for (IQvdContextReadyLogic iQvdContextReadyLogic :this.qvdContextReadyLogics){
            logger.info("【QVD逻辑管理器】已加载的【容器就绪逻辑】类====>{}",iQvdContextReadyLogic.getClass().getName());
        }
    }

    /**
     * getSecurityPatchVersion
     * @return
     */
    public String getSecurityPatchVersion() {
        return securityPatchVersion;
    }


    /**
     * setSecurityPatchVersion
     * @param securityPatchVersion
     */
    public void setSecurityPatchVersion(String securityPatchVersion) {
        // The value is stored without checks, so null is accepted.
        this.securityPatchVersion = securityPatchVersion;
    }
}
