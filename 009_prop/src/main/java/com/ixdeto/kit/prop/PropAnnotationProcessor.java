/*
 * Wires dynamic property support into each Spring bean before its init callbacks run. It scans the
 * bean's declared fields for @DynamicPropValue, then registers an accessor for each one and
 * refreshes it. It scans declared methods for @PropOnChange and registers a callback that calls
 * the method by reflection. Both registrations in PropConstants use a key made of the bean's class
 * name, "@" and its hashCode. Beans that implement PropPatternProcessor are also added to
 * PropConstants. The after-initialization hook returns the bean unchanged.
 */
package com.ixdeto.kit.prop;

import com.google.common.base.Preconditions;
import com.ixdeto.kit.prop.annotation.DynamicPropAccessor;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;
import com.ixdeto.kit.prop.annotation.PropOnChange;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public class PropAnnotationProcessor implements BeanPostProcessor, PriorityOrdered {
    private static final Logger log = LoggerFactory.getLogger(PropAnnotationProcessor.class);

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // getClass gives the runtime class, and getDeclaredFields and getDeclaredMethods leave out
        // inherited members, so annotations on superclass members are not processed.
        Class clazz = bean.getClass();
        processFields(bean,clazz.getDeclaredFields());
        processMethods(bean,clazz.getDeclaredMethods());
        processPatternProcessor(bean);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    //按最小优先级启动
    @Override
    public int getOrder() {
        return PriorityOrdered.LOWEST_PRECEDENCE;
    }

    private void processFields(Object bean, Field[] declaredFields) {
        for(Field field : declaredFields) {
            processDynamicPropValueAnn(bean,field);
        }

    }

    private void processDynamicPropValueAnn( Object bean, Field field) {
        DynamicPropValue annotation = AnnotationUtils.getAnnotation(field,DynamicPropValue.class);
        if(annotation == null) {
            return;
        }
        String propName = annotation.value();
        // Makes private fields reachable by reflection for the accessor.
        ReflectionUtils.makeAccessible(field);

        DynamicPropAccessor propAccessor = new DynamicPropAccessor(propName, bean, field);
        // The key joins class name and hashCode; for example, a bean of class com.x.Foo with
        // hashCode 42 is keyed "com.x.Foo@42".
        PropConstants.registerPropAccessor(bean.getClass().getName() + "@" + bean.hashCode(), propName, propAccessor);
        // Runs here, in the before-initialization hook, so the refresh happens before the bean's
        // own init methods.
        propAccessor.refreshValue();
    }

    private void processMethods(Object bean, Method[] declaredMethods) {
        for(Method method : declaredMethods) {
            // findAnnotation also searches methods that this one overrides, unlike the
            // getAnnotation lookup used for fields.
            PropOnChange annotation = AnnotationUtils.findAnnotation(method, PropOnChange.class);
            if(annotation == null) {
                continue;
            }

            //对annotation方法的参数进行一些合理性检测
            Class<?>[] parameterTypes = method.getParameterTypes();
            // The count is checked first so that reading parameterTypes[0] below cannot go out of
            // bounds; a failed check throws IllegalArgumentException out of the post-processor.
            Preconditions.checkArgument(parameterTypes.length == 1,
                    "Invalid number of parameters: %s for method: %s, should be 1", parameterTypes.length, method);
            Preconditions.checkArgument(PropChange.class.isAssignableFrom(parameterTypes[0]),
                    "Invalid parameter type: %s for method: %s, should be ConfigChangeEvent", parameterTypes[0], method);

            String propName = annotation.value();
            log.info("%%%% 扫描到@PropOnChange注解 PropName: " + propName + " Class: " + bean.getClass().getName() +" Method: "+ method.getName());
            ReflectionUtils.makeAccessible(method);

            // Uses the same key format as the field registration, so the accessors and callbacks
            // of one bean share a key.
            String beanId = bean.getClass().getName() + "@" + bean.hashCode();
            PropConstants.addPropChangeCallback(beanId, propName, new PropChangeCallback() {
                @Override
                public void onChange(PropChange propChange) {
                    // The anonymous class captures this bean and method; ReflectionUtils rethrows
                    // any exception from the call as unchecked.
                    ReflectionUtils.invokeMethod(method, bean, propChange);
                }
            });
        }
    }


    private void processPatternProcessor(Object bean) {
        if(bean instanceof PropPatternProcessor){

            PropConstants.addPatternProcessor((PropPatternProcessor)bean);

        }
    }

}
