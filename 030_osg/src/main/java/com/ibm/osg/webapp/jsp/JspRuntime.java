/*
 * Reads and writes bean properties for JSP pages through reflection. Getters are found by a "get"
 * or "is" prefix and setters by a "set" prefix on the capitalised property name. The request-based
 * setter picks a parameter and value, then hands them to internalJspBeanSetProperty. That method
 * takes the property type from the getter's return type, finds the setter with exactly that
 * parameter type, and converts the string, or for arrays every request value, to that type. The
 * typed overloads skip conversion, and several static Class fields are filled lazily and shared by
 * all calls.
 */
package com.ibm.osg.webapp.jsp;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class JspRuntime {
	
	// Bean property get/set support	
	public static Object jspBeanGetProperty(Object bean, String propertyName) 
            throws JspException, NoSuchMethodException {
        // A null bean throws NullPointerException here, before any lookup; a missing getter
        // propagates as NoSuchMethodException rather than JspException.
        Method readMethod =  getReadMethod(bean.getClass(), propertyName);
        
        try {
            // Access and invocation failures are wrapped in JspException, so exceptions thrown by
            // the getter itself reach the caller as the wrapped cause.
            return readMethod.invoke(bean);
        } catch (IllegalAccessException ex) {
            throw new JspException(ex);
        } catch (InvocationTargetException ex) {
            throw new JspException(ex);
        }
    }
	
	/**
	 * Takes one of three paths: "*" copies every matching request parameter, a null value reads
	 * the named request parameter, and a non-null value is converted and written directly.
	 */
	public static void jspBeanSetProperty(HttpServletRequest request, Object bean, 
            String propertyName, String parameter, String value) 
            throws JspException, NoSuchMethodException {
        if (bean == null || propertyName == null)
            throw new IllegalArgumentException();

        // Example: property "age" with no parameter name reads request parameter "age"; a value
        // "42" then reaches setAge(int) as 42.
        if (parameter == null)
            parameter = propertyName;  // Default parameter name        

        if (value == null) {
            // Each request parameter with a non-empty value is written to the property of the same
            // name; parameters without a matching getter or setter are skipped, but conversion
            // failures still escape as JspException.
            if (propertyName.equals("*")) {
                Enumeration r = request.getParameterNames();
                while (r.hasMoreElements()) {
                    String param = (String) r.nextElement();
                    String v = request.getParameter(param);
                    if (v != null && !v.equals("")) {
                        try {
                            internalJspBeanSetProperty(request, bean, param, param, v);
                        } catch (NoSuchMethodException e) {
                            // ignore exception for property name '*'
                        }
                    }
                }
            } else {
                String paramValue = request.getParameter(parameter);
                // An absent parameter leaves the property untouched rather than clearing it.
                if (paramValue != null)
                    internalJspBeanSetProperty(request, bean, propertyName, parameter, paramValue);
            }
        } else {
            internalJspBeanSetProperty(request, bean, propertyName, parameter, value);
        }
    }
	
	/**
	 * The setter must take exactly the primitive type; the boxed argument is unboxed by
	 * reflection. Because the catch takes every Exception, a missing setter also reaches the
	 * caller as JspException.
	 */
	public static void jspBeanSetProperty(Object bean, String propertyName, boolean value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, boolean.class).invoke(bean, new Boolean(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        } 
    }
	
	public static void jspBeanSetProperty(Object bean, String propertyName, byte value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, byte.class).invoke(bean, new Byte(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }
	
	public static void jspBeanSetProperty(Object bean, String propertyName, char value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, char.class).invoke(bean, new Character(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }
	
	public static void jspBeanSetProperty(Object bean, String propertyName, double value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, double.class).invoke(bean, new Double(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }

	public static void jspBeanSetProperty(Object bean, String propertyName, float value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, float.class).invoke(bean, new Float(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }

	public static void jspBeanSetProperty(Object bean, String propertyName, int value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, int.class).invoke(bean, new Integer(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }

	public static void jspBeanSetProperty(Object bean, String propertyName, long value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, long.class).invoke(bean, new Long(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }
	
	public static void jspBeanSetProperty(Object bean, String propertyName, short value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, short.class).invoke(bean, new Short(value));
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }
	
    /**
     * The setter is matched against the value's runtime class exactly, so a String value does not
     * find setFoo(Object). A null value fails on getClass() inside the try and surfaces as
     * JspException.
     */
    public static void jspBeanSetProperty(Object bean, String propertyName, Object value) 
            throws JspException, NoSuchMethodException {
        try {
            getWriteMethod(bean.getClass(), propertyName, value.getClass()).invoke(bean, value);
        } catch (Exception ex) {
            throw new JspException(ex);
        }
    }
    
    /**
     * Wrapper, String and File classes resolved on first use by the comparisons below; each
     * assignment stores the result of classForName for a fixed name.
     */
    private static Class integerClass, byteClass, booleanClass, shortClass, longClass, doubleClass,
			floatClass, characterClass, stringClass, fileClass;
    
	private static void internalJspBeanSetProperty(HttpServletRequest request, Object bean, 
            String propertyName, String parameter, String value) throws JspException, NoSuchMethodException {
        // The type comes from the getter, so a property with a setter but no getter fails here
        // with NoSuchMethodException.
        Class propertyType = getPropertyType(bean.getClass(), propertyName);
        // Must follow the type lookup: the setter is required to accept exactly the getter's
        // return type.
        Method writeMethod = getWriteMethod(bean.getClass(), propertyName, propertyType);
  
        if (propertyType.isArray()) {
        	Class componentType = propertyType.getComponentType();
        	// Array values come from the request parameter (by default named after the property);
        	// value is not used here.
        	String[] values = request.getParameterValues(parameter);
        	
        	// If the request lacks the parameter, values is null and the length access throws,
        	// which the catch below wraps in JspException.
        	try {
	            // First call: integerClass is null, so the class is resolved and stored; later
	            // calls reuse the stored value.
	            if (componentType.equals((integerClass == null) ?
					(integerClass = classForName("java.lang.Integer")) : integerClass)) {
	            	Integer[] data = new Integer[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Integer(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((byteClass == null) ?
					(byteClass = classForName("java.lang.Byte")) : byteClass)) {
	            	Byte[] data = new Byte[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Byte(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((booleanClass == null) ?
					(booleanClass = classForName("java.lang.Boolean")) : booleanClass)) {
	            	Boolean[] data = new Boolean[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Boolean(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((shortClass == null) ?
					(shortClass = classForName("java.lang.Short")) : shortClass)) {
	            	Short[] data = new Short[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Short(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((longClass == null) ?
					(longClass = classForName("java.lang.Long")) : longClass)) {
	            	Long[] data = new Long[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Long(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((doubleClass == null) ?
					(doubleClass = classForName("java.lang.Double")) : doubleClass)) {
	            	Double[] data = new Double[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Double(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((floatClass == null) ?
				(floatClass = classForName("java.lang.Float")) : floatClass)) {
	            	Float[] data = new Float[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Float(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals((characterClass == null) ?
				(characterClass = classForName("java.lang.Character")) : characterClass)) {
	            	Character[] data = new Character[values.length];
	            	// An empty parameter value makes charAt(0) throw
	            	// StringIndexOutOfBoundsException, wrapped as JspException.
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = new Character(values[i].charAt(0));
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(int.class)) {
	            	int[] data = new int[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Integer.parseInt(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(byte.class)) {
	            	byte[] data = new byte[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Byte.parseByte(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(boolean.class)) {
	                boolean[] data = new boolean[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Boolean.valueOf(values[i]).booleanValue();
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(short.class)) {
	            	short[] data = new short[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Short.parseShort(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(long.class)) {
	            	long[] data = new long[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Long.parseLong(values[i]);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(double.class)) {
	            	double[] data = new double[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Double.valueOf(values[i]).doubleValue();
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(float.class)) {
	            	float[] data = new float[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = Float.valueOf(values[i]).floatValue();
	                writeMethod.invoke(bean, new Object[] { data });
	            } else if (componentType.equals(char.class)) {
	            	char[] data = new char[values.length];
	            	for (int i = 0; i < values.length; i++)
	            		data[i] = values[i].charAt(0);
	                writeMethod.invoke(bean, new Object[] { data });
	            } else {
	            	// This exception is thrown inside the try, so the caller receives it wrapped
	            	// in a second JspException.
	            	throw new JspException("Unknown type for bean property: " + 
	            			propertyName + " of type: " + componentType.getName());	            	
	            }
        	} catch (Exception ex) {
	            throw new JspException(ex);
	        } 
        } else {
		    try {
		        Object data = null;
		        // Wrapper and primitive types share each branch because invoke unboxes the wrapper
		        // object for a primitive setter.
		        if (propertyType.equals((booleanClass == null) ?
					(booleanClass = classForName("java.lang.Boolean")) : booleanClass) || 
					propertyType.equals(boolean.class)) {
		            String stringValue = new String("false");

		            // Example: "On" or "TRUE" give true; "yes", "1" or "" give false.
		            if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true"))
		                stringValue = "true";

		            data = new Boolean(stringValue);
		        } else if (propertyType.equals((byteClass == null) ?
					(byteClass = classForName("java.lang.Byte")) : byteClass) || 
					propertyType.equals(byte.class)) {
		            data = new Byte(value);
		        } else if (propertyType.equals((characterClass == null) ?
					(characterClass = classForName("java.lang.Character")) : characterClass) || 
					propertyType.equals(char.class)) {
		            // An empty string yields null, which a char setter rejects during invoke; the
		            // resulting IllegalArgumentException is wrapped in JspException.
		            data = (value.length() > 0) ? new Character(value.charAt(0)) : null;
		        } else if (propertyType.equals((shortClass == null) ?
					(shortClass = classForName("java.lang.Short")) : shortClass) || 
					propertyType.equals(short.class)) {
		            // Unparseable text, such as "12a", throws NumberFormatException, which the
		            // catch below wraps; the same holds for the other numeric branches.
		            data = new Short(value);
		        } else if (propertyType.equals((integerClass == null) ?
					(integerClass = classForName("java.lang.Integer")) : integerClass) || 
					propertyType.equals(int.class)) {
		            data = new Integer(value);
		        } else if (propertyType.equals((floatClass == null) ?
					(floatClass = classForName("java.lang.Float")) : floatClass) || 
					propertyType.equals(float.class)) {
		            data = new Float(value);
		        } else if (propertyType.equals((longClass == null) ?
					(longClass = classForName("java.lang.Long")) : longClass) || propertyType.equals(long.class)) {
		            data = new Long(value);
		        } else if (propertyType.equals((doubleClass == null) ?
					(doubleClass = classForName("java.lang.Double")) : doubleClass) || 
					propertyType.equals(double.class)) {
		            data = new Double(value);
		        } else if (propertyType.equals((stringClass == null) ?
					(stringClass = classForName("java.lang.String")) : stringClass)) {
		            data = value;
		        } else if (propertyType.equals((fileClass == null) ?
					(fileClass = classForName("java.io.File")) : fileClass)) {
		            data = new File(value);
			    } else if (propertyType.getName().equals("java.lang.Object")) {
			    	data = value;
		        } else {
		            // Any other type, such as a custom bean or a collection, is rejected, so such
		            // properties cannot be set from request text.
		            throw new JspException("Unknown type for bean property: " + 
		            		propertyName + " of type: " + propertyType.getName());
		        }
		        
		        // Single-argument invoke: data is passed as the one parameter, including null from
		        // the char branch.
		        writeMethod.invoke(bean, data);
		    } catch (Exception ex) {
		        // Errors from classForName are not Exceptions and so pass through this catch
		        // unwrapped.
		        throw new JspException(ex);
		    }
        }
    }

	// Utility method
	private static String capFirstChar(String name) {
        // Example: "name" becomes "Name", giving "setName" and "getName"; an empty name yields the
        // bare prefixes "set", "get" and "is".
        if (name.length() > 0)
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        else
            return name;
    }
    
    private static Method getWriteMethod(Class beanClass, String propertyName, Class argType) 
            throws NoSuchMethodException {
        Class[] parameterTypes = { argType };

        // getMethod finds only public methods, inherited ones included, with this exact parameter
        // type; widening or boxing is not considered.
        return beanClass.getMethod("set" + capFirstChar(propertyName), parameterTypes);
    }

    private static Method getReadMethod(Class beanClass, String propertyName) 
            throws NoSuchMethodException {
        try {
            // "get" is tried first; "is" is tried for any property type, not only boolean ones.
            return beanClass.getMethod("get" + capFirstChar(propertyName));
        } catch (NoSuchMethodException ex) {
            return beanClass.getMethod("is" + capFirstChar(propertyName));
        }
    }

    private static Class getPropertyType(Class beanClass, String propertyName) 
            throws NoSuchMethodException {

        Method readMethod = getReadMethod(beanClass, propertyName);
        // For an "is" getter returning boolean, the property type is boolean.class and the boolean
        // branches apply.
        return readMethod.getReturnType();
    }
	
	static Class classForName(String name) {
		try {
			// Resolves through the class loader that loaded JspRuntime.
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			// A missing class becomes NoClassDefFoundError, an Error, so callers' catch
			// (Exception) blocks do not intercept it.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
