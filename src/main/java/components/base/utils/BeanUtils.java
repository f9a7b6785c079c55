/*
 * Reads and writes object fields directly through reflection, bypassing getters and setters, by
 * walking a class and its superclasses. The copy methods pull values through getProperty and push
 * them through setProperty, skipping nulls so existing destination values survive; getField
 * resolves a name up the hierarchy for the name-based variants. It also builds JavaBean-style
 * setter and getter lookups, invokes public methods by name, and clones objects by round-tripping
 * them through XMLMapper.
 */
package components.base.utils;

import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.stream.XMLStreamException;

public class BeanUtils {
	
	/**
	 * 将srcObj不为null的成员属性的值复制到destObj同名属性中（包含父类中的属性）
	 * @param srcObj
	 * @param destObj
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void copyObject(Object srcObj, Object destObj) throws IllegalAccessException, NoSuchFieldException{
		
		// Fields come from the source's classes and are applied to destObj with the same Field
		// objects, so destObj must be an instance of each declaring class or Field.set throws
		// IllegalArgumentException.
		for (Class<?> cls = srcObj.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Field field: cls.getDeclaredFields()) {
				Object value = getProperty(srcObj, field);
				if (value != null) {
					setProperty(destObj, field, value);
				}
			}
		}
	}
	
	/**
	 * 将srcObj不为null的成员属性的值复制到destObj同名属性中（包含父类中的属性），
	 * 只复制基本类型、String、Date和Timestamp类型的属性
	 * @param srcObj
	 * @param destObj
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void copyObject(Object srcObj, Object destObj, boolean ignoreObjectField) throws IllegalAccessException, NoSuchFieldException{
		
		for (Class<?> cls = srcObj.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Field field: cls.getDeclaredFields()) {
				boolean toCopy = false;
				// Only non-null values of primitive fields, or of types whose simple name is
				// String, Date or Timestamp, are copied; the match is by simple name, so any class
				// with one of those names, from any package, qualifies.
				Object value = getProperty(srcObj, field);
				if (value != null) {
					if (field.getType().isPrimitive()) {
						toCopy = true;
					} else {
						switch (field.getType().getSimpleName()) {
						case "String":
							toCopy = true;
							break;
						case "Date":
							toCopy = true;
							break;
						case "Timestamp":
							toCopy = true;
							break;
						default:
							break;
						}
					}
					if (toCopy) {
						setProperty(destObj, field, value);
					}
				}
			}
		}
	}
	
	/**
	 * 将srcObj中public且不为null的成员属性的值复制到destObj同名属性中（包含父类中的属性），忽略对象属性
	 * @param srcObj
	 * @param destObj
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void copyKnownProperties(Object srcObj, Object destObj, boolean ignoreObjectField) throws IllegalAccessException, NoSuchFieldException{
		
		// For each destination field, a public field of the same name on the source class
		// (Class.getField also sees inherited public fields) supplies the value. The destination
		// and source hierarchies are crossed, so one field can be written once per source class
		// that exposes it, each time with the same value.
		for (Class<?> dcls = destObj.getClass(); dcls != null; dcls = dcls.getSuperclass()) {
			for (Class<?> scls = srcObj.getClass(); scls != null; scls = scls.getSuperclass()) {
				for (Field dfield: dcls.getDeclaredFields()) {
					Field sfield = null;
					boolean exists = true;
					try {
						sfield = scls.getField(dfield.getName());
					} catch(Exception e) {
						exists = false;
					}
					if (!exists) {
						continue;
					}
					boolean toCopy = false;
					// The value is read by name through getField, which starts its search from
					// srcObj's runtime class.
					Object value = getProperty(srcObj, sfield.getName());
					if (value != null) {
						if (dfield.getType().isPrimitive()) {
							toCopy = true;
						} else {
							switch (dfield.getType().getSimpleName()) {
							case "String":
								toCopy = true;
								break;
							case "Date":
								toCopy = true;
								break;
							case "Timestamp":
								toCopy = true;
								break;
							default:
								break;
							}
						}
						if (toCopy) {
							setProperty(destObj, dfield, value);
						}
					}
				}
			}
		}
	}
	
	/**
	 * getField throws NoSuchFieldException when no class in the chain declares the name. Final
	 * fields are skipped without error, and non-public ones are made accessible only for the write
	 * and closed again afterwards.
	 */
	public static void setProperty(Object owner, String name, Object value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		Field field = getField(owner, name);
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(owner, value);
				}
			}else{
				if (!Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(owner, value);
					field.setAccessible(false);
				}
			}
		}
	}

	/**
	 * Same write rules as the name-based variant, applied to a Field the caller has already
	 * resolved; a null field does nothing.
	 */
	public static void setProperty(Object owner, Field field, Object value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(owner, value);
				}
			}else{
				if (!Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(owner, value);
					field.setAccessible(false);
				}
			}
		}
	}

	/**
	 * Returns null both for a field holding null and, in the Field variant, for a null Field;
	 * primitive values come back boxed.
	 */
	public static Object getProperty(Object owner, String name) throws IllegalAccessException, NoSuchFieldException {
		Object value = null;
		Field field = getField(owner, name);
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				value = field.get(owner);
			}else{
				field.setAccessible(true);
				value = field.get(owner);
				field.setAccessible(false);
			}
		}
		return value;
	}

	public static Object getProperty(Object owner, Field field) throws IllegalAccessException, NoSuchFieldException {
		Object value = null;
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				value = field.get(owner);
			}else{
				field.setAccessible(true);
				value = field.get(owner);
				field.setAccessible(false);
			}
		}
		return value;
	}

	public static Field getField(Object owner, String name) throws NoSuchFieldException, SecurityException {
		Field field = null;
		// Searches from the runtime class upward. For a field declared only in the parent, the
		// first getDeclaredField fails, the loop moves to the superclass and finds it there; once
		// the chain passes Object, the last NoSuchFieldException is rethrown.
		for(Class<?> ownerClass = owner.getClass(); ownerClass != null && field == null; ){
			try {
				field = ownerClass.getDeclaredField(name);
			} catch(NoSuchFieldException e) {
				ownerClass = ownerClass.getSuperclass();
				if (ownerClass==null) {
					throw e; 
				}
			}
		}
		return field;
	}
	
	/**
	 * Returns true when any class in the chain declares the name; otherwise the
	 * NoSuchFieldException propagates instead of a false result.
	 */
	public static boolean hasField(Object owner, String name) throws NoSuchFieldException, SecurityException {
		boolean ok = false;
		Field field = null;
		for(Class<?> ownerClass = owner.getClass(); ownerClass != null && field == null; ){
			try {
				field = ownerClass.getDeclaredField(name);
				ok = true;
			} catch(NoSuchFieldException e) {
				ownerClass = ownerClass.getSuperclass();
				if (ownerClass==null) {
					throw e; 
				}
			}
		}
		return ok;
	}
	
	/**
	 * Looks up a public method, inherited ones included, named set plus the capitalised field name
	 * and taking exactly the field's type, e.g. field count of type int gives setCount(int); no
	 * match throws NoSuchMethodException.
	 */
	public static Method getFieldSetter(Object owner, Field field) throws SecurityException, NoSuchMethodException{
		Class<?> ownerClass = owner.getClass();
		Method setter = null;
		Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = field.getType();
		String methodName = field.getName();
		String firstLetter = methodName.substring(0,1).toUpperCase();
		String setMethodName = "set" + firstLetter + methodName.substring(1);
		setter = ownerClass.getMethod(setMethodName, paramTypes);
		return setter;
	}
	
	/**
	 * Same naming rule with the get prefix and no parameters, so a boolean field that only has an
	 * is-prefixed getter is not found.
	 */
	public static Method getFieldGetter(Object owner, Field field) throws SecurityException, NoSuchMethodException{
		Class<?> ownerClass = owner.getClass();
		Method getter = null;
		Class<?>[] paramTypes = new Class<?>[0];
		String methodName = field.getName();
		String firstLetter = methodName.substring(0,1).toUpperCase();
		String getMethodName = "get" + firstLetter + methodName.substring(1);
		getter = ownerClass.getMethod(getMethodName, paramTypes);
		return getter;
	}
	
	/**
	 * 获取方法值
	 */
	public static Object getMethodValue(Object owner, String methodName) throws SecurityException, 
			NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		Class<?> ownerClass = owner.getClass();
		// getMethod finds only public methods, inherited ones included, and throws
		// NoSuchMethodException when none matches; exceptions from the invoked method arrive
		// wrapped in InvocationTargetException.
		Method method = ownerClass.getMethod(methodName);
		if(method!=null)
			return method.invoke(owner, (Object[])null);
		return "";
	}
	
	/**
	 * 获取方法值
	 */
	public static Object getMethodValue(Object owner,String methodName,Class<?>[] paramTypes,Object[] params) throws SecurityException,
			NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		Class<?> ownerClass = owner.getClass();
		// paramTypes must match the declared parameter types exactly, and params is passed to
		// invoke in the same order.
		Method method = ownerClass.getMethod(methodName,paramTypes);
		if(method!=null)
			return method.invoke(owner, params);
		return "";
	}

	/**
	 * 自动克隆对象（使用xml方式克隆，效率低，慎用）
	 * @param obj
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cloneObject(T obj) throws XMLStreamException, IOException {
		// Serialises obj to XML and parses it back into obj's runtime class, so the copy holds
		// only what XMLMapper writes and reads; the cast is unchecked because getClass is not
		// typed by T.
		return (T)XMLMapper.fromXML(XMLMapper.toXML(obj), obj.getClass());
	}

	public static <A> Annotation getFieldAnnotation(Object obj, Class<A> annotationClazz) {
		return null;
	}
}
