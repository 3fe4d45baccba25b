/*
 * Turns incoming request bodies into Request objects and writes column elements to XML output. A
 * stream is first read fully as UTF-8 text, then bound by Jackson into the requested class. An
 * empty or unparsable body becomes an error request from AbstractDirectFileRequest.error rather
 * than an exception. It also keeps a static registry of bizId to RequestFactory, where each
 * factory creates a request through the class's public no-argument constructor.
 */
package net.obsavex.cloud.direct.protocol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.Request;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.xml.NameBuffer;

public class ProtocolParser {

  public static final QName header = IQName.get("header");

  public static final QName content = IQName.get("content");

  public static final QName row = IQName.get("row");

  public static final QName column = IQName.get("column");

  public static final QName id = IQName.get("id");

  /**
   * Maps each bizId to its factory; registering the same bizId again replaces the earlier factory.
   */
  private static ConcurrentHashMap<String, RequestFactory> registry = new ConcurrentHashMap<String, RequestFactory>();

  private static NameBuffer knownNames;

  static {
    synchronized (ProtocolParser.class) {
      knownNames = new NameBuffer();
      knownNames.add("message");
      knownNames.add("header");
      knownNames.add("bizid");
      knownNames.add("table");
      knownNames.add("row");
      knownNames.add("column");
      knownNames.add("content");
    }
  }

  /**
   * The factory looks up its constructor at registration time. A class without a public
   * no-argument constructor is still registered, and its createRequest then returns null.
   */
  public static <T extends DirectFileRequest> void registerBizId(String bizId,
      Class<T> response) {
    registry.put(bizId, new RequestFactory(response, bizId));
  }

  /**
   * Reads the stream in 1024-character chunks as UTF-8 text. A null stream gives null. On a read
   * error the exception is printed and whatever text was read so far is returned.
   */
  public static String toString(InputStream xmlStream) {
    if (xmlStream == null)
      return null;
    Writer writer = new StringWriter();
    char[] buffer = new char[1024];
    try {
      Reader reader = new BufferedReader(new InputStreamReader(xmlStream,
          "UTF-8"));
      int n;
      while ((n = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, n);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return writer.toString();
  }

  public static Request parseRequest(InputStream inputStream,
      Class<? extends Request> pclass) {
    // A null stream yields null text, which the String overload turns into an error request.
    String s = toString(inputStream);
    return parseRequest(s, pclass);
  }

  public static DirectFileRequest parseRequest(InputStream inputStream) {
    return (DirectFileRequest) parseRequest(inputStream,
        DefaultFileRequest.class);
  }

  public static Request parseRequest(final String req,
      Class<? extends Request> pclass) {
    // Null or empty text yields an error request without calling Jackson.
    if (StringUtils.isEmpty(req))
      return AbstractDirectFileRequest.error("消息体为空.");
    try {
      return (Request) Jackson2Helper.getObjectMapper().readValue(req, pclass);
    } catch (Exception e) {
      return AbstractDirectFileRequest
          .error("消息体错误, " + e.getMessage());
    }
  }

  static final class RequestFactory {
    final Class<?> requestClass;

    final String bizId;

    Constructor<?> constructor;

    RequestFactory(Class<?> requestClass, String bizId) {
      this.requestClass = requestClass;
      this.bizId = bizId.intern();
      try {
        // Takes the first public constructor with no parameters. If there is none, the
        // NoSuchMethodException is caught and printed here, which leaves constructor null.
        for (Constructor<?> ctcr : requestClass.getConstructors()) {
          if (ctcr.getParameterTypes().length == 0) {
            constructor = ctcr;
            return;
          }
        }
        throw new NoSuchMethodException(requestClass.toString());
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
    }

    /**
     * Returns null in three cases: no constructor was found, the new object is not a
     * DirectFileRequest, or instantiation throws one of the four caught exceptions (these are
     * printed).
     */
    DirectFileRequest createRequest() {
      if (constructor != null) {
        try {
          Object obj = constructor.newInstance();
          if (!(obj instanceof DirectFileRequest)) {
            return null;
          }
          return (DirectFileRequest) obj;
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
        return null;
      }
      return null;
    }
  }

  /**
   * Writes a column element whose type and desc attributes, and whose text, are added only when
   * non-empty. For example, id "a", value "1", type null and title "T" give a column element with
   * id="a" desc="T" and text 1. A null or empty value gives an empty element.
   */
  public static void writeColumn(XMLStreamWriter xw, String id, String value,
      String type, String title) throws XMLStreamException {
    xw.writeStartElement("column");
    xw.writeAttribute("id", id);
    if (!StringUtils.isEmpty(type)) {
      xw.writeAttribute("type", type);
    }
    if (!StringUtils.isEmpty(title)) {
      xw.writeAttribute("desc", title);
    }
    if (!StringUtils.isEmpty(value)) {
      xw.writeCharacters(value);
    }
    xw.writeEndElement();
  }

  /**
   * Same as writeColumn, but the value goes out as a CDATA section. A null value also prints a
   * console line naming the id before the empty element is written.
   */
  public static void writeColumnCDATA(XMLStreamWriter xw, String id,
      String value, String type, String title) throws XMLStreamException {
    xw.writeStartElement("column");
    xw.writeAttribute("id", id);
    if (!StringUtils.isEmpty(type)) {
      xw.writeAttribute("type", type);
    }
    if (!StringUtils.isEmpty(title)) {
      xw.writeAttribute("desc", title);
    }
    if (value == null) {
      System.out.println(id + " value null");
    }
    if (!StringUtils.isEmpty(value)) {
      xw.writeCData(value);
    }
    xw.writeEndElement();
  }

}
