package components.base.mapper;

import components.base.utils.BeanUtils;
import components.base.xml.XMLWriterFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Класс для маппинга XML в объекты и объектов в XML
 */
public class XMLMapper {
	/** Сохраненные контексты JAXB */
	private static Map<Class<?>, JAXBContext> contextMap = new ConcurrentHashMap<>();
		
	/**
	 * Получить маршаллер. Контексты JAXB сохранятся в хеш-таблице
	 * @param obj Объект для маппинга в XML
	 * @return Маршаллер
	 * @throws JAXBException
	 */
	private static Marshaller getMarshaller(Object obj) throws JAXBException {
		// A context is cached per runtime class because creating one is costly. A subclass gets
		// its own entry.
		JAXBContext jc = null;
		if (contextMap.containsKey(obj.getClass())) {
			jc = contextMap.get(obj.getClass());
		} else {
			jc = JAXBContext.newInstance(obj.getClass());
			contextMap.put(obj.getClass(), jc); 
		}
		
		// A fresh Marshaller is made on every call; only the context is reused.
		Marshaller m = jc.createMarshaller();
		/* Форматировать XML */
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		
		return m;
	}
	
	/**
	 * Получить анмаршаллер. Контексты JAXB сохранятся в хеш-таблице
	 * @param clazz Класс для маппинга из XML
	 * @return Анмаршаллер
	 * @throws JAXBException
	 */
	private static <T> Unmarshaller getUnmarshaller(Class<T> clazz) throws JAXBException {
		// Shares the cache with marshalling, so a class used both ways gets one context.
		JAXBContext jc = null;
		if (contextMap.containsKey(clazz)) {
			jc = contextMap.get(clazz);
		} else {
			jc = JAXBContext.newInstance(clazz);
			contextMap.put(clazz, jc); 
		}
		
		return jc.createUnmarshaller();
	}
	
	/**
	 * Получить XML-разметку из объекта
	 * @param obj Объект
	 * @return XML-разметка
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static String toXML(Object obj) throws XMLStreamException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// toXMLStream adds its own XMLWriterFilter, so this output passes through two filter
		// layers.
		toXMLStream(obj, new XMLWriterFilter(baos));
		
		// The marshaller writes UTF-8, so the bytes are decoded as UTF-8.
		return baos.toString("UTF-8");
	}
	
	/**
	 * Записать XML-документ в файл, через буфер
	 * @param obj Объект
	 * @param fileName Файл для записи XML-документа
	 * @param bufSize Размер буфера
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static void toXMLFileBuffered(Object obj, String fileName, int bufSize) throws XMLStreamException, IOException {
		FileOutputStream fos = new FileOutputStream(fileName);
		OutputStream bos = new BufferedOutputStream(fos, bufSize);
		OutputStream os = new XMLWriterFilter(bos);
		try {
	    	toXMLStream(obj, os);
	    	
	    	// Flush from the outermost wrapper inward so every buffered byte reaches the file
	    	// before sync.
	    	os.flush();
	    	bos.flush();
	    	fos.flush();
	    	// sync forces file data to storage. Any failure here is ignored, and the write still
	    	// counts as done.
	    	try {  
	    		fos.getFD().sync();
	    	} catch (Exception ex) {}
	    } finally { 
	    	// The outermost stream is closed first so anything it still holds goes down the chain.
	    	os.close();
	    	bos.close();
	    	fos.close();
	    }
	}
	
	/**
	 * Записать XML-документ в файл
	 * @param obj Объект
	 * @param fileName Файл для записи XML-документа
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static void toXMLFile(Object obj, String fileName) throws XMLStreamException, IOException {
		FileOutputStream fos = new FileOutputStream(fileName);
		OutputStream os = new XMLWriterFilter(fos);
		try {
	    	toXMLStream(obj, os);

	    	os.flush();
	    	fos.flush();

	    	try {  
	    		fos.getFD().sync();
	    	} catch (Exception ex) {}
	    } finally { 
	    	fos.close();
	    	os.close();
	    }
	}

	/**
	 * Записать XML-документ в выходной поток
	 * @param obj Объект для записи в поток
	 * @param os Выходной поток
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static void toXMLStream(Object obj, OutputStream os) throws XMLStreamException, IOException {
		// os is flushed but never closed; the caller owns it. JAXB errors are printed, then
		// rethrown as XMLStreamException.
		try {
	        OutputStream cos = new XMLWriterFilter(os);
	        getMarshaller(obj).marshal(obj, cos);
	        
	        // The filter is flushed before os so nothing it holds is left behind.
	        cos.flush();
	    	os.flush();
	    } catch (JAXBException e) {
	        e.printStackTrace();
	        
	        throw new XMLStreamException(e.getLocalizedMessage(), e);
	    }
	}

	/**
	 * Записать XML-документ в выходной поток через буфер
	 * ВНИМАНИЕ!!! Выходной поток закрывается только при closeOS = true!!!
	 * @param obj Объект для записи в поток
	 * @param os Выходной поток
	 * @param closeOS Обязательно закрывать выходной поток
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static void toXMLStreamBuffered(Object obj, OutputStream os, boolean closeOS) throws XMLStreamException, IOException {
		try {
			// A 32768-byte buffer sits between the filter and os.
			OutputStream bos = new BufferedOutputStream(os, 32768);
	        OutputStream cos = new XMLWriterFilter(bos);
	        getMarshaller(obj).marshal(obj, cos);

	        cos.flush();
	        bos.flush();
	        
	        // On a JAXBException nothing is closed, whatever closeOS says. With closeOS false, the
	        // wrappers are only flushed, and os stays open.
	        if (closeOS) cos.close();
	        if (closeOS) bos.close();
	    } catch (JAXBException e) {
	        e.printStackTrace();

	        throw new XMLStreamException(e.getLocalizedMessage(), e);
	    }
	}
	
	/**
	 * Записать XML-документ в выходной поток
	 * ВНИМАНИЕ! Данный метод не конвертирует XML-теги из бинарного представления!!!
	 * @param obj Объект
	 * @param os Поток для записи XML-документа
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static void toXMLStreamBin(Object obj, OutputStream os) throws XMLStreamException, IOException {
		// Marshals straight into os with no XMLWriterFilter. os is flushed only when marshalling
		// succeeds.
		try {
	        getMarshaller(obj).marshal(obj, os);
	    } catch (JAXBException e) {
	        e.printStackTrace();
	        
	        throw new XMLStreamException(e.getLocalizedMessage(), e);
	    }
		os.flush();
	}
	
	/**
	 * The writer decides the character encoding. It is flushed but not closed.
	 */
	public static void toXMLStream(Object obj, OutputStreamWriter w) throws XMLStreamException, IOException {
		try {
			getMarshaller(obj).marshal(obj, w);
	    } catch (JAXBException e) {
	        e.printStackTrace();
	        
	        throw new XMLStreamException(e.getLocalizedMessage(), e);
	    }
		w.flush();
	}
	
	/**
	 * Вернуть объект, созданный из массива байтов
	 * @param xml XML-документ в виде массива байтов
	 * @param clazz Класс к которому следует выполнить маппинг XML-документа
	 * @return Результирующий объект
	 * @throws UnsupportedEncodingException 
	 * @throws XMLStreamException 
	 */
	public static <T> T fromXML(byte[] xml, Class<T> clazz) throws XMLStreamException, UnsupportedEncodingException {
		// The parser takes the encoding from the document's own declaration or byte order mark.
		return fromXMLStream(new ByteArrayInputStream(xml), clazz);
	}
	
	/**
	 * Вернуть объект из XML-строки в кодировке UTF-8
	 * @param xml XML-документ в виде строки
	 * @param clazz Класс к которому следует выполнить маппинг XML-документа
	 * @return Результирующий объект
	 * @throws XMLStreamException 
	 * @throws UnsupportedEncodingException 
	 */
	public static <T> T fromXML(String xml, Class<T> clazz) throws XMLStreamException, UnsupportedEncodingException {
		// The string is encoded as UTF-8, so any encoding the document declares should be UTF-8.
		return fromXMLStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), clazz);
	}

	/**
	 * Вернуть объект из XML-строки в заданной кодировке
	 * @param xml XML-документ в виде строки
	 * @param clazz Класс к которому следует выполнить маппинг XML-документа
	 * @param enc Кодировка
	 * @return Результирующий объект
	 * @throws XMLStreamException 
	 * @throws UnsupportedEncodingException 
	 */
	public static <T> T fromXML(String xml, Class<T> clazz, String enc) throws XMLStreamException, UnsupportedEncodingException {
		// enc should match the document's declared encoding. An unknown name throws
		// UnsupportedEncodingException.
		return fromXMLStream(new ByteArrayInputStream(xml.getBytes(enc)), clazz);
	}
	
	public static <T> T fromXMLFile(String fileName, Class<T> clazz) throws XMLStreamException, IOException {
	    InputStream fis = new FileInputStream(fileName);
	    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	    
	    // A Reader delivers characters, so the file is always decoded as UTF-8, whatever its
	    // declaration says.
	    try {
	    	return fromXMLStream(isr, clazz);
	    } finally {
	    	isr.close();
	    	fis.close();
	    }
	}
	
	/**
	 * Получить объект из потока
	 * @param in Поток в формате XML
	 * @param clazz Класс к которому следует выполнить маппинг XML-документа
	 * @return Результирующий объект
	 * @throws XMLStreamException 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromXMLStream(InputStream in, Class<T> clazz) throws XMLStreamException {
		// If the context cannot be built, the error is only printed and the method returns null.
		// Callers must handle both null and XMLStreamException.
		Unmarshaller um = null;
		try {
			um = getUnmarshaller(clazz);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		
		T t = null;
		try {
			if (um != null) {
				// The input is read through a 2097152-byte buffer and is not closed here. The cast
				// is unchecked, so a mismatched root type fails only where the result is used.
				t = (T) um.unmarshal(new BufferedInputStream(in, 2097152));
			}
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}
		
		return t;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T fromXMLStream(InputStreamReader in, Class<T> clazz) throws XMLStreamException {
		// Same null return as the stream overload when the unmarshaller cannot be created.
		Unmarshaller um = null;
		try {
			um = getUnmarshaller(clazz);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		
		T t = null;
		try {
			if (um != null) t = (T) um.unmarshal(in);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}
		
		return t;
	}

	/**
	 * Обновить состояние объекта данными из объекта загруженного из XML-документа
	 * @param xml Строка данных для загрузки из XML-документа
	 * @param existingObj Существующий объект, данные которого дополняются данными с XML-документа
	 * @return Обновленный объект
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static <T> T updateFromXML(String xml, T existingObj) throws XMLStreamException, IOException {
		// The string is encoded as UTF-8, like in fromXML(String, Class).
		return updateFromXMLStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), existingObj);
	}

	/**
	 * Обновить состояние объекта данными из объекта загруженного из XML-файла
	 * @param fileName Файл из которого дополняются данные для существующего объекта
	 * @param existingObj Существующий объект, данные которого дополняются данными с XML-документа
	 * @return Обновленный объект
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static <T> T updateFromXMLFile(String fileName, T existingObj) throws XMLStreamException, IOException {
	    InputStream fis = new FileInputStream(fileName);
	    
	    try {
	    	// The file stream is closed even when parsing fails.
	    	return updateFromXMLStream(fis, existingObj);
	    } finally {
	    	fis.close();
	    }
	}
	
	/**
	 * Обновить состояние запрашиваемого объекта данными из объекта
	 * загруженного по потоку
	 * @param in Поток с XML-документом
	 * @param existingObj Существующий объект, данные которого дополняются данными из загруженного объекта
	 * @return Обновленный объект
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static <T> T updateFromXMLStream(InputStream in, T existingObj) throws XMLStreamException, IOException {
		Unmarshaller um = null;
		try {
			// existingObj must not be null. Unlike fromXMLStream, a context failure is rethrown
			// here.
			um = getUnmarshaller(existingObj.getClass());
		} catch (JAXBException e) {
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}

		try {
			if (um != null) {
				// Reflection errors from the copy are only printed. existingObj is still returned,
				// so callers cannot tell that the copy failed.
				BeanUtils.copyObject(um.unmarshal(in), existingObj);
			}
		} catch (JAXBException e) {
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return existingObj;
	}

	/**
	 * Обновить состояние запрашиваемого объекта данными из объекта
	 * загруженного по XML-документу
	 * @param in Поток чтения XML-документа
	 * @param existingObj Существующий объект, данные которого дополняются данными из загруженного объекта
	 * @return Обновленный объект
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static <T> T updateFromXMLStream(InputStreamReader in, T existingObj) throws XMLStreamException, IOException {
		Unmarshaller um = null;
		try {
			um = getUnmarshaller(existingObj.getClass());
		} catch (JAXBException e) {
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}

		try {
			if (um != null) {
				// Same rules as the InputStream overload: reflection errors are printed, and
				// existingObj is returned anyway.
				BeanUtils.copyObject(um.unmarshal(in), existingObj);
			}
		} catch (JAXBException e) {
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return existingObj;
	}
	
	/**
	 * Обновить состояние запрашиваемого объекта данными,
	 * прочитанными из XML-документа по элементам
	 * @param in Поток с XML-документом
	 * @param existingObj Существующий объект, данные которого дополняются данными из XML-документа
	 * @return Обновленный объект
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static <T> T updateFromXMLStream2(InputStream in, T existingObj) throws XMLStreamException, IOException {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		/* Запрещаем DTD и внешние сущности */
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The stream is neither closed nor fully checked here; the caller owns it.
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(in);
		Field objField = null;
		
		while(xmlStreamReader.hasNext()) {
			int eventType = xmlStreamReader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT : {
				// Elements are matched to fields by local name only, so namespace prefixes are
				// ignored.
				String propertyName = xmlStreamReader.getLocalName();
				try {
					objField = BeanUtils.getField(existingObj, propertyName);
				} catch (SecurityException | NoSuchFieldException e) {
					objField = null;
					e.printStackTrace();
				}
				
				break;
			}
			
			case XMLStreamConstants.END_ELEMENT : {
				// text after the element's end (whitespace) belongs to no field
				objField = null;
				
				break;
			}
			
			case XMLStreamConstants.CHARACTERS : 
				try {
					if (objField != null) {
						// Only primitive-typed fields are set, from the element's text converted to
						// the field's type. Strings, wrapper types and nested objects are left unchanged.
						if (objField.getType().isPrimitive()) {
							BeanUtils.setProperty(existingObj, objField, toPrimitive(objField.getType(), xmlStreamReader.getText().trim()));
						}
					}
				} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		return existingObj;
	}

	/**
	 * Converts the text to the boxed value of a primitive type; a malformed number throws
	 * NumberFormatException, an IllegalArgumentException.
	 */
	private static Object toPrimitive(Class<?> type, String text) {
		if (type == boolean.class) return Boolean.valueOf(text);
		if (type == char.class) return text.isEmpty() ? '\0' : text.charAt(0);
		if (type == byte.class) return Byte.valueOf(text);
		if (type == short.class) return Short.valueOf(text);
		if (type == int.class) return Integer.valueOf(text);
		if (type == long.class) return Long.valueOf(text);
		if (type == float.class) return Float.valueOf(text);
		return Double.valueOf(text);
	}
}
