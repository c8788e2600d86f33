/*
 * Releases a static single-count latch on the first context refresh, so code holding getLatch()
 * can await() until the context is ready; later refreshes leave the count at zero.
 */
package com.jaltenia.security.patch.loader.listener;

import java.util.concurrent.CountDownLatch;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class ContextRefreshedListener implements ApplicationListener<ContextRefreshedEvent> {
    
    private static final CountDownLatch latch = new CountDownLatch(1);
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        latch.countDown();
        System.out.println("Application context initialized or refreshed.");
    }

    public static CountDownLatch getLatch() {
        return latch;
    }
}
