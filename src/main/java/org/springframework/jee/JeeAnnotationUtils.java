package org.springframework.jee;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Static helpers that resolve annotations across class hierarchies, following the member and class
 * rules described on each method.
 */
public abstract class JeeAnnotationUtils {


    /**
     * The cast is sound because the loop returns an annotation only when its type is exactly
     * annotationClass.
     */
    @SuppressWarnings("unchecked")
	private static <A extends Annotation> A searchAnnotation(Annotation[] annotations, Class<A> annotationClass) {
        for (Annotation annotation : annotations) {
            // Exact type match: an annotation whose type is a subtype of annotationClass is not
            // returned.
            if (annotation.annotationType() == annotationClass)
                return (A) annotation;
        }
        // Null when no annotation in the array matches, including when the array is empty.
        return null;
    }

    /**
	 * Get to the annotation for the member given, taking the class-level annotation of <code>enclosingClass</code> into
	 * account. The following rules are applied:
	 * <ul>
	 * <li>A member-level annotation will be returned as the annotation for the member.</li>
	 * <li>If there is no member-level annotation and the enclosing class has a class-level annotation, that one is used.</li>
	 * <li>If a member-level annotation is not specified, but another field or method of the enclosing class carries it, then
	 * the class-level annotation is overridden and <code>null</code> is returned.</li>
	 * </ul>
	 * 
	 * @param <A>
	 *            The annotation type to find.
	 * @param annotationClass
	 *            The class of the annotation.
	 * @param enclosingClass
	 *            The class of the member passed in.
	 * @param member
	 *            A method or field.
	 * @return the annotation for the member with inheritance considerations.
	 */
	public static <A extends Annotation> A findInheritedMemberAnnotation(Class<A> annotationClass, Class enclosingClass,
			AccessibleObject member) {
        // A member-level annotation always wins, so the class-level checks below run only when the
        // member has none.
        A annotation = member.getAnnotation(annotationClass);
        if (annotation == null) {
            // Only annotations declared directly on enclosingClass count; a class annotation on a
            // superclass is not picked up here.
            A classAnnotation = searchAnnotation(enclosingClass.getDeclaredAnnotations(), annotationClass);
            if (classAnnotation != null) {
                // Check to ensure we're not overriding the member
                for (Field field : enclosingClass.getDeclaredFields()) {
                    if (field.isAnnotationPresent(annotationClass))
                        return null;
                }
                for (Method method : enclosingClass.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(annotationClass))
                        return null;
                }
                
                annotation = classAnnotation;
            }
        }
        return annotation;
    }

	/**
	 * Finds the annotation represented by <code>annotationClass</code>, defined for the field named <code>fieldName</code>
	 * of <code>targetClass</code> or one of its superclasses. If no annotation is found, this method will return
	 * <code>null</code>.
	 * 
	 * <p>
	 * The field found nearest the bottom of the super type hierarchy is used.
	 * 
	 * @param annotationClass
	 *            The type of annotation to find.
	 * @param targetClass
	 *            The bean class.
	 * @param fieldName
	 *            The name of the field for which to find the annotation.
	 * @param fieldType
	 *            The required type of the field.
	 * @return The annotation for the field after following inheritance rules.
	 */
	public static <A extends Annotation> A findFieldAnnotation(Class<A> annotationClass, Class targetClass, String fieldName,
			Class fieldType) {
        Field field = null;
        // Walks from targetClass upwards and stops at the first class whose field with this name
        // has exactly fieldType. Object is never searched.
        do {
            try {
                Field localField = targetClass.getDeclaredField(fieldName);
                // A field whose type differs is skipped and the search goes on to the superclass.
                // A null fieldType never matches, so the result is then null.
                if (localField != null && fieldType != null && localField.getType() == fieldType)
                    field = localField;
            } catch (NoSuchFieldException e) {
            }
            targetClass = targetClass.getSuperclass();
        } while (field == null && targetClass != null && targetClass != Object.class);

        A annotation = null;
        if (field != null) {
            // The declaring class, not the bean class, decides the class-level fallback.
            annotation = JeeAnnotationUtils.findInheritedMemberAnnotation(annotationClass, field.getDeclaringClass(), field);
        }
        return annotation;
    }

	/**
	 * Finds the annotation given by name represented by <code>annotation</code>, and defined for the given setter method.
	 * 
	 * This method follows annotation inheritance rules such that annotations for a setter method found nearer the bottom of the
	 * super type hierarchy will override any and all annotations that match on the same field attribute declared further up.
	 * 
	 * @param annotationClass
	 *            The type of annotation to find.
	 * @param targetClass
	 *            The bean class.
	 * @param methodName
	 *            The method name
	 * @param parameterTypes
	 *            The method param types
	 * @return The method annotation.
	 */
	public static <A extends Annotation> A findMethodAnnotation(Class<A> annotationClass, Class targetClass, String methodName,
			Class... parameterTypes) {
        // A null parameterTypes array is treated as a lookup for a no-argument method.
        Class[] paramTypes = parameterTypes == null ? new Class[0] : parameterTypes;
        Method method = null;

        do {
            try {
                // targetClass moves up only when the lookup fails, so after the loop it is the
                // class that declares the method.
                method = targetClass.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                targetClass = targetClass.getSuperclass();
            }
        } while (method == null && targetClass != null && targetClass != Object.class);

        A annotation = null;

        if (method != null)
            annotation = JeeAnnotationUtils.findInheritedMemberAnnotation(annotationClass, targetClass, method);
        return annotation;
    }

	/**
	 * Finds the annotation for the method without parameters named <code>methodName</code>.
	 */
	public static <A extends Annotation> A findMethodAnnotation(Class<A> annotationClass, Class targetClass, String methodName) {
        // The cast selects the varargs overload with a null array, which is then treated as no
        // parameters.
        return findMethodAnnotation(annotationClass, targetClass, methodName, (Class[]) null);
    }

    /**
	 * Finds the annotation given by name represented by <code>annotation</code>, and defined for the given setter method and the
	 * following annotation inheritance rules as defined by the J2EE specification:
	 * <p/>
	 * Interceptor bindings follow the normal rules of Java[TM] language metadata inheritance, e.g. class-level annotations are
	 * inherited by subclasses, annotations on superclass methods are inherited by the overriding methods. If different
	 * interceptors are explicitly bound at different levels, e.g. a method in a subclass and a method in a superclass, the
	 * interceptors bound at the subclass are used. A method that is overloaded further down in the class hierarchy (subclass)
	 * shadows the method defined further up in the class hierarchy (superclass) and no method signature inheritance occurs.
	 * 
	 * This method follows annotation inheritance rules such that annotations for a setter method found nearer the bottom of the
	 * super type hierarchy will override any and all annotations that match on the same field attribute declared further up.
	 * 
	 * @param annotationClass
	 *            The type of annotation to find.
	 * @param method
	 *            The member method of the bean class
	 * @param beanClass
	 *            The bean class.
	 * @return The method annotation.
	 */
	public static <A extends Annotation> A findMethodAnnotation(Class<A> annotationClass, Method method, Class beanClass) {

        // Guards against a non-annotation class object being passed where the generic signature
        // cannot enforce it.
        if (!annotationClass.isAnnotation()) {
            throw new IllegalArgumentException(annotationClass + " is not an annotation");
        }

        A annotation = method.getAnnotation(annotationClass);

        // search for method annotation in the superclass
        Class superclass = beanClass;

        // The search starts at the superclass of beanClass, not at the declaring class of method.
        // It goes upwards until an annotation is found or Object is reached.
        while (annotation == null) {

            // get the method in the superclass that is overridden by the method
            // passed in
            superclass = superclass.getSuperclass();

            if (superclass == null || superclass.equals(Object.class)) {
                break; // top most of class hierarchy
            }

            try {
                // Matches by name and exact parameter types, so an overload with other parameter
                // types does not supply an annotation. method is reassigned, so the next level
                // searches with the superclass method.
                method = superclass.getDeclaredMethod(method.getName(), method.getParameterTypes());
                annotation = method.getAnnotation(annotationClass);
            } catch (NoSuchMethodException ex) {
                // no method in this superclass
                // go up the class hiearchy
            }

        }

        return annotation;

    }

    /**
	 * Finds methods that are annotated with given annotation type.
	 */
    public static List<Method> findAnnotatedMethods(Class clazz, final Class<? extends Annotation> annotationType) {
        final List<Method> found = new ArrayList<Method>();
        // A null class gives an empty, modifiable list rather than an error.
        if (clazz == null) {
            return found;
        }
        // ReflectionUtils.doWithMethods visits superclass methods as well, so annotated inherited
        // methods are included.
        ReflectionUtils.doWithMethods(clazz, new ReflectionUtils.MethodCallback() {
            public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
                if (m.isAnnotationPresent(annotationType)) {
                    found.add(m);
                }
            }
        });

        return found;
    }

    /**
     * Like the overload above, but keeps only methods whose parameter types equal argTypes. Each
     * non-private signature is returned once, as the first one visited.
     */
    public static List<Method> findAnnotatedMethods(Class clazz, final Class<? extends Annotation> annotationType,
            final Class... argTypes) {
        final List<Method> found = new ArrayList<Method>();
        if (clazz == null) {
            return found;
        }

        final Set<String> overrides = new HashSet<String>();
        ReflectionUtils.doWithMethods(clazz, new ReflectionUtils.MethodCallback() {
            @Override
            public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
                if (m.isAnnotationPresent(annotationType) && ObjectUtils.nullSafeEquals(argTypes, m.getParameterTypes())) {

                    int modifiers = m.getModifiers();

                    // Private methods cannot override one another, so each one is kept even when
                    // its name and parameters repeat.
                    if (Modifier.isPrivate(modifiers)) {
                        found.add(m);
                    } else {
                        // Key built from the name and parameter type names, e.g.
                        // "handle(java.lang.String, ". Return types are not part of the key.
                        String signature = m.getName() + "(";
                        for (Class param : m.getParameterTypes()) {
                            signature += param.getName() + ", ";
                        }

                        if (!overrides.contains(signature)) {
                            found.add(m);
                            overrides.add(signature);
                        }
                    }
                }
            }
        });

        return found;
    }

    /**
	 * Finds first method that is annotated with given annotation type with given argument types.
	 * 
	 * Returns first method found. Can search super-classes.
	 */
    public static Method findFirstAnnotatedMethod(Class clazz, final Class<? extends Annotation> annotationType,
            final Class... argTypes) {

        Class targetClass = clazz;

        // Unlike findAnnotatedMethods, this reads only declared methods level by level and returns
        // the first match, searching a subclass before its superclasses.
        do {
            Method[] methods = targetClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                // ObjectUtils.nullSafeEquals compares arrays by content. A no-argument call passes
                // an empty array, which matches only parameterless methods.
                if (m.isAnnotationPresent(annotationType) && ObjectUtils.nullSafeEquals(argTypes, m.getParameterTypes())) {
                    return m;
                }
            }

            targetClass = targetClass.getSuperclass();

        } while (targetClass != null && targetClass != Object.class);

        return null;
    }

    /**
     * Parameter list of an interceptor method: a single InvocationContext.
     */
    public static final Class[] AROUND_INVOKE_METHOD_PARAM = new Class[] { InvocationContext.class };

    public static Method findAroundInvokeMethod(Class clazz) {
        return findFirstAnnotatedMethod(clazz, AroundInvoke.class, AROUND_INVOKE_METHOD_PARAM);
    }

}
