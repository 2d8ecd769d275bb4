/*
 * Interception metadata for an EJB component that also records which kind of bean it is
 * (stateless, stateful or message-driven).
 */
package org.springframework.jee.ejb;

import java.util.Map;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.intercept.InterceptionMetadata;

public class EjbMetadata extends InterceptionMetadata
{    
    /**
     * Final and set only in the constructor, so the bean kind never changes for this metadata.
     */
    private final BeanType beanType;
    
    public EjbMetadata(DeploymentUnitMetadata dum, String name, Class<?> componentClass, BeanType beanType)
    {
        super(dum, name,componentClass);
        this.beanType = beanType;
    }

    public BeanType getBeanType()
    {
        return beanType;
    }
    
    @Override
    protected void addComponentContractInterceptors(ProxyFactory pf, Object bean, Map<Class, Object> interceptorInstancesForClass)
    {
    	throw new UnsupportedOperationException("Should add EJB decoration");
    }
}
