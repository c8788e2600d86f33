/*
 * Reflection helpers that find a class by fully qualified name and then read a public static
 * field, build an instance, or call a method on a given object or on the Spring bean of that type.
 * A null or empty params array selects the no-argument constructor or method, and a null or empty
 * args array selects a no-argument call, the two being checked separately. Every helper except
 * checkClass logs the underlying exception and throws a RuntimeException with a fixed message that
 * does not carry it as cause.
 */
package com.jaltenia.security.patch.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class QysSecurityAopUtils {

    private static final Logger logger = LoggerFactory.getLogger(QysSecurityAopUtils.class);

    /**
     * A ClassNotFoundException gives false; Class.forName also initializes the class, running its
     * static initializers.
     */
    public static boolean checkClass(String className){
        try {
            Class.forName(className);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * getField finds only public fields, inherited ones included; get(null) works because the
     * field is read as static, as enum constants are.
     */
    public static Object getEnumField(String typeName,String fieldName){
        Object result = null;
        try {
            Class clazz = Class.forName(typeName);
            Field field = clazz.getField(fieldName);
            result = field.get(null);
        } catch (Exception e) {
            logger.error("execute constructor failed!", e);
            throw new RuntimeException("安全拦截方法执行失败");
        }

        return result;
    }

    /**
     * getDeclaredConstructor with setAccessible lets non-public constructors be used, but only
     * constructors declared on the class itself.
     */
    public static Object invokeObjectConstructor(String typeName,Class[] params,Object[] args) {
        Object result = null;
        try {
            Class clazz = Class.forName(typeName);
            Constructor constructor = null;
            if (null != params && 0 != params.length){
                constructor = clazz.getDeclaredConstructor(params);
            }else{
                constructor = clazz.getDeclaredConstructor();
            }
            constructor.setAccessible(true);
            if (null != args && 0 != args.length){
                result = constructor.newInstance(args);
            }else{
                result = constructor.newInstance();
            }
        } catch (Exception e) {
            logger.error("execute constructor failed!", e);
            throw new RuntimeException("安全拦截方法执行失败");
        }

        return result;
    }
    /**
     * getMethod finds only public methods, inherited ones included; target may be null when the
     * method is static.
     */
    public static Object invokeObjectMethod(String typeName,String methodName,Class[] params,Object target,Object[] args) {
        Object result = null;
        try {
            Class clazz = Class.forName(typeName);
            Method method = null;
            if (null != params && 0 != params.length){
                method = clazz.getMethod(methodName,params);
            }else{
                method = clazz.getMethod(methodName);
            }
            method.setAccessible(true);
            if (null != args && 0 != args.length){
                result = method.invoke(target,args);
            }else{
                result = method.invoke(target);
            }
        } catch (Exception e) {
            logger.error("execute bean method failed!", e);
            throw new RuntimeException("安全拦截方法执行失败");
        }
        return result;
    }

    /**
     * context.getBean(Class) throws when no single bean of that type exists, which surfaces here
     * as the wrapped RuntimeException.
     */
    public static Object invokeBeanMethod(ApplicationContext context,String typeName,String methodName,Class[] params,Object[] args) {
        Object result = null;
        try {
            Class clazz = Class.forName(typeName);
            Object bean = context.getBean(clazz);
            if (null != bean) {
                Method method = null;
                if (null != params && 0 != params.length){
                    method = clazz.getMethod(methodName,params);
                }else{
                    method = clazz.getMethod(methodName);
                }
                method.setAccessible(true);
                if (null != args && 0 != args.length){
                    result = method.invoke(bean,args);
                }else{
                    result = method.invoke(bean);
                }
            }
        } catch (Exception e) {
            logger.error("execute bean method failed!", e);
            throw new RuntimeException("安全拦截方法执行失败");
        }
        return result;
    }

    /**
     * Unlike invokeBeanMethod, getDeclaredMethod finds methods of any visibility but only those
     * declared on typeName itself, not inherited ones; setAccessible then lets private ones be
     * called on the bean.
     */
    public static Object invokeBeanPrivateMethod(WebApplicationContext context, String typeName, String methodName, Class[] params, Object[] args) {
        Object result = null;
        try {
            Class clazz = Class.forName(typeName);
            // 获取 bean 对象
            Object bean = context.getBean(clazz);
            if (null != bean) {
                Method method = null;
                if (null != params && 0 != params.length){
                    method = clazz.getDeclaredMethod(methodName,params);
                }else{
                    method = clazz.getDeclaredMethod(methodName);
                }
                method.setAccessible(true);
                if (null != args && 0 != args.length){
                    result = method.invoke(bean,args);
                }else{
                    result = method.invoke(bean);
                }
            }
        } catch (Exception e) {
            logger.error("execute bean method failed!", e);
            throw new RuntimeException("安全拦截方法执行失败");
        }
        return result;
    }



}
