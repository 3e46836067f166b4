/*
 * Copies values between JavaBeans, maps and other beans by reflection, and calls one- or
 * two-argument methods by name. The map converters scan public methods whose names start with get
 * or set and derive a key by lower-casing the fourth character. They can rename that key through a
 * Properties keymap, and a property with no keymap entry is skipped. Setters are reached through
 * callMethod, which tries an exact parameter-type match first and then any assignable
 * one-parameter overload. Map2Bean also treats dotted keys as paths into nested beans through
 * setNestedProperty, creating an absent nested bean when its setter is public.
 */
package gaf3.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.FatalBeanException;
import org.springframework.lang.Nullable;
import org.springframework.util.ClassUtils;

public class DataBeanHelper {
	
	/**
	 * Receives debug messages for skipped getters and failed method lookups, and warnings for
	 * failed nested assignments.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DataBeanHelper.class);
	
	// direction == false: keymap maps destination keys to bean property names
	public static void Bean2Map(Object source, @SuppressWarnings("rawtypes") Map destination, Properties keymap, boolean direction)
	{
		// With direction true the keymap is read as bean property name to map key, and the call
		// goes to the three-argument form.
		if (direction)
		{
			Bean2Map(source, destination, keymap);
		}
		else {
			// propertyNames also yields keys from the Properties defaults chain. Each value is
			// read through getBeanValue. Null results are left out of the map, and a missing
			// getter or failing call only logs at debug level, so the remaining entries are still
			// copied.
			Enumeration<?> en = keymap.propertyNames();
			while (en.hasMoreElements())
			{
				String name = (String) en.nextElement();
				String newName = keymap.getProperty(name);										
				try {
					Object value = getBeanValue(source, newName);
					if (value != null)
						destination.put(name, value);				
				}
				catch (Exception ex)
				{
					LOG.debug(ex.toString());
				}			
			}
		}
	}
	
	/**
	 * Copies every non-null getter result into the map. Example: getUserName gives key userName.
	 * With a keymap entry userName=name the key becomes name, and when a keymap is given, any
	 * getter without an entry is skipped.
	 */
	public static void Bean2Map(Object source, @SuppressWarnings("rawtypes") Map destination, Properties keymap)
	{
		String    methodName = null;
		Method[]  methods = source.getClass().getMethods();
		
		for(Method method:methods){
			try{
				methodName = method.getName();
				// The length test ignores a bare get(). getClass yields key class, which the check
				// below excludes unless the keymap renames it.
				if (methodName.length() >= 4 && methodName.substring(0, 3).equals("get"))
				{
					String key = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
					if (keymap != null)
					{
						String newkey = keymap.getProperty(key);
						if (newkey == null)
							continue;
						key = newkey;
					}
					
					if (!"class".equals(key)) {
						// Getters that take parameters also pass the name test. Invoking them with
						// no arguments throws, and the catch logs the error and moves on to the
						// next method.
						Object obj = method.invoke(source, new Object[0]);
						if (obj != null)
						{					
							destination.put(key, obj);
						}
					}
				}
			}catch(Exception ex){
				// methodName is declared outside the loop so that the catch can log which accessor
				// failed.
				LOG.debug(ex.toString());
				LOG.debug(methodName);
			}
		}
	}
	
	public static void Bean2Map(Object source, @SuppressWarnings("rawtypes") Map destination)
	{
		Bean2Map(source, destination, null);
	}
	

	/**
	 * Works like Bean2Map but converts each value with toString, and it also stores the key with a
	 * null value when the getter returns null, so every matched property appears in the map.
	 */
	public static void Bean2StringMap(Object source, Map<String,String> destination, Properties keymap)
	{
		Method[]  methods = source.getClass().getMethods();
		for(Method method:methods) 
		{				
			try
			{			
				String methodName = method.getName();
				if (methodName.length() >= 4 && methodName.substring(0, 3).equals("get"))
				{
					String key = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
					if (keymap != null)
					{
						String newkey = keymap.getProperty(key);
						if (newkey == null)
							continue;
						key = newkey;
					}
					
					if (!"class".equals(key)) {
						Object obj = method.invoke(source, new Object[0]);
						if (obj != null)
							destination.put(key, obj instanceof String ? (String)obj : obj.toString());
						else
							destination.put(key, null);	
					}
				}
			}
			catch(Exception ex)
			{
				// Failures print a stack trace instead of logging, and the loop continues with the
				// next method.
				ex.printStackTrace();
			}
		}
	}
	
	public static void Bean2StringMap(Object source, Map<String,String> destination)
	{
		Bean2StringMap(source,destination,null);	
	}
	

	// direction == false: keymap maps source keys to bean property names
	public static void Map2Bean(@SuppressWarnings("rawtypes") Map source, Object destination, Properties keymap, boolean direction) throws Exception {
		// With direction true the keymap maps bean property names to map keys. Otherwise non-null
		// map values go to setBeanValue, where a missing setter ends the whole copy with
		// NoSuchMethodException.
		if (direction)
		{
			Map2Bean(source, destination, keymap);
		}
		else
		{
			Enumeration<?> en = keymap.propertyNames();
			while (en.hasMoreElements())
			{
				String name = (String) en.nextElement();
				String newName = keymap.getProperty(name);
				Object value = source.get(name);
				if (value != null)
				{					
					setBeanValue(destination, value, newName);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void Map2Bean(@SuppressWarnings("rawtypes") Map source, Object destination, Properties keymap) throws Exception{
		// For each public setter this derives the property name, optionally renames it through the
		// keymap, and takes the map value under that key. A null or absent value leaves the
		// property untouched.
		Method[] methods = destination.getClass().getMethods();
		
		for(Method method:methods){
			String methodName = method.getName();
			
			if(methodName.length()<4 || !methodName.substring(0, 3).equals("set")){
				continue;
			}						
			
			String key = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
			if (keymap != null)
			{
				String newkey = keymap.getProperty(key);
				if (newkey == null)
				{	
					continue;
				}
					
				key = newkey;
			}												
			
			Object obj = source.get(key);
			Class<?> cls = method.getParameterTypes()[0];
			if (obj != null)
			{
				// The value is assigned directly when it is already an instance of the parameter
				// type.
				if (cls.isInstance(obj))
					method.invoke(destination, new Object[] { obj });
				else
				{
					// A boxed number parameter receives the value's string parsed by that type's
					// valueOf. For example, the map value "42" fills an Integer setter with 42,
					// while an unparsable string passes null.
					if (Number.class.isAssignableFrom(cls))
					{
						method.invoke(destination, new Object[] {tryParse(obj.toString(), (Class<Number>)cls) });
						continue;
					}
					// A nested map given for a non-map parameter becomes a fresh instance of the
					// parameter type, filled recursively; that type needs a no-argument
					// constructor. Any other value is passed as it is, and invoke throws if it
					// does not fit.
					if ((obj instanceof Map<?, ?>) && !Map.class.isAssignableFrom(cls)) {
						Object dest = cls.getDeclaredConstructor().newInstance();						
						Map2Bean((Map<?, ?>) obj, dest);
						
						method.invoke(destination, new Object[] { dest });
						
					}
					else 
						method.invoke(destination, new Object[] { obj });
				}
			}				
		}
		
		// keys with dots address properties of nested beans
		Stream<Map.Entry> stream  = source.entrySet().stream();
		// This pass runs after the flat setters, so a key such as address.city writes into
		// whatever address object the map has just set. Each failure is only logged as a warning.
		stream.filter(e -> isNestedProperty(e.getKey().toString()))
			  .forEach(e -> {
					try {
						setNestedProperty(destination, e.getValue(), e.getKey().toString());
					} catch (Exception exception) {
						LOG.warn("嵌套设置对象属性{}失败：{}", e.getKey(), exception.getMessage());
					}
				});
	}
	
	public static void Map2Bean(@SuppressWarnings("rawtypes") Map source, Object destination) throws Exception {
		Map2Bean(source,destination,null);		
	}
	
	/**
	 * An exact getMethod lookup on the argument's runtime class comes first. If it fails, this
	 * takes the first public one-parameter method of that name, in getMethods order, whose
	 * parameter accepts the argument. A null argument skips the exact lookup and matches any
	 * same-named one-parameter method. Example: an Integer argument finds set(Integer) directly,
	 * or else falls back to set(Number) or set(Object).
	 */
	public static Object callMethod(Object obj, Object param, String methodName) throws Exception
	{		
		Method method = null;
		if (param != null)
		{
			try
			{
				method = obj.getClass().getMethod(methodName, new Class[] {param.getClass()});			
			}
			catch (Exception ex)
			{
				LOG.debug(ex.toString());
			}
			
			if (method != null)
				return method.invoke(obj, new Object[] { param });
		}
		
		
		Method[] methods = obj.getClass().getMethods();
		for(Method item:methods){
			if (!methodName.equals(item.getName()))
				continue;
			if (item.getParameterTypes().length != 1)
				continue;
			if (param != null && !item.getParameterTypes()[0].isAssignableFrom(param.getClass()))
				continue;
			method = item;
			break;
		}	
		
		// When nothing matches, the error is logged and a NoSuchMethodException is thrown naming
		// the class, the method and the argument type.
		if (method == null) {
			String className = obj.getClass().getName();			
			String message = "没有找到要调用的方法：" + className + "." + methodName + "(" + (param == null ? "null" : param.getClass().getName()) + ")"; 
			LOG.error(message);
			throw new NoSuchMethodException(message);
		}			
		
		
		return method.invoke(obj, new Object[]{ param });
	}


	/**
	 * Uses the same exact-then-assignable lookup with two parameters. Both arguments must be
	 * non-null, because their runtime classes are read in the scan as well.
	 */
	public static Object callMethod2(Object obj, Object param,Object param2, String methodName) throws Exception
	{
		Method method = null;
		try
		{
			method = obj.getClass().getMethod(methodName, new Class[] {param.getClass(),param2.getClass()});			
		}
		catch (Exception ex)
		{
			LOG.debug(ex.toString());
		}
		
		if (method != null)
			return method.invoke(obj, new Object[] { param,param2 });
		
		Method[] methods = obj.getClass().getMethods();
		for(Method item:methods){
			if (!methodName.equals(item.getName()))
				continue;
			if (item.getParameterTypes().length != 2)
				continue;
			if (!item.getParameterTypes()[0].isAssignableFrom(param.getClass()))
				continue;
			if (!item.getParameterTypes()[1].isAssignableFrom(param2.getClass()))
				continue;
			method = item;
			break;
		}	
		
		if (method == null) {
			String message = "没有找到要调用的方法：" + obj.getClass().getName() + "." + methodName + "(" + param.getClass().getName() + ")";
			LOG.error(message);
			throw new NoSuchMethodException(message);
		}			
		
		
		return method.invoke(obj, new Object[]{ param,param2 });
	}
	
	/**
	 * Builds the setter name by upper-casing the first character, so name gives setName and x
	 * gives setX, then lets callMethod pick the overload.
	 */
	public static void setBeanValue(Object bean, Object value, String attrName) throws Exception
	{
		String methodName;
		if(attrName.length()>1)
			methodName = "set"+attrName.substring(0,1).toUpperCase()+attrName.substring(1);
		else 
			methodName = "set"+attrName.toUpperCase();
		
		callMethod(bean, value, methodName);	
	}
	
	/**
	 * Uses the same naming rule with get. Only a public no-argument getter is found, and a missing
	 * one makes getMethod throw NoSuchMethodException.
	 */
	public static Object getBeanValue(Object bean, String attrName) throws Exception
	{
		String methodName;
		if(attrName.length()>1)
			methodName = "get"+attrName.substring(0,1).toUpperCase()+attrName.substring(1);
		else 
			methodName = "get"+attrName.toUpperCase();
		
		
		Method method = bean.getClass().getMethod(methodName);
		return method.invoke(bean, new Object[] {});		
	}
	
	/**
	 * The setter name takes an _Indicator suffix and a primitive int parameter, so amount maps to
	 * setAmount_Indicator(int).
	 */
	public static void setBeanValueIndicator(Object bean, int indicator, String attrName) throws Exception
	{
		String methodName;
		if(attrName.length()>1)
			methodName = "set"+attrName.substring(0,1).toUpperCase()+attrName.substring(1) + "_Indicator";
		else 
			methodName = "set"+attrName.toUpperCase() + "_Indicator";
		
		Method method = bean.getClass().getMethod(methodName, new Class[] { Integer.TYPE });
		method.invoke(bean, new Object[]{ Integer.valueOf(indicator)});
	}

	
	public static <T> void Bean2Bean(T source, T destination) {
		Bean2Bean(source, destination, true);
	}

	
	/**
	 * Copies each property that has a public getter declared in a public class and a public
	 * setter. Descriptors come from the source class, so the destination must have the same
	 * accessors. With skipNull true, null source values leave the destination unchanged. A failed
	 * property prints a stack trace and the copy goes on.
	 */
	public static <T> void Bean2Bean(T source, T destination, boolean skipNull)
	{
		 PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(source.getClass());
		 for (PropertyDescriptor pd : pds) {
			 try {
				 Method read = pd.getReadMethod();
				 Method write = pd.getWriteMethod();
				 if (read == null || write == null)
					 continue;
				 
				 if (!(Modifier.isPublic(read.getDeclaringClass().getModifiers()) &&
					   Modifier.isPublic(read.getModifiers())&&
					   Modifier.isPublic(write.getModifiers())))
					 continue;
				 Object value = read.invoke(source);
				 if (skipNull && value == null)
					 continue;
				 write.invoke(destination, new Object[] { value });
			 } catch (Throwable e) {
				e.printStackTrace();
			}
		 }
	}
	
	/**
	 * Parses through the class's static valueOf(String). Null or empty input returns null, and a
	 * failure such as "abc" for Integer prints the trace and returns null.
	 */
	public static <T extends Number> T tryParse(String value, Class<T> cls)
	{
		if (StringUtil.isNullOrEmpty(value))
			return null;
		try {
			Method method = cls.getMethod("valueOf", String.class);
			if (method == null)
				return null;
			return (T)method.invoke(null, new Object[] { value });
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Null source values are skipped by default.
	 */
	public static <T> void Bean2Obj(T source, Object target, @Nullable String... ignoreProperties) {
		Bean2Obj(source, target, true, ignoreProperties);
	}
	
	/**
	 * Iterates the target's setters, skipping names in ignoreProperties. It reads the same-named
	 * source property only when the getter's return type can be assigned to the setter parameter,
	 * and ClassUtils counts primitives and their wrappers as compatible. Non-public declaring
	 * classes are opened with setAccessible. Any failure aborts the copy with FatalBeanException.
	 */
	public static <T> void Bean2Obj(T source, Object target, boolean skipNull, @Nullable String... ignoreProperties) {		
		PropertyDescriptor[] targetPds = BeanUtils.getPropertyDescriptors(target.getClass());
		List<String> ignoreList = (ignoreProperties != null ? Arrays.asList(ignoreProperties) : null);
		
		for (PropertyDescriptor targetPd : targetPds) {
			Method writeMethod = targetPd.getWriteMethod();
			if (writeMethod == null || (ignoreList != null && ignoreList.contains(targetPd.getName())))
				continue;
			
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), targetPd.getName());
			if (sourcePd == null)
				continue;
			
			Method readMethod = sourcePd.getReadMethod();
			if (readMethod != null &&
					ClassUtils.isAssignable(writeMethod.getParameterTypes()[0], readMethod.getReturnType())) {
				try {
					if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
						readMethod.setAccessible(true);
					}
					
					Object value = readMethod.invoke(source);
					if (value == null && skipNull)
						continue;
					if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
						writeMethod.setAccessible(true);
					}
					writeMethod.invoke(target, value);
				}
				catch (Throwable ex) {
					throw new FatalBeanException(
							"Could not copy property '" + targetPd.getName() + "' from source to target", ex);
				}
			}
		}
	}
	
	/**
	 * Walks a dotted path one segment at a time. a.b.c splits into a and b.c; a is read through
	 * its public getter, and the call recurses with b.c until a plain name is set through
	 * setBeanValue. An unknown segment or an unusable getter returns without setting anything.
	 */
	public static void setNestedProperty(Object bean, Object value, String attrName) throws Exception {
		if (!isNestedProperty(attrName)) {
			setBeanValue(bean, value, attrName);
			return;
		}
		
		String[] names = attrName.split("\\.", 2);
		PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(bean.getClass(), names[0]);
		if (pd == null)
			return;
		
		Method read = pd.getReadMethod();
		Method write = pd.getWriteMethod();
		if (read == null
				|| !Modifier.isPublic(read.getDeclaringClass().getModifiers())
				|| !Modifier.isPublic(read.getModifiers()))
			return;
		
		Object nestedObj = read.invoke(bean);
		if (nestedObj == null) {
			// create the missing nested bean; it is assigned after being filled
			if (write == null || !Modifier.isPublic(write.getModifiers()))
				return;
			// instantiateClass needs a no-argument constructor of the declared property type.
			nestedObj = BeanUtils.instantiateClass(pd.getPropertyType());
		} else {
			// An existing nested object is changed in place, so clearing write skips a needless
			// setter call afterwards.
			write = null;
		}
		
		setNestedProperty(nestedObj, value, names[1]);
		
		if (write != null)
			write.invoke(bean, nestedObj);
	}
	
	/**
	 * Selects the dotted map keys in Map2Bean and ends the recursion in setNestedProperty.
	 */
	public static boolean isNestedProperty(String attrName) {
		return attrName.contains(".");
	}
}
