/*
 * Watches a jar at a fixed relative path and, when its SHA-1 hash changes, builds a new class
 * loader for it, loads every class in it and uses reflection to wire a logic-manager object from
 * that jar into existing Spring beans. deployScheduler starts a daemon task that drives this flow.
 * check records the new hash, reload swaps the loader, and registerQVDLogic waits for the Spring
 * context latch, builds the manager and registers logic classes chosen by package prefix. When the
 * jar disappears, the task calls the manager's clear and resets its version. replaceBean
 * overwrites a singleton instance directly inside the bean factory's internal map.
 */
package com.jaltenia.security.patch.loader;

import com.jaltenia.core.SpringContextHolder;
import com.jaltenia.security.patch.loader.filter.QvdFilter;
import com.jaltenia.security.patch.loader.listener.ContextRefreshedListener;
import com.jaltenia.security.patch.loader.listener.QvdContextReadyListener;
import com.jaltenia.security.patch.loader.loader.SecurityLibClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 安全补丁包动态加载
 */
public class SecurityLibManager {

    private static final Logger logger = LoggerFactory.getLogger(SecurityLibManager.class);

    /**
     * 安全补丁包检测扫描路径
     */
    public static final String SECURITY_JAR_PATH = "./security/private-security-patch.jar";
    /**
     * 安全包内，qvd中特定类路径前缀
     */
    private static final String QVD_COMPONENTS_CLASS_PKG_NAME = "com.jaltenia.security.patch.qvd.component";
    /**
     * 安全包内，qvd中的分发类全路径
     */
    private static final String QVD_COMPONENT_DISPATCH = "com.jaltenia.security.patch.qvd.component.QvdComponentDispatch";
    /**
     * 安全包内，qvd中的Aspect分发类全路径
     */
    private static final String QVD_ASP = "com.jaltenia.security.patch.qvd.QvdAspect";
    /**
     * 安全包内，qvd中的Filter分发类全路径
     */
    private static final String QVD_FILTER = "com.jaltenia.security.patch.qvd.QvdFilter";
    /**
     * 安全包内，qvd接口包
     */
    private static final String IQVD = "com.jaltenia.security.patch.qvd.IQvd";

    /**
     * 当前检测的安全包的散列值
     */
    private String currentCheckSum;
    /**
     * 加载补丁包的类加载器
     */
    private SecurityLibClassLoader targetLibClassLoader;
    /**
     * 注册的逻辑接口管理
     */
    private Object qvdLogicManager;

    private static final int RETRY_INTERVAL_MS = 500;

    /**
     * 获取注册的security-patch的版本号
     *
     * @return
     */
    public String getSecurityPatchVersion() {
        // Stays empty when no manager has been registered yet, because the null dereference inside
        // the try is caught, or when the reflective call fails for any other reason.
        String version = "";
        try {
        	version = (String) ReflectionUtils.invokeMethod(
        			ReflectionUtils.findMethod(this.qvdLogicManager.getClass(), "getSecurityPatchVersion")
        			, this.qvdLogicManager);
        }catch (Exception e) {
			logger.warn("获取版本号失败");
		}
    	return version;
    }
    /**
     * reload二方包
     */
    public void reload() {
        // The loader is closed and cleared first, so a missing jar or a failed load leaves
        // getTargetLibClassLoader returning null rather than the previous loader. Its classes were
        // all loaded when it was read, so logics still registered from it keep working.
        try {
            //清空加载的类
            if (targetLibClassLoader != null) {
                targetLibClassLoader.close();
            }
            targetLibClassLoader = null;
            File targetFile = new File(SECURITY_JAR_PATH);
            if (targetFile.exists()) {
                URL url = targetFile.toURI().toURL();
                SecurityLibClassLoader securityLibClassLoader = new SecurityLibClassLoader(new URL[]{url}, SecurityLibManager.class.getClassLoader());
                // Sets the context class loader of whichever thread calls this, which is the
                // scheduler thread when the task triggers the reload.
                Thread.currentThread().setContextClassLoader(securityLibClassLoader);
                targetLibClassLoader = securityLibClassLoader;
            }
        } catch (Exception e) {
            logger.error("加载安全包失败!", e);
        }
    }

    /**
     * hot-reload二方包调度任务
     */
    public void deployScheduler() {
        //定时调度检测安全包，若其HASH值发生变化，则执行重新加载
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread does not keep the JVM alive at shutdown just because this polling
            // task is scheduled.
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("jaltenia-security-daemon");
            return thread;
        });
        Runnable task = () -> {
            try {
                File targetFile = new File(SECURITY_JAR_PATH);
                if (targetFile.exists()) {
                    // sha1ForFile returns null when reading fails, and check treats null as no
                    // change, so an unreadable jar is skipped until a later run.
                    String checkSum = sha1ForFile(targetFile);
                    // check stores the new hash before the reload is tried, so a reload that fails
                    // is not retried until the file's content changes again.
                    if (check(checkSum)) {
                        logger.info("安全补丁包散列值发生改变,注意！");
                        try {
                            //执行重新加载安全包
                            reload();
                            // Blocks until the context latch is released. Failures inside are
                            // logged there and not rethrown, so status may then run on the
                            // previous manager; with no manager ever set, the null dereference is
                            // caught below.
                            registerQVDLogic();
                            //调用安全包，进行过滤器逻辑状态重新初始化
                            ReflectionUtils.invokeMethod(
                                    ReflectionUtils.findMethod(qvdLogicManager.getClass(), "status")
                                    , this.qvdLogicManager);
                        } catch (Exception e) {
                            logger.error("重新加载安全包失败!", e);
                        }
                    } else {
                        logger.debug("安全补丁包散列值未发生改变");
                    }
                } else {
                    // A non-null hash means the jar was seen before. Clearing it makes clear run
                    // once per removal and makes a later reappearance count as a change, even if
                    // the bytes are identical.
                    if (currentCheckSum != null) {
                        currentCheckSum = null;
                        logger.warn("已经卸载安全补丁包,过滤器内部处理逻辑！");
                        //调用安全包，进行过滤器逻辑清空操作
                        ReflectionUtils.invokeMethod(
                                ReflectionUtils.findMethod(qvdLogicManager.getClass(), "clear")
                                , this.qvdLogicManager);
                        //清空版本号
                        ReflectionUtils.invokeMethod(
                                ReflectionUtils.findMethod(qvdLogicManager.getClass(), "setSecurityPatchVersion", String.class)
                                , this.qvdLogicManager, "");
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the scheduled task alive, since scheduleAtFixedRate
                // cancels all later runs once a run throws.
                logger.error("安全补丁包检测失败!", e);
            }
        };

        // Runs the first check at once, then every 30 seconds; runs of this single thread never
        // overlap.
        executor.scheduleAtFixedRate(task, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * 检测文件散列值是否发生变化，变化时记录新的散列值
     *
     * @param newCheckSum 监控文件当前散列值
     * @return 状态 true-当前文件hash值已改变
     */
    private boolean check(String newCheckSum) {
        // Example: with the stored hash null, "a1…" is stored and true is returned; the same "a1…"
        // next time returns false; a null or blank value returns false and leaves the stored hash
        // untouched.
        boolean result = false;
        if (StringUtils.hasText(newCheckSum)) {
            if (currentCheckSum == null || !currentCheckSum.equals(newCheckSum)) {
                currentCheckSum = newCheckSum;
                result = true;
            }
        }
        return result;
    }

    /**
     * 计算文件的SHA1值
     *
     * @param file 文件
     * @return SHA1值
     */
    public static String sha1ForFile(File file) {
        String result = null;
        try {
            // Reads the file in 1024-byte chunks into the digest, then hex-encodes the 20 SHA-1
            // bytes into 40 lowercase characters.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            FileInputStream fis = new FileInputStream(file);
            byte[] dataBytes = new byte[1024];
            int nread;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            fis.close();
            byte[] mdBytes = md.digest();
            //convert the byte to hex format
            StringBuilder hexString = new StringBuilder();
            for (byte mdByte : mdBytes) {
                // Masking with 0xff turns the signed byte into 0–255. For example, byte -1 gives
                // "ff", and byte 10 gives "a", which the next line pads to "0a" so every byte
                // yields two characters.
                String hex = Integer.toHexString(0xff & mdByte);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            result = hexString.toString();
        } catch (Exception e) {
            logger.error("文件散列值计算失败!", e);
        }
        return result;
    }

    /**
     * 计算文件的MD5值
     *
     * @param file 文件
     * @return MD5值
     */
    public static String md5ForFile(File file) {
        String result = null;
        try {
            // Same chunked read and hex encoding as sha1ForFile, giving 32 characters for the 16
            // MD5 bytes.
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] dataBytes = new byte[1024];
            int nread;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            fis.close();
            byte[] mdBytes = md.digest();
            //convert the byte to hex format
            StringBuilder hexString = new StringBuilder();
            for (byte mdByte : mdBytes) {
                String hex = Integer.toHexString(0xff & mdByte);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            result = hexString.toString();
        } catch (Exception e) {
            logger.error("文件散列值计算失败!", e);
        }
        return result;
    }

    /**
     * 加载二方包，并将QVD分发相关类字节存储起来
     *
     * @param securityLibClassLoader
     * @param byteMap                被存储的qvd方法类字节码数据
     * @return
     */
    public static List<String> readAndLoadClassNameFromJar(SecurityLibClassLoader securityLibClassLoader, Map<String, byte[]> byteMap) {
        // Opens the jar by its fixed path, not through the given loader, and returns the names of
        // the classes that loaded without error, in jar entry order.
        List<String> result = new ArrayList<>();
        try {
            JarFile jarFile = new JarFile(SECURITY_JAR_PATH);
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                String className = null;
                try {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        // Converts an entry name to a binary class name. For example,
                        // "com/a/Foo.class" becomes "com.a.Foo", and "com/a/Foo$Bar.class" becomes
                        // "com.a.Foo$Bar".
                        className = entry.getName().replace("/", ".").replaceAll("\\.class$", "");
                        logger.info("被重新加载的类======>{}", className);
                        // Bytes are kept only for classes under the component package or the three
                        // named classes, and only when a map is passed; registerQVDLogic passes
                        // null, so nothing is stored on that path.
                        if (byteMap != null && (className.startsWith(QVD_COMPONENTS_CLASS_PKG_NAME)
                                || className.equals(QVD_FILTER)
                                || className.equals(IQVD)
                                || className.equals(QVD_ASP))) {
                            //从jar中读取该类的字节码并存储
                            byte[] classData = readAllBytes(jarFile.getInputStream(entry));
                            byteMap.put(className, classData);
                        }
                        // If the load fails, the class is logged and left out of the result, and
                        // the loop moves on to the next entry. A null loader makes every entry
                        // fail this way.
                        securityLibClassLoader.loadClass(className);
                        result.add(className);
                    }
                } catch (Exception e) {
                    logger.error("类===>{},加载失败", className);
                }
            }
            jarFile.close();
        } catch (Exception e) {
            // If the jar cannot be opened or read, the method returns whatever names were
            // collected so far, which may be an empty list.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 替换掉原始的继承自QvdFilter、QvdComponentDispatch、QvdAspect的原始对象
     *
     * @param beanName  原始beanName
     * @param targetObj bean 目标对象
     */
    public static void replaceBean(String beanName, Object targetObj) throws NoSuchFieldException, IllegalAccessException {
        // Expects the context to be configurable and its bean factory to be a
        // DefaultListableBeanFactory; any other type fails these casts.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) SpringContextHolder.getApplicationContext();
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getBeanFactory();
        //spring创建的单例对象都存放在singletonObjects中，此处直接替换
        Field singletonObjects = DefaultSingletonBeanRegistry.class.getDeclaredField("singletonObjects");
        singletonObjects.setAccessible(true);
        Map<String, Object> map = (Map<String, Object>) singletonObjects.get(beanFactory);
        map.put(beanName, targetObj);
    }

    /**
     * 注册QVD的具体处理逻辑，由具体实现类完成实现
     */
    public void registerQVDLogic() {
        // Any failure in these steps is logged at the end and leaves the previously registered
        // manager in place, unless the failure comes after the assignment below.
        try {
            //等待spring上下文ready,spring上下文ready时释放
            ContextRefreshedListener.getLatch().await();
            //加载安全包内的所有类
            List<String> newClasses = readAndLoadClassNameFromJar(targetLibClassLoader, null);
            //注册的filterLogics
            QvdFilter qvdFilterBean = (QvdFilter) SpringContextHolder.getApplicationContext()
                    .getBean("QvdFilter");
            QvdContextReadyListener qvdContextReadyListener = (QvdContextReadyListener) SpringContextHolder.getApplicationContext()
                    .getBean("QvdContextReadyListener");

            // With a null loader, left by a failed or absent reload, this line throws and the
            // method ends in the logged error.
            Class clazz = targetLibClassLoader.loadClass("com.jaltenia.security.patch.qvd.logic.QvdLogicManager");
            Object qvdLogicManager = ReflectionUtils.accessibleConstructor(clazz, new Class[]{}).newInstance();
            this.qvdLogicManager = qvdLogicManager;
            for (String className : newClasses) {
                // The four prefixes differ, so each class triggers at most one registration. An
                // exception from any registration leaves the loop, so the remaining classes and
                // the bean injections below are skipped.
                registerFilterLogic(className, qvdLogicManager);
                registerBeanConfigLogic(className, qvdLogicManager);
                registerContextReady(className, qvdLogicManager);
                refreshSecurityPatchVersion(className, qvdLogicManager);
            }

            //注入FILTER中
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(QvdFilter.class, "setQvdLogicManager", Object.class)
                    , qvdFilterBean, qvdLogicManager);
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(QvdContextReadyListener.class, "setQvdLogicManager", Object.class)
                    , qvdContextReadyListener, qvdLogicManager);

            //立刻执行配置bean逻辑，将bean注册到上下文中
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(qvdLogicManager.getClass(), "doQvdConfigBeanLogic", ApplicationContext.class)
                    , qvdLogicManager, SpringContextHolder.getApplicationContext());

        } catch (Exception e) {
            logger.error("注册QVD逻辑失败", e);
        }
    }

    /**
     * 注册过滤器逻辑到过滤器管理bean
     *
     * @param className
     * @param qvdLogicManager
     * @throws Exception
     */
    public void registerFilterLogic(String className, Object qvdLogicManager) throws Exception {
        if (className.startsWith("com.jaltenia.security.patch.filter.logic")) {
            // The parameter type for register is taken from the patch loader: an interface of the
            // same name from another loader would be a different Class, and the method lookup
            // would not match. newInstance needs an accessible no-arg constructor.
            Class clazz = targetLibClassLoader.loadClass(className);
            Object logic = clazz.newInstance();
            //解决反射调用方法跨类加载器失败问题
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(qvdLogicManager.getClass(), "register",
                            targetLibClassLoader.loadClass("com.jaltenia.security.patch.qvd.IQvdFilterLogic"))
                    , qvdLogicManager, logic);
        }
    }

    /**
     * 注册配置bean逻辑到过滤器管理bean
     *
     * @param className
     * @param qvdLogicManager
     * @throws Exception
     */
    public void registerBeanConfigLogic(String className, Object qvdLogicManager) throws Exception {
        if (className.startsWith("com.jaltenia.security.patch.config.logic")) {
            // Same flow as registerFilterLogic, but for config-bean logic classes and their
            // interface.
            Class clazz = targetLibClassLoader.loadClass(className);
            Object logic = clazz.newInstance();
            //解决反射调用方法跨类加载器失败问题
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(qvdLogicManager.getClass(), "register",
                            targetLibClassLoader.loadClass("com.jaltenia.security.patch.qvd.IQvdConfigBeanLogic"))
                    , qvdLogicManager, logic);
        }
    }

    /**
     * 注册spring启动完成监听处理类到过滤器管理bean
     *
     * @param className
     * @param qvdLogicManager
     * @throws Exception
     */
    public void registerContextReady(String className, Object qvdLogicManager) throws Exception {
        if (className.startsWith("com.jaltenia.security.patch.ready.logic")) {
            // Same flow as registerFilterLogic, but for context-ready logic classes and their
            // interface.
            Class clazz = targetLibClassLoader.loadClass(className);
            Object logic = clazz.newInstance();
            //解决反射调用方法跨类加载器失败问题
            ReflectionUtils.invokeMethod(
                    ReflectionUtils.findMethod(qvdLogicManager.getClass(), "register",
                            targetLibClassLoader.loadClass("com.jaltenia.security.patch.qvd.IQvdContextReadyLogic"))
                    , qvdLogicManager, logic);
        }
    }

    /**
     * 读取security-patch的版本号并设置到逻辑管理器
     *
     * @param className
     * @param qvdLogicManager
     * @throws ClassNotFoundException
     */
    private void refreshSecurityPatchVersion(String className, Object qvdLogicManager) throws ClassNotFoundException {
        // A prefix test on the full name, so nested classes whose names start with this one also
        // reach the field scan.
        if(className.startsWith("com.jaltenia.security.patch.SecurityPatchVersion")) {
        	Class clazz = targetLibClassLoader.loadClass(className);
        	// getFields returns public fields only, including inherited ones; VERSION is read with
        	// a null target, so it is taken as a static value, and the loop stops after the first
        	// match.
        	Field[] fields = clazz.getFields();
        	for(Field field : fields) {
        		if("VERSION".equals(field.getName())) {
        			try {
        				String version = field.get(null).toString();
        				ReflectionUtils.invokeMethod(
        						ReflectionUtils.findMethod(qvdLogicManager.getClass(), "setSecurityPatchVersion", String.class)
        						, qvdLogicManager, version);
        				logger.info("安全类库管理器收到security-patch的版本号：{}",version);
        				break;
        			} catch (IllegalAccessException e) {
        				logger.error("解析属性报错，系统未能检测到security-patch的版本！");
        			}
        		}
        	}
        }
    }
    /**
     * 获取加载的二方包对应的classloader对象
     *
     * @return
     */
    public SecurityLibClassLoader getTargetLibClassLoader() {
        // Null before the first reload, and again after a reload that found no jar or failed.
        return targetLibClassLoader;
    }

    /**
     * 当前注册的安全类库管理器
     *
     * @return
     */
    public Object getQvdLogicManager() {
        // Null until registerQVDLogic has created a manager.
        return qvdLogicManager;
    }

    private static byte[] readAllBytes(InputStream inputStream) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1, writing only the nRead
        // bytes of each chunk so short reads are handled.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }


}
