/*
 * A REST resource path of a request, kept as a metric's RequestMetadata XML: a path, nested
 * resources below it and, on the innermost one, the method to call.
 * <resource path="a"><resource path="b"><method name="GET" accept="application/json"/></resource></resource>
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource
{
  @XmlAttribute
  private String path;
  @XmlElement(name = "param")
  private List<Param> params = new ArrayList<Param>();
  @XmlElement(name = "resource")
  private Resource resource;
  @XmlElement(name = "method")
  private Method method;

  public Resource()
  {
  }

  public Resource(String path)
  {
    this.path = path;
  }

  public String getPath() { return path; }
  public List<Param> getParams() { return params; }
  public Resource getResource() { return resource; }
  public void setResource(Resource resource) { this.resource = resource; }
  public Method getMethod() { return method; }
  public void setMethod(Method method) { this.method = method; }
}
