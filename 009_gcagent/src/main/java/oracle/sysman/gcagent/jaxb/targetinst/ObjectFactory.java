/*
 * Serves as the JAXB registry for the target-instance binding classes: a JAXB context built over
 * this package finds it through @XmlRegistry and calls its no-argument create methods whenever
 * unmarshalling needs a new element object. It holds no state and each method constructs one bound
 * type.
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains the factory methods for the JAXB classes of this
 * package
 * 
 */
@XmlRegistry
public class ObjectFactory
{

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * the JAXB classes of this package
	 * 
	 */
	public ObjectFactory()
	{
	}

	/**
	 * Create an instance of {@link JaxbProperty }
	 * 
	 */
	public JaxbProperty createJaxbProperty()
	{
		// Each call returns a new instance, so objects handed out by this factory are never shared
		// between callers; the same holds for every create method below.
		return new JaxbProperty();
	}

	/**
	 * Create an instance of {@link JaxbCompositeMembership }
	 * 
	 */
	public JaxbCompositeMembership createJaxbCompositeMembership()
	{
		return new JaxbCompositeMembership();
	}

	/**
	 * Create an instance of {@link JaxbCredential }
	 * 
	 */
	public JaxbCredential createJaxbCredential()
	{
		return new JaxbCredential();
	}

	/**
	 * Create an instance of {@link JaxbTargets }
	 * 
	 */
	public JaxbTargets createJaxbTargets()
	{
		return new JaxbTargets();
	}

	/**
	 * Create an instance of {@link JaxbMemberOf }
	 * 
	 */
	public JaxbMemberOf createJaxbMemberOf()
	{
		return new JaxbMemberOf();
	}

	/**
	 * Create an instance of {@link JaxbMember }
	 * 
	 */
	public JaxbMember createJaxbMember()
	{
		return new JaxbMember();
	}

	/**
	 * Create an instance of {@link JaxbAssocTargetInstance }
	 * 
	 */
	public JaxbAssocTargetInstance createJaxbAssocTargetInstance()
	{
		return new JaxbAssocTargetInstance();
	}

	/**
	 * Create an instance of {@link JaxbTarget }
	 * 
	 */
	public JaxbTarget createJaxbTarget()
	{
		return new JaxbTarget();
	}

}
