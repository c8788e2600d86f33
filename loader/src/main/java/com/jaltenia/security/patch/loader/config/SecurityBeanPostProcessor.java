/*
 * Loads patch component classes from the jar at SecurityLibManager.SECURITY_JAR_PATH while Spring
 * is still collecting bean definitions, and registers the selected ones as beans. A
 * SecurityLibClassLoader over the jar becomes the context loader. The dispatch object decides per
 * class name what to load. The annotation types, the interface and each approved component are
 * defined in the saved context loader through reflective ClassLoader.defineClass. Components
 * carrying either annotation are registered. The saved loader is restored in every case, and an
 * exception stops the loading but not the application startup.
 */
package com.jaltenia.security.patch.loader.config;

import com.jaltenia.security.patch.loader.SecurityLibManager;
import com.jaltenia.security.patch.loader.loader.SecurityLibClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;

@Configuration
public class SecurityBeanPostProcessor implements BeanDefinitionRegistryPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SecurityBeanPostProcessor.class);

    /** qvd组件类包名 */
    private static final String QVD_COMPONENTS_CLASS_PKG_NAME = "com.jaltenia.security.patch.qvd.component";

    /** qvd组件选择器类 */
    private static Object qvdComponentDispatch;

    /** QVD 切面 Anno*/
    private static final String QVD_ASP = "com.jaltenia.security.patch.qvd.QvdAspect";

    /** QVD 过滤器 Anno*/
    private static final String QVD_FILTER = "com.jaltenia.security.patch.qvd.QvdFilter";

    /** QVD 切面环绕接口 */
    private static final String IQVD = "com.jaltenia.security.patch.qvd.IQvd";

    /**
     * @Description 动态加载qvd组件
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // 主线程类加载器
        URLClassLoader classLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
        try {
            // When the jar file is absent nothing is loaded and no bean is registered.
            File file = new File(SecurityLibManager.SECURITY_JAR_PATH);
            if(file.exists()) {
                // The jar gets its own loader whose parent is SecurityLibManager's loader; it
                // stays the context loader until the finally block puts the saved one back.
                SecurityLibClassLoader targetLibClassLoader = new SecurityLibClassLoader(new URL[]{file.toURI().toURL()}, SecurityLibManager.class.getClassLoader());
                Thread.currentThread().setContextClassLoader(targetLibClassLoader);
                Class<?> clazz = targetLibClassLoader.loadClass("com.jaltenia.security.patch.qvd.component.QvdComponentDispatch");
                qvdComponentDispatch = ReflectionUtils.accessibleConstructor(clazz).newInstance();
                Map<String, byte[]> byteMap = new HashMap<>();
                // Fills byteMap with class name to bytecode and returns the names; those bytes
                // feed defineClass below.
                List<String> classNames = SecurityLibManager.readAndLoadClassNameFromJar(targetLibClassLoader,byteMap);
                
                // 切面注解、过滤器注解和切面环绕接口通过主线程类加载器定义
                defineClass(classLoader,QVD_ASP,byteMap.get(QVD_ASP));
                defineClass(classLoader,QVD_FILTER,byteMap.get(QVD_FILTER));
                defineClass(classLoader,IQVD,byteMap.get(IQVD));
                
                // The annotation types for isAnnotationPresent come through targetLibClassLoader,
                // the same loader that resolves each component class below.
                Class qvdAspectAnno = targetLibClassLoader.loadClass(QVD_ASP);
                Class qvdFilterAnno = targetLibClassLoader.loadClass(QVD_FILTER);
                targetLibClassLoader.loadClass(IQVD);
                
                for(String className:classNames){

                    //筛选出组件类
                    if(className.startsWith(QVD_COMPONENTS_CLASS_PKG_NAME)){

                        //评估该组件类是否需要加载
                        boolean shouldLoad = (boolean)ReflectionUtils
                            .invokeMethod(clazz.getDeclaredMethod("qvdEvaluator",String.class),qvdComponentDispatch,className);
                        //如果需要加载，注册到springboot容器中。
                        if(shouldLoad){
                            logger.info("需要加载的类: {}",className);
                            // A component with no bytes is not defined in the context loader, but
                            // is still loaded through targetLibClassLoader and may be registered.
                            if(byteMap.containsKey(className) && byteMap.get(className) != null){
                                defineClass(classLoader,className,byteMap.get(className));
                            }else{
                                logger.info("字节码获取异常！不予加载: {}",className);
                            }
                            
                            Class qvdClass = targetLibClassLoader.loadClass(className);
                            // A class with both annotations reaches registerBean twice under the
                            // same simple name.
                            if(qvdClass.isAnnotationPresent(qvdAspectAnno)){
                                logger.info("类:{},出现了切面出现了切面注解注解:{}",qvdClass.getName(),qvdAspectAnno.getName());
                                registerBean(registry,qvdClass);
                            }
                            if(qvdClass.isAnnotationPresent(qvdFilterAnno)){
                                logger.info("类:{},出现了过滤器注解:{}",qvdClass.getName(),qvdFilterAnno.getName());
                                registerBean(registry,qvdClass);
                            }
                        }else{
                            logger.warn("组件: {} ，评估为不加载！",className);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends here: it is logged, the remaining components are skipped, and
            // startup continues.
            logger.error("加载qvd组件失败",e);
        }finally {
            //恢复原来的线程上下文类加载器。
            Thread.currentThread().setContextClassLoader(classLoader);
        }
        
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
    
    /**
     * The bean is named by the simple class name, so two components with equal simple names in
     * different packages share one name.
     */
    private void registerBean(BeanDefinitionRegistry registry, Class clazz){
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
        BeanDefinition beanDefinition = builder.getBeanDefinition();
        registry.registerBeanDefinition(clazz.getSimpleName(),beanDefinition);
        logger.info("注册了bean！name:{},bean:{}",clazz.getSimpleName(),clazz);
    }
    
    /**
     * Calls the protected ClassLoader.defineClass over the whole array; a null array throws at
     * bytes.length, and defining a name that loader already holds makes the call fail.
     */
    private void defineClass(ClassLoader classLoader ,String className, byte[] bytes) throws Exception {
        Method defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClassMethod.setAccessible(true);
        defineClassMethod.invoke(classLoader, className, bytes, 0, bytes.length);
        defineClassMethod.setAccessible(false);
        
    }
    
}
